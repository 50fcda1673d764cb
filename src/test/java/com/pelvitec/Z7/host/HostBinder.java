package com.pelvitec.Z7.host;

import android.os.Binder;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

/**
 * The host's part: on a device clearCallingIdentity makes the calls that follow come from this
 * process until restoreCallingIdentity; Robolectric keeps the caller's identity.
 */
@Implements(Binder.class)
public class HostBinder extends ShadowBinder {

    private static final Map<Long, CallingIdentity> sCleared = new HashMap<Long, CallingIdentity>();
    private static long sTokens;

    @Implementation
    protected static synchronized long clearCallingIdentity() {
        long token = ++sTokens;
        sCleared.put(token, setCallingIdentityForCurrentThread(
                CallingIdentity.newBuilder().setPid(Process.myPid()).setUid(Process.myUid()).build()));
        return token;
    }

    @Implementation
    protected static synchronized void restoreCallingIdentity(long token) {
        setCallingIdentityForCurrentThread(sCleared.remove(token));
    }
}
