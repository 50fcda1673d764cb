/*
 * Forwards both prompts to a delegate that can be installed once, and until then approves every
 * request at once with true. Later installs are ignored while a delegate is present, and
 * installing null changes nothing.
 */
package com.pelvitec.Z7.api;

public class DefaultConnectivityHandler implements ConnectivityHandler{

    private ConnectivityHandler m_handler;

    void setConnectivityHanlder(ConnectivityHandler handler){
        if(m_handler == null){
            m_handler = handler;
        }
    }

    @Override
    public void requireResume(ServiceCallback<Boolean> callback) {
        if(m_handler == null){
            callback.onComplete(true);
            return;
        }
        m_handler.requireResume(callback);
    }

    @Override
    public void requireRoaming(ServiceCallback<Boolean> callback) {
        if(m_handler == null){
            callback.onComplete(true);
            return;
        }
        m_handler.requireRoaming(callback);
    }
}
