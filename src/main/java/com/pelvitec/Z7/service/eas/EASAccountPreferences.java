/*
 * Keeps one EAS account's settings in a database-backed preference store and turns them back into
 * protocol objects: account status, server options, provisioning policies, email sync properties,
 * the vacation (out-of-office) reply, GUI counters and sync id counters. Simple flags and values
 * go into one main store for the account, while option data, sync keys, folders and meeting
 * requests each go into a separate store chosen by a prefix. The key mapper, sync key mapper,
 * folder serializer and meeting request mapper are built on first use and cached in fields, and
 * clearAccountData wipes the prefixed stores and resets whichever of the cached objects already
 * exist. Every write goes through an editor and is committed before the method returns.
 */
package com.pelvitec.Z7.service.eas;

import android.content.Context;
import android.text.TextUtils;

import com.pelvitec.Z7.service.eas.dao.IMeetingRequestMapDAO;
import com.pelvitec.Z7.service.eas.dao.impl.MeetingRequestMapDAOImpl;
import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.keymapping.BaseKeyMapper;
import com.pelvitec.Z7.service.eas.keymapping.BaseSyncKeyMapper;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.keymapping.SyncKeyMapper;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.eas.protocol.entity.settings.OofMessage;
import com.pelvitec.eas.protocol.entity.settings.VacationReply;
import com.pelvitec.eas.protocol.provision.PolicySet;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.protocol.sync.EmailBodyContentType;
import com.pelvitec.eas.protocol.sync.SyncProperties;

import java.util.List;
import java.util.Map;

public class EASAccountPreferences {
    
    private final EASAccount mAccount;
    private final Context mContext;
    
    /**
     * Main store for this account, looked up by account id and client id; every flag, counter,
     * policy, vacation and sync id value in this class is read from and written to it, while
     * prefixed data uses getOptionStorage instead.
     */
    private Z7DBSharedPreferences mPreferences;
    
    private final int mAccountId;
    
    private static final String EAS_IAS_ENABLED = "eas_ias_enabled";
    private static final String EAS_ACCOUNT_STATUS = "eas_account_status";
    private static final String EAS_INITIAL_1DAY_SYNC_DONE = "eas_1day_sync_done";
    
    /**
     * Status values are ordered and the is* checks compare with >=, so a higher status implies all
     * lower ones: status 3 makes isAccountValidated, isAccountPoliciesDownloaded and
     * isAccountProvisioned all return true.
     */
    public static final int ACCOUNT_STATUS_INITIAL = 0;
    public static final int ACCOUNT_STATUS_VALIDATED = 1;
    public static final int ACCOUNT_STATUS_POLICIES_DOWNLOADED = 2;
    public static final int ACCOUNT_STATUS_PROVISIONED = 3;
    
    /**
     * Each prefix selects its own store through getOptionStorage together with the account id;
     * EAS_OPTIONS_PREFIX and EAS_KEY_MAP_PREFIX are used only by clearAccountData in this class.
     */
    private static final String EAS_OPTIONS_PREFIX = "EasOptions-";
    private static final String EAS_KEY_MAP_PREFIX = "EasKeyMap-";
    private static final String EAS_SYNC_KEY_MAP_PREFIX = "EasSyncKeyMap-";
    private static final String EAS_FOLDER_SERIALIZER_PREFIX = "EasFolders-";
    private static final String EAS_MEETING_REQUEST_MAP_PREFIX = "EasMeetingRequests-";
    
    /**
     * Used as a prefix for getOptionStorage, so server options written by setAccountOptions live
     * in their own store rather than in mPreferences.
     */
    private static final String EAS_ACCOUNT_OPTIONS = "EAS-ACCOUNT-OPTIONS";
    
