/*
 * Supplies the per-account settings exchange with storage handlers and assembles outgoing settings
 * messages. Storage handlers are created lazily per service type through getStorage and cached in
 * m_activeStorageHandlers. Every lookup, limit check and listener call walks only the handlers
 * cached so far. sendAllSettings fills m_currentMessage with service states, each handler's values
 * and limits, and optional flag settings, while scheduleResumeSending resumes sending at once or
 * on a background thread after a delay. A failed send with reason 19 removes the service setups it
 * carried from the account's active requests.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.setting.Z7AccountServiceMessage;
import com.pelvitec.setting.Z7AccountSettingsMediator;
import com.pelvitec.setting.Z7ServiceSettingsStorageHandler;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;

public class Z7ClientSettingsMediator extends Z7AccountSettingsMediator {

    public static final String TAG = "SDSettingsMediator";

    protected Z7Account m_account;
    private final ClientContext m_context;
    /**
     * Cache of handlers keyed by service type, created on the first getStorage call. It stays null
     * until then, which the loops below check for.
     */
    private IntArrayMap m_activeStorageHandlers;

    public Z7ClientSettingsMediator(ClientContext context, Z7Account account, Z7TransportAddress peerAddress) {
        // The account id is narrowed to a byte, so an id of 300 becomes 44.
        super((byte) account.getAccountId(), peerAddress);
        m_context = context;
        Z7Logger.d(TAG, "SDSettingsMediator: localInstanceId=" + (account != null ? Integer.toString(account.getAccountId()) : "null") + " peerAddress=" + peerAddress);
        m_account = account;
    }

    public Z7ServiceSettingsStorageHandler getStorage(short serviceType) {
        if (m_activeStorageHandlers == null) {
            m_activeStorageHandlers = new IntArrayMap();
        }

        // Each service type keeps one handler for the mediator's lifetime, so listeners and state
        // on it persist across calls. A null from createSettingsStorageHandler is stored and
        // requested again on the next call.
        Z7ServiceSettingsStorageHandler s = (Z7ServiceSettingsStorageHandler) m_activeStorageHandlers.get(serviceType);
        if (s == null) {
            s = m_account.createSettingsStorageHandler(serviceType);
            m_activeStorageHandlers.put(serviceType, s);
        }
        return s;
    }

    @Override
    protected void prepareSettingsMediator(short serviceType, Z7SettingsMediator mediator) {
        // Service 0 gets the account-wide handler and mail gets both that handler and its own. The
        // other listed content types get only their own, and any other type gets none.
        switch (serviceType) {
            case 0:
                mediator.addStorageHandler(getStorage((short) 0));
                break;
            case Z7Constants.Z7_CONTENT_ID_MAIL:
                // falls through: content 256 also uses the account-wide storage
                mediator.addStorageHandler(getStorage((short) 0));
            case Z7Constants.Z7_CONTENT_ID_CALENDAR:
            case Z7Constants.Z7_CONTENT_ID_CONTACTS:
            case Z7Constants.Z7_CONTENT_ID_VOICEMAIL:
            case Z7Constants.Z7_CONTENT_ID_FEED:
            case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
            case Z7Constants.Z7_CONTENT_ID_PING:
                mediator.addStorageHandler(getStorage(serviceType));

                break;
            default:
                break;
        }
    }

    @Override
    protected void unprepareSettingsMediator(short serviceType, Z7SettingsMediator mediator) {
    }

    public Z7Result sendAllSettings(boolean fullUpdate, boolean setHoldFlag) {
        if (m_currentMessage == null)
            m_currentMessage = new Z7AccountServiceMessage();

        // Only services whose state is not -1 have their state and settings added. Service 0's
        // settings are always added afterwards.
        for (short service : Z7Account.KNOWN_SERVICE_TYPES) {
            byte s = getServiceState(service);
            if (s != -1) {

                m_currentMessage.addServiceState(service, s);
                addSettingsToCurrentMessage(service);
            }
        }
        addSettingsToCurrentMessage((short) 0);

        if (fullUpdate) {
            // Each flag adds one setting with a fixed id and the value true, and the method
            // reports Z7_OK whatever was added.
            m_currentMessage.addSettingValue(new Z7Setting((short) 0, 0, 16), true, (short) 0);
        }

        if (setHoldFlag) {
            m_currentMessage.addSettingValue(new Z7Setting(Z7Constants.Z7_CONTENT_ID_CONTACTS, 0, 4), true, (short) 0);
        }

        return Z7Result.Z7_OK;
    }

    public void sendAllSettings(short serviceType) {
        if (m_currentMessage == null)
            m_currentMessage = new Z7AccountServiceMessage();

        addSettingsToCurrentMessage(serviceType);
    }

    private void addSettingsToCurrentMessage(short serviceType) {
        // One-element arrays act as out-parameters for the handler's getValue and getLocalLimits.
        Object[] valueContent = new Object[1];
        short[] valueOptions = new short[1];
        Object[] valueLowLimit = new Object[1];
        Object[] valueHighLimit = new Object[1];

        getSettingsMediator(serviceType);
        Z7ServiceSettingsStorageHandler handler = getStorage(serviceType);

        if (handler != null) {
            Object[] supportedSettings = handler.enumerateSettings();
            for (int i = 0; i < supportedSettings.length; i++) {
                // Reset on every pass so that a value or limit from the previous setting never
                // carries over.
                valueContent[0] = null;
                valueLowLimit[0] = null;
                valueHighLimit[0] = null;
                valueOptions[0] = 0;

                // Values and limits are added independently: a setting whose value lookup fails
                // can still have its limits sent, and the reverse.
                if (Z7Result.Z7_SUCCEEDED(handler.getValue((Z7Setting) supportedSettings[i], valueContent, valueOptions)))
                    m_currentMessage.addSettingValue((Z7Setting) supportedSettings[i], valueContent[0], valueOptions[0]);
                if (Z7Result.Z7_SUCCEEDED(handler.getLocalLimits((Z7Setting) supportedSettings[i], valueLowLimit, valueHighLimit)))
                    m_currentMessage.addSettingLimits((Z7Setting) supportedSettings[i], valueLowLimit[0], valueHighLimit[0]);
            }
        }
    }


    @Override
    protected Z7Result scheduleResumeSending(final int millis) {
        Z7Result result;
        if (millis > 0) {
            Z7Logger.d(TAG, "Resuming settings package sending in " + millis + "ms");

            Utils.runThread(new Runnable() {
                @Override
                public void run() {
                    // The thread waits on the Runnable's own monitor for millis milliseconds, then
                    // calls resumeSending. An interrupt only cuts the wait short.
                    synchronized (this) {
                        try {
                            this.wait(millis);
                        } catch (InterruptedException e) {
                            // ignore
                        }

                        Z7Logger.d(TAG, "Resuming settings sending NOW");

                        resumeSending();
                    }
                }
            }, "SDSetM");
            // Tells the caller that sending continues later. With millis of zero or less, sending
            // resumes on the current thread and its result is returned.
            result = Z7Result.Z7_S_NOT_FINISHED;
        } else {
            result = resumeSending();
        }

        return result;
    }

    public Z7Result checkLimits(Z7SettingValue settingValue) {
        getLocalSettingLimits(settingValue);

        if (m_activeStorageHandlers != null) {
            // The first cached handler, in map order, that handles the setting decides. With no
            // handlers or no match the result is Z7_E_FAIL. Every cached handler must be an
            // SDServiceSettingsStorageHandler, or the cast throws.
            for (int i = 0; i < m_activeStorageHandlers.size(); i++) {
                SDServiceSettingsStorageHandler sh = (SDServiceSettingsStorageHandler) m_activeStorageHandlers.getAt(i);
                if (sh != null && ((SDServiceSettingsStorageHandler) sh).handleableSetting(settingValue))
                    return sh.checkLimits(settingValue);
            }
        }

        return Z7Result.Z7_E_FAIL;
    }

    public Z7SettingValue getLocalSettingValue(Z7Setting setting) {
        Object[] valueContent = new Object[1];
        short[] valueOptions = new short[1];

        if (m_activeStorageHandlers != null) {
            for (int i = 0; i < m_activeStorageHandlers.size(); i++) {
                SDServiceSettingsStorageHandler sh = (SDServiceSettingsStorageHandler) m_activeStorageHandlers.getAt(i);

                if (sh != null && sh.handleableSetting(setting)) {
                    // If getValue fails, the returned value carries null content and options 0
                    // from the freshly created arrays.
                    sh.getValue(setting, valueContent, valueOptions);
                    return new Z7SettingValue(setting.getContentId(), setting.getContext(), setting.getProperty(),
                            valueContent[0], valueOptions[0]);
                }
            }
        }

        return null;
    }

    public Z7SettingLimits getLocalSettingLimits(Z7Setting setting) {
        Object[] lowLimitContent = new Object[1];
        Object[] highLimitContent = new Object[1];

        if (m_activeStorageHandlers != null) {
            for (int i = 0; i < m_activeStorageHandlers.size(); i++) {
                SDServiceSettingsStorageHandler sh = (SDServiceSettingsStorageHandler) m_activeStorageHandlers.getAt(i);
                if (sh != null && sh.handleableSetting(setting)) {
                    // Returns null when no cached handler handles the setting, as
                    // getLocalSettingValue does.
                    sh.getLocalLimits(setting, lowLimitContent, highLimitContent);
                    return new Z7SettingLimits(setting.getContentId(), setting.getContext(), setting.getProperty(),
                            lowLimitContent[0], highLimitContent[0]);
                }
            }
        }

        return null;
    }

    /*
     * Registers the listener with every active storage handler.
     * @param changeListener Listener to register
     */
    public void addSettingChangeListener(SDSettingChangeListener changeListener) {
        // Reaches only handlers that already exist, so a handler that getStorage creates later
        // does not get this listener.
        if (m_activeStorageHandlers != null) {
            for (int i = 0; i < m_activeStorageHandlers.size(); i++) {
                SDServiceSettingsStorageHandler sh = (SDServiceSettingsStorageHandler) m_activeStorageHandlers.getAt(i);
                if (sh != null)
                    sh.addListener(changeListener);
            }
        }
    }

    /*
     * Unregister previously registered listener
     * @param changeListener Listener to unregister
     */
    public void removeSettingChangeListener(SDSettingChangeListener changeListener) {
        if (m_activeStorageHandlers != null) {
            for (int i = 0; i < m_activeStorageHandlers.size(); i++) {
                SDServiceSettingsStorageHandler sh = (SDServiceSettingsStorageHandler) m_activeStorageHandlers.getAt(i);
                if (sh != null)
                    sh.removeListener(changeListener);
            }
        }
    }

    @Override
    public void sendFailed(Z7TransportAddress destinationAddress, Object sendSettingsToken, byte reason) {
        super.sendFailed(destinationAddress, sendSettingsToken, reason);

        // Only reason 19 triggers the cleanup. The token must be the Z7AccountServiceMessage that
        // was sent, or the cast throws.
        if (reason == 19) {
            Z7AccountServiceMessage message = (Z7AccountServiceMessage) sendSettingsToken;
            int count = message.getNumberOfServiceSetups();
            if (count > 0) {
                Z7Logger.w(TAG, "Connection was lost during service activation. Removing the active request " + reason);

                for (int i = 0; i < count; i++) {
                    // Each service setup's content id is removed from the account's active
                    // requests, and service states are refreshed after every removal.
                    m_account.getActiveRequests().remove(Short.valueOf(message.getServiceSetup((short) i).getContentId()));
                    m_account.updateServiceStatesFromExternalStates();
                }
            }

        }
    }

    public void requestServiceStateChange(short serviceType, byte state, boolean disableCorrectly) {
        super.requestServiceStateChange(serviceType, state);

        // Only a calendar change to state 1 with disableCorrectly set appends this update. Any
        // other change is handled by the superclass call alone.
        if (serviceType == Z7Constants.Z7_CONTENT_ID_CALENDAR && state == 1 && disableCorrectly) {
            // Contact service re-enabled after a pending disable: add setting 9 with an empty list.

            Z7Setting updateSetting = new Z7Setting(Z7Constants.Z7_CONTENT_ID_CALENDAR, 0, 9);
            m_currentMessage.addSettingValue(updateSetting, new ArrayList<Long>(), (short) 0);
        }
    }
}
