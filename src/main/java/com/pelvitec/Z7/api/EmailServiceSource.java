/*
 * Supplies the email engine binding to ServiceHolder. start binds with a fixed action and the
 * email binder URI, creating the service if needed, and create wraps the binder received on
 * connection as an IZ7Email proxy.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.shared.ANSharedConstants;

public class EmailServiceSource implements ServiceSource<IZ7Email> {

    private final Context m_context;

    public EmailServiceSource(Context context) {
        m_context = context;
    }

    @Override
    public IZ7Email create(IBinder binder) {
        return IZ7Email.Stub.asInterface(binder);
    }

    @Override
    public void start(ServiceConnection connection) {
        Intent serviceIntent =
                new Intent("com.selnorel.Z7.service.BIND", ANSharedConstants.BINDER_URI_EMAIL);
        m_context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }
}
