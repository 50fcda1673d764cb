package com.pelvitec.util;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Result code: Z7_OK and successes are zero or positive, failures negative. Transport NACK failures are
 * Z7_E_TRANSPORT_NACK_CODE_SPACE with the NACK reason in the low byte.
 */
public class Z7Result {

    private static final HashMap<Integer, Z7Result> s_known = new HashMap<Integer, Z7Result>();
    private static HashMap<Integer, String> s_names;

    public static final Z7Result Z7_OK = c(0);
    public static final Z7Result Z7_S_NOTHING_TO_DO = c(1);
    public static final Z7Result Z7_S_CONSUMED = c(2);
    public static final Z7Result Z7_S_NOT_FINISHED = c(3);
    public static final Z7Result Z7_S_PARTIAL_SUCCESS = c(4);
    public static final Z7Result Z7_S_QUEUED = c(5);
    public static final Z7Result Z7_S_SYNC_ITEM_ADDED = c(6);
    public static final Z7Result Z7_S_SYNC_ITEM_UPDATED = c(7);

    public static final Z7Result Z7_E_FAIL = c(-1);
    public static final Z7Result Z7_E_UNSUPPORTED = c(-2);
    public static final Z7Result Z7_E_INVALID_PARAMETER = c(-3);
    public static final Z7Result Z7_E_INVALID_DATA = c(-4);
    public static final Z7Result Z7_E_INVALID_STATE = c(-5);
    public static final Z7Result Z7_E_NOT_FOUND = c(-6);
    public static final Z7Result Z7_E_NOT_READY = c(-7);
    public static final Z7Result Z7_E_CANCELED = c(-8);
    public static final Z7Result Z7_E_TIMEOUT = c(-9);
    public static final Z7Result Z7_E_OUT_OF_MEMORY = c(-10);
    public static final Z7Result Z7_E_OVERFLOW = c(-11);
    public static final Z7Result Z7_E_TEMPORARY_FAILURE = c(-12);
    public static final Z7Result Z7_E_PERSISTENCE_ERROR = c(-13);
    public static final Z7Result Z7_E_SERIALIZE_FAILURE = c(-14);
    public static final Z7Result Z7_E_DESERIALIZE_FAILURE = c(-15);
    public static final Z7Result Z7_E_UTILITY_ERROR = c(-16);
    public static final Z7Result Z7_E_FILE_ERROR = c(-17);
    public static final Z7Result Z7_E_FILE_NOT_FOUND = c(-18);
    public static final Z7Result Z7_E_FILE_TOO_LARGE = c(-19);
    public static final Z7Result Z7_E_PASSWORD_REQUIRED = c(-20);
    public static final Z7Result Z7_E_TOO_MANY_ATTEMPTS = c(-21);
    public static final Z7Result Z7_E_MAX_TASK_DELAY_COUNT = c(-22);
    public static final Z7Result Z7_E_NO_CONNECTION = c(-30);
    public static final Z7Result Z7_E_NEED_TO_WAIT_FOR_CONNECTION = c(-31);
    public static final Z7Result Z7_E_CONNECTION_RESET = c(-32);
    public static final Z7Result Z7_E_SOCKET_NOT_CONNECTED = c(-33);
    public static final Z7Result Z7_E_SOCKET_SEND_FAILED = c(-34);
    public static final Z7Result Z7_E_SOCKET_RECEIVE_FAILED = c(-35);
    public static final Z7Result Z7_E_PACKET_TIMED_OUT = c(-36);
    public static final Z7Result Z7_E_NO_CONTENT_HANDLER = c(-37);
    public static final Z7Result Z7_E_CODEC_CREATION_FAILURE = c(-38);
    public static final Z7Result Z7_E_UNSUPPORTED_CODEC = c(-39);
    public static final Z7Result Z7_E_COMPRESSION_FAILED = c(-40);
    public static final Z7Result Z7_E_ENCRYPTION_FAILED = c(-41);
    public static final Z7Result Z7_E_TRANS_UNSUPPORTED_FEATURE = c(-42);
    public static final Z7Result Z7_E_SYNC_CONFLICT_DETECTED = c(-50);
    public static final Z7Result Z7_E_SYNC_CONFLICT_RESOLVED = c(-51);
    public static final Z7Result Z7_E_SYNC_INVALID_UPDATE = c(-52);
    public static final Z7Result Z7_E_SYNC_OLD_UDPATE = c(-53);
    public static final Z7Result Z7_E_SYNC_SINGLE_ITEM_TOO_LARGE = c(-54);
    public static final Z7Result Z7_E_VALUE_DEFAULT_OVERRIDDEN = c(-60);
    public static final Z7Result Z7_E_VALUE_REJECTED = c(-61);
    public static final Z7Result Z7_E_VALUE_TOO_HIGH = c(-62);
    public static final Z7Result Z7_E_VALUE_TOO_LOW = c(-63);
    public static final Z7Result Z7_E_TRANSPORT_NACK_CODE_SPACE = c(0x80010000);

    private final int m_value;

    public Z7Result(int value) {
        m_value = value;
    }

    private static Z7Result c(int value) {
        Z7Result r = new Z7Result(value);
        s_known.put(value, r);
        return r;
    }

    /** Returns the named constant for the value when there is one, so == comparisons hold. */
    public static Z7Result valueOf(int value) {
        Z7Result r = s_known.get(value);
        return r != null ? r : new Z7Result(value);
    }

    public int getValue() {
        return m_value;
    }

    public static boolean Z7_SUCCEEDED(Z7Result r) {
        return r != null && r.m_value >= 0;
    }

    public static boolean Z7_FAILED(Z7Result r) {
        return !Z7_SUCCEEDED(r);
    }

    public static boolean Z7_IS_TEMPORARY_DATA_ERROR(Z7Result r) {
        return Z7_E_TEMPORARY_FAILURE.equals(r) || Z7_E_NOT_READY.equals(r) || Z7_E_OUT_OF_MEMORY.equals(r)
                || Z7_E_PERSISTENCE_ERROR.equals(r);
    }

    public static boolean Z7_IS_TRANSPORT_NACK(Z7Result r) {
        return r != null && (r.m_value & 0xffffff00) == Z7_E_TRANSPORT_NACK_CODE_SPACE.m_value;
    }

    public static byte Z7_GET_TRANSPORT_NACK_REASON_CODE(Z7Result r) {
        return (byte) r.m_value;
    }

    public static Z7Result Z7_MAKE_TRANSPORT_NACK_ERROR(byte reasonCode) {
        return new Z7Result(Z7_E_TRANSPORT_NACK_CODE_SPACE.m_value | (reasonCode & 0xff));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Z7Result && ((Z7Result) o).m_value == m_value;
    }

    @Override
    public int hashCode() {
        return m_value;
    }

    @Override
    public String toString() {
        synchronized (s_known) {
            if (s_names == null) {
                s_names = new HashMap<Integer, String>();
                for (Field f : Z7Result.class.getFields()) {
                    try {
                        s_names.put(((Z7Result) f.get(null)).m_value, f.getName());
                    } catch (Exception e) {
                        // not a constant
                    }
                }
            }
        }
        String name = Z7_IS_TRANSPORT_NACK(this) ? "Z7_E_TRANSPORT_NACK(" + (m_value & 0xff) + ")" : s_names.get(m_value);
        return name != null ? name + "(" + m_value + ")" : String.valueOf(m_value);
    }
}