    private static final String EAS_ACCOUNT_POLICY_KEY = "eas_policy_key";
    private static final String EAS_ACCOUNT_POLICIES_REMOTE_WIPE = "EasPolicy-RW";
    private static final String EAS_ACCOUNT_POLICIES_MAX_PASSWORD_FAILS = "EasPolicy-MPF";
    private static final String EAS_ACCOUNT_POLICIES_MIN_PASSWORD_LENGTH = "EasPolicy-MPL";
    private static final String EAS_ACCOUNT_POLICIES_MAX_SCREEN_LOCK_TIME = "EasPolicy-MSLT";
    private static final String EAS_ACCOUNT_POLICIES_PASSWORD_MODE = "EasPolicy-PM";
    
    private static final String EAS_GUI_FEEDBACK_COUNTER_PREFIX = "EasGuiFeedbackCounter-";
    /**
     * The byte value is appended to EAS_GUI_FEEDBACK_COUNTER_PREFIX to form the key, so type 2 is
     * stored under "EasGuiFeedbackCounter-2".
     */
    public static final byte GUI_FEEDBACK_COUNTER_ACTIVATE_ADMIN = 1;
    public static final byte GUI_FEEDBACK_COUNTER_PASSWORD_FORM = 2;
    
    private static final String EAS_EMAIL_ADDRESSES = "email_addresses";
    private static final String EAS_DEVICE_ID = "EasDEviceId";
    public static final String NEXT_CLIENT_SYNC_ID = "NextClientSyncId";
    public static final String NEXT_SERVER_SYNC_ID = "NextServerSyncId";
       
    /**
     * Created lazily by their getters and then reused; clearAccountData resets them in place
     * instead of setting the fields to null.
     */
    private FolderSerializer mFolderSerializer;
    private KeyMapper mKeyMapper;
    private SyncKeyMapper mSyncKeyMapper;
    /**
     * In-memory copies of two option values, where null means "not loaded yet"; the map form of
     * setAccountOptions sets them to null so the getters read the store again, and all access is
     * synchronized on this object.
     */
    private String mSupportedEasVersions;
    private String mSupportedEasCommands;
    private IMeetingRequestMapDAO mMeetingRequestMapper;
    
    /**
     * Resolves the main store once; the account id is also kept separately because
     * getOptionStorage needs it on each call.
     */
    public EASAccountPreferences(Context context, EASAccount account) {
        mAccount = account;
        mAccountId = account.getAccountId();
        mContext = context;
        
        mPreferences = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(
                context, mAccount.getAccountId(), mAccount.getClientId());
    }

    public void initDefaultSettings() {
        mPreferences.edit().putBoolean("original_message_not_editable", true).commit();
    }

    /**
     * Checks whether the account has been validated.
     * 
     * @return TRUE if the account has been validated, FALSE if not
     */
    public boolean isAccountValidated() {
        return getAccountStatus() >= ACCOUNT_STATUS_VALIDATED;
    }

    /**
     * Checks whether the policies for the account have been downloaded.
     */
    public boolean isAccountPoliciesDownloaded() {
        return getAccountStatus() >= ACCOUNT_STATUS_POLICIES_DOWNLOADED;
    }

    /**
     * Checks to see whether provisioning process has been successfully completed
     * 
     * @return TRUE if provisioning has been done, FALSE if not
     */
    public boolean isAccountProvisioned() {
        return getAccountStatus() >= ACCOUNT_STATUS_PROVISIONED;
    }
    
    /**
     * Returns ACCOUNT_STATUS_INITIAL (0) when nothing is stored, so a fresh account fails all
     * three is* checks.
     */
    public int getAccountStatus() {
        return mPreferences.getInt(EAS_ACCOUNT_STATUS, ACCOUNT_STATUS_INITIAL);
    }
    
    /**
     * Any int is stored without a range check; a value above 3 still passes all three is* checks.
     */
    public void setAccountStatus(int accountStatus) {
        mPreferences.edit().putInt(EAS_ACCOUNT_STATUS, accountStatus).commit();
    }
    
    /**
     * Defaults to false, and no method in this class sets it back to false once
     * setInitial1DaySyncDone has stored true.
     */
    public boolean isInitial1DaySyncDone(){
        return  mPreferences.getBoolean(EAS_INITIAL_1DAY_SYNC_DONE, false);
    }
    
