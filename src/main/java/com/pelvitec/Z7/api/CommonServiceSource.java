/*
 * Supplies the common service connection: start binds with auto-create, using a bind action and
 * the shared common binder URI, and create turns the returned binder into an IZ7Common proxy
 * through its stub.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.shared.ANSharedConstants;

public class CommonServiceSource implements ServiceSource<IZ7Common>
{
    private final Context m_context;

    public CommonServiceSource(Context context)
    {
        m_context = context;
    }
    
    @Override
    public IZ7Common create(IBinder service)
    {
        return IZ7Common.Stub.asInterface(service);
    }
    
    @Override
    public void start(ServiceConnection sc)
    {
        Intent commonBind = new Intent("com.selnorel.Z7.service.BIND", ANSharedConstants.BINDER_URI_COMMON);
        m_context.bindService(commonBind, sc, Context.BIND_AUTO_CREATE);
    }
}
