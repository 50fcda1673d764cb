/*
 * Tells the instant-messaging engine whether the UI is active. Both public methods share one
 * private helper that queues the call through ConnectedServiceImpl.runConnected with no
 * connectivity prompts, so it runs on the handler once the engine is bound.
 */
package com.pelvitec.Z7.api;

import android.os.RemoteException;

import com.pelvitec.Z7.api.im.GlobalInstantMessagingService;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;

class GlobalInstantMessagingServiceImpl implements GlobalInstantMessagingService {

    private final ConnectedServiceImpl<IZ7DeviceInstantMessagingAPI> m_service;

    GlobalInstantMessagingServiceImpl(ConnectedServiceImpl<IZ7DeviceInstantMessagingAPI> service) {
        m_service = service;
    }

    @Override
    public void setUIActive(ServiceCallback<Void> onComplete) {
        setUIActive(true, onComplete);
    }

    @Override
    public void setUIInactive(ServiceCallback<Void> onComplete) {
        setUIActive(false, onComplete);
    }

    private void setUIActive(final boolean isActive, final ServiceCallback<Void> callback) {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {

            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // The finally block fires the optional callback with null even if setUIStateActive
                // throws, so waiters are released either way, and the exception still propagates.
                try {
                    with.setUIStateActive(isActive);
                } finally {
                    if (callback != null) {
                        callback.onComplete(null);
                    }
                }
            }
        });
    }

}