    public void setInitial1DaySyncDone(){
        mPreferences.edit().putBoolean(EAS_INITIAL_1DAY_SYNC_DONE, true).commit();
    }
    
    public boolean isIASenabled() {
        return mPreferences.getBoolean(EAS_IAS_ENABLED, false);
    }
    
    public void setIASEnabled(boolean state) {
        mPreferences.edit().putBoolean(EAS_IAS_ENABLED, state).commit();
    }
    
    /**
     * A null or empty map returns early and leaves the cached strings as they are; otherwise each
     * pair is written, and both caches are cleared so the next getter picks up any
     * "MS-ASProtocolVersions" or "MS-ASProtocolCommands" value the map contained.
     */
    public synchronized void setAccountOptions(Map<String, String> options) {
        if (options == null || options.isEmpty()) {
            return;
        }
        
        Z7DBPrefsEditor editor = getOptionStorage(EAS_ACCOUNT_OPTIONS).edit();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
        
        mSupportedEasVersions = null;
        mSupportedEasCommands = null;
    }
    
    /**
     * A null or empty argument leaves that value untouched both in the store and in its cache; for
     * example ("12.1", "") writes only the versions key and keeps whatever commands value was
     * already cached.
     */
    public synchronized void setAccountOptions(String supportedVersions, String supportedCommands) {
        
        if (TextUtils.isEmpty(supportedVersions) && TextUtils.isEmpty(supportedCommands)) {
            return;
        }
        
        Z7DBPrefsEditor editor = getOptionStorage(EAS_ACCOUNT_OPTIONS).edit();
        
        if (!TextUtils.isEmpty(supportedVersions)) {
            editor.putString("MS-ASProtocolVersions", supportedVersions);
            mSupportedEasVersions = supportedVersions;
        }

        if (!TextUtils.isEmpty(supportedCommands)) {
            editor.putString("MS-ASProtocolCommands", supportedCommands);
            mSupportedEasCommands = supportedCommands;
        }

        editor.commit();
    }
    
    /**
     * A missing key yields "" rather than null, so the empty result is cached and the store is not
     * read again until setAccountOptions(Map) clears the cache.
     */
    public synchronized String getSupportedVersions() {
        if (mSupportedEasVersions == null) {
            mSupportedEasVersions = getOptionStorage(EAS_ACCOUNT_OPTIONS).getString("MS-ASProtocolVersions", "");
        }
        
        return mSupportedEasVersions;
    }
    
    public synchronized String getSupportedCommands() {
        if (mSupportedEasCommands == null) {
            mSupportedEasCommands = getOptionStorage(EAS_ACCOUNT_OPTIONS).getString("MS-ASProtocolCommands", "");
        }
        
        return mSupportedEasCommands;
    }
    
    /**
     * A null argument removes the policy key and all five policy values; non-null data with a null
     * policy key removes only the key, and a null policy set keeps the previously stored policy
     * values.
     */
    public void setAccountPolicies(ProvisionData data) {
        
        Z7DBPrefsEditor editor = mPreferences.edit();
        if (data == null) {
            editor.remove(EAS_ACCOUNT_POLICY_KEY);
            
            editor.remove(EAS_ACCOUNT_POLICIES_MAX_PASSWORD_FAILS);
            editor.remove(EAS_ACCOUNT_POLICIES_MIN_PASSWORD_LENGTH);
            editor.remove(EAS_ACCOUNT_POLICIES_MAX_SCREEN_LOCK_TIME);
            editor.remove(EAS_ACCOUNT_POLICIES_PASSWORD_MODE);
            editor.remove(EAS_ACCOUNT_POLICIES_REMOTE_WIPE);
        } else {
            String policiesKey = data.getPolicyKey();
            if (policiesKey == null) {
                editor.remove(EAS_ACCOUNT_POLICY_KEY);
            } else {
                editor.putString(EAS_ACCOUNT_POLICY_KEY, policiesKey);
            }
            
            PolicySet policySet = data.getPolicySet();
            if (policySet != null) {
                editor.putInt(EAS_ACCOUNT_POLICIES_MAX_PASSWORD_FAILS, policySet.getMaxPasswordFails());
                editor.putInt(EAS_ACCOUNT_POLICIES_MIN_PASSWORD_LENGTH, policySet.getMinPasswordLength());
                editor.putInt(EAS_ACCOUNT_POLICIES_MAX_SCREEN_LOCK_TIME, policySet.getMaxScreenLockTime());
                editor.putInt(EAS_ACCOUNT_POLICIES_PASSWORD_MODE, policySet.getPasswordMode());
                editor.putBoolean(EAS_ACCOUNT_POLICIES_REMOTE_WIPE, policySet.isRequireRemoteWipe());
            }
        }
        editor.commit();
    }
    
