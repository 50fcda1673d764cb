/*
 * Map describing one invitation addressed outside the IM user list, by phone numbers, email
 * addresses, or both. It also carries an opaque string, the inviter's name and a message. Each
 * field has a setter, a presence check and a getter over its own constants key. The getters use
 * get plus a cast rather than the typed getString reads used elsewhere. A value of another type
 * stored under a key therefore fails with ClassCastException when read.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;

public class Z7ExternalInviteEntry extends IntArrayMap {

    public Z7ExternalInviteEntry() {
        super();
    }
    
    public Z7ExternalInviteEntry(IntArrayMap map) {
        super(map);
    }
    
    // Phone list
    public boolean hasPhoneList() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_PHONE_LIST);
    }
    
    /**
     * The list is a raw ArrayList, so nothing checks the type of its elements; readers must know
     * what the writer put in.
     */
    public void setPhoneList(ArrayList phones) {
        this.put(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_PHONE_LIST, phones);
    }
    
    public ArrayList getPhoneList() {
        // Cast straight from get; whatever object sits under the phone-list key must be an
        // ArrayList or the cast throws.
        return (ArrayList)this.get(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_PHONE_LIST);
    }
    
    // Email list
    public boolean hasEmailList() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_EMAIL_LIST);
    }
    
    public void setEmailList(ArrayList emails) {
        this.put(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_EMAIL_LIST, emails);
    }
    
    public ArrayList getEmailList() {
        return (ArrayList)this.get(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_EMAIL_LIST);
    }
    
    // Opaque string
    public boolean hasOpaqueString() {
        // The opaque string is stored and handed back as is; nothing in this class reads or parses
        // it.
        return this.containsKey(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_OPAQUE);
    }
    
    public void setOpaqueString(String opaque) {
        this.put(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_OPAQUE, opaque);
    }
    
    public String getOpaqueString() {
        return (String)this.get(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_OPAQUE);
    }
    
    // Invitors name
    public boolean hasInvitorsName() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_INVITORS_NAME);
    }
    
    public void setInvitorsName(String invitorsName) {
        this.put(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_INVITORS_NAME, invitorsName);
    }
    
    public String getInvitorsName() {
        // Direct String cast, so a non-string value under this key throws here instead of being
        // converted.
        return (String)this.get(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_INVITORS_NAME);
    }
    
    // Invite message
    public void setInviteMessage(String inviteMessage) {
    	this.put(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_MESSAGE, inviteMessage);
    }
    
    public boolean hasInviteMessage() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_MESSAGE);
    }
    
    public String getInviteMessage() {
        return (String) this.get(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_MESSAGE);
    }
    
    
}
