/*
 * Turns raw sync item data into a one-line label and checks whether the data is a valid object.
 * The wrapper type is chosen by the content id fixed at construction. Both methods first test for
 * the folder data type, which wraps the data as a folder whatever the content id. Otherwise they
 * switch on the content id and wrap the data as mail, appointment, contact, voicemail, feed item
 * or instant message. The content id is the only state, so one instance serves every item of its
 * content type.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.service.im.Z7InstantMessage;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.contact.Z7ContactValueList;
import com.pelvitec.feed.Z7FeedItem;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.voicemail.Z7Voicemail;

public class SDSyncServiceContentInfo
implements Z7SyncServiceContentInfo {

	/**
	 * Set once by the constructor; it picks the branch in both switch statements below.
	 */
	short m_contentId;

	public SDSyncServiceContentInfo(short contentId){
		m_contentId = contentId;
	}

	@Override
	public short getContentId() {
		return m_contentId;
	}

	/**
	 * Returns null for null data and the folder name for folders; otherwise it returns a field
	 * picked by content id. An unknown content id yields a text naming the data type instead of
	 * null, so a non-null result does not mean a label was found.
	 */
	@Override
	public String toShortString(Z7SyncItemData itemData,int dataType) {
		String retval;
		if(itemData == null){
			retval = null;
		}
		else if (dataType == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER){
			Z7Folder aFolder = new Z7Folder(itemData);
			retval = aFolder.getFolderName();
		}
		else{
			switch(m_contentId){
				case Z7Constants.Z7_CONTENT_ID_MAIL : {
					Z7Mail aMail = new Z7Mail(itemData);
					retval = aMail.getPrintableSubject();
					if(retval == null || aMail.getSubject() == null){
						if(aMail.hasUnread()){
								retval += aMail.getUnread() ? "(unread)" : "(read)";
						}
						if(aMail.hasFollowUpStatus()){
							retval += "(followup:"+aMail.getFollowUpStatus()+")";
						}
					}
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_CALENDAR : {
					Z7Appointment appointment = new Z7Appointment(itemData);
					retval = appointment.getPrintableSummary();
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_CONTACTS : {
					Z7Contact contact = new Z7Contact(itemData);
					// name value list
					if(contact.hasValueList(0)){
						Z7ContactValueList valueList = contact.getValueList(0);
						if(valueList.hasDefault()){
							retval = (String) valueList.getDefaultValue();
							break;
						}
					}
					// company name entry
					if(contact.hasDefaultValue(7)){
						if(contact.getDefaultValue(7) != null){
							IntArrayMap companyNameEntry = (IntArrayMap) contact.getDefaultValue(7);
							if(companyNameEntry.containsKey(0) && companyNameEntry.get(0) != null && ((String)companyNameEntry.get(0)).length()>0){
								retval = (String)companyNameEntry.get(0);
								break;
							}
						}
					}
					retval = "<null>";
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_VOICEMAIL : {
					Z7Voicemail vMail = new Z7Voicemail(itemData);
					retval = vMail.getBody();
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_FEED : {
					Z7FeedItem feedItem = new Z7FeedItem(itemData);
					retval = feedItem.getTitle();
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING : {
					Z7InstantMessage im = new Z7InstantMessage(itemData);
					retval = im.getSubject();
				}
				break;
				default : {
					retval = ("Wrong datatype "+dataType);
				}

			}
		}
		return retval;
	}

	/**
	 * Folders are checked as built. Mail, calendar and contact wrappers are marked partial before
	 * validation, while voicemail, feed and instant message wrappers are validated as built. An
	 * unknown content id always gives false.
	 */
	@Override
	public boolean isObjectValid(Z7SyncItemData itemData,int dataType) {
		boolean retval;
		if(dataType == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER ){
			Z7Folder aFolder = new Z7Folder(itemData);
			retval = aFolder.isValidObject();

		}
		else{
			switch(m_contentId){
				case Z7Constants.Z7_CONTENT_ID_MAIL : {
					Z7Mail aMail = new Z7Mail(itemData);
					aMail.setPartialObject();
					retval = aMail.isValidObject();
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_CALENDAR : {
					Z7Appointment appointment = new Z7Appointment(itemData);
					appointment.setPartialObject();
					retval = appointment.isValidObject();
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_CONTACTS : {
					Z7Contact contact = new Z7Contact(itemData);
					contact.setPartialObject();
					retval = contact.isValidObject();
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_VOICEMAIL : {
					Z7Voicemail vMail = new Z7Voicemail(itemData);
					retval = vMail.isValidObject();
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_FEED : {
					Z7FeedItem feedItem = new Z7FeedItem(itemData);
					retval = feedItem.isValidObject();
				}
				break;
				case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING : {
					Z7InstantMessage im = new Z7InstantMessage(itemData);
					retval = im.isValidObject();
				}
				break;
				default : {
					retval = false;
				}
			}
		}
		return retval;
	}

}