    public ProvisionData getAccountPolicies() {
        // if neither a policy key nor a remote wipe flag is stored - return null
        
        boolean remoteWipe = mPreferences.getBoolean(EAS_ACCOUNT_POLICIES_REMOTE_WIPE, false);
        
        // Without a policy key or a true remote-wipe flag, null is returned; otherwise any missing
        // value falls back to its default, so storing only remote wipe gives key "0", fails 1,
        // length 3, lock time 100 and mode 0.
        if (mPreferences.contains(EAS_ACCOUNT_POLICY_KEY) || remoteWipe) {
            ProvisionData data = new ProvisionData();

            data.setPolicyKey(mPreferences.getString(EAS_ACCOUNT_POLICY_KEY, "0"));

            int maxPasswordFails = mPreferences.getInt(EAS_ACCOUNT_POLICIES_MAX_PASSWORD_FAILS, 1);
            int minPasswordLength = mPreferences.getInt(EAS_ACCOUNT_POLICIES_MIN_PASSWORD_LENGTH, 3);
            int maxScreenLockTime = mPreferences.getInt(EAS_ACCOUNT_POLICIES_MAX_SCREEN_LOCK_TIME, 100);
            int passwordMode = mPreferences.getInt(EAS_ACCOUNT_POLICIES_PASSWORD_MODE, 0);

            PolicySet policySet = new PolicySet(minPasswordLength, passwordMode,
                    maxPasswordFails, maxScreenLockTime, remoteWipe);

            data.setPolicySet(policySet);

            return data;
        }
        
        return null;
    }
    
    public SyncProperties getEmailSyncProperties() {
        // The size string is parsed and multiplied by 1024, so the default "10" gives 10240 and an
        // unparsable string gives 0.
        String truncateTextSizeStr = mPreferences.getString("pref_trunc_size", "10");
        
        int truncateTextSize = convertToInt(truncateTextSizeStr, 0);
        truncateTextSize *= 1024;
        
        // Parsed the same way; the default "7" gives 7 and an unparsable value gives 0.
        String initialInboxSyncScope = mPreferences.getString("pref_truc_time", "7");
        int durationInDays = convertToInt(initialInboxSyncScope, 0);
        
        SyncProperties properties = new SyncProperties(durationInDays, truncateTextSize, 255);
        
        // HTML is chosen only when the stored value is exactly "text/html", which is also the
        // default; any other string selects TEXT.
        boolean bIsHtmlSelected = "text/html"
                .equals(mPreferences.getString("pref_email_format",
                        "text/html"));
        properties.setContentType(bIsHtmlSelected ? EmailBodyContentType.HTML : EmailBodyContentType.TEXT);
        return properties;
    }
    
    /**
     * Integer.valueOf throws NumberFormatException for null or non-numeric text; the exception is
     * caught and defInt returned, so "abc" or null gives defInt.
     */
    private int convertToInt(String str, int defInt) {
        int val = defInt;
        try {
            val = Integer.valueOf(str);
        } catch (NumberFormatException e) {
        }
        return val;
    }
    
    /**
     * Gets the EAS key mapper
     */
    public KeyMapper getKeyMapper() {
        if (mKeyMapper == null) {
            // Built from the account itself, not from a prefixed store.
            mKeyMapper = new BaseKeyMapper(mAccount);
        }
        
        return mKeyMapper;
    }

