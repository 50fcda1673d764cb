/*
 * Supplies the ping engine binding to ServiceHolder. start binds with the shared bind action and
 * the ping binder URI using BIND_AUTO_CREATE, and create converts the binder received on
 * connection into an IZ7DevicePingAPI proxy.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.ping.IZ7DevicePingAPI;
import com.pelvitec.Z7.shared.ANSharedConstants;

public class PushNotificationsServiceSource implements ServiceSource<IZ7DevicePingAPI>{

    private final Context m_context;

    public PushNotificationsServiceSource(Context context) {
        m_context = context;
    }

    @Override
    public IZ7DevicePingAPI create(IBinder binder) {
        return IZ7DevicePingAPI.Stub.asInterface(binder);
    }

    @Override
    public void start(ServiceConnection connection) {
        Intent serviceIntent = new Intent("com.selnorel.Z7.service.BIND", ANSharedConstants.BINDER_URI_PING);
        m_context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }
}
