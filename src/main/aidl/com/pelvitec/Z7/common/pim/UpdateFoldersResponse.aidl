package com.pelvitec.Z7.common.pim;

parcelable UpdateFoldersResponse;
