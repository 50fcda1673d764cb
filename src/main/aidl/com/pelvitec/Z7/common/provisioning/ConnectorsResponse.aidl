package com.pelvitec.Z7.common.provisioning;

parcelable ConnectorsResponse;
