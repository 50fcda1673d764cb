package com.pelvitec.Z7.common.im;

parcelable Z7ImPresence;
