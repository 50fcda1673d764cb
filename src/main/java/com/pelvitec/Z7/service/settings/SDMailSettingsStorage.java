/*
 * Maps the mail preferences onto mail-content setting properties for the account configuration
 * base class, then adjusts two behaviours. getValues answers properties 8 and 17 with fixed option
 * lists instead of stored values and passes every other request to the base class. canHandle
 * widens what is accepted with the exclusive-account and connector-properties settings when the
 * base class rejects them.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.settings.AccountSynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfigurationKey;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingValue;

import java.util.ArrayList;

public class SDMailSettingsStorage extends AccountSynchronizedConfiguration
{
    /**
     * Has the same content, context and property as the connector_extra_features key below;
     * canHandle compares against it with equals.
     */
    protected static final Z7Setting SUPPORTED_CONNECTOR_PROPERTIES_SETTING = new Z7Setting(Z7Constants.Z7_CONTENT_ID_MAIL, 0, 16);
    private static final SynchronizedConfigurationKey[] keys = new SynchronizedConfigurationKey[]
    { 
     	// mail
        SynchronizedConfigurationKey.key("pref_truc_time", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 1),
		SynchronizedConfigurationKey.key("pref_trunc_size", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 2),
		SynchronizedConfigurationKey.key("email_addresss", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 3),
		SynchronizedConfigurationKey.key("email_folder_sync_mode", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 4),
		SynchronizedConfigurationKey.key("email_sync_folder", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 5),
		SynchronizedConfigurationKey.key("checkbox_use_sig_new_emails", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 7),
		SynchronizedConfigurationKey.key("email_max_recipients", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 10),
		SynchronizedConfigurationKey.key("email_block_mailing_lists", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 11),
		SynchronizedConfigurationKey.key("email_to_only", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 15),
		SynchronizedConfigurationKey.key("edittext_preference_sender_name", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 24),
		
		SynchronizedConfigurationKey.key("email_exclusive_account", (short)0, 0, 0),
		SynchronizedConfigurationKey.key(null, Z7Constants.Z7_CONTENT_ID_MAIL, 0, 17),
		SynchronizedConfigurationKey.key("connector_extra_features", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 16),
		SynchronizedConfigurationKey.key("pref_email_format", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 8),
		SynchronizedConfigurationKey.key("hidden_pref_max_attachment_size", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 19),
		SynchronizedConfigurationKey.key("checkbox_oof_state", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 28),
		SynchronizedConfigurationKey.key("oof_reply_message", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 29),
		SynchronizedConfigurationKey.key("oof_reply_message_format", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 30),
		SynchronizedConfigurationKey.key("checkbox_oof_only_reply_to_contacts", Z7Constants.Z7_CONTENT_ID_MAIL, 0, 31)
    };
    
    public SDMailSettingsStorage(Z7DBSharedPreferences sharedPrefs)
    {
        super(sharedPrefs, keys, Z7Constants.Z7_CONTENT_ID_MAIL);
    }
    
    @Override
    public Z7SettingValue getValues(Z7Setting setting, short valueFlag)
    {
    		// Matched on both content id and property, so property 8 under another content id
    		// still goes to the base class; a new list is built on each call, so a caller that
    		// changes it cannot affect later reads.
    		if(setting.getContentId() == Z7Constants.Z7_CONTENT_ID_MAIL && setting.getProperty() == 8){
    			ArrayList<String> values = new ArrayList<String>();
    			values.add("text/html");
    			values.add("text/plain");
    			return new Z7SettingValue(Z7Constants.Z7_CONTENT_ID_MAIL, 0, 8, values, valueFlag);
    		}
    		
    		if(setting.getContentId() == Z7Constants.Z7_CONTENT_ID_MAIL && setting.getProperty() == 17){//reply-to
    			ArrayList<String> values = new ArrayList<String>();
    			values.add("reply-to");
    			values.add("sender-name");
    			values.add("follow-up");
    			return new Z7SettingValue(Z7Constants.Z7_CONTENT_ID_MAIL, 0, 17, values, valueFlag);
    		}
    		
            return super.getValues(setting, valueFlag);
    }

    @Override
    public boolean canHandle(final Z7Setting setting)
    {
        boolean canHandle = super.canHandle(setting);
        
        // Consulted only when the base class says no; either of the two extra settings then turns
        // the answer to true.
        if(canHandle == false)
        	canHandle = SDServiceSettingsStorageHandler.EXCLUSIVE_ACCOUNT_SETTING.equals(setting) || SUPPORTED_CONNECTOR_PROPERTIES_SETTING.equals(setting);
        
        return canHandle;
    }
}