    /**
     * Gets the SyncKey mapper
     */
    public SyncKeyMapper getSyncKeyMapper() {
        if (mSyncKeyMapper == null) {
            // Backed by the EAS_SYNC_KEY_MAP_PREFIX store, which clearAccountData also empties.
            mSyncKeyMapper = new BaseSyncKeyMapper(getOptionStorage(EAS_SYNC_KEY_MAP_PREFIX));
        }

        return mSyncKeyMapper;
    }
    
    public IMeetingRequestMapDAO getMeetingRequestMapper() {
        if (mMeetingRequestMapper == null) {
            mMeetingRequestMapper = new MeetingRequestMapDAOImpl(getOptionStorage(EAS_MEETING_REQUEST_MAP_PREFIX));
        }
        return mMeetingRequestMapper;
    }
    
    /**
     * Looked up on every call through the cache by context, account id and prefix; unlike
     * mPreferences, the client id plays no part in this lookup.
     */
    private Z7DBSharedPreferences getOptionStorage(String optionPrefix) {
        return Z7EngineDBSharedPreferenceCache.getDBPrefencesInstance(
                mContext, mAccountId, optionPrefix);
    }
    
    public FolderSerializer getFolderSerializer() {
        if (mFolderSerializer == null) {
            // The serializer needs the key mapper, so getKeyMapper runs first and creates it if it
            // does not exist yet.
            mFolderSerializer = new FolderSerializer(getOptionStorage(EAS_FOLDER_SERIALIZER_PREFIX), getKeyMapper(), mAccount);
        }
        
        return mFolderSerializer;
    }
    
    /**
     * Empties the five prefixed stores first, then resets the cached objects so their in-memory
     * state matches the empty stores; objects never created are skipped. mPreferences is not
     * touched, so status, policies and vacation data survive.
     */
    public void clearAccountData() {
        getOptionStorage(EAS_OPTIONS_PREFIX).edit().clear().commit();
        getOptionStorage(EAS_KEY_MAP_PREFIX).edit().clear().commit();
        getOptionStorage(EAS_SYNC_KEY_MAP_PREFIX).edit().clear().commit();
        getOptionStorage(EAS_FOLDER_SERIALIZER_PREFIX).edit().clear().commit();
        getOptionStorage(EAS_MEETING_REQUEST_MAP_PREFIX).edit().clear().commit();
        
        if (mKeyMapper != null) {
            mKeyMapper.removeAll();
        }
        
        if (mSyncKeyMapper != null) {
            mSyncKeyMapper.removeAll();
        }
        
        if (mFolderSerializer != null) {
            mFolderSerializer.resetData();
        }
    }
    
    /**
     * A missing counter starts at 0, so the first call stores 1 and the second stores 2.
     */
    public void increaseEasPoliciesGuiFeedbackCounter(byte guiFeedbackCounterType) {
        String counterKey = EAS_GUI_FEEDBACK_COUNTER_PREFIX + guiFeedbackCounterType;
        int currentCounterValue = mPreferences.getInt(counterKey, 0);
        mPreferences.edit().putInt(counterKey, currentCounterValue + 1).commit();
    }
    
    public int getEasPoliciesGuiFeedbackCounter(byte guiFeedbackCounterType) {
        String counterKey = EAS_GUI_FEEDBACK_COUNTER_PREFIX + guiFeedbackCounterType;
        return mPreferences.getInt(counterKey, 0);
    }
    
    /**
     * Only the two known counter types are removed; counters stored under any other byte value
     * stay.
     */
    public void clearEasPoliciesGuiFeedbackCounters() {
        Z7DBPrefsEditor editor = mPreferences.edit();
        editor.remove(EAS_GUI_FEEDBACK_COUNTER_PREFIX + GUI_FEEDBACK_COUNTER_ACTIVATE_ADMIN);
        editor.remove(EAS_GUI_FEEDBACK_COUNTER_PREFIX + GUI_FEEDBACK_COUNTER_PASSWORD_FORM);
        editor.commit();
    }

