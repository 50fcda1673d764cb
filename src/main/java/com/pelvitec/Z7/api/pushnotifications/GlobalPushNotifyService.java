package com.pelvitec.Z7.api.pushnotifications;

/**
 * Unregister takes no device type, so on removal the device is identified by its ID alone,
 * together with the same descriptor, key and custom data used to register.
 */
public interface GlobalPushNotifyService {

    /**
     * Register push notifications based on service descriptor values for given
     * device type and id.
     *
     * @param serviceDescriptor
     *            - service that we need to ping about
     * @param serviceKey
     *            - key to identify a ping request
     * @param customData
     *            - custom data passed along with the request
     * @param deviceType
     *            - type of device
     * @param deviceID
     *            - device ID
     */
    void pushNotificationsRegister(String serviceDescriptor, String serviceKey,
                                   String customData,
                                   String deviceType,
                                   String deviceID);

    /**
     * Unregister from push notifications based on service descriptor values
     * for given device id.
     *
     * @param serviceDescriptor
     *            - service that we need to ping about
     * @param serviceKey
     *            - key to identify a ping request
     * @param customData
     *            - custom data passed along with the request
     * @param deviceID
     *            - device ID
     */
    void pushNotificationsUnregister(String serviceDescriptor, String serviceKey,
                                     String customData,
                                     String deviceID);

}
