/*
 * Copies a migrated account's settings from an IntArrayMap into a MigratedAccountInfo, grouped as
 * general, incoming and outgoing server, mail, calendar and contact settings. Both public create
 * methods go through createInternal.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.MigratedAccountInfo;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

public class Z7MigrationInfo {

    
    public static MigratedAccountInfo create(IntArrayMap m){
        return createInternal(m);
    }
    
    /**
     * The list is not null-checked, so a null argument throws NullPointerException.
     */
    public static List<MigratedAccountInfo> create(List<IntArrayMap> maps) {
        ArrayList<MigratedAccountInfo> result = new ArrayList<MigratedAccountInfo>();
        for (IntArrayMap map : maps) {
            result.add(create(map));
        }
        return result;
    }
    
   /**
    * Absent int keys become 0 and absent booleans false, except the mail-enabled flag at key 13.
    */
   private static MigratedAccountInfo createInternal(IntArrayMap map){
        MigratedAccountInfo account = new MigratedAccountInfo();
        account.setUsername(map.getString(23));
        account.setScope(map.getInt(1, 0));
        account.setBrandId(map.getString(4));
        account.setSelfCertificated(map.getBoolean(3, false));
        map.getString(28);
        account.setOwaUrl(map.getString(2));

        // Incoming server settings use keys 5 to 7; outgoing ones use keys 8 to 12.
        account.setOtherIncomingServer(map.getString(5));
        account.setOtherIncomingPort(map.getInt(6, 0));
        account.setOtherIncomingSSL(map.getBoolean(7, false));
        
        account.setOtherOutgoingServer(map.getString(8));
        account.setOtherOutgoingPort(map.getInt(9, 0));
        account.setOtherOutgoingSSL(map.getBoolean(10, false));
        account.setOtherOutgoingAuth(map.getBoolean(11, false));
        account.setOtherOutgoingSMTPUsername(map.getString(12));

        // Mail counts as enabled unless key 13 says otherwise, while calendar (key 14) and
        // contacts (key 15) default to disabled.
        account.setMailEnabled(map.getBoolean(13, true));
        account.setMailAccountNickname(map.getString(26));
        account.setMailSignature(map.getString(25));
        account.setMailReplyTo(map.getString(27));
        account.setMailSyncWindow(map.getInt(16, 0));
        account.setMailTruncateLimit(map.getInt(17, 0));
        account.setMailFolderSyncMode(map.getInt(18, 0));
        // Selected mail folders are stored as the raw list from key 19.
        account.setMailSelectedFolders(map.getList(19));

        account.setCalendarEnabled(map.getBoolean(14, false));
        account.setCalendarSyncWindow(map.getInt(20, 0));
        account.setCalendarTruncateLimit(map.getInt(21, 0));

        account.setContactEnabled(map.getBoolean(15, false));
        account.setConatactTruncateLimit(map.getInt(22, 0));

        return account;
    }

}
