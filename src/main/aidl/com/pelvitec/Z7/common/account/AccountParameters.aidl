package com.pelvitec.Z7.common.account;

parcelable AccountParameters;
