/*
 * Reads and writes Android contacts-provider data for one contact. Its getters query IM, email or
 * phone rows from the Data table, trim them, drop case-insensitive duplicates while keeping the
 * first occurrence, and wrap the survivors in AddressBookDataEntry objects; the string variants
 * build on these. Two normalizers turn a raw phone number into a fuller form: one by hand, from
 * the SIM country and the device's own number, and one through libphonenumber, giving E.164. The
 * clause builders write SQL selections that getRawContactData runs to collect ABRawDataEntry rows,
 * and the write helpers insert Data rows through batched ContentProviderOperations. Query failures
 * are logged and give an empty list, null, false or -1 instead of an exception.
 */
package com.pelvitec.Z7.common.ping.shared;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.pelvitec.Z7.common.ping.shared.AddressBookConstants.ABProjections;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class AddressBookUtils {
	public static final String TAG = "AddressBookUtils";	
		
	/**
	 * The private constructor keeps this static-only holder from being instantiated.
	 */
	private AddressBookUtils() {		
	}
	
	public static ArrayList<AddressBookDataEntry> getContactIMAddresses(long contactId,Context ctx , String filter) {
		
		
		ArrayList<AddressBookDataEntry> imAddrList = new ArrayList<AddressBookDataEntry>();
		
		Cursor c = null;
		try {
			// Besides IM rows, the selection also admits any row of the contact whose
			// presence.mode is non-null, whatever its MIME type. So every row read below is
			// assumed to have the IM columns at positions 0 to 2.
			c = ctx.getContentResolver().query(Data.CONTENT_URI,ABProjections.IM_DATA_COLUMNS,Data.CONTACT_ID + "=? AND ( " 
			        + Data.MIMETYPE + "=? OR presence.mode IS NOT NULL  ) " , new String[] {String.valueOf(contactId),CommonDataKinds.Im.CONTENT_ITEM_TYPE},null );
		
			if (c != null && c.moveToFirst()){
				
				ArrayList<String> nameList = new ArrayList<String>();
			
				do{
					String imData    = c.getString(0);
					String protocolData = c.getString(1); 
					// Reading the protocol column as a string first tells a missing protocol apart
					// from a stored one, so a null protocol falls back to Google Talk.
					int protocolInt  = CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
					if (protocolData != null)
					{
						protocolInt = c.getInt(1);
					}
					String customProtocol = c.getString(2);
					// The filter is a case-sensitive substring test on the untrimmed value, and a
					// null filter accepts every non-blank address.
					if (imData != null &&
							imData.trim().length() != 0 &&
							(filter == null || imData == null || imData.contains(filter)))
					{
						imData = imData.trim();
						// Duplicates are found by the trimmed, lower-cased value, so "Me@Host" and
						// "me@host " give one entry, in the spelling of whichever row came first.
						if(!nameList.contains(imData.toLowerCase()))
						{
							imAddrList.add(new AddressBookDataEntry(imData,protocolInt,customProtocol));
							nameList.add(imData.toLowerCase());
						}
					}
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE,TAG, "Error in getContactIMAddresses ",e);
		} finally {
			if (c != null)
				c.close();
		}
		return imAddrList;
	}
	
	public static ArrayList<AddressBookDataEntry> getContactEmailAddresses(long contactId,Context ctx) {
		ArrayList<AddressBookDataEntry> emailAddrList = new ArrayList<AddressBookDataEntry>();
		Cursor cursor = null;
		
		try {
			
			// The rows are sorted super-primary first. Since the de-duplication keeps the first
			// occurrence, the contact's default address survives and heads the list.
			cursor = ctx.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI,ABProjections.EMAIL_DATA_COLUMNS, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND " +
					ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?", new String[]{String.valueOf(contactId),CommonDataKinds.Email.CONTENT_ITEM_TYPE} ,
					CommonDataKinds.Email.IS_SUPER_PRIMARY + " DESC");
			
			if (cursor != null && cursor.moveToFirst()){
				ArrayList<String> nameList = new ArrayList<String>();
				do{
					String emailData = cursor.getString(0);
					if (emailData != null && emailData.trim().length() != 0) {
						emailData = emailData.trim();
						if (!nameList.contains(emailData.toLowerCase())) {
							emailAddrList.add(new AddressBookDataEntry(
									emailData, CommonDataKinds.Email.CONTENT_ITEM_TYPE));
							nameList.add(emailData.toLowerCase());
						}
					}
				}while(cursor.moveToNext());
			}			
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING,TAG, "exception while fetching contact email addresses: " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return emailAddrList;
	}


	public static ArrayList<AddressBookDataEntry> getContactPhoneNumbers(long contactId,boolean onlyNumbers ,  boolean normalize,
			Context ctx, String myPhoneNumber) {
		ArrayList<AddressBookDataEntry> phoneList = new ArrayList<AddressBookDataEntry>();
		
		Cursor c = null;
		try {			
			c = ctx.getContentResolver().query(Data.CONTENT_URI, ABProjections.PHONE_DATA_COLUMNS, 
					Data.CONTACT_ID + "=? AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
					new String[] { String.valueOf(contactId), Phone.CONTENT_ITEM_TYPE }, null);
									
			if (c != null && c.moveToFirst()) {
				ArrayList<String> numbersList = new ArrayList<String>();
				do{
					// For phone rows, DATA2 is the type column and Phone.DATA holds the number as
					// stored. The indexes are looked up again on every row.
					int phoneTypeIndex = c.getColumnIndex(Data.DATA2);
					int normalizedNumberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
									
					String phone = c.getString(normalizedNumberIndex);
					int   phoneType  = c.getInt(phoneTypeIndex);
					
					// Normalizing runs before formatting is stripped, and duplicates are checked
					// after both. So "(650) 253-0000" and "+1 650 253 0000" with a US device both
					// become "+16502530000" and give one entry. If normalizing fails,
					// normalizePhoneNumberEx hands back the input unchanged.
					if (normalize)
						phone = AddressBookUtils.normalizePhoneNumberEx(ctx, phone, myPhoneNumber).e164PhoneNumber;
					if (onlyNumbers)
						phone = PingUtility.removeFormattingCharsFromPhone(phone);
				
					if (phone != null && phone.trim().length() != 0) {
						phone = phone.trim();
						if (!numbersList.contains(phone.toLowerCase())) {
							phoneList.add(new AddressBookDataEntry(phone, phoneType));
							numbersList.add(phone.toLowerCase());
						}
					}
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING,TAG, "exception while fetching phone numbers: " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return phoneList;
	}
	
	public static ArrayList<String> getContactPhoneNumbersStr(long contactId,boolean onlyNumbers ,  boolean normalize, Context ctx,
			String myPhoneNumber) {
		// Takes the same path as getContactPhoneNumbers and keeps only each entry's data string.
		ArrayList<AddressBookDataEntry> data = getContactPhoneNumbers(contactId,onlyNumbers,normalize,ctx,myPhoneNumber);
		return getStrArrayList(data);
		
	}

	public static ArrayList<String> getContactEmailAddressesStr(long contactId,Context ctx) {
		ArrayList<AddressBookDataEntry> data = getContactEmailAddresses(contactId, ctx);
		return getStrArrayList(data);
	}
	
	public static ArrayList<AddressBookDataEntry> getContactIMAddresses(long contactId ,Context ctx) {
		// A null filter accepts every non-blank IM address.
		return getContactIMAddresses(contactId,ctx,null);
	}
	
	public static ArrayList<String> getStrArrayList(ArrayList<AddressBookDataEntry> dList)
	{
		ArrayList<String> strList = new ArrayList<String>();
		// A null input gives an empty list, not null.
		if (dList != null)
		{
			for (AddressBookDataEntry d : dList)
			{
				strList.add(d.getData());
			}
		}
		return strList;
	}
	
	/* returns normalized phone number - 
	 * we assume that phone numbers which are more than 10 chars contain both country code and an area code
	 */
	public static String normalizePhoneNumber(Context ctx, String phone, String devicePhone, String deviceSCC) {
                // An input with a leading '+' only loses the plus. Otherwise a country code and an
                // area code may be added, and the result never has a plus. Lengths count every
                // character, formatting included. Example: "5551234" with device number
                // "4155551234" is not on the fast path, so the country code is looked up. Its
                // length 7 is under 10, so cityCode becomes "415", unless that starts with the
                // country code. Since 7 < 9, ret becomes "4155551234", and the country code is
                // then prepended unless it is already a prefix.
                String ret = new String(phone);
		String cc = null;
		String cityCode = null;
		if (ret.startsWith("+"))
		{
			ret = ret.substring(1); // strip plus
		}
		else
		{
			TelephonyManager tm =
			    (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			
			
			if (devicePhone == null)
			{
				String tmNo = tm.getLine1Number();
				if (tmNo != null)
				{
					devicePhone = tmNo;
				}
				else
				{
					// When no device number is known, the input itself stands in. Its equal length
					// then blocks the fast path and yields no area code.
					devicePhone = phone;
				}
			}
			
			// perhaps this is not a phone number, don't touch it
			if (ret.length()<7)
			{
				return phone;
			}

			// On this fast path cc stays null, so no country code is added below.
			if (ret.length() >= 11 && (devicePhone.length() != ret.length()))
			{
				// fast path -> it's likely to have either a country code or an area code already
			} else {
				// get country code from SIM card
				if (deviceSCC == null)
				{
					deviceSCC = tm.getSimCountryIso();
				}
				if (deviceSCC != null)
				{
					deviceSCC = deviceSCC.toUpperCase();
					cc = CountryData.lookupCountryCode(deviceSCC);
				}
			}
			
			
			if (ret.length() < 10 && devicePhone.length() > ret.length())
			{
				// try to get area code from device phone number
				if (devicePhone.startsWith("+"))
				{
					devicePhone = devicePhone.substring(1);
				}
				
				// The area code is whatever leading part of the device number is left after
				// removing as many digits as the input has.
				cityCode = devicePhone.substring(0, devicePhone.length()-ret.length());
				
				// exclude: very short strings and area codes which match country codes
				if (cityCode.length()<2 || (cc != null && cc.length() <= cityCode.length() && cityCode.substring(0, cc.length()).equals(cc)))
				{
					cityCode = null;
				}
				
			}

			// prefix area code from device's own phone number, if present,
			// for numbers shorter than 9 digits
			if (cityCode != null && ret.length() < 9)
			{
				ret = cityCode + ret;
			}

			if (cc != null && !ret.startsWith(cc))
			{
				ret = cc + ret;
			}
		}
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE,TAG, "normalizing phone of '"+phone+"' to: '"+ret+"' (deviceSCC: "+deviceSCC+", deviceNumber: "+devicePhone+ ", cityCode: "+cityCode+")");
		
		phone = ret;
		
		return phone;
	}
	
	public static NormalizedPhoneNumber normalizePhoneNumberEx(Context ctx, String phone, String devicePhone)
	{
		TelephonyManager tm =
				    (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			
		// The country comes from the SIM, or else the default locale. It is upper-cased because
		// libphonenumber region codes are upper-case. With neither source, the input is returned
		// unchanged, typed UNKNOWN and marked invalid.
		String deviceCC = tm.getSimCountryIso();
		if (TextUtils.isEmpty(deviceCC)) {
			deviceCC = Locale.getDefault().getCountry();
		}
		if (!TextUtils.isEmpty(deviceCC)) {
			deviceCC = deviceCC.toUpperCase();
		}
		NormalizedPhoneNumber returnVal;
		if (TextUtils.isEmpty(deviceCC)) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE,TAG, "Must have device country code to run phone number normalization!");
			returnVal = new NormalizedPhoneNumber(PhoneNumberUtil.PhoneNumberType.UNKNOWN, phone, false);
		} else {
			PhoneNumberUtil phUtil = PhoneNumberUtil.getInstance();
			try {
				PhoneNumber ph = phUtil.parse(phone, deviceCC);
				returnVal = new NormalizedPhoneNumber(phUtil.getNumberType(ph), phUtil.format(ph, PhoneNumberFormat.E164), phUtil.isValidNumber(ph));
				// The retry only runs for a number that failed validation, has no '+', and is
				// shorter than 10 characters.
				if (!returnVal.isValid) {
					int phLen = phone.length();
					//a short local number may lack the area code: borrow it from the device's own number
					if (!phone.startsWith("+") && phLen < 10) {
						// The device number comes first from the caller, then from the line-1
						// number, then from the stored "msisdn" preference. Without one, the first
						// invalid result is returned.
						if (TextUtils.isEmpty(devicePhone)) {
							String line1 = tm.getLine1Number();
							if (TextUtils.isEmpty(line1)) {
								devicePhone = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(ctx).getString(
										"msisdn", "");
							} else {
								devicePhone = line1;
							}
							if (TextUtils.isEmpty(devicePhone)) {
								if (Z7Logger.isLoggable(Level.SEVERE))
									Z7Logger.log(Level.SEVERE,TAG, "Must have device phone to run phone number normalization!");
								return returnVal;
							}
						}
						int myPhoneLen = devicePhone.length();
						// The device number must be at least two characters longer than the input,
						// so any borrowed prefix has two or more characters. Example: "2530000"
						// with device "+16502531111" borrows "+1650", which parses to
						// "+16502530000". This second result replaces the first even if it is
						// still invalid.
						if (myPhoneLen >= phLen + 2) {
							String phoneWithAreaCode = devicePhone.substring(0, myPhoneLen-phLen) + phone;
							PhoneNumber ph1 = phUtil.parse(phoneWithAreaCode, deviceCC);
							returnVal = new NormalizedPhoneNumber(phUtil.getNumberType(ph1), phUtil.format(ph1, PhoneNumberFormat.E164), phUtil.isValidNumber(ph1));
						}
					}
				}
				if (Z7Logger.isLoggable(Level.FINE))
					Z7Logger.log(Level.FINE,TAG, phone+"/"+devicePhone +"/"+deviceCC+"->"+returnVal);
			} catch (NumberParseException e) {
				e.printStackTrace();
				returnVal = new NormalizedPhoneNumber(PhoneNumberUtil.PhoneNumberType.UNKNOWN, phone, false);
			}
		}
		return returnVal;
	}


	public static ABRawDataEntry getRawContactDataByIM(String imStr,
			Context ctx) {
		// The IM match is a substring LIKE on Im.DATA, and the first matching row is returned, or
		// null.
		return getRawContactData(getImSearchClause(imStr),ctx);
	}

	public static ABRawDataEntry getRawContactDataByIMAndContactId(
			String imStr, long contactId, Context ctx) {
		// The contact id is appended as a number, narrowing the IM match to that one contact.
		return getRawContactData(getImSearchClause(imStr)+" AND " +Data.CONTACT_ID +" = "
		        +contactId,ctx);
	}

	
	public static ArrayList<ABRawDataEntry> getRawContactDataByName(String nameStr,Context ctx) {
		ArrayList<ABRawDataEntry> rawDataByName = new ArrayList<ABRawDataEntry>();		
		
		String selection = getNameSearchClause(nameStr);
		// Every matching Data row is kept in cursor order, so one contact can appear more than
		// once.
		getRawContactData(selection, null, null, rawDataByName,ctx);
		return rawDataByName;
	}
	
	
	public static ABRawDataEntry getRawContactDataByPhone(String phone, Context ctx) {
		// A lookup that finds no contact or fails gives -1, which is turned into null here before
		// any Data query runs.
		long nativeContactID = getNativeContactByPhone(phone, ctx);
		if (nativeContactID <= 0) {
			return null;			
		} 
		String searchClause = Data.CONTACT_ID + "=" +nativeContactID;		
		return getRawContactData(searchClause,ctx);		
	}

	public static ABRawDataEntry getRawContactData(String selection, Context ctx) {
		ABRawDataEntry r = null;
		// The result is whichever element the set's iterator yields first. It is not tied to the
		// cursor order, so with several matching rows the choice among them is arbitrary.
		Collection<ABRawDataEntry> raw = new HashSet<ABRawDataEntry>();
		AddressBookUtils.getRawContactData(selection, null, null, raw,ctx);
		if (!raw.isEmpty())
		{
			 Iterator<ABRawDataEntry> itr = raw.iterator();
			if (itr.hasNext())
			{
				r = itr.next();
			}
		}
		return r;
	}

	/**
	 * Shared worker: runs the selection on the Data table and appends one ABRawDataEntry per row
	 * to out. If a row throws, the rows added before it stay in out, and the error is only logged.
	 */
	private static void getRawContactData(String selection, String[] selArgs, String sortOrder, Collection<ABRawDataEntry> out,Context ctx) {
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Data.CONTENT_URI,ABProjections.NATIVE_CONTACTS_DATA_PROJECTION,selection, selArgs, sortOrder);
			
			if (c != null && c.moveToFirst()){				
				do{
					out.add(new ABRawDataEntry(c.getLong(c.getColumnIndex(Data.RAW_CONTACT_ID)),
					        c.getLong(c.getColumnIndex(Data.CONTACT_ID)),
					        c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)), c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))));
					
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE,TAG, "Error in getRawContactData",e);
		} finally {
			if (c != null)
				c.close();
		}		
	}
	
	
	public static String getEmailSearchClause(String email) {
		// Builds a substring LIKE on the email data column, limited to email rows, with single
		// quotes in the input doubled.
		return getSearchClause(email,CommonDataKinds.Email.DATA,CommonDataKinds.Email.CONTENT_ITEM_TYPE);
	}
	
	public static String getImSearchClause(String imStr) {
		return getSearchClause(imStr,CommonDataKinds.Im.DATA,CommonDataKinds.Im.CONTENT_ITEM_TYPE);
	}
	

	public static String getNameSearchClause(String nameStr) {
		// Whitespace splits the name into tokens. The first is the given name, the last the family
		// name, and any in between are joined with single spaces as the middle name. For "A B C D"
		// that gives given "A", middle "B C", family "D". A single token "A" is tried as the given
		// name in one clause and as the family name in the other.
		StringTokenizer st = new StringTokenizer(nameStr);
		ArrayList<String> list = new ArrayList<String>();
		while(st.hasMoreTokens())
		{
			list.add(st.nextToken());
		}
		String givenName = null;
		String familyName = null;
		String middleName = null;
		if (list.size() > 0)
			givenName = list.get(0);
		
		if (list.size() > 1)
		{
			familyName = list.get(list.size() - 1);
		}
		if (list.size() > 2)
		{
			String mset = "";
			for (int i = 1; i < (list.size() - 1); i++)
			{
				if (i>1)
				{
					mset = mset + " ";
				}
				mset = mset + list.get(i);
			}
			middleName = mset;	
		}
		String clause1 =getStructuredNameSearchClause(givenName, middleName, familyName);
		// The second clause swaps given and family names, so a name typed family-first still
		// matches.
		String clause2 =getStructuredNameSearchClause(familyName, middleName, givenName);
		
		clause1 = "( " + clause1 + " )";
		clause2 = "( " + clause2 + " )";
		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("( ( ");
		sbuf.append(clause1);
		sbuf.append(" OR ");
		sbuf.append(clause2);
		sbuf.append(") AND ");
		sbuf.append(ContactsContract.Contacts.Data.MIMETYPE);
		sbuf.append("='");
		sbuf.append(StructuredName.CONTENT_ITEM_TYPE);
		sbuf.append("') OR ");
		// The nickname match uses the whole input string, not the tokens, and is OR-ed outside the
		// structured-name MIME restriction.
		sbuf.append(getNicknameSearchClause(nameStr));
		return sbuf.toString();
	}	

	/**
	 * For structured-name rows, DATA2 is the given name, DATA5 the middle name and DATA3 the
	 * family name. Null parts are left out and the rest are joined with AND.
	 */
	public static String getStructuredNameSearchClause(String givenName, String middleName, String familyName)
	{
		StringBuffer sbuf = new StringBuffer();
		if (givenName != null) 
		{
			sbuf.append(" ");
			sbuf.append(ContactsContract.Contacts.Data.DATA2);
			sbuf.append(" ='");
			sbuf.append(escapeSqlString(givenName));
			sbuf.append("' ");
		}
		if (middleName != null)
		{
			sbuf.append(sbuf.length() > 0?" AND ":" ");
			sbuf.append(ContactsContract.Contacts.Data.DATA5);
			sbuf.append(" ='");
			sbuf.append(escapeSqlString(middleName));
			sbuf.append("' ");
		}
		if (familyName != null)
		{
			sbuf.append(sbuf.length() > 0?" AND ":" ");
			sbuf.append(ContactsContract.Contacts.Data.DATA3);
			sbuf.append(" ='");
			sbuf.append(escapeSqlString(familyName));
			sbuf.append("' ");
		}
		return sbuf.toString();
	}
	
	public static String getNicknameSearchClause(String nickname)
	{
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(" ( ");
		// DATA1 must equal the whole nickname exactly, on nickname rows only.
		sbuf.append(ContactsContract.Contacts.Data.DATA1);
		sbuf.append("='");
		sbuf.append(escapeSqlString(nickname));
		sbuf.append("' AND ");
		sbuf.append(ContactsContract.Contacts.Data.MIMETYPE);
		sbuf.append("='");
		sbuf.append(Nickname.CONTENT_ITEM_TYPE);
		sbuf.append("' ) ");
		return sbuf.toString();
	}	
	
	private static String getSearchClause(String searchStr, String dataKind,String dataType) {
	
		// The value sits between % wildcards, so it matches anywhere inside the column.
		return " (  ( " + dataKind + " like '%" + escapeSqlString(searchStr) + "%' ) AND " + ContactsContract.Contacts.Data.MIMETYPE + "='" + dataType + "') ";
	}

	// doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public static long getNativeContactByPhone(String phone, Context ctx) {
		long ret = -1L; //invalid ID
		
		// Uri.encode keeps characters such as '+' or '#' from breaking the lookup path, and the
		// provider decides how loosely numbers match.
		Uri phoneFilterUri = Uri.withAppendedPath(
		        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
		        Uri.encode(phone));

        Cursor c = null;
		try {			
			c = ctx.getContentResolver().query(phoneFilterUri, ABProjections.NATIVE_CONTACTS_ID_PROJECTION, null, null, null);									
			if (c != null && c.moveToFirst()) {
				// Only the first match is used, and column 0 of the ID projection is read as the
				// contact id.
				ret = c.getLong(0);
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE,TAG, "exception " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return ret;
	}

	/**
	 * Checks whether a contact with the given native contact ID exists
	 * @param nativeContactId
	 * @param ctx
	 * @return whether the contact was found
	 */
	public static boolean isNativeContactPresent(long nativeContactId,
			Context ctx) {
		boolean ret = false;
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
			        ABProjections.NATIVE_CONTACTS_ID_PROJECTION, ContactsContract.Contacts._ID + "= ?",
			        new String[] { String.valueOf(nativeContactId) }, null);
			// The rows are counted without moving the cursor. A failed query leaves ret false, so
			// an error reports the contact as absent.
			ret = c != null && c.getCount() > 0;
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE,TAG, "exception while checking for deleted contacts (nab): ", e);
		} finally {
			if (c != null)
				c.close();
		}
		return ret;
	}

	public static String getDisplayNameFromPingId(String pingId, Context ctx)
	{
		// if this is a phone number we resolve it by address book
		String displayName;
		// Text before the first '@' is tried as a phone number. For "15551234@host", "15551234" is
		// looked up. An id without '@', or one starting with '@', is returned unchanged, as is one
		// whose number matches no named contact.
		int index = pingId.indexOf('@');
		if (index > 0)
		{
			displayName = getDisplayNameFromPhone(pingId.substring(0,index),ctx);
			if (!TextUtils.isEmpty(displayName))
			{
				return displayName;
			}
		}
		return pingId;
	}
	
	public static String getDisplayNameFromPhone(String phone, Context ctx){
	
		String callerName = null;
		Uri phoneFilterUri = Uri.withAppendedPath(
		        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
		        Uri.encode(phone));

        Cursor cursorContact = null;
		try {
			cursorContact = ctx.getContentResolver().query(phoneFilterUri, ABProjections.NATIVE_CONTACTS_DISPLAY_NAME_PROJECTION, null,
			        null, null);
			if (cursorContact != null && cursorContact.moveToFirst()) {
				// Gives the display name of the first matching contact, or null when none matches
				// or the query fails.
				callerName = cursorContact.getString(0);
			}			
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING,TAG, "exception while matcing phone number to contact: " + e);
		} finally {
			if (cursorContact != null)
				cursorContact.close();
		}		
		return callerName;
	}
	
	public static void saveImRawDataEntry(long rawContactId, 
			String userId, int protocolInt,
			String protocolStr,
			Context ctx) {
		
		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		// One insert is applied in its own batch, and a failure is only logged, so the caller
		// cannot tell whether the row was written.
		opList.add(getImInsertContentProviderOp(rawContactId,userId,protocolInt,protocolStr));
		try {
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, opList);
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE,TAG, "Raw Contact Insert Failed", e);
		}
	
	}
	
	public static ContentProviderOperation getImInsertContentProviderOp(long rawContactID, 
			String im, int protocolInt, String protocolStr)
	{
		Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		// The build() at the end of this chain is unused. The operation returned is the one built
		// afterwards, which includes the custom protocol label when present.
		builder.withValue(Data.RAW_CONTACT_ID, rawContactID)
				.withValue(Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Im.DATA, im)			
		        .withValue(CommonDataKinds.Im.PROTOCOL, protocolInt)
				.build();
		// A protocol label is stored only for PROTOCOL_CUSTOM, and any protocolStr passed with
		// another protocol is ignored.
		if (protocolInt == CommonDataKinds.Im.PROTOCOL_CUSTOM)
		{
			builder.withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL, protocolStr);
		}
		return builder.build();
	}

	public static void saveRawData(long nativeContactID,
			ContentValues cv, Context ctx) {
		// first find the raw contact ID
		Cursor cRaw = null;
		try {
			// The row order is not specified, so for a contact with several raw contacts,
			// whichever row comes first supplies the raw contact id.
			cRaw = ctx.getContentResolver().query(Data.CONTENT_URI,
					ABProjections.NATIVE_CONTACTS_DATA_PROJECTION,
					Data.CONTACT_ID + "="
							+ nativeContactID, null, null);

			if (cRaw != null && cRaw.moveToFirst()) {
				// The caller's ContentValues is modified in place to carry the raw contact id. It
				// must already hold the MIME type and data columns of the row to insert. A contact
				// with no Data rows inserts nothing, and nothing is logged.
				cv.put(Data.RAW_CONTACT_ID,cRaw.getLong(cRaw.getColumnIndex(Data.RAW_CONTACT_ID)));
				ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
				ContentProviderOperation insertOp =  ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(cv).build();
				opsList.add(insertOp);				
				try {
					ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, opsList);
				} catch (Exception e) {
					if (Z7Logger.isLoggable(Level.SEVERE))
						Z7Logger.log(Level.SEVERE,TAG, "Error in savePhoneNumber", e);
				}
			}

		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE,TAG, "Exception in savePhoneNumber", e);
		} finally {
			if (cRaw != null)
				cRaw.close();
		}
	}

}
