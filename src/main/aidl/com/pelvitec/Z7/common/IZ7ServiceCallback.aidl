package com.pelvitec.Z7.common;

import android.os.Bundle;
import com.pelvitec.Z7.common.Z7ServiceCallback;

interface IZ7ServiceCallback {
    void callback(in Bundle data);
    void callback2(in Z7ServiceCallback callback);
}
