/*
 * Forwards push-notification registration and unregistration for a device to a remote ping
 * service. Each method captures its arguments in an anonymous UsingRemote whose use() makes the
 * matching IZ7DevicePingAPI call, then hands it to the connected-service holder set in the
 * constructor. When use() actually runs is left to runConnected.
 */
package com.pelvitec.Z7.api.pushnotifications;

import android.os.RemoteException;

import com.pelvitec.Z7.api.ConnectedServiceImpl;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.ping.IZ7DevicePingAPI;

public class GlobalPushNotifyServiceImpl implements GlobalPushNotifyService {

    public static final String TAG = "GlobalPushNotifyServiceImpl";

    private final ConnectedServiceImpl<IZ7DevicePingAPI> m_service;

    /**
     * Creates API instance
     *
     * @param service
     *            remote ping service
     */
    public GlobalPushNotifyServiceImpl(ConnectedServiceImpl<IZ7DevicePingAPI> service) {
        m_service = service;
    }

    @Override
    public void pushNotificationsRegister(final String serviceDescriptor, final String serviceKey, final String customData,
                                          final String deviceType, final String deviceID) {

        // The arguments are final so this anonymous class can capture them; the remote ping call
        // happens only when use() is invoked, not when this object is built.
        UsingRemote<IZ7DevicePingAPI> ur = new UsingRemote<IZ7DevicePingAPI>() {

            @Override
            public void use(IZ7DevicePingAPI ping) throws RemoteException {
                ping.pingRegister(serviceDescriptor, serviceKey, customData, deviceType, deviceID);
            }
        };

        m_service.runConnected(ur);
    }

    @Override
    public void pushNotificationsUnregister(final String serviceDescriptor, final String serviceKey, final String customData, final String deviceID) {

        // Unregistration follows the same pattern, but the remote call takes no device type.
        UsingRemote<IZ7DevicePingAPI> ur = new UsingRemote<IZ7DevicePingAPI>() {

            @Override
            public void use(IZ7DevicePingAPI ping) throws RemoteException {
                ping.pingUnregister(serviceDescriptor, serviceKey, customData, deviceID);
            }
        };

        m_service.runConnected(ur);

    }
}
