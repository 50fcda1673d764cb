package com.pelvitec.Z7.common.provisioning;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;

interface AvailableConnectorsCallback {
    void onConnectorsReceived(in ConnectorsResponse connectors);
    void onError(in ErrorResult error);
}
