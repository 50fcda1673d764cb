/*
 * Exposes contact sync settings through AccountSynchronizedConfiguration and answers two
 * properties itself. Property 10 returns a fixed list holding "sync_categories". Property 3
 * returns a Z7ContactCapabilities built fresh for each request by initContactCapabilities, so
 * callers never share one instance. Every other request goes to the base class.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.settings.AccountSynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfigurationKey;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.contact.Z7ContactCapabilities;
import com.pelvitec.contact.Z7ContactParameter;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingValue;

import java.util.ArrayList;

public class SDContactSettingsStorage extends AccountSynchronizedConfiguration {

    /**
     * The null-named entries 3 and 10 have no preference name; getValues builds their values
     * instead.
     */
    private static final SynchronizedConfigurationKey[] keys = new SynchronizedConfigurationKey[] {
        SynchronizedConfigurationKey.key("contact_hold_server_updates", Z7Constants.Z7_CONTENT_ID_CONTACTS, 0, 4),
        SynchronizedConfigurationKey.key(null, Z7Constants.Z7_CONTENT_ID_CONTACTS, 0, 3),
        SynchronizedConfigurationKey.key("contact_synchronize_dist_lists", Z7Constants.Z7_CONTENT_ID_CONTACTS, 0, 2),
        SynchronizedConfigurationKey.key("contact_truncation_limit", Z7Constants.Z7_CONTENT_ID_CONTACTS, 0, 1),
        SynchronizedConfigurationKey.key(null, Z7Constants.Z7_CONTENT_ID_CONTACTS, 0, 10),
    };

    public SDContactSettingsStorage(Z7DBSharedPreferences preferences) {
        super(preferences, keys, Z7Constants.Z7_CONTENT_ID_CONTACTS);

    }
    
    /**
     * Registers each supported contact field with a default value, a third argument of 1 or -1 and
     * a parameter; every entry with -1 carries an "ANY" parameter.
     */
    private static void initContactCapabilities(Z7ContactCapabilities cc) {
          cc.addSupportedField(0, "", 1, new Z7ContactParameter());
          cc.addSupportedField(1, Z7ContactCapabilities.constructDefaultNameValue("", "", "", "", ""), 1, new Z7ContactParameter());
          cc.addSupportedField(4, "", -1, new Z7ContactParameter("ANY"));
    
          cc.addSupportedField(21, "", 1, new Z7ContactParameter());
          cc.addSupportedField(8, Z7ContactCapabilities.constructDefaultAddressValue("", "", "", "", "", "" ,""), -1, new Z7ContactParameter("ANY"));
          cc.addSupportedField(5, "", -1, new Z7ContactParameter("ANY"));
          cc.addSupportedField(7, Z7ContactCapabilities.constructDefaultCompanyValue(null, ""), 1, new Z7ContactParameter());
          
          cc.addSupportedField(6, "", 1, new Z7ContactParameter());
          cc.addSupportedField(22, "", -1, new Z7ContactParameter("ANY"));
          
          cc.addSupportedField(13, "", 1, new Z7ContactParameter());
          cc.addSupportedField(14, null, 1, new Z7ContactParameter());
          cc.addSupportedField(15, null, 1, new Z7ContactParameter());    	
          
          cc.addSupportedField(9, "", -1, new Z7ContactParameter("ANY"));
          cc.addSupportedField(3, "", 1, new Z7ContactParameter());
          cc.addSupportedField(7, Z7ContactCapabilities.constructDefaultCompanyValue("", ""), 1, new Z7ContactParameter());
          cc.addSupportedField(6, "", 1, new Z7ContactParameter());

          cc.addSupportedField(12, new ArrayList<Object>(), 1, new Z7ContactParameter());
          
          // The default for field 10 is a contact value whose field 4 is forced to an empty
          // default before it is registered.
          Z7Contact assistant = Z7ContactCapabilities.constructDefaultContactValue("");
          assistant.forceDefaultValue(4, "");
          cc.addSupportedField(10, assistant, 1, new Z7ContactParameter());
          
          cc.addSupportedField(20, Z7ContactCapabilities.constructDefaultContactValue(""), 1, new Z7ContactParameter());    	
    }
    

    @Override
    public Z7SettingValue getValues(Z7Setting s, short flags) {
        if (s.getContentId() == Z7Constants.Z7_CONTENT_ID_CONTACTS
                && s.getProperty() == 10) {
            // Property 10 always returns a one-element list holding "sync_categories" with the
            // caller's flags.
            ArrayList<String> l = new ArrayList<String>();
            l.add("sync_categories");
            return new Z7SettingValue(Z7Constants.Z7_CONTENT_ID_CONTACTS, 0,
                    10, l, flags);
        }
        else if (s.getContentId() == Z7Constants.Z7_CONTENT_ID_CONTACTS
                && s.getProperty() == 3) {
            Z7ContactCapabilities cc = new Z7ContactCapabilities();
            initContactCapabilities(cc);
            // Clears bits 0x40 and 0x01 from the caller's flags, so 0x41 becomes 0 and 0x43
            // becomes 0x02. The relayless mediator treats 0x40 as the default marker, so this
            // value is never reported as a default.
            return new Z7SettingValue(Z7Constants.Z7_CONTENT_ID_CONTACTS, 0, 3, cc,
                    (short)(flags & ~0x41));
        }
        // Every other content id or property is handled by the base class.
        return super.getValues(s, flags);
    }
}
