package com.pelvitec.Z7.common.ping;

interface IZ7DevicePingAPI {
    void pingRegister(String serviceDescriptor, String serviceKey, String customData, String deviceType, String deviceID);
    void pingUnregister(String serviceDescriptor, String serviceKey, String customData, String deviceID);
}