    /**
     * Each address is followed by ';', so ["a", "b"] is stored as "a;b;" and an empty list as "";
     * a null list throws NullPointerException in the loop.
     */
    public void setEmailAddresses(List<String> addresses) {

        StringBuilder addressesString = new StringBuilder();
        for (String address : addresses) {
            addressesString.append(address).append(';');
        }

        mPreferences.edit().putString(EAS_EMAIL_ADDRESSES, addressesString.toString()).commit();
    }

    public String getEmailAddresses() {
        return mPreferences.getString(EAS_EMAIL_ADDRESSES, "");
    }
    
    public void setEasDeviceId(String deviceId) {
        mPreferences.edit().putString(EAS_DEVICE_ID, deviceId).commit();
    }
    
    /**
     * Returns null when no device id has been stored.
     */
    public String getEasDeviceId() {
        return mPreferences.getString(EAS_DEVICE_ID, null);
    }
    
    /**
     * Marks the stored reply as not dirty by writing false to the same flag that setVacationReply
     * also clears.
     */
    public void setVacationReplyUpdated() {
        mPreferences.edit().putBoolean("oof_dirty_flag", false).commit();
    }
    
    public void setVacationReplyDisallowed() {
        mPreferences.edit().putBoolean("oof_allow_flag", false).commit();
    }
    
    /**
     * Nothing is written when the hash stored under oof_hash_code equals this reply's toString().hashCode();
     * otherwise every step below works on one editor, so flags and message are committed together.
     */
    public void setVacationReply(VacationReply vacationReply) {
        int lastHashcode = mPreferences.getInt("oof_hash_code", 0);
        if(lastHashcode != vacationReply.toString().hashCode()) {
            Z7DBPrefsEditor editor = mPreferences.edit();
            editor.putInt("oof_hash_code", vacationReply.toString().hashCode());
            
            // state 0 turns the reply off, 1 and 2 turn it on
            switch (vacationReply.getState()) {
            case 0 :
                editor.putBoolean("checkbox_oof_state", false);
                editor.putBoolean("checkbox_oof_enable_timer", false);
                break;
            case 1 :
                editor.putBoolean("checkbox_oof_state", true);
                editor.putBoolean("checkbox_oof_enable_timer", false);
                break;
            case 2 :
                editor.putBoolean("checkbox_oof_state", true);
                editor.putBoolean("checkbox_oof_enable_timer", true);
                // Start and end times are written only for state 2; for states 0 and 1 the earlier
                // times stay in the store.
                editor.putLong("long_oof_start_time", vacationReply.getStartTime());
                editor.putLong("long_oof_end_time", vacationReply.getEndTime());
                break;
            // An unknown state returns before any commit, so nothing is written and the new hash
            // is not saved either.
            default:
                return;
            }
            
            editor.putBoolean("oof_dirty_flag", false);
            editor.putBoolean("oof_allow_flag", vacationReply.getAllowFlag());
            
            // The external-unknown message is tried first; when it is enabled, replies go beyond
            // contacts, otherwise only-reply-to-contacts is set to true and the internal message
            // is tried.
            OofMessage message = vacationReply.getMsgAppliesToExternalUnknown();
            
            if(message != null && message.isEnabled()) {
                editor.putBoolean("checkbox_oof_only_reply_to_contacts", false);
                editor.putString("oof_reply_message", message.getRelyMessage());
                if(message.getBodyType() != null) {
                    editor.putString("oof_reply_message_format", message.getBodyType());
                } else {
                 // TEXT is default type if not defined in MSG
                    editor.putString("oof_reply_message_format", "Text");
                }
            } else {
                editor.putBoolean("checkbox_oof_only_reply_to_contacts", true);
                
                message = vacationReply.getMsgAppliesToInternal();
                if(message != null && message.isEnabled()) {
                    editor.putString("oof_reply_message", message.getRelyMessage());
                    if(message.getBodyType() != null) {
                        editor.putString("oof_reply_message_format", message.getBodyType());
                    } else {
                     // TEXT is default type if not defined in MSG
                        editor.putString("oof_reply_message_format", "Text");
                    }
                } else {
                    // When neither message is enabled, the hash, state and flags are committed
                    // while the previously stored message text and format stay unchanged.
                    editor.commit(); // No further details for OOF
                    return; 
                }
                
            }
            
            
            editor.commit();

        }
    }
    
