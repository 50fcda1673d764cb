package com.pelvitec.Z7.common.resources;

parcelable ResourceId;
