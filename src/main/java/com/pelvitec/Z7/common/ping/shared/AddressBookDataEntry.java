/*
 * Wraps one contact value, such as an email address, phone number or IM handle, together with its
 * MIME type and a prebuilt Intent for acting on it. Each constructor sets the fields for its kind
 * of entry and then calls setupIntent, which reads mimeType, data and authority. Phone entries get
 * their URI only later, through getSendIntent(int), which writes into the same Intent object.
 */
package com.pelvitec.Z7.common.ping.shared;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

/*
 * Class holds information about contact's data entry, like 
 * specific email, phone or IM address
 */
public class AddressBookDataEntry
{
    private String data;
    private String authority;
    private String mimeType;
    private int protocolInt;
    private int phoneType;
    private String customProtocol;
    private Intent intent;

    /**
     * Modes for getSendIntent(int): TEL gives a "tel:" URI and SMS an "sms:" URI.
     */
    public static final int TEL = 1;
    public static final int SMS = 2;
    
    /**
     * The MIME type decides the intent; a type other than email, IM or phone yields an Intent with
     * no action or data.
     */
    public AddressBookDataEntry(String data, String mimeType) {
    	this.data     = data;
    	this.mimeType = mimeType;
    	setupIntent();
    }
    public AddressBookDataEntry(String data, int phoneType) {
    	this.data      = data;
    	this.phoneType = phoneType;
    	this.mimeType  = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    	setupIntent();
    }
    
    public AddressBookDataEntry(String data, int protocolInt, String customProtocol) {
    	this.data         = data;
    	this.protocolInt  = protocolInt;
    	
        // For a custom protocol the user-supplied protocol name is used as the URI authority.
        if (protocolInt == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
        {
            this.customProtocol = customProtocol;
            this.authority      = customProtocol;
        }
        else
        {
            authority = AddressBookConstants.IM_AUTHORITY_MAP.get(this.protocolInt);
            if (authority == null)
            {
                authority = AddressBookConstants.IM_AUTHORITY_MAP.get(ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
            }
        }
    	
    	this.mimeType = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
    	setupIntent();
    }

    /**
     * Must run after data, mimeType and authority are set, since it reads all three.
     */
    private void setupIntent() {
    	this.intent = new Intent();
        if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType))
        {
        	intent.setAction("com.selnorel.Z7.ACTION_SENDTO_EMAIL");
        	intent.setData(Uri.parse("mailto:" + data));
        }
        else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType))
        {
            intent.setAction(Intent.ACTION_SENDTO);
            Uri uri = Uri.parse("imto://" + authority + "/" + data);
            intent.setData(uri);
        }
        else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
        	intent.setAction(Intent.ACTION_VIEW);
        }
    }

    public String getData() {
    	return data;
    }

    public int getProtocolInt() {
    	return protocolInt;
    }
    
    public String getAuthority() {
    	return authority;
    }

    public String getCustomProtocol() {
    	return customProtocol;
    }

    public String getMimeType() {
    	return mimeType;
    }

    public int getPhoneType() {
    	return phoneType;
    }

    public Intent getSendIntent() {
    	return intent;
    }

    @Override
    public String toString() {
        return data;
    }
    
    /**
     * Returns null for non-phone entries; for phone entries it changes and returns the shared
     * intent, so later getSendIntent() calls see the last URI set.
     */
    public Intent getSendIntent(int usePhoneMode) {
    	Intent phoneIntent = null;
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
        	if (usePhoneMode == TEL) {
        		intent.setData(Uri.parse("tel:" + data));
        	}
        	else if (usePhoneMode == SMS) {
        		intent.setData(Uri.parse("sms:" + data));
        	}
        	// A mode other than TEL or SMS leaves the intent's existing data unchanged.
        	phoneIntent = intent;
        }
    	return phoneIntent;
    }
}
