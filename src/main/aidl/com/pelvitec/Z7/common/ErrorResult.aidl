package com.pelvitec.Z7.common;

parcelable ErrorResult;
