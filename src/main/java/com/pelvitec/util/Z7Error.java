package com.pelvitec.util;

/**
 * An error: a user-facing Z7ErrorCode, the internal Z7Result and an optional description.
 */
public class Z7Error extends Exception {

    private static final long serialVersionUID = 1L;

    private final Z7ErrorCode m_errorCode;
    private final Z7Result m_resultCode;
    private final String m_description;

    public Z7Error(Z7ErrorCode errorCode) {
        this(errorCode, Z7Result.Z7_E_FAIL, null, null);
    }

    public Z7Error(Z7ErrorCode errorCode, String description) {
        this(errorCode, Z7Result.Z7_E_FAIL, description, null);
    }

    public Z7Error(Z7ErrorCode errorCode, Z7Result resultCode) {
        this(errorCode, resultCode, null, null);
    }

    public Z7Error(Z7ErrorCode errorCode, Z7Result resultCode, String description) {
        this(errorCode, resultCode, description, null);
    }

    public Z7Error(Z7ErrorCode errorCode, Z7Result resultCode, Throwable cause) {
        this(errorCode, resultCode, cause == null ? null : cause.getMessage(), cause);
    }

    public Z7Error(Z7ErrorCode errorCode, Z7Result resultCode, String description, Throwable cause) {
        super(description, cause);
        m_errorCode = errorCode != null ? errorCode : Z7ErrorCode.Z7_ERR_INTERNAL_ERROR;
        m_resultCode = resultCode != null ? resultCode : Z7Result.Z7_E_FAIL;
        m_description = description;
    }

    public Z7ErrorCode getErrorCode() {
        return m_errorCode;
    }

    public Z7Result getResultCode() {
        return m_resultCode;
    }

    public String getDescription() {
        return m_description;
    }

    @Override
    public String toString() {
        return "Z7Error[" + m_errorCode + ", " + m_resultCode + (m_description != null ? ", " + m_description : "") + "]";
    }

    /** Returns t itself when it is a Z7Error, else an internal error wrapping it. */
    public static Z7Error asZ7Error(Throwable t) {
        if (t instanceof Z7Error) {
            return (Z7Error) t;
        }
        return new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, Z7Result.Z7_E_FAIL, t == null ? null : t.toString(), t);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Z7Error)) {
            return false;
        }
        Z7Error e = (Z7Error) o;
        return e.m_errorCode == m_errorCode && e.m_resultCode.equals(m_resultCode)
                && (m_description == null ? e.m_description == null : m_description.equals(e.m_description));
    }

    @Override
    public int hashCode() {
        return m_errorCode.hashCode() * 31 + m_resultCode.hashCode();
    }
}
