/*
 * Runs a GalTask for one search string and turns each returned entry into a Z7ThinContact. Email,
 * name, display name, organisation, phones and web page are each stored as nested lists and maps
 * under fixed integer keys. The contacts are handed to the account's ContactSearchManager, which
 * is then told the search completed. On an exception, code 34 is absorbed without notice, and any
 * other code reports failure to the same manager.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.common.util.Z7ThinContact;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.client.ContactManagerCore;
import com.pelvitec.client.ContactSearchManager;
import com.pelvitec.contact.Z7ContactParameter;
import com.pelvitec.contact.Z7ContactParameterMap;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.gal.GalResult;
import com.pelvitec.eas.task.GalTask;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles {@link GalTask}
 */
public class Z7GalTask extends Z7EasTask {
	
    /**
     * Passed unchanged to the GalTask in execute.
     */
    private String mSearchString;
	
	public Z7GalTask(EasEventHandler easEventHandler, final String searchString) {
		super(SDTask.Type.EAS_GAL_TASK, easEventHandler);
		mSearchString = searchString;
	}

	@Override
	public void execute() {
	    executeEasTask(new GalTask(mSearchString));
	}
	
	@Override
	protected void handleSDTaskFinished() {
	    // With a null result or null galData, no contacts are added, but completion is still
	    // reported as Z7_OK.
	    final GalResult galResult = (GalResult) get(SDTask.RESULT_DATA);
        final ContactSearchManager searchManager = getEasAccount().getServiceContext().getContactSearchManager();
	    if (galResult != null && galResult.galData != null) {
            List<Z7ThinContact> results = new ArrayList<Z7ThinContact>();
	        for (final GalResult.GalData gal : galResult.galData) {
                final Z7ThinContact contact = new Z7ThinContact();
                final List<Object> email = new ArrayList<Object>();
                final List<String> emailTypes = new ArrayList<String>();
                final Z7ContactParameterMap parameter = new Z7ContactParameterMap();
                // The type list for the email stays empty; the entry is the parameter map followed
                // by the address, which may be null.
                final Z7ContactParameter emailTypeParam = new Z7ContactParameter(emailTypes);
                parameter.setParameter(0, emailTypeParam);
                email.add(parameter);
                email.add(gal.mEmailAddress);
                contact.put(5, email);

                final List<Object> name = new ArrayList<Object>();
                name.add(new IntArrayMap()); // prefix
                final IntArrayMap mainName = new IntArrayMap();
                name.add(mainName);
                
                // Last name goes under 0 and first name under 1, and null or empty strings are
                // skipped. For example, only "Ann" gives {1: Ann}, and both empty leave the map
                // empty, so key 1 is omitted from the contact.
                if (gal.mLastName != null && gal.mLastName.length() > 0) {
                    mainName.put(0, gal.mLastName);
                }
                if (gal.mFirstName != null && gal.mFirstName.length() > 0) {
                    mainName.put(1, gal.mFirstName);
                }
                
                if (mainName.size() > 0) // do not report empty name
                    contact.put(1, name);

                // The list is put into the contact before it is filled; because it is the same
                // object, the later adds still show. Its entries are an empty nickname, then the
                // display name, which may be null.
                final List<String> dspName = new ArrayList<String>();
                contact.put(3, dspName);
                dspName.add(""); // nickname
                dspName.add(gal.mDisplayName);

                final String company = gal.mCompany;
                final String title = gal.mTitle;
                // Null company and title become empty strings; the titles list is attached under 6
                // after the map is already in the contact, which works because the map is shared,
                // not copied.
                final IntArrayMap orgMap = new IntArrayMap();
                orgMap.put(0, company != null ? company : "");
                orgMap.put(1, "");
                List<IntArrayMap> organizations = new ArrayList<IntArrayMap>();
                organizations.add(orgMap);
                contact.put(7, organizations);
                List<String> titles = new ArrayList<String>();
                orgMap.put(6, titles);
                titles.add((title != null) ? title : "");

                // Flat list that alternates a type map and a number. With only work and mobile set
                // it holds [map(WORK), work number, map(CELL), mobile number], and key 4 is set
                // only if it is non-empty.
                final List<Object> phones = new ArrayList<Object>();

                if (gal.mPhone != null && gal.mPhone.length() > 0) {
                    final List<String> phoneType = new ArrayList<String>();
                    phoneType.add("WORK");
                    final IntArrayMap intArrayPhone = new IntArrayMap();
                    intArrayPhone.put(0, phoneType);
                    phones.add(intArrayPhone);
                    phones.add(gal.mPhone);
                }
                if (gal.mHomePhone != null && gal.mHomePhone.length() > 0) {
                    final List<String> phoneType = new ArrayList<String>();
                    phoneType.add("HOME");
                    final IntArrayMap intArrayPhone = new IntArrayMap();
                    intArrayPhone.put(0, phoneType);
                    phones.add(intArrayPhone);
                    phones.add(gal.mHomePhone);
                }
                if (gal.mMobilePhone != null && gal.mMobilePhone.length() > 0) {
                    final List<String> phoneType = new ArrayList<String>();
                    phoneType.add("CELL");
                    final IntArrayMap intArrayPhone = new IntArrayMap();
                    intArrayPhone.put(0, phoneType);
                    phones.add(intArrayPhone);
                    phones.add(gal.mMobilePhone);
                }
                if (!phones.isEmpty()) {
                    contact.put(4, phones);
                }

                if (gal.mPage != null && gal.mPage.length() > 0) {
                    // The type list comes from ContactManagerCore for local type 5 and is wrapped
                    // as parameter 0, followed by the page string.
                    final List<String> urlType = ContactManagerCore.convertLocalWebsiteTypeToZ7Type(5);
                    final Z7ContactParameterMap urlParam = new Z7ContactParameterMap();
                    final Z7ContactParameter prm = new Z7ContactParameter(urlType); //setting the array of urlTypes
                    urlParam.setParameter(0, prm);
                    final List<Object> urls = new ArrayList<Object>();
                    urls.add(urlParam);
                    urls.add(gal.mPage);

                    contact.put(9, urls);
                }
                
                results.add(contact);
            }
            searchManager.addSearchContacts(results, getEasAccount());
	    }
	    // Called after every normal finish, including when no contacts were added.
	    searchManager.notifySearchComplete(this, Z7Result.Z7_OK);
	}
	
	@Override
	protected boolean handleTaskSpecificExceptions(EasException e) throws Z7Error {
	    boolean handled = false;
	    // Code 34 returns true without notifying the search manager; any other code reports
	    // Z7_E_FAIL and returns false, leaving further handling to the base task.
	    if (e.getCode() == 34) {
            handled = true;
        } else {
            ContactSearchManager searchManager = getEasAccount().getServiceContext().getContactSearchManager();
            searchManager.notifySearchComplete(this, Z7Result.Z7_E_FAIL);
        }
        return handled;
	}
}
