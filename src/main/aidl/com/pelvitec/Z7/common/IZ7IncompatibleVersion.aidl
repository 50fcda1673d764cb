package com.pelvitec.Z7.common;

interface IZ7IncompatibleVersion {
    String buildVersion();
}
