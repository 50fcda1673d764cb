package com.pelvitec.Z7.shared;

public interface ResponseListener
{

    /**
     * Activate the service
     */
    public final static byte ACTIVATE_SERVICE = 0x01;
    /**
     * Validate the url
     */
    public final static byte VALIDATE_URL = 0x02;
    /**
     * Marketing mail
     */
    public final static int MARKETING_MAIL = 0x03;
    /**
     * Set the ISP server
     */
    public final static int SET_ISP_SERVER = 0x04;
    /**
     * Reauthenticate
     */
    public final static int REAUTHENTICATE = 0x05;
    /**
     * Ignore Non-Trusted Certificates
     */
    public final static int IGNORE_CERTIFICATE = 0x06;
    /**
     * Handle a login failure
     */
    public final static int LOGIN_FAILURE = 0x07;

    /**
     * action is one of the codes above and identifies which request the boolean answer refers to.
     */
    public void proceed(int action, boolean proceed);
}
