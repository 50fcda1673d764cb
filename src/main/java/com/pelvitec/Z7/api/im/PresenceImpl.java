/*
 * Immutable holder for a presence code, status text and login flag, built by the service from
 * remote replies or by callers requesting updates.
 */
package com.pelvitec.Z7.api.im;

/**
 * IM presence info
 */
public class PresenceImpl implements Presence {

    private final int m_presence;

    private final String m_status;

    private final boolean m_isLogin;

    /**
     * Stores values as given, including a null status.
     */
    public PresenceImpl(int presence, String status, boolean isLogin) {
        m_presence = presence;
        m_status = status;
        m_isLogin = isLogin;
    }

    @Override
    public int getPresence() {
        return m_presence;
    }

    @Override
    public String getStatus() {
        return m_status;
    }

    @Override
    public boolean isLogin () {
    	return m_isLogin ;
    }
}
