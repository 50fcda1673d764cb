/*
 * Supplies the instant-messaging engine binding to ServiceHolder. start binds with the shared bind
 * action and the IM binder URI, creating the service if needed, and create turns the binder
 * received on connection into an IZ7DeviceInstantMessagingAPI proxy.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.shared.ANSharedConstants;

public class InstantMessagingServiceSource implements ServiceSource<IZ7DeviceInstantMessagingAPI> {

    private final Context m_context;

    public InstantMessagingServiceSource(Context context, CommonServiceSource source) {
        m_context = context;
    }

    @Override
    public IZ7DeviceInstantMessagingAPI create(IBinder binder) {
        return IZ7DeviceInstantMessagingAPI.Stub.asInterface(binder);
    }

    @Override
    public void start(ServiceConnection connection) {
        Intent serviceIntent =
                new Intent("com.selnorel.Z7.service.BIND", ANSharedConstants.BINDER_URI_IM);
        m_context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }
}
