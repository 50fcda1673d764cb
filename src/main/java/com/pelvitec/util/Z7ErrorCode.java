package com.pelvitec.util;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Error codes reported to the user. Each code is a single instance (compare with ==); hashCode() is the
 * numeric code, which crosses the binder and names the err_&lt;code&gt;_title/_text resources.
 */
public final class Z7ErrorCode {

    private static final HashMap<Integer, Z7ErrorCode> s_codes = new HashMap<Integer, Z7ErrorCode>();

    public static final Z7ErrorCode Z7_ERR_NOERROR = c(0);
    public static final Z7ErrorCode Z7_ERR_INTERNAL_ERROR = c(100);
    public static final Z7ErrorCode Z7_ERR_BAD_REQUEST = c(101);
    public static final Z7ErrorCode Z7_ERR_SEND_FAILED = c(102);
    public static final Z7ErrorCode Z7_ERR_SEND_TIMEDOUT = c(103);
    public static final Z7ErrorCode Z7_ERR_CONNECT_FAILED = c(104);
    public static final Z7ErrorCode Z7_ERR_SERVER_BUSY = c(105);
    public static final Z7ErrorCode Z7_ERR_NOT_LOGGED_IN = c(106);
    public static final Z7ErrorCode Z7_ERR_BAD_RELAY_NEGOTIATION = c(107);
    public static final Z7ErrorCode Z7_ERR_PUBLIC_KEY_MISMATCH = c(108);
    public static final Z7ErrorCode Z7_ERR_SSL_PEER_UNVERIFIED = c(109);
    public static final Z7ErrorCode Z7_ERR_INSTANCE_REDIRECT = c(110);
    public static final Z7ErrorCode Z7_ERR_URL_INVALID = c(111);
    public static final Z7ErrorCode Z7_ERR_LOGIN_FAILED = c(300);
    public static final Z7ErrorCode Z7_ERR_LOGIN_FAILED_CE = c(301);
    public static final Z7ErrorCode Z7_ERR_PROVIDE_TEMP_PASSWORD = c(302);
    public static final Z7ErrorCode Z7_ERR_ACCOUNT_ERROR = c(303);
    public static final Z7ErrorCode Z7_ERR_RELOGIN_NOT_POSSIBLE = c(304);
    public static final Z7ErrorCode Z7_ERR_STAGED_ACCOUNT_REMOVED_REMOTELY = c(305);
    public static final Z7ErrorCode Z7_ERR_ENTERPRISE_NOT_UNIQUE = c(306);
    public static final Z7ErrorCode Z7_ERR_NO_SUCH_ACCOUNT = c(311);
    public static final Z7ErrorCode Z7_ERR_SUBSCRIPTION_EXPIRED = c(500);
    public static final Z7ErrorCode Z7_ERR_SUBSCRIPTION_LIMIT_EXCEEDED = c(501);
    public static final Z7ErrorCode Z7_ERR_SUBSCRIPTION_TRIALS_NOT_ACCEPTED = c(502);
    public static final Z7ErrorCode Z7_ERR_SERVICE_SUBSCRIPTION_REQUIRED = c(503);
    public static final Z7ErrorCode Z7_ERR_SERVICE_NOT_ENABLED = c(504);
    public static final Z7ErrorCode Z7_ERR_API_ACCESS_DENIED = c(600);
    public static final Z7ErrorCode Z7_ERR_API_MSISDN_AUTHENTICATION_FAILED = c(601);
    public static final Z7ErrorCode Z7_ERR_API_SOAP_AUTHENTICATION_BLOCKED = c(602);
    public static final Z7ErrorCode Z7_ERR_API_SUBSCRIPTION_NOT_FOUND = c(603);
    public static final Z7ErrorCode Z7_ERR_API_USER_NOT_FOUND = c(604);
    public static final Z7ErrorCode Z7_ERR_FEED_DUPLICATE_SUBSCRIPTION = c(700);
    public static final Z7ErrorCode Z7_ERR_FEED_INVALID_ID = c(701);
    public static final Z7ErrorCode Z7_ERROR_PING_INVALID_SERVICE_DESCRIPTOR = c(800);
    public static final Z7ErrorCode Z7_ERROR_PING_INVALID_SERVICE_KEY = c(801);
    public static final Z7ErrorCode Z7_ERR_NO_ISP_MATCH = c(2101);
    public static final Z7ErrorCode Z7_ERR_ISP_CONNECTION_FAILED = c(2102);
    public static final Z7ErrorCode Z7_ERR_NO_AVAILABLE_CONNECTORS = c(2103);
    public static final Z7ErrorCode Z7_ERR_MAIL_ATTACHMENT_TOO_BIG = c(4001);
    public static final Z7ErrorCode Z7_ERR_MAIL_OTHER_ERROR = c(4002);

    private final int m_code;

    private Z7ErrorCode(int code) {
        m_code = code;
    }

    private static Z7ErrorCode c(int code) {
        Z7ErrorCode ec = new Z7ErrorCode(code);
        s_codes.put(code, ec);
        return ec;
    }

    /** Returns the single instance for the code; codes not named here get one made on first use. */
    public static Z7ErrorCode getErrorCode(int code) {
        synchronized (s_codes) {
            Z7ErrorCode ec = s_codes.get(code);
            return ec != null ? ec : c(code);
        }
    }

    @Override
    public int hashCode() {
        return m_code;
    }

    @Override
    public String toString() {
        for (Field f : Z7ErrorCode.class.getFields()) {
            try {
                if (f.get(null) == this) {
                    return f.getName() + "(" + m_code + ")";
                }
            } catch (IllegalAccessException e) {
                // public constants only
            }
        }
        return "Z7_ERR_" + m_code;
    }
}