    /**
     * Rebuilds the reply from the stored flags: the state checkbox off gives state 0, on with the
     * timer off gives 1, and both on gives 2 with the stored times. The allow flag defaults to
     * true when never stored.
     */
    public VacationReply getVacationReply() {
        VacationReply vacationReply = new VacationReply();
        
        boolean state = mPreferences.getBoolean("checkbox_oof_state", false);
        boolean onlyReplayToContact = mPreferences.getBoolean("checkbox_oof_only_reply_to_contacts", false);
        String replyMessage = mPreferences.getString("oof_reply_message", "");
        boolean enableTimer =  mPreferences.getBoolean("checkbox_oof_enable_timer", false);
        long startTime = mPreferences.getLong("long_oof_start_time", 0);
        long endTime = mPreferences.getLong("long_oof_end_time", 0);
        boolean allowFlag = mPreferences.getBoolean("oof_allow_flag", true);
        
        if(state == false) {
           vacationReply.setState(0);
        } else {
            if(enableTimer == false) {
                vacationReply.setState(1);
            } else {
                vacationReply.setState(2);
                vacationReply.setStartTime(startTime);
                vacationReply.setEndTime(endTime);
            }
        }
        
        // The body type is always "Text" here, whatever format setVacationReply stored. When the
        // state is off, this one disabled object fills all three slots, so changing one slot
        // changes all of them.
        OofMessage message = new OofMessage();
        message.setBodyType("Text");
        message.setRelyMessage(replyMessage);
        
        if(state == false) {
            message.setEnabled(false);
            vacationReply.setMsgAppliesToInternal(message);
            vacationReply.setMsgAppliesToExternalUnknown(message);
            vacationReply.setMsgAppliesToExternalKnown(message);
        } else {
            message.setEnabled(true);
            vacationReply.setMsgAppliesToInternal(message);
            
            // With only-reply-to-contacts set, the two external slots get a separate disabled copy
            // while the internal slot keeps the enabled message; otherwise all three slots share
            // the enabled one.
            if(onlyReplayToContact == true) {
                message = new OofMessage();
                message.setBodyType("Text");
                message.setRelyMessage(replyMessage);
                message.setEnabled(false);
            }
            
            vacationReply.setMsgAppliesToExternalUnknown(message);
            vacationReply.setMsgAppliesToExternalKnown(message);
        }
        
        vacationReply.setAllowFlag(allowFlag);
                
        return vacationReply;
    }
    
    
    public int getNextClientSyncId() {
        // Defaults to 0 when no value is stored, which is also what resetNextClientSyncId brings
        // back.
        return mPreferences.getInt(NEXT_CLIENT_SYNC_ID, 0);
    }
    
    public void setNextClientSyncId(int nextClientSyncId) {
        mPreferences.edit().putInt(NEXT_CLIENT_SYNC_ID, nextClientSyncId).commit();
    }
    
    public void resetNextClientSyncId() {
        mPreferences.edit().remove(NEXT_CLIENT_SYNC_ID).commit();
    }
    
    public int getNextServerSyncId() {
        // Values below 114 are raised to 114: a stored 50 returns 114, a stored 200 returns 200,
        // and a missing key returns 114.
        int nextId = mPreferences.getInt(NEXT_SERVER_SYNC_ID, 114);
        if(nextId < 114)
            nextId = 114;
        return nextId;
    }
    
    public void setNextServerSyncId(int nextServerSyncId) {
        mPreferences.edit().putInt(NEXT_SERVER_SYNC_ID, nextServerSyncId).commit();
    }
    
    public void resetNextServerSyncId() {
        // Removing the key makes getNextServerSyncId return its floor value of 114.
        mPreferences.edit().remove(NEXT_SERVER_SYNC_ID).commit();
    }
}
