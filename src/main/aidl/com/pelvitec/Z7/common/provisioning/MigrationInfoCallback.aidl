package com.pelvitec.Z7.common.provisioning;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.provisioning.MigrationInfoResponse;

interface MigrationInfoCallback {
    void onMigrationInfoReceived(in MigrationInfoResponse migration);
    void onError(in ErrorResult error);
}
