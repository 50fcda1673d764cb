package com.pelvitec.Z7.common.pim;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.pim.UpdateFoldersResponse;

interface UpdateFoldersCallback {
    void onFoldersUpdated(in UpdateFoldersResponse response);
    void onError(in ErrorResult error);
}
