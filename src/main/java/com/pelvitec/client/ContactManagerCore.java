/*
 * Converts contacts between a sync engine's slot-keyed Z7Contact objects and Android's contacts
 * provider, and keeps the two in step. getLocalContact reads every Data row of one raw contact and
 * fills numbered slots, turning Android type codes into string type lists with the convertLocal
 * helpers and FieldMapEntry records. saveLocalContact and updateContact go the other way: for each
 * field they compare the incoming values with the stored rows, then queue updates, deletes and
 * inserts in a ContactOperations batch and apply it in one applyBatch call. Groups live in a
 * separate id range built by Z7ContactGroupId and are handled by the category methods. The mask
 * helpers turn contacts into log strings with most characters of names, numbers and addresses
 * replaced by asterisks.
 */
package com.pelvitec.client;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.util.Z7ThinContact;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.contact.Z7ContactParameter;
import com.pelvitec.contact.Z7ContactParameterMap;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ContactManagerCore {

    public static final String TAG = "ContactManagerCore";

    /**
     * Upper bound on the number of asterisks maskString writes. For a string longer than this,
     * only the last MAX_MASK_LENGTH characters of the masked span are hidden, so "abcdefgh"
     * becomes "abcd****".
     */
    private static final int MAX_MASK_LENGTH = 4;

    public final static int Z7_CONTACT_EXTENSION_IMAGE = 0x2211;

    /**
     * Null until isReverseDisplayName first reads the preference, after which the cached value is
     * used for the rest of this instance's life.
     */
    private Boolean m_reverseDisplayName;

    /**
     * Thin fluent wrapper over ContentProviderOperation.Builder: each setter forwards to the
     * wrapped builder and returns this, so the ContactOperations add methods can chain calls and
     * finish with build().
     */
    private class RowBuilder {
        ContentProviderOperation.Builder builder;

        ContentValues cv;

        public RowBuilder(ContentProviderOperation.Builder _builder) {
            builder = _builder;
        }

        RowBuilder withValues(ContentValues values) {
            builder.withValues(values);
            return this;
        }

        RowBuilder withValueBackReference(String key, int previousResult) {
            builder.withValueBackReference(key, previousResult);
            return this;
        }

        ContentProviderOperation build() {
            return builder.build();
        }

        RowBuilder withValue(String key, Object value) {
            builder.withValue(key, value);
            return this;
        }

    }

    /**
     * The pending batch for one contact write. Operations are appended in the order the add
     * methods are called, and applyBatch later runs them in that order. That order matters because
     * data rows for a new contact refer back to the raw contact insert by its position in this
     * list.
     */
    private class ContactOperations extends ArrayList<ContentProviderOperation> {

        private static final long serialVersionUID = 1L;

        /**
         * When non-null, its name and type are attached to raw contact and group URIs so the rows
         * are created under that account.
         */
        Account mAccount;

        /**
         * Counts the operations appended through add, so it equals the list position the next
         * operation will take. newContact reads it just before adding the raw contact insert.
         * Example: on an empty batch it is 0, so the new raw contact sits at index 0 and its data
         * rows back-reference result 0.
         */
        private int mCount = 0;

        // Index to the last RawContact
        private int mContactBackValue = -1;

        // Keeps track of the RawContact indexes
        private int[] mContactIndexArray = new int[5];

        /**
         * Next free slot in mContactIndexArray; newContact stores the raw contact's batch position
         * there and then advances it.
         */
        private int mContactIndexCount = 0;

        private static final String FOUND_DATA_ROW = "";

        private final static String COMMON_TYPE_ROW = "";

        private final static String COMMON_DATA_ROW = "";

        private ContentProviderResult[] mResults = null;

        public ContactOperations(Account account) {
            super();
            mAccount = account;
        }

        public void addFieldMapping(String phonePrefix, List phoneType, int type) {

        }

        /**
         * Adds the account name and type plus caller_is_syncadapter=true when an account is set,
         * and only the sync-adapter flag otherwise. updateCategory also uses it for group URIs.
         */
        private Uri uriWithAccountAndIsSyncAdapter(Uri uri) {
            if (mAccount != null) {
                return uri.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, mAccount.name)
                        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, mAccount.type)
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build();
            } else {
                return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
            }
        }

        /**
         * Every append goes through here so mCount stays equal to the list size; newContact
         * depends on that count to know its own batch index. It always reports success.
         */
        @Override
        public boolean add(ContentProviderOperation op) {
            super.add(op);
            mCount++;
            return true;
        }

        /**
         * Queues the insert of a new raw contact that later rows back-reference.
         */
        public void newContact() {
            // The insert carries an empty ContentValues; the account query parameters on the URI
            // are what tie the new raw contact to the account.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uriWithAccountAndIsSyncAdapter(RawContacts.CONTENT_URI));
            ContentValues values = new ContentValues();
            builder.withValues(values);
            // Recorded before the add call so the value is this insert's own position, which
            // newRowBuilder later uses as the back-reference index.
            mContactBackValue = mCount;
            mContactIndexArray[mContactIndexCount++] = mCount;

            add(builder.build());
            Z7Logger.v(TAG, "created new contact entry. " + mCount);
        }

        /**
         * Queues the removal of the raw contact row with the given id.
         */
        public void delete(long id) {
            add(ContentProviderOperation
                    .newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id)).build());
        }

        /**
         * Picks update versus insert using dataId alone. A dataId above -1 targets that existing
         * Data row by appending the id to the Data URI, so the later withValue calls overwrite
         * columns of that row. Otherwise a fresh Data insert is started by newRowBuilder. The type
         * and field arguments do not affect the choice.
         */
        public RowBuilder createBuilder(long contactId, long dataId, String mimetype, int type, String field) {
            RowBuilder builder;

            // An update needs no selection because the row id is in the URI. RAW_CONTACT_ID and
            // MIMETYPE are left as they are on the existing row.
            if (dataId > -1) {
                builder = new RowBuilder(ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(ContentUris
                        .withAppendedId(Data.CONTENT_URI, dataId))));
            } else {
                builder = newRowBuilder(contactId, mimetype);
            }
            return builder;
        }

        private RowBuilder typedRowBuilder(long contactId, long dataId, String mimetype, int type) {

            return createBuilder(contactId, dataId, mimetype, type, null);
        }

        private RowBuilder untypedRowBuilder(long contactId, long dataId, String mimetype) {
            return createBuilder(contactId, dataId, mimetype, -1, null);
        }

        /**
         * Builds a Data insert for either the raw contact created earlier in this batch or an
         * existing one. The id starts as mContactBackValue and is replaced by contactId when that
         * is above -1. If the result still equals mContactBackValue, RAW_CONTACT_ID is filled from
         * the earlier insert's result; otherwise the literal id is written. Example: updateContact
         * with id -1 calls newContact first (back value 0), so every row back-references result 0;
         * with id 42 no raw contact insert is queued, mContactBackValue stays -1 and 42 is written
         * directly.
         */
        private RowBuilder newRowBuilder(long contactId, String mimetype) {

            int id = mContactBackValue;
            if (contactId > -1) {
                id = (int) contactId;
            }

            RowBuilder builder = new RowBuilder(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI)));

            // The two cases cannot collide in updateContact: newContact is called only when the
            // contact id is -1, and an existing id is at least 0 while the back value is then -1.
            if (id == mContactBackValue) {
                builder.withValueBackReference(Data.RAW_CONTACT_ID, id);
            } else {
                builder.withValue(RawContacts.Data.RAW_CONTACT_ID, id);
            }
            builder.withValue(ContactsContract.Data.MIMETYPE, mimetype);
            return builder;
        }

        /** Group Memberships */

        public void addGroup(long contactId, long dataId, Long group) {
            // Writes one membership row pointing at the group's row id. With contactId -1 the row
            // attaches to the raw contact inserted at the start of the batch.
            RowBuilder builder = createBuilder(contactId, dataId, GroupMembership.CONTENT_ITEM_TYPE, -1, null);
            builder.withValue(GroupMembership.GROUP_ROW_ID, group);
            add(builder.build());
        }

        /** Event */
        public void addEvent(long contactId, long dataId, int type, String data) {
            // Flow: if the stored contact already has an event of this type with exactly this
            // date, nothing is queued. Otherwise any existing events of this type are deleted and,
            // when data is non-null, one new row is inserted. A null date therefore only clears
            // that event type. Example: a stored birthday "1980-05-01" and an incoming
            // "1980-05-01" queue nothing, while "1981-05-01" queues one delete and one insert.
            boolean bNeedToAdd = true;
            if (contactId > -1 && data != null) {
                // START_DATE is passed as a bound argument, so the date string is compared
                // exactly; the contact id and type are concatenated numbers.
                String selection = Data.RAW_CONTACT_ID + "=" + contactId + " AND " + RawContacts.Data.MIMETYPE + "='"
                        + Event.CONTENT_ITEM_TYPE + "'" + " AND " + Event.TYPE + "=" + type + " AND "
                        + Event.START_DATE + "=?";
                Cursor existing = null;
                try {
                    // Runs immediately against the provider through the outer class's resolver,
                    // not as part of the batch, so it sees the state before the batch is applied.
                    existing = mContentResolver.query(Data.CONTENT_URI, new String[] { Data._ID }, selection,
                            new String[] { data }, null);
                    if (existing != null && existing.getCount() != 0) {
                        bNeedToAdd = false;
                    }
                } finally {
                    if (null != existing) {
                        existing.close();
                    }
                }
            }

            // Reached only when a matching row was found; the data check keeps a null date on the
            // clearing path below.
            if (!bNeedToAdd && data != null) {
                return;
            }

            // Deletes every event of this type for the contact, which keeps at most one event per
            // type after the insert below.
            if (contactId > -1) {
                add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true)).withSelection(
                        Data.RAW_CONTACT_ID + "=" + contactId + " AND " + RawContacts.Data.MIMETYPE + "='"
                                + Event.CONTENT_ITEM_TYPE + "'" + " AND " + Event.TYPE + "=" + type, null).build());
            }

            if (data != null) {
                // Callers pass dataId -1, so this is always an insert.
                RowBuilder builder = typedRowBuilder(contactId, dataId, Event.CONTENT_ITEM_TYPE, type);
                builder.withValue(Event.START_DATE, data);
                builder.withValue(Event.TYPE, type);
                add(builder.build());
            }
        }

        /** Name */
        public void addName(long contactId, long dataId, String prefix, String given, String family, String middle,
                String suffix, String displayname) {
            RowBuilder builder;

            // On an update this row replaces all five name parts, writing nulls for parts that are
            // absent, so missing parts are cleared rather than kept.
            builder = untypedRowBuilder(contactId, dataId, StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(StructuredName.GIVEN_NAME, given);
            builder.withValue(StructuredName.FAMILY_NAME, family);
            builder.withValue(StructuredName.MIDDLE_NAME, middle);
            builder.withValue(StructuredName.SUFFIX, suffix);
            builder.withValue(StructuredName.PREFIX, prefix);
            // A blank display name is left out of the values, so the DISPLAY_NAME column is not
            // written in that case.
            if (null != displayname && displayname.trim().length() > 0) {
                builder.withValue(StructuredName.DISPLAY_NAME, displayname);
            }

            add(builder.build());
        }

        /** Photo */
        public void addPhoto(long contactId, long dataId, byte[] data) {
            // The photo bytes are stored as given, with no size check or conversion.
            RowBuilder builder = untypedRowBuilder(contactId, dataId, Photo.CONTENT_ITEM_TYPE);
            builder.withValue(Photo.PHOTO, data);
            add(builder.build());
        }

        /** Phones */
        public void addPhone(long contactId, long dataId, int type, String data) {
            // The type is written into the TYPE column explicitly; passing it to typedRowBuilder
            // does not put it into the row.
            RowBuilder builder = typedRowBuilder(contactId, dataId, Phone.CONTENT_ITEM_TYPE, type);
            builder.withValue(Phone.TYPE, type);
            builder.withValue(Phone.NUMBER, data);
            add(builder.build());
        }

        /** Email */
        public void addEmail(long contactId, long dataId, int type, String data) {
            // Same shape as addPhone: TYPE and the address go into the Email columns of a new or
            // updated row.
            RowBuilder builder = typedRowBuilder(contactId, dataId, Email.CONTENT_ITEM_TYPE, type);

            builder.withValue(Email.TYPE, type);
            builder.withValue(Email.DATA, data);
            add(builder.build());
        }

        /** Webpage */
        public void addWebpage(long contactId, long dataId, int type, String data) {
            // Stores the URL and its Website type in one row, inserted or updated according to
            // dataId.
            RowBuilder builder = typedRowBuilder(contactId, dataId, Website.CONTENT_ITEM_TYPE, type);

            builder.withValue(Website.TYPE, type);
            builder.withValue(Website.URL, data);
            add(builder.build());
        }

        /**
         * Social Media Messaging: HOME, WORK
         * 
         * The protocol is only written when it is not negative.
         */
        public void addIm(long contactId, long dataId, int type, int protocol, String data) {
            // An IM row is built as untyped, but TYPE is written below like any other column.
            RowBuilder builder;
            builder = untypedRowBuilder(contactId, dataId, Im.CONTENT_ITEM_TYPE);
            // The protocol is -1 when convertZ7ImProtocolToLocal found no known name in the first
            // entry of the type list, so on an update the stored protocol stays as it was.
            if (protocol >= 0) {
                builder.withValue(Im.PROTOCOL, protocol);
            }
            builder.withValue(Im.TYPE, type);
            builder.withValue(Im.DATA, data);

            add(builder.build());
        }

        /**
         * Reconciles all relation rows of one type with the names in data. For an existing contact
         * each stored row is looked up by name in data: a match removes the name from data so it
         * is not inserted again, and no match queues a delete of that row. Whatever names remain
         * are then inserted, skipping blanks. The list passed in is changed in place. Example:
         * stored [Ann, Bob] and incoming [Bob, Cy] delete Ann, keep Bob and insert Cy. An empty
         * list deletes every row of the type.
         */
        public void addRelation(long contactId, long dataId, int type, List data) {
            if (contactId > -1) {

                Cursor existing = null;
                try {
                    existing = mContentResolver.query(Data.CONTENT_URI, new String[] { Data._ID,
                            Relation.NAME }, Data.RAW_CONTACT_ID + "=" + contactId + " AND "
                            + RawContacts.Data.MIMETYPE + "='" + Relation.CONTENT_ITEM_TYPE + "'" + " AND "
                            + Relation.TYPE + "=" + type, null, null);

                    // The query is limited to this raw contact, the relation MIME type and the
                    // given relation type, so rows of other relation types are never deleted here.
                    if (existing != null && existing.moveToFirst()) {
                        do {
                            boolean bNewRelation = false;
                            String name = existing.getString(1);

                            // search for this value in the newly specified list
                            for (int y = 0; y < data.size(); y++) {
                                // Elements of data are cast to String, so the list must hold only
                                // strings.
                                String v = (String) data.get(y);
                                if (v.equals(name)) {
                                    data.remove(y);
                                    bNewRelation = true;
                                    break;
                                }
                            }

                            // if this value is not found in the newly specified list, delete the existing
                            // entry
                            if (!bNewRelation) {
                                // Deletes by the row's own _ID, so only the unmatched relation row
                                // is removed.
                                add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true))
                                        .withSelection(Data._ID + "=" + existing.getLong(0), null).build());
                            }
                        } while (existing.moveToNext());
                    }
                } finally {
                    if (existing != null) {
                        existing.close();
                    }
                }
            }

            // Only names not matched to a stored row are left at this point; with contactId -1
            // that is the full list.
            Iterator i = data.iterator();

            while (i.hasNext()) {
                String item = (String) i.next();

                // ignore blank
                if (item.trim().length() <= 0) {
                    // Blank names are skipped, so an all-blank list leaves only the deletes from
                    // the loop above.
                    continue;
                }

                RowBuilder builder = typedRowBuilder(contactId, dataId, Relation.CONTENT_ITEM_TYPE, type);
                builder.withValue(Relation.TYPE, type);
                builder.withValue(Relation.NAME, item);
                add(builder.build());
            }
        }

        /**
         * The nickname must be non-null because it is trimmed before the emptiness check; a
         * whitespace-only value queues nothing.
         */
        public void addNickname(long contactId, long dataId, String nickname) {
            if (TextUtils.isEmpty(nickname.trim())) {
                Z7Logger.v(TAG, "nickname empty. skip.");
                return;
            }
            RowBuilder builder = typedRowBuilder(contactId, dataId, Nickname.CONTENT_ITEM_TYPE,
                    Nickname.TYPE_DEFAULT);
            builder.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);
            builder.withValue(Nickname.NAME, nickname);
            add(builder.build());
        }

        /**
         * The address map uses the same slots as createLabelValue and getLocalContact: 0 PO box, 2
         * street, 3 city, 4 region, 5 postcode, 6 country. The builder is created first but is
         * only added when some field other than the PO box has text. Example: a map holding only a
         * PO box queues nothing, and when dataId points at a stored row that row is left
         * unchanged.
         */
        public void addPostal(long contactId, long dataId, int type, IntArrayMap data) {
            RowBuilder builder = typedRowBuilder(contactId, dataId, StructuredPostal.CONTENT_ITEM_TYPE, type);
            boolean bNeedToAdd = false;
            String city = null;
            String country = null;
            String postcode = null;
            String region = null;
            String street = null;
            String pobox = null;
            // An empty map skips the field reads and leaves bNeedToAdd false, so nothing is
            // queued.
            if (data.size() > 0) {

                city = (String) data.get(3);

                country = (String) data.get(6);

                postcode = (String) data.get(5);

                region = (String) data.get(4);

                street = (String) data.get(2);

                pobox = (String) data.get(0);

                // only add when a field other than the PO box has content
                if ((city != null && city.trim().length() > 0) || (country != null && country.trim().length() > 0)
                        || (postcode != null && postcode.trim().length() > 0)
                        || (region != null && region.trim().length() > 0)
                        || (street != null && street.trim().length() > 0)) {
                    bNeedToAdd = true;
                }
            }

            if (bNeedToAdd) {
                builder.withValue(StructuredPostal.TYPE, type);
                builder.withValue(StructuredPostal.CITY, city);
                builder.withValue(StructuredPostal.STREET, street);
                builder.withValue(StructuredPostal.COUNTRY, country);
                builder.withValue(StructuredPostal.POSTCODE, postcode);
                builder.withValue(StructuredPostal.REGION, region);
                builder.withValue(StructuredPostal.POBOX, pobox);
                add(builder.build());
            }
        }

        /** Organization */
        /**
         * This is used for organizations fields like: title, department, and company
         */
        public void addOrganization(long contactId, long dataId, int type, String company, String title, String dept,
                String phoneticName, String officeLocation) {

            // Type is always written; each text column below is written only when non-empty, so on
            // an update an empty argument leaves that column as stored.
            RowBuilder builder = typedRowBuilder(contactId, dataId, Organization.CONTENT_ITEM_TYPE, type);

            builder.withValue(Organization.TYPE, type);

            if (!TextUtils.isEmpty(company)) {
                builder.withValue(Organization.COMPANY, company);
            }
            if (!TextUtils.isEmpty(title)) {
                builder.withValue(Organization.TITLE, title);
            }
            if (!TextUtils.isEmpty(dept)) {
                builder.withValue(Organization.DEPARTMENT, dept);
            }
            if (!TextUtils.isEmpty(phoneticName)) {
                builder.withValue(Organization.PHONETIC_NAME, phoneticName);
            }
            if (!TextUtils.isEmpty(officeLocation)) {
                builder.withValue(Organization.OFFICE_LOCATION, officeLocation);
            }

            add(builder.build());
        }

        /** Note */
        public void addNote(long contactId, long dataId, String note) {
            // Notes have no type, so -1 is passed; the note is only added below when it has
            // visible text.
            RowBuilder builder = typedRowBuilder(contactId, dataId, Note.CONTENT_ITEM_TYPE, -1);
            ContentValues cv = builder.cv;
            if (note != null) {
                // Converts CRLF line breaks to LF before storing; getLocalContact turns LF back
                // into CRLF when reading, so the two directions mirror each other.
                String cleanNote = note.replaceAll("\r\n", "\n");

                // skip notes made only of whitespace
                int i = 0, len = cleanNote.length();
                // Scans for the first non-whitespace character; if it reaches the end the note is
                // empty or whitespace only.
                while (i < len) {
                    char c = cleanNote.charAt(i);
                    if (Character.isWhitespace(c) == false) {
                        break;
                    }
                    i++;
                }
                // i equals len for an empty or all-whitespace note, in which case no row is
                // queued.
                if (i != len) {
                    builder.withValue(Note.NOTE, cleanNote);
                    add(builder.build());
                }
            }
        }

    }

    /**
     * Set once in the constructor; used for the provider client in updateContact, the group
     * mapping load and the preference read.
     */
    private Context m_androidContext;

    /**
     * Shared by the outer methods and by ContactOperations, whose existence checks query it
     * directly while building the batch.
     */
    private ContentResolver mContentResolver;

    public ContactManagerCore(Context context) {
        m_androidContext = context;
        mContentResolver = m_androidContext.getContentResolver();
    }

    /**
     * Moves group row ids into a separate numeric range so one string id can name either a raw
     * contact or a group. fromRawId adds Z7_GROUP_ID_START and getRawId subtracts it. Example:
     * group row 5 becomes 268435461 (0x10000000 + 5) and maps back to 5.
     */
    public static class Z7ContactGroupId {
        // group ids are offset by this value to keep them apart from contact ids
        public static final long Z7_GROUP_ID_START = 0x10000000;

        public static Z7ContactGroupId fromRawId(long aRawId) {
            return new Z7ContactGroupId(Z7_GROUP_ID_START + aRawId);
        }

        /**
         * Strictly greater than the offset, so a value at or below 0x10000000 is read as a raw
         * contact id; a group with raw id 0 would map to exactly the offset and not count as
         * valid.
         */
        public boolean isValidId() {
            return mId > Z7_GROUP_ID_START;
        }

        public Z7ContactGroupId(long aId) {
            mId = aId;
        }

        /**
         * Long.parseLong throws NumberFormatException for non-numeric text, so every caller that
         * takes a string id needs a decimal number.
         */
        public Z7ContactGroupId(String aId) {
            mId = Long.parseLong(aId);
        }

        public final long getId() {
            return mId;
        }

        @Override
        public final String toString() {
            return String.valueOf(mId);
        }

        public final long getRawId() {
            return mId - Z7_GROUP_ID_START;
        }

        private final long mId;
    }

    /**
     * Used to create a contact hash
     */
    public static long getContactHash(Z7Contact in_oContact) {
        // The contact is marshalled to bytes and each byte is folded in as hash = b + hash *
        // 65599, since (hash << 6) + (hash << 16) - hash is hash * 65599. Bytes are signed, and
        // overflow simply wraps the long. Example: a single byte 1 gives 1 + 5381 * 65599 =
        // 352988220.
        long hash = 5381;
        try {
            byte[] utf_data = Marshaller.encode(in_oContact);

            for (byte b : utf_data) {
                hash = (b + (hash << 6) + (hash << 16) - hash);
            }
        } catch (Exception ex) {
            // On any failure the hash accumulated so far is returned, which is the starting value
            // 5381 when encoding itself failed.
            Z7Logger.e(TAG, "While hashing contact " + in_oContact + ":" + ex);
        }

        return hash;
    }

    /**
     * This will return a stripped down phone number that is OK to match by
     * 
     * @param phonenumber
     * 
     * @return stripped phone number w/ +
     */
    public static String normalizeNumber(String phonenumber) {
        // Keeps digits and the dial characters #, * and +, dropping spaces, dashes, parentheses
        // and letters. Example: "+1 (555) 010-9999" becomes "+15550109999". The input must be
        // non-null.
        char[] charArray = phonenumber.toCharArray();
        int size = charArray.length;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < size; i++) {
            char charAt = charArray[i];
            if (Character.isDigit(charAt) || charAt == '#' || charAt == '*' || charAt == '+') {
                buf.append(charAt);
            }
        }
        return buf.toString();
    }

    /**
     * Builds a multi-line text form of an address from slots 2 street, 3 city, 4 region, 5
     * postcode and 6 country; the PO box in slot 0 is not used. updateContact compares these
     * strings to match stored and incoming addresses, so addresses differing only in PO box count
     * as equal. Example: street "1 Main St", postcode "12345", city "Springfield" and no country
     * give "1 Main St\n\n12345  Springfield".
     */
    public static String createLabelValue(IntArrayMap thisAddr) {
        String city = "";
        String region = "";
        String country = "";
        String street = "";
        String Zip = "";

        if (null != thisAddr.getString(2)) {
            street = thisAddr.getString(2);
        }
        if (null != thisAddr.getString(3)) {
            city = thisAddr.getString(3);
        }
        if (null != thisAddr.getString(5)) {
            Zip = thisAddr.getString(5);
        }
        if (null != thisAddr.getString(4)) {
            region = thisAddr.getString(4);
        }
        if (null != thisAddr.getString(6)) {
            country = thisAddr.getString(6);
        }

        // A single blank country counts as no country
        if (country.equals(" ")) {
            // Treating a lone space as empty changes both the trailing country line and the
            // separator chosen below.
            country = "";
        }

        String labelValue = "";
        if (street.length() > 0) {
            labelValue += street;
        }

        // The area line joins postcode, city and region with two spaces, skipping empty parts.
        // Example: postcode "" with city "Springfield" and region "IL" gives "Springfield  IL".
        String area = Zip;
        if (city.length() > 0) {
            if (area.length() > 0) {
                area += "  ";
            }
            area += city;
        }

        if (region.length() > 0) {
            if (area.length() > 0) {
                area += "  ";
            }
            area += region;
        }

        if (area.length() > 0) {
            if (labelValue.length() > 0) {
                // With a country present, street and area are separated by one newline; without
                // one, by two. Example with country "Canada": "1 Main St\n12345
                // Springfield\nCanada".
                if (country.length() > 0) { // How many \n between the lines and state, depends on country
                    labelValue += "\n";
                } else {
                    labelValue += "\n\n";
                }
            }
            labelValue += area;
        }

        if (country.length() > 0) {
            if (labelValue.length() > 0) {
                labelValue += "\n";
            }
            labelValue += country;
        }
        return labelValue;
    }

    /**
     * Marks the request as coming from a sync adapter by adding caller_is_syncadapter=1. With
     * false the URI is returned unchanged.
     */
    public static Uri addUriParameters(Uri baseUri, boolean callerIsSync) {
        if (callerIsSync) {
            baseUri = baseUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build();
        }
        return baseUri;
    }

    /**
     * Accepts a numeric id string. If it falls in the group range and such a group exists, the
     * group is removed; otherwise the raw contact row with that _ID is deleted as a sync adapter.
     * A delete that touches no rows returns Z7_S_NOTHING_TO_DO instead of Z7_OK.
     */
    public Z7Result removeContact(String contactId) {

        Z7Result done = Z7Result.Z7_OK;
        if (isContactGroup(contactId)) {
            done = removeContactGroup(contactId);
        } else {
            Uri uri = addUriParameters(ContactsContract.RawContacts.CONTENT_URI, true);
            // The id string is concatenated into the selection, so it must be a plain number.
            int res = mContentResolver.delete(uri, RawContacts._ID + '=' + contactId, null);
            if (res == 0) {
                done = Z7Result.Z7_S_NOTHING_TO_DO;
            }
        }

        return done;
    }

    public Z7Result removeContactGroup(String groupId) {
        Z7Result done = Z7Result.Z7_OK;

        // The id must be in the group range; getRawId subtracts the offset to reach the Groups row
        // id.
        Z7ContactGroupId gId = new Z7ContactGroupId(groupId);
        Uri uri = addUriParameters(Groups.CONTENT_URI, true);
        int res = mContentResolver.delete(uri, Groups._ID + "=" + gId.getRawId(), null);

        if (res == 0) {
            done = Z7Result.Z7_S_NOTHING_TO_DO;
        }

        return done;
    }

    /**
     * Returns an empty Z7Contact filled only with what is found. A group-range id yields a
     * category whose slot 0 is the group title. Any other id is read as a raw contact id, and its
     * Data rows fill the slots, for example 1 name parts, 4 phones, 5 emails, 8 addresses, 13 note
     * and 17 group source ids. setCompleteObject is called only when rows were actually read, not
     * on the early returns.
     */
    public Z7Contact getLocalContact(String in_oContactId, int in_iAccountId) {
        long contactId;
        Z7Contact contactData = new Z7Contact();
        Z7ContactGroupId z7GroupId = new Z7ContactGroupId(in_oContactId);
        // A group id whose row is missing still returns here, with a contact that is neither
        // marked as a category nor complete.
        if (z7GroupId.isValidId()) {
            Cursor oGroupCursor = null;
            try {
                oGroupCursor = mContentResolver.query(Groups.CONTENT_URI, new String[] { Groups.TITLE }, Groups._ID
                        + "=" + z7GroupId.getRawId(), null, null);

                if (null != oGroupCursor && oGroupCursor.moveToFirst()) {
                    contactData.setIsCategory(true);
                    contactData.forceDefaultValue(0, oGroupCursor.getString(0));
                }

            } catch (Exception ex) {
                Z7Logger.w(TAG, "can't load group information with: " + z7GroupId);
            } finally {
                if (null != oGroupCursor) {
                    oGroupCursor.close();
                }
            }

            return contactData;
        } else {
            contactId = z7GroupId.getId();
        }

        // Loads the stored record of remote type lists and last-seen local types for each data row
        // of this contact; it may be null, and every lookup below checks for that.
        FieldMapEntry mapping = FieldMapEntry.loadMappingFromDb(m_androidContext.getApplicationContext(),
                in_iAccountId, (int) contactId, false);

        // Every generic DATA column is fetched so the type-specific column names looked up with
        // getColumnIndex all resolve, since those names are aliases of DATA1 to DATA15.
        // GROUP_SOURCE_ID is added for membership rows.
        String[] projection = new String[] { Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
                Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11,
                Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15, GroupMembership.GROUP_SOURCE_ID };

        Cursor contactCur = null;

        try {
            contactCur = mContentResolver.query(Data.CONTENT_URI, projection, Data.RAW_CONTACT_ID + "=" + contactId,
                    null, null);
            // A null cursor and a contact with no rows both return the still-empty contact without
            // marking it complete.
            if (contactCur == null) {
                Z7Logger.e(TAG, "Querying data for contact " + contactId + " failed");
                return contactData;
            } else if (!contactCur.moveToFirst()) {
                Z7Logger.w(TAG, "Contact " + contactId + " has no data");
                return contactData;
            } else {
                do {
                    // Get basic info present in all records

                    int dataId = contactCur.getInt(0);
                    // Each row is sorted by MIME type; rows of types not listed below are ignored.
                    String mimeType = contactCur.getString(1);

                    // Handle Name data
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // forceDefaultValue overwrites, so with several name rows the last one
                        // read sets the display name and the name parts.
                        contactData.forceDefaultValue(0, contactCur
                                .getString(contactCur.getColumnIndex(StructuredName.DISPLAY_NAME)));

                        // Name parts go into slots 0 family, 1 given, 2 middle, 3 prefix and 4
                        // suffix, the same layout updateContact and maskName read.
                        IntArrayMap values = new IntArrayMap();
                        values.put(3, contactCur.getString(contactCur
                                .getColumnIndex(StructuredName.PREFIX)));
                        values.put(1, contactCur.getString(contactCur
                                .getColumnIndex(StructuredName.GIVEN_NAME)));
                        values.put(2, contactCur.getString(contactCur
                                .getColumnIndex(StructuredName.MIDDLE_NAME)));
                        values.put(0, contactCur.getString(contactCur
                                .getColumnIndex(StructuredName.FAMILY_NAME)));
                        values.put(4, contactCur.getString(contactCur
                                .getColumnIndex(StructuredName.SUFFIX)));
                        contactData.forceDefaultValue(1, values);
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) { // Handle Phone
                        // Company-main and assistant numbers go to their own slots rather than
                        // into the phone list in slot 4, and updateContact writes them back
                        // separately.
                        int type = contactCur.getInt(contactCur.getColumnIndex(Phone.TYPE));
                        String label = contactCur.getString(contactCur.getColumnIndex(Phone.DATA));
                        if (label == null) {
                            label = "";
                        }

                        // Only the first company-main number is kept; later ones are dropped.
                        if (type == Phone.TYPE_COMPANY_MAIN) {
                            if (contactData.hasDefaultValue(21) == false) {
                                contactData.forceDefaultValue(21, label);
                            }
                        } else if (type == Phone.TYPE_ASSISTANT) { // Work assistant
                            // Slot 10 holds a nested contact for the assistant: position 4 gets
                            // the assistant's phone here, and position 0 gets the assistant's name
                            // from a relation row further down.
                            Z7Contact thispo = (Z7Contact) contactData.getDefaultValue(10);

                            if (thispo == null) {
                                thispo = new Z7Contact();
                                contactData.forceDefaultValue(10, thispo);
                            }

                            if (thispo.hasDefaultValue(4) == false) {
                                thispo.forceDefaultValue(4, label);
                            }
                        } else { // All other regular phone numbers

                            // Mapping keys are the prefix "P#" plus the Data row id, so each phone
                            // row has its own remembered remote type list.
                            List keys = null;
                            if (mapping != null) {
                                keys = mapping.getRemoteTypes("P#" + String.valueOf(dataId));
                            }
                            int lastType = -1;

                            if (mapping != null) {
                                lastType = mapping.getLocalType("P#" + String.valueOf(dataId), -1);
                            }

                            // if phone type not tracked, or if it's different from what's in the
                            // database,
                            // we recalculate the type using new style types
                            if ((type != lastType) || keys == null) {
                                // Stored remote types are kept only when the row's local type
                                // still matches the one recorded; otherwise they are rebuilt from
                                // the Android type. Example: a stored list ["VOICE","HOME","PREF"]
                                // with recorded type TYPE_HOME survives while the row stays
                                // TYPE_HOME, but after a change to TYPE_MOBILE it becomes
                                // ["VOICE","CELL"].
                                keys = convertLocalPhoneTypeToZ7Type(type);
                            }
                            Z7ContactParameterMap paramMap = new Z7ContactParameterMap();
                            // Every case, including unknown types, takes the same path and stores
                            // the type list as parameter 0.
                            switch (type) {
                                case Phone.TYPE_CUSTOM:
                                case Phone.TYPE_HOME:
                                case Phone.TYPE_WORK:
                                case Phone.TYPE_OTHER:
                                default:
                                    // trying new style types
                                    paramMap.setParameter(0, new Z7ContactParameter(keys));
                                    break;
                            }
                            // The phone list alternates a parameter map and a value, which is why
                            // updateContact walks it two entries at a time.
                            contactData.accessValueList(4).add(paramMap, label);
                        }

                    } // Email
                    else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // Email rows use the "M@" prefix for their mapping key and the same
                        // keep-or-rebuild rule as phones.
                        List keys = null;
                        if (mapping != null) {
                            keys = mapping.getRemoteTypes("M@" + String.valueOf(dataId));
                        }

                        int lastType = -1;
                        if (mapping != null) {
                            lastType = mapping.getLocalType("M@" + String.valueOf(dataId), -1);
                        }
                        // The type is read after the mapping lookups so it can be compared with
                        // the recorded local type.
                        int type = contactCur.getInt(contactCur.getColumnIndex(Email.TYPE));

                        // if email type not tracked, or if it's different from what's in the
                        // database,
                        // we recalculate the type using new style types
                        if ((type != lastType) || (keys == null)) {
                            // Rebuilt keys hold only HOME or WORK, or nothing for other and custom
                            // types.
                            keys = convertLocalEmailTypeToZ7Type(type);
                        }

                        String label = contactCur.getString(contactCur.getColumnIndex(Email.DATA));
                        if (label == null) {
                            label = "";
                        }

                        // As with phones, every email type stores the same single parameter.
                        Z7ContactParameterMap paramMap = new Z7ContactParameterMap();
                        switch (type) {
                            case Email.TYPE_CUSTOM:
                            case Email.TYPE_HOME:
                            case Email.TYPE_WORK:
                            case Email.TYPE_OTHER:
                            default:
                                // trying the new style types
                                paramMap.setParameter(0, new Z7ContactParameter(keys));
                                break;
                        }
                        // Slot 5 alternates parameter maps and address strings; a null address is
                        // stored as an empty string.
                        contactData.accessValueList(5).add(paramMap, label);
                    } // Postal Address
                    else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // Postal rows use the "AD" prefix in the mapping and the same
                        // keep-or-rebuild rule.
                        List keys = null;
                        if (mapping != null) {
                            keys = mapping.getRemoteTypes("AD" + String.valueOf(dataId));
                        }
                        int lastType = -1;
                        if (mapping != null) {
                            lastType = mapping.getLocalType("AD" + String.valueOf(dataId), -1);
                        }
                        int type = contactCur.getInt(contactCur.getColumnIndex(StructuredPostal.TYPE));

                        // if address type not tracked, or if it's different from what's in the
                        // database,
                        // we recalculate the type using new style types
                        if ((type != lastType) || (keys == null)) {
                            // Rebuilt keys hold HOME, WORK or POSTAL for TYPE_OTHER, and nothing
                            // for custom types.
                            keys = convertLocalAddressTypeToZ7Type(type);
                        }
                        // The actual postal address text:
                        IntArrayMap values = new IntArrayMap();
                        // The address map uses the same slot layout that addPostal and
                        // createLabelValue read.
                        values.put(3, contactCur.getString(contactCur
                                .getColumnIndex(StructuredPostal.CITY)));
                        values.put(2, contactCur.getString(contactCur
                                .getColumnIndex(StructuredPostal.STREET)));
                        values.put(6, contactCur.getString(contactCur
                                .getColumnIndex(StructuredPostal.COUNTRY)));
                        values.put(5, contactCur.getString(contactCur
                                .getColumnIndex(StructuredPostal.POSTCODE)));
                        values.put(4, contactCur.getString(contactCur
                                .getColumnIndex(StructuredPostal.REGION)));
                        values.put(0, contactCur.getString(contactCur
                                .getColumnIndex(StructuredPostal.POBOX)));

                        Z7ContactParameterMap paramMap = new Z7ContactParameterMap();
                        switch (type) {
                            case StructuredPostal.TYPE_CUSTOM:
                            case StructuredPostal.TYPE_HOME:
                            case StructuredPostal.TYPE_WORK:
                            case StructuredPostal.TYPE_OTHER:
                            default:
                                // trying the new style types
                                paramMap.setParameter(0, new Z7ContactParameter(keys));
                                break;
                        }
                        // Slot 8 alternates parameter maps and address maps; findCompanyExt and
                        // updateContact walk it in pairs.
                        contactData.accessValueList(8).add(paramMap, values);
                    } // Nicknames
                    else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // Only the first nickname row is kept.
                        if (!contactData.hasDefaultValue(3)) {
                            contactData.forceDefaultValue(3, contactCur.getString(contactCur
                                    .getColumnIndex(Nickname.NAME)));
                        }
                    } // Website
                    else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // Website types are always rebuilt from the row, since no mapping is
                        // consulted for them.
                        int type = contactCur.getInt(contactCur.getColumnIndex(Website.TYPE));
                        List keys = convertLocalWebsiteTypeToZ7Type(type);
                        // The actual Url text:
                        String values = contactCur.getString(contactCur.getColumnIndex(Website.URL));
                        Z7ContactParameterMap paramMap = new Z7ContactParameterMap();
                        paramMap.setParameter(0, new Z7ContactParameter(keys));
                        // Slot 9 alternates parameter maps and URL strings, which may be null.
                        contactData.accessValueList(9).add(paramMap, values);
                    } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) { // Handle Note
                        // Only the first note row is used.
                        if (!contactData.hasDefaultValue(13)) {
                            String note = contactCur.getString(contactCur.getColumnIndex(Note.NOTE));

                            // LF becomes CRLF on the way out, mirroring addNote's conversion on
                            // the way in.
                            if (note != null && note.contains("\n")) {
                                note = note.replace("\n", "\r\n");
                            }

                            contactData.forceDefaultValue(13, note);
                        }
                    } // Organization
                    else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // Company and department go into a two-entry map in slot 7 (0 company, 1
                        // department) and the title into slot 6, each with null replaced by an
                        // empty string; the first organization row fills each slot.
                        String company = contactCur.getString(contactCur.getColumnIndex(Organization.COMPANY));
                        String title = contactCur.getString(contactCur.getColumnIndex(Organization.TITLE));
                        String department = contactCur.getString(contactCur.getColumnIndex(Organization.DEPARTMENT));

                        if (!contactData.hasDefaultValue(7)) {

                            IntArrayMap values = new IntArrayMap();
                            values.put(0, company == null ? ""
                                    : company);
                            values.put(1, department == null ? ""
                                    : department);
                            contactData.forceDefaultValue(7, values);

                        }

                        if (!contactData.hasDefaultValue(6)) {
                            contactData.forceDefaultValue(6, title == null ? "" : title);
                        }
                    } // IM
                    else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // IM rows use the "IM" mapping prefix and additionally check the protocol.
                        List keys = null;
                        if (mapping != null) {
                            keys = mapping.getRemoteTypes("IM" + String.valueOf(dataId));
                        }

                        int lastType = -1;
                        if (mapping != null) {
                            lastType = mapping.getLocalType("IM" + String.valueOf(dataId), -1);
                        }
                        int type = contactCur.getInt(contactCur.getColumnIndex(Im.TYPE));
                        // The protocol is read as an int, so a null PROTOCOL column comes back as
                        // 0 from the cursor.
                        int protocol = contactCur.getInt(contactCur.getColumnIndex(Im.PROTOCOL));

                        // if IM type not tracked, or if it's different from what's in the
                        // database, we recalculate the type using new style types
                        if ((keys == null) || (type != lastType) || protocol != convertZ7ImProtocolToLocal(keys)) {
                            // Besides a changed type, a protocol that differs from the one named
                            // first in the stored keys also forces a rebuild. Example: stored keys
                            // ["JABBER","HOME"] with a row protocol of PROTOCOL_AIM are replaced
                            // by ["AIM","HOME"].
                            keys = convertLocalImTypeAndProtocolToZ7Type(type, protocol);
                        }

                        // The actual IM text:
                        String values = contactCur.getString(contactCur.getColumnIndex(Im.DATA));
                        Z7ContactParameterMap paramMap = new Z7ContactParameterMap();
                        paramMap.setParameter(0, new Z7ContactParameter(keys));
                        // Slot 22 alternates parameter maps and IM handles.
                        contactData.accessValueList(22).add(paramMap, values);
                    } // Event
                    else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // Only anniversary and birthday events are kept, each into its own slot,
                        // and only the first of each type.
                        int type = contactCur.getInt(contactCur.getColumnIndex(Event.TYPE));

                        // Dates are parsed first as "yyyy.MM.dd" and then as "yyyy-MM-dd", the
                        // form updateContact writes; a value matching neither is skipped with an
                        // info log.
                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy.MM.dd");

                        String strDate = contactCur.getString(contactCur.getColumnIndex(Event.START_DATE));
                        Date dt = null;
                        try {
                            dt = sdf.parse(strDate);
                        } catch (ParseException e) {
                            Z7Logger.i(TAG, "Failed to parse date for event field type " + type
                                    + ", field presumably not in yyyy.MM.dd format");
                        }
                        if (dt == null) {
                            sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
                            try {
                                dt = sdf.parse(strDate);
                            } catch (ParseException e) {
                                Z7Logger.i(TAG, "Failed to parse date for event field type " + type
                                        + ", field presumably not in yyyy-MM-dd format");

                            }
                        }
                        // An unparsable date leaves dt null and the row contributes nothing.
                        if (dt != null) {
                            if (type == Event.TYPE_ANNIVERSARY) {
                                if (!contactData.hasDefaultValue(15)) {
                                    contactData.forceDefaultValue(15, dt);
                                }
                            } else if (type == Event.TYPE_BIRTHDAY) {
                                if (!contactData.hasDefaultValue(14)) {
                                    contactData.forceDefaultValue(14, dt);
                                }
                            }
                        }
                    } // Relation
                    else if (Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // Children are collected into a list in slot 12; spouse, partner and
                        // domestic partner share slot 11; assistant names go into the nested
                        // contact in slot 10; managers go to slot 20. Other relation types are
                        // ignored.
                        int type = contactCur.getInt(contactCur.getColumnIndex(Relation.TYPE));
                        String strName = contactCur.getString(contactCur.getColumnIndex(Relation.NAME));

                        // Each child row is appended, so every child name is kept, duplicates
                        // included.
                        if (type == Relation.TYPE_CHILD) {
                            List lstChildren = contactData.getList(12);
                            if (lstChildren == null) {
                                lstChildren = new ArrayList();
                                contactData.forceDefaultValue(12, lstChildren);
                            }
                            lstChildren.add(strName);
                        } else if (type == Relation.TYPE_DOMESTIC_PARTNER || type == Relation.TYPE_PARTNER || type == Relation.TYPE_SPOUSE) {
                            // The first spouse-like row of any of the three types wins;
                            // updateContact writes the value back as TYPE_SPOUSE.
                            if (!contactData.hasDefaultValue(11)) {
                                Z7Contact spousedata = new Z7Contact();
                                spousedata.forceDefaultValue(0, strName);
                                contactData.forceDefaultValue(11, spousedata);
                            }
                        } else if (type == Relation.TYPE_ASSISTANT) {
                            // Shares the nested assistant contact with the phone branch above, so
                            // both the assistant's name and phone end up in one object whichever
                            // row comes first.
                            Z7Contact thispo = (Z7Contact) contactData.getDefaultValue(10);

                            if (null == thispo) {
                                thispo = new Z7Contact();
                                contactData.forceDefaultValue(10, thispo);
                            }

                            if (thispo.hasDefaultValue(0) == false) {
                                thispo.forceDefaultValue(0, strName);
                            }
                        } else if (type == Relation.TYPE_MANAGER) {
                            // Only the first manager row is stored, wrapped in a nested contact
                            // whose slot 0 is the name.
                            if (!contactData.hasDefaultValue(20)) {
                                Z7Contact managerdata = new Z7Contact();
                                managerdata.forceDefaultValue(0, strName);
                                contactData.forceDefaultValue(20, managerdata);
                            }
                        }
                    } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // The group's source id is stored; groups created by updateCategory use
                        // their title as source id, so for those the list holds titles that
                        // updateContact can look up again.
                        String groupId = contactCur.getString(contactCur.getColumnIndex(GroupMembership.GROUP_SOURCE_ID));

                        // Slot 17 collects every group the contact belongs to, in row order.
                        List tmpList = (List) contactData.getDefaultValue(17);
                        if (tmpList == null) {
                            tmpList = new ArrayList();
                            contactData.forceDefaultValue(17, tmpList);
                        }
                        tmpList.add(groupId);
                        Z7Logger.d(TAG, "Contacts Id: " + contactId + "; has group: " + groupId);
                    }
                } while (contactCur.moveToNext());
            }
        } finally {
            if (null != contactCur) {
                contactCur.close();
            }
        }
        // Marks the contact complete only after every row has been read.
        contactData.setCompleteObject();
        return contactData;
    }

    // Method used to convert new style Android phone types to Z7 format
    public static List<String> convertLocalPhoneTypeToZ7Type(int type) {
        // An empty list is returned for company main, custom and unknown types, which leaves the
        // remote side with no type words.
        List<String> keys = new ArrayList<String>();

        switch (type) {
            case Phone.TYPE_HOME:
                keys.add("VOICE");
                keys.add("HOME");
                break;
            case Phone.TYPE_WORK:
                keys.add("VOICE");
                keys.add("WORK");
                break;
            case Phone.TYPE_FAX_HOME:
                keys.add("FAX");
                keys.add("HOME");
                break;
            case Phone.TYPE_FAX_WORK:
                keys.add("FAX");
                keys.add("WORK");
                break;
            case Phone.TYPE_OTHER_FAX:
                keys.add("FAX");
                break;
            case Phone.TYPE_RADIO:
                keys.add("RADIO");
                break;
            case Phone.TYPE_PAGER:
                keys.add("PAGER");
                break;
            case Phone.TYPE_OTHER:
                keys.add("VOICE");
                break;
            case Phone.TYPE_CAR:
                keys.add("VOICE");
                keys.add("CAR");
                break;
            // Company-main numbers are kept in their own slot by getLocalContact, so they get no
            // type words here.
            case Phone.TYPE_COMPANY_MAIN:
                break;
            case Phone.TYPE_WORK_MOBILE:
                keys.add("VOICE");
                keys.add("WORK");
                keys.add("CELL");
                break;
            case Phone.TYPE_WORK_PAGER:
                keys.add("PAGER");
                keys.add("WORK");
                break;
            case Phone.TYPE_MOBILE:
                keys.add("VOICE");
                keys.add("CELL");
                break;
            case Phone.TYPE_CUSTOM:
            default:
                break;
        }

        return keys;
    }

    /**
     * Maps only HOME and WORK; other, custom and unknown email types give an empty list, which
     * convertZ7TypeEmailToLocal turns back into TYPE_OTHER.
     */
    public static List<String> convertLocalEmailTypeToZ7Type(int type) {
        List<String> keys = new ArrayList<String>();
        switch (type) {
            case Email.TYPE_HOME:
                keys.add("HOME");
                break;
            case Email.TYPE_WORK:
                keys.add("WORK");
                break;
            case Email.TYPE_OTHER:
            case Email.TYPE_CUSTOM:
            default:
                break;
        }

        return keys;
    }

    /**
     * Other addresses map to POSTAL; convertZ7TypeAddressToLocal does not look for POSTAL, but its
     * default of TYPE_OTHER gives the same type back.
     */
    public static List<String> convertLocalAddressTypeToZ7Type(int type) {
        List<String> keys = new ArrayList<String>();
        switch (type) {
            case StructuredPostal.TYPE_HOME:
                keys.add("HOME");
                break;
            case StructuredPostal.TYPE_WORK:
                keys.add("WORK");
                break;
            case StructuredPostal.TYPE_OTHER:
                keys.add("POSTAL");
                break;
            case StructuredPostal.TYPE_CUSTOM:
            default:
                break;
        }
        return keys;
    }

    /**
     * The protocol name, if any, is added first and the HOME or WORK word after it.
     * convertZ7ImProtocolToLocal reads only the first entry, so this order is what lets the
     * protocol be recovered. Example: TYPE_WORK with PROTOCOL_JABBER gives ["JABBER","WORK"].
     */
    public static List<String> convertLocalImTypeAndProtocolToZ7Type(int type, int protocol) {
        List<String> keys = new ArrayList<String>();
        switch (protocol) {
            case Im.PROTOCOL_GOOGLE_TALK:
                keys.add("GTALK");
                break;
            case Im.PROTOCOL_MSN:
                keys.add("MSN");
                break;
            case Im.PROTOCOL_YAHOO:
                keys.add("YAHOO");
                break;
            case Im.PROTOCOL_JABBER:
                keys.add("JABBER");
                break;
            case Im.PROTOCOL_QQ:
                keys.add("QQ");
                break;
            case Im.PROTOCOL_ICQ:
                keys.add("ICQ");
                break;
            case Im.PROTOCOL_AIM:
                keys.add("AIM");
                break;
            case Im.PROTOCOL_SKYPE:
                keys.add("SKYPE");
                break;
            // For everything else, we need to rely on other meta-data:
            case Im.PROTOCOL_CUSTOM:
            case Im.PROTOCOL_NETMEETING:
            default:
                break;
        }
        // Custom, other and unknown types add nothing, so the list may hold a protocol alone or be
        // empty.
        switch (type) {
            case Im.TYPE_HOME:
                keys.add("HOME");
                break;
            case Im.TYPE_WORK:
                keys.add("WORK");
                break;
            case Im.TYPE_CUSTOM:
            case Im.TYPE_OTHER:
            default:
                break;
        }
        return keys;
    }

    /**
     * Maps HOME and WORK only; every other website type gives an empty list.
     */
    public static List<String> convertLocalWebsiteTypeToZ7Type(int type) {
        List<String> keys = new ArrayList<String>();
        switch (type) {
            case Website.TYPE_HOME:
                keys.add("HOME");
                break;
            case Website.TYPE_WORK:
                keys.add("WORK");
                break;
            case Website.TYPE_CUSTOM:
            case Website.TYPE_OTHER:
            default:
                break;
        }
        return keys;
    }

    /**
     * Checks the type words in a fixed order of priority, with TYPE_OTHER when none match. WORK
     * comes first and is refined by CELL, PAGER or FAX; then CELL, FAX (HOME refines it), PAGER,
     * RADIO and CAR; HOME is checked last. Example: ["VOICE","HOME","CELL"] gives TYPE_MOBILE. The
     * list must be non-null.
     */
    public static int convertZ7TypePhoneToLocal(List phoneType) {
        int type = Phone.TYPE_OTHER;

        if (phoneType.contains("WORK")) {
            if (phoneType.contains("CELL")) {
                type = Phone.TYPE_WORK_MOBILE;
            } else if (phoneType.contains("PAGER")) {
                type = Phone.TYPE_WORK_PAGER;
            } else if (phoneType.contains("FAX")) {
                type = Phone.TYPE_FAX_WORK;
            } else {
                type = Phone.TYPE_WORK;
            }
        } else if (phoneType.contains("CELL")) {
            type = Phone.TYPE_MOBILE;
        } else if (phoneType.contains("FAX")) {
            if (phoneType.contains("HOME")) {
                type = Phone.TYPE_FAX_HOME;
            } else {
                type = Phone.TYPE_OTHER_FAX;
            }
        } else if (phoneType.contains("PAGER")) {
            type = Phone.TYPE_PAGER;
        } else if (phoneType.contains("RADIO")) {
            type = Phone.TYPE_RADIO;
        } else if (phoneType.contains("CAR")) {
            type = Phone.TYPE_CAR;
        } else if (phoneType.contains("WORK")) {
            type = Phone.TYPE_WORK;
        } else if (phoneType.contains("HOME")) {
            type = Phone.TYPE_HOME;
        }

        return type;
    }

    /**
     * HOME is checked before WORK, so a list holding both gives TYPE_HOME; null or other lists
     * give TYPE_OTHER.
     */
    public static int convertZ7TypeEmailToLocal(List emailType) {
        int type = Email.TYPE_OTHER;

        if (emailType != null) {
            if (emailType.contains("HOME")) {
                type = Email.TYPE_HOME;
            } else if (emailType.contains("WORK")) {
                type = Email.TYPE_WORK;
            }
        }

        return type;
    }

    /**
     * Same rule as the email converter: HOME first, then WORK, else TYPE_OTHER, with null
     * accepted.
     */
    private int convertZ7TypeAddressToLocal(List addressType) {
        int type = StructuredPostal.TYPE_OTHER;

        if (addressType != null) {
            if (addressType.contains("HOME")) {
                type = StructuredPostal.TYPE_HOME;
            } else if (addressType.contains("WORK")) {
                type = StructuredPostal.TYPE_WORK;
            }
        }

        return type;
    }

    /**
     * HOME first, then WORK, else TYPE_OTHER; a null list is accepted.
     */
    private int convertZ7TypeUrlToLocal(List urlType) {
        int type = Website.TYPE_OTHER;

        if (urlType != null) {
            if (urlType.contains("HOME")) {
                type = Website.TYPE_HOME;
            } else if (urlType.contains("WORK")) {
                type = Website.TYPE_WORK;
            }
        }

        return type;
    }

    /**
     * HOME first, then WORK, else TYPE_OTHER, so protocol words in the list are ignored here.
     */
    private int convertZ7TypeImToLocal(List imType) {
        int type = Im.TYPE_OTHER;

        if (imType != null) {
            if (imType.contains("HOME")) {
                type = Im.TYPE_HOME;
            } else if (imType.contains("WORK")) {
                type = Im.TYPE_WORK;
            }
        }

        return type;
    }

    /**
     * Reads only the first element, case-insensitively, and returns the matching Im protocol
     * constant, or -1 when the list is null, empty, starts with null or starts with an unknown
     * word. Example: ["skype","HOME"] gives PROTOCOL_SKYPE, while ["HOME","skype"] gives -1.
     */
    private int convertZ7ImProtocolToLocal(List imType) {
        int type = -1;
        // first check protocol
        if (imType != null && imType.size() > 0 && imType.get(0) != null) {

            // The first element must be a String, since it is cast directly.
            String protocol = (String) imType.get(0);
            if (protocol.equalsIgnoreCase("GTALK")) {
                type = Im.PROTOCOL_GOOGLE_TALK;
            } else if (protocol.equalsIgnoreCase("MSN")) {
                type = Im.PROTOCOL_MSN;
            } else if (protocol.equalsIgnoreCase("YAHOO")) {
                type = Im.PROTOCOL_YAHOO;
            } else if (protocol.equalsIgnoreCase("JABBER")) {
                type = Im.PROTOCOL_JABBER;
            } else if (protocol.equalsIgnoreCase("QQ")) {
                type = Im.PROTOCOL_QQ;
            } else if (protocol.equalsIgnoreCase("AIM")) {
                type = Im.PROTOCOL_AIM;
            } else if (protocol.equalsIgnoreCase("SKYPE")) {
                type = Im.PROTOCOL_SKYPE;
            } else if (protocol.equalsIgnoreCase("ICQ")) {
                type = Im.PROTOCOL_ICQ;
            }
        }

        return type;
    }

    /**
     * Looks for a company name inside the address entries, used when the organization slot has no
     * company. The address list is walked in type/value pairs and each address map's slot 1 is
     * checked. The last non-blank value wins, trimmed, and an empty string is returned when none
     * is found.
     */
    private String findCompanyExt(Z7Contact contact) {
        IntArrayMap thisAddr;
        List thisAddrList;
        List oldAddressList;
        String newCompany = "";

        if (contact.hasValueList(8) && null != contact.getList(8)) {
            oldAddressList = contact.getList(8);
            thisAddrList = new ArrayList(oldAddressList);
            // Copying the list before walking it leaves the contact's own list untouched.
            for (int x = 0; x < thisAddrList.size(); x += 2) {
                // type list is in field x, address in x+1
                thisAddr = (IntArrayMap) thisAddrList.get(x + 1);

                if ((thisAddr.containsKey(1)) && null != thisAddr.getString(1)
                        && thisAddr.getString(1).trim().length() > 0) {
                    newCompany = thisAddr.getString(1).trim();
                }
            }
        }
        return newCompany;
    }

    /**
     * Saves a new contact, or a new group when the contact is a category.
     */
    public Z7Result saveLocalContact(Z7Contact in_oContact, int in_iAccountId, final String[] in_oContactIdParam,
            Z7Account in_oAccount) {
        // Both branches pass -1 as the id, which makes the callee create a new row and, when the
        // id array is given, write the new id into its first element.
        Z7Result returnValue = Z7Result.Z7_OK;
        if (in_oContact.isCategory()) {
            returnValue = updateCategory(in_oContact, -1L, in_oAccount, in_oContactIdParam);
            return returnValue;
        }

        // The label is used only for the log line below and holds masked name parts, never the
        // plain name.
        String label = "<no name>";
        if (in_oContact.hasValueList(1)) {
            List namelst = in_oContact.getList(1);
            // The name list is a type/value pair, so index 1 is the name map with 1 given and 0
            // family. Example: given "abcdef" and family "xy" give "ab**** x*". With only a given
            // name the label keeps a trailing space; with neither it stays "<no name>".
            if (null != namelst && namelst.size() > 1) {
                IntArrayMap thisname = (IntArrayMap) namelst.get(1);

                StringBuffer labelBuffer = new StringBuffer(100);
                String nname = thisname.getString(1);
                if (nname != null) {
                    maskString(nname, labelBuffer);
                }
                if (labelBuffer.length() > 0) {
                    labelBuffer.append(" ");
                }
                nname = thisname.getString(0);
                if (nname != null) {
                    maskString(nname, labelBuffer);
                }

                if (labelBuffer.length() > 0) {
                    label = labelBuffer.toString();
                }
            }
        }

        Z7Logger.i(TAG, "saveLocalContact: " + label);

        // Creation of a regular contact goes through the same path as an update, with -1 meaning
        // no stored row yet.
        returnValue = updateContact(in_oContact, -1L, in_oAccount, in_oContactIdParam);

        return returnValue;
    }

    /**
     * Creates or renames a group from the contact's slot 0 title. With id -1 a group owned by the
     * account is inserted, and its offset id is written into in_oContactIdParam[0] when the array
     * is given. Otherwise in_iContactId must be an offset group id and the group row is renamed. A
     * blank title returns Z7_E_INVALID_DATA, and a failed insert returns Z7_E_FAIL.
     */
    public Z7Result updateCategory(Z7Contact in_oContact, long in_iContactId, Z7Account in_oAccount,
            String[] in_oContactIdParam) {

        String strGroupName = (String) in_oContact.getDefaultValue(0);

        if (TextUtils.isEmpty(strGroupName)) {
            Z7Logger.w(TAG, "Empty contact group is used.");
            return Z7Result.Z7_E_INVALID_DATA;
        }

        Account account = null;
        if (null != in_oAccount) {
            account = in_oAccount.getAccount();
        }
        // The operation list is created only to reach uriWithAccountAndIsSyncAdapter; nothing is
        // added to it, and the insert or update below runs immediately.
        ContactOperations ops = new ContactOperations(account);

        Uri groupUri = ops.uriWithAccountAndIsSyncAdapter(Groups.CONTENT_URI);
        ContentValues cv = new ContentValues();
        cv.put(Groups.TITLE, strGroupName);
        // Source id is set to the title, which is what getLocalContact later reports for
        // memberships in this group.
        cv.put(Groups.SOURCE_ID, strGroupName);
        cv.put(Groups.GROUP_VISIBLE, "true");

        if (in_iContactId == -1) {
            Uri res = mContentResolver.insert(groupUri, cv);
            if (res == null) {
                Z7Logger.i(TAG, "failed to add group: " + strGroupName + " for account: " + account);
                return Z7Result.Z7_E_FAIL;
            }

            // The returned URI ends with the new Groups row id, which fromRawId moves into the
            // group range. Example: row 7 gives "268435463".
            if (in_oContactIdParam != null) {
                in_oContactIdParam[0] = Z7ContactGroupId.fromRawId(ContentUris.parseId(res)).toString();
            }
            Z7Logger.i(TAG,
                    "group: " + strGroupName + " was added as groupId: "
                            + (in_oContactIdParam != null ? in_oContactIdParam[0] : null) + " for account:"
                            + account);
        } else {
            Z7ContactGroupId z7GroupId = new Z7ContactGroupId(in_iContactId);
            Z7Logger.d(TAG, "rename group id: " + z7GroupId + " with: " + strGroupName);

            // The rename's row count is not checked, so a missing group still returns Z7_OK.
            String where = Groups._ID + '=' + z7GroupId.getRawId();
            mContentResolver.update(groupUri, cv, where, null);
        }
        
        return Z7Result.Z7_OK;
    }

    /**
     * Is contact group. Checks if id is a valid group id: Compare if it is in the range of group's ID space and check If
     * querying database delivers corresponding group.
     */
    public boolean isContactGroup(String in_oContactId) {

        // A number outside the group range is rejected without a query; inside the range the
        // Groups row must exist. Query failures are logged and read as not a group. Non-numeric
        // input throws from the Z7ContactGroupId constructor.
        boolean returnValue = false;
        Z7ContactGroupId z7GroupId = new Z7ContactGroupId(in_oContactId);
        if (z7GroupId.isValidId()) {
            Cursor g = null;
            try {
                g = mContentResolver.query(Groups.CONTENT_URI, new String[] { Groups._ID }, Groups._ID + '='
                        + z7GroupId.getRawId(), null, null);
                if (null != g && g.moveToFirst()) {
                    returnValue = true;
                }
            } catch (Exception ex) {
                Z7Logger.w(TAG, "Failed to query group table, error:" + ex);
            } finally {
                if (null != g) {
                    g.close();
                }
            }
        }

        return returnValue;
    }

    /**
     * Builds a map from group title to Groups row id for one account. With no account the map is
     * empty, so updateContact then writes no memberships. If two groups share a title, the row
     * read later overwrites the earlier one.
     */
    private Hashtable<String, Long> getValidGroupIds(Account in_oAccount) {
        Hashtable<String, Long> ids = new Hashtable<String, Long>();
        if (in_oAccount == null) {
            return ids;
        }
        // The account name and type are passed as bound arguments rather than concatenated.
        String where = "account_name=? AND account_type=?";
        String[] selArgs = { in_oAccount.name, in_oAccount.type };

        // map the account's group titles to their ids
        Cursor groupCursor = mContentResolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE }, where, selArgs, null);
        if (groupCursor != null) {
            try {
                if (groupCursor.moveToFirst()) {
                    do {
                        String existingTitle = groupCursor.getString(1);
                        long existingId = groupCursor.getLong(0);
                        // Column order follows the projection: index 0 is _ID and index 1 is
                        // TITLE.
                        ids.put(existingTitle, existingId);
                    } while (groupCursor.moveToNext());
                }
            } catch (Exception ex) {
                Z7Logger.e(TAG, "Failed to query group name and id" + ex);
            } finally {
                groupCursor.close();
            }
        }

        return ids;

    }

    /**
     * Writes the contact's fields to the contacts provider; an id of -1 creates a new raw contact.
     */
    public Z7Result updateContact(Z7Contact in_oContact, long in_iContactId, Z7Account in_oAccount,
            String[] in_oContactIdParam) {
        // Flow: each field present on the contact is compared with the stored rows and turned into
        // updates, deletes and inserts in one batch, which is applied at the end. An id of -1
        // means a new raw contact. bNeedToSubmit records whether any write worth submitting was
        // queued, and returnValue becomes Z7_E_FAIL if the batch fails or is skipped.
        Z7Result returnValue = Z7Result.Z7_OK;
        // String.valueOf(-1) is "-1", which is outside the group range, so new contacts only take
        // the category path when flagged as one.
        if (in_oContact.isCategory() || isContactGroup(String.valueOf(in_iContactId))) {
            returnValue = updateCategory(in_oContact, in_iContactId, in_oAccount, in_oContactIdParam);
            return returnValue;
        }

        Account account = null;
        if (null != in_oAccount) {
            account = in_oAccount.getAccount();
        }
        ContactOperations ops = new ContactOperations(account);

        boolean bNeedToSubmit = false;

        // Queued first so it becomes result 0, which the data rows back-reference and the new id
        // is read from after applyBatch.
        if (in_iContactId == -1) {
            ops.newContact();
        }

        /**
         * Group Memberships
         */
        if (in_oContact.hasValueList(17)) {

            // delete all old group mappings
            if (in_iContactId > -1) {
                // All stored memberships are deleted before the wanted ones are inserted. Titles
                // not found among the account's groups are skipped, so they are dropped from the
                // contact.
                String selection = Data.RAW_CONTACT_ID + '=' + in_iContactId + " AND "
                        + Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + '\'';
                ops.add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true)).withSelection(
                        selection, null).build());
            }

            // Slot 17 holds group titles as produced by getLocalContact; each is looked up in the
            // title-to-id map.
            List newList = (List) in_oContact.getDefaultValue(17);
            if ((newList != null) && (newList.size() > 0)) {
                Hashtable<String, Long> groupIdsByTitle = getValidGroupIds(account);

                for (int y = 0; y < newList.size(); y++) {
                    Object key = newList.get(y);
                    if (groupIdsByTitle.containsKey(key)) {
                        ops.addGroup(in_iContactId, -1L, groupIdsByTitle.get(key));
                    }
                }
            }
        }

        /**
         * Name
         */
        if (in_oContact.hasValueList(1)) {
            String prefix = null;
            String given = null;
            String middle = null;
            String family = null;
            String suffix = null;

            // The name list is a type/value pair; index 1 is the map with 0 family, 1 given, 2
            // middle, 3 prefix, 4 suffix.
            List name = in_oContact.getList(1);
            if (null != name && name.size() > 1) {
                IntArrayMap names = (IntArrayMap) name.get(1);

                if (names != null) {
                    prefix = names.getString(3);
                    given = names.getString(1);
                    middle = names.getString(2);
                    family = names.getString(0);
                    suffix = names.getString(4);
                }
            }

            // When true, no name write is queued. It is set only when every one of the five
            // incoming parts is non-null and equal to the stored one, so any missing part causes a
            // rewrite.
            boolean bIsSameData = false;

            long nameId = -1;
            if (in_iContactId > -1) {
                String selection = Data.RAW_CONTACT_ID + '=' + in_iContactId + " AND "
                        + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + '\'';

                Cursor existing = null;
                try {
                    // The projection order lines up with the name columns: DATA4 prefix, DATA2
                    // given, DATA5 middle, DATA3 family, DATA6 suffix, matching the getString
                    // indexes 1 to 5 below.
                    existing = mContentResolver.query(Data.CONTENT_URI, new String[] { Data._ID, Data.DATA4, Data.DATA2,
                            Data.DATA5, Data.DATA3, Data.DATA6 }, selection, null, null);

                    if (existing.moveToFirst()) {
                        if (null != prefix && prefix.equals(existing.getString(1)) && null != given
                                && given.equals(existing.getString(2)) && null != middle
                                && middle.equals(existing.getString(3)) && null != family
                                && family.equals(existing.getString(4)) && null != suffix
                                && suffix.equals(existing.getString(5))) {
                            bIsSameData = true;
                        }
                        // Keeping the stored row id turns the write below into an in-place update
                        // instead of a second name row.
                        nameId = Long.parseLong(existing.getString(0));
                    }
                } finally {
                    if (null != existing) {
                        existing.close();
                    }
                }
            }

            if (!bIsSameData) {

                // The display name comes from the contact as a whole, ordered by the cached
                // reverse-display-name preference.
                ops.addName(in_iContactId, nameId, prefix, given, family, middle, suffix, Z7ThinContact.getContactName(
                        in_oContact, isReverseDisplayName()));
                bNeedToSubmit = true;
            }
        }

        /**
         * Phones
         */
        if (in_oContact.hasValueList(4)) {
            // Works on a copy so matched numbers can be removed without changing the contact's own
            // list.
            List phones = in_oContact.getList(4) == null ? null : new ArrayList(in_oContact.getList(4));
            String workPhone = null;
            String workPhone2 = null;

            // company main phone
            if (in_oContact.hasDefaultValue(21)) {
                // The company-main number in slot 21 and the assistant's number in the nested slot
                // 10 contact are written as separate typed rows, not taken from the phone list.
                workPhone = (String) in_oContact.getDefaultValue(21);
            }

            // assistant phone
            if (in_oContact.hasDefaultValue(10)) {

                IntArrayMap workPo = (IntArrayMap) in_oContact.getDefaultValue(10);
                if (workPo != null) {
                    Z7Contact newWPO = new Z7Contact(workPo);
                    if (newWPO.hasDefaultValue(4)) {
                        workPhone2 = (String) newWPO
                                .getDefaultValue(4);
                    }
                }
            }

            /** Phone */
            // If we already have a record for this number, update it instead of
            // creating a new record for it.

            if (null != phones) {

                // Row ids of stored numbers equal to the company-main or assistant number; they
                // stay -1 unless such a row is found, in which case the final writes update it in
                // place instead of inserting a copy.
                long workphoneid = -1;
                long workphoneid2 = -1;
                if (in_iContactId > -1) {
                    Cursor phoneCursor = null;
                    try {
                        // Every stored phone row is compared with the incoming list by exact
                        // string equality, so "555 0101" and "555-0101" count as different
                        // numbers.
                        phoneCursor = mContentResolver.query(Phone.CONTENT_URI, new String[] { Phone._ID, Phone.DATA },
                                Data.RAW_CONTACT_ID + '=' + in_iContactId, null, null);

                        if (phoneCursor != null && phoneCursor.moveToFirst()) {
                            do {
                                boolean bNewNumber = false;
                                String lastPhone = phoneCursor.getString(1);

                                // For each stored number the first incoming pair with the same
                                // number is consumed: it is removed from the copy and the stored
                                // row is updated with the converted type. Because pairs are
                                // removed, a second stored row with the same number finds no
                                // match. Example: stored rows 10 "555-1" and 11 "555-2", incoming
                                // ["555-1" HOME], company main "555-2": row 10 is updated to
                                // TYPE_HOME, row 11 is remembered as workphoneid and no delete is
                                // queued.
                                for (int y = 0; y < phones.size(); y += 2) {
                                    // get the type list for the value
                                    List typeList = ((IntArrayMap) phones.get(y)).getList(0);

                                    // get the value for the type list
                                    String thisPhone = (String) phones.get(y + 1);

                                    // if we find a matching value
                                    if (null != thisPhone && thisPhone.equals(lastPhone)) {
                                        // get rid of the new phone since we already have it
                                        phones.remove(y + 1);
                                        phones.remove(y);
                                        int convtype = convertZ7TypePhoneToLocal(typeList);
                                        ops.addPhone(in_iContactId, phoneCursor.getLong(0), convtype, thisPhone);

                                        bNewNumber = true;
                                        break;
                                    }
                                }

                                // Stored numbers with no incoming match are deleted unless they
                                // hold the company-main or assistant number.
                                if (!bNewNumber) {
                                    // keep the row ids of the company and assistant phones so they get
                                    // updated in place; delete everything else
                                    if (workPhone != null && workPhone.equals(lastPhone)) {
                                        workphoneid = phoneCursor.getLong(0);
                                    } else if (workPhone2 != null && workPhone2.equals(lastPhone)) {
                                        workphoneid2 = phoneCursor.getLong(0);
                                    } else {
                                        ops.add(ContentProviderOperation
                                                .newDelete(addUriParameters(Data.CONTENT_URI, true)).withSelection(
                                                        "_id=" + phoneCursor.getString(0), null).build());
                                    }
                                }
                            } while (phoneCursor.moveToNext());
                        }
                    } finally {
                        if (null != phoneCursor) {
                            phoneCursor.close();
                        }
                    }
                }

                // Only numbers not matched above remain; empty ones are skipped and the rest are
                // trimmed and inserted.
                if (null != phones) {
                    for (Iterator i = phones.iterator(); i.hasNext();) {
                        List typeArray = ((IntArrayMap) i.next()).getList(0);
                        String value = (String) i.next();
                        if (TextUtils.isEmpty(value)) {
                            continue;
                        }

                        value = value.trim();

                        int convtype = convertZ7TypePhoneToLocal(typeArray);
                        ops.addPhone(in_iContactId, -1L, convtype, value);
                        bNeedToSubmit = true;
                    }
                }

                // Written after the list so these rows update the ids remembered above, or are
                // inserted when no stored row held the number.
                if (workPhone != null) {
                    ops.addPhone(in_iContactId, workphoneid, Phone.TYPE_COMPANY_MAIN, workPhone);
                }

                if (workPhone2 != null) {
                    ops.addPhone(in_iContactId, workphoneid2, Phone.TYPE_ASSISTANT, workPhone2);
                }
            }
        }

        // Email
        if (in_oContact.hasValueList(5)) {
            // Emails follow the same pattern as phones: a copied list, updates for stored
            // addresses found in the list, deletes for the rest, and inserts for whatever is left.
            if (in_oContact.getList(5) != null) {
                List emails = new ArrayList(in_oContact.getList(5));

                /** Email */
                if (in_iContactId > -1) {
                    Cursor emailCursor = null;
                    try {
                        emailCursor = mContentResolver.query(Email.CONTENT_URI, new String[] { Email._ID, Email.DATA },
                                Data.RAW_CONTACT_ID + '=' + in_iContactId, null, null);

                        if (emailCursor != null && emailCursor.moveToFirst()) {
                            do {
                                boolean bNewEmail = false;
                                String lastEmail = emailCursor.getString(1);

                                for (int y = 0; y < emails.size(); y += 2) {
                                    // get type list for this value
                                    List typeList = ((IntArrayMap) emails.get(y)).getList(0);
                                    // get the value for the type list
                                    String thisEmail = (String) emails.get(y + 1);

                                    // Matching compares the incoming address untrimmed with the
                                    // stored one.
                                    if (thisEmail.equals(lastEmail)) {
                                        emails.remove(y + 1);
                                        emails.remove(y);

                                        int convtype = convertZ7TypeAddressToLocal(typeList);
                                        ops.addEmail(in_iContactId, emailCursor.getLong(0), convtype, thisEmail);
                                        bNewEmail = true;
                                        break;
                                    }
                                }
                                // A stored address missing from the incoming list is deleted by
                                // its row id.
                                if (!bNewEmail) {
                                    ops.add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true))
                                            .withSelection("_id=" + emailCursor.getString(0), null).build());
                                }
                            } while (emailCursor.moveToNext());
                        }
                    } finally {
                        if (null != emailCursor) {
                            emailCursor.close();
                        }
                    }
                }

                if (null != emails) {
                    for (Iterator i = emails.iterator(); i.hasNext();) {
                        List typeArray = ((IntArrayMap) i.next()).getList(0);
                        // New addresses are trimmed before insertion and blank ones are skipped.
                        String value = ((String) i.next()).trim();
                        if (value.trim().length() == 0) {
                            continue;
                        }
                        int convtype = convertZ7TypeEmailToLocal(typeArray);
                        ops.addEmail(in_iContactId, -1L, convtype, value);
                        bNeedToSubmit = true;
                    }
                }
            }
        }

        // Address
        if (in_oContact.hasValueList(8) && null != in_oContact.getList(8)) {

            // Addresses are matched by the text built by createLabelValue, so stored and incoming
            // addresses compare equal when street, area and country format the same, whatever
            // their PO boxes.
            List addresses = new ArrayList(in_oContact.getList(8));

            /** Address */
            // If we already have a record for this address, update it instead of
            // creating a new record for it.

            if (in_iContactId > -1) {
                // The projection includes every component createLabelValue needs, and _ID for
                // updates and deletes.
                final String[] POSTAL_FIELDS = { StructuredPostal._ID, StructuredPostal.CITY,
                        StructuredPostal.STREET, StructuredPostal.COUNTRY, StructuredPostal.POSTCODE,
                        StructuredPostal.REGION, StructuredPostal.POBOX };

                Cursor existing = null;
                try {
                    existing = mContentResolver.query(StructuredPostal.CONTENT_URI, POSTAL_FIELDS, Data.RAW_CONTACT_ID
                            + '=' + in_iContactId, null, null);

                    if (existing != null && existing.moveToFirst()) {
                        do {
                            boolean bNewAddress = false;

                            // assemble the existing address
                            IntArrayMap values = new IntArrayMap();

                            // The stored address is rebuilt into the same slot layout as incoming
                            // maps so both go through createLabelValue.
                            values.put(3, existing.getString(existing
                                    .getColumnIndex(StructuredPostal.CITY)));

                            values.put(2, existing.getString(existing
                                    .getColumnIndex(StructuredPostal.STREET)));

                            values.put(6, existing.getString(existing
                                    .getColumnIndex(StructuredPostal.COUNTRY)));

                            values.put(5, existing.getString(existing
                                    .getColumnIndex(StructuredPostal.POSTCODE)));

                            values.put(4, existing.getString(existing
                                    .getColumnIndex(StructuredPostal.REGION)));

                            values.put(0, existing.getString(existing
                                    .getColumnIndex(StructuredPostal.POBOX)));

                            String labelExisting = createLabelValue(values);

                            for (int y = 0; y < addresses.size(); y += 2) {
                                // get the type list for the value
                                List typeList = ((IntArrayMap) addresses.get(y)).getList(0);

                                // get the value for the type list
                                IntArrayMap thisAddr = (IntArrayMap) addresses.get(y + 1);

                                String strThisAddr = createLabelValue(thisAddr);

                                // if we find a matching value
                                if (strThisAddr.equals(labelExisting)) {
                                    // get rid of the new address since we already have it
                                    addresses.remove(y + 1);
                                    addresses.remove(y);

                                    int convtype = convertZ7TypeAddressToLocal(typeList);

                                    // The matching stored row is updated from the incoming map; if
                                    // the incoming map has only a PO box, addPostal queues nothing
                                    // and the stored row stays as it is.
                                    ops.addPostal(in_iContactId, existing.getLong(0), convtype, thisAddr);
                                    bNewAddress = true;
                                    break;
                                }
                            }

                            // Stored addresses matching no incoming one are deleted.
                            if (!bNewAddress) {
                                ops.add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true))
                                        .withSelection("_id=" + existing.getString(0), null).build());
                            }
                        } while (existing.moveToNext());
                    }
                } finally {
                    if (null != existing) {
                        existing.close();
                    }
                }
            }

            if (null != addresses) {
                for (Iterator i = addresses.iterator(); i.hasNext();) {
                    List typeParams = ((IntArrayMap) i.next()).getList(0);
                    IntArrayMap value = (IntArrayMap) i.next();
                    int convtype = convertZ7TypeAddressToLocal(typeParams);
                    // addPostal skips maps with no text outside the PO box, so blank entries do
                    // not create rows.
                    ops.addPostal(in_iContactId, -1L, convtype, value);
                }
            }
        }

        // Nickname
        if (in_oContact.hasDefaultValue(3)) {
            // The actual Nickname text:
            String values = (String) in_oContact.getDefaultValue(3);

            // check to make sure we dont add a duplicate nickname
            Cursor nicknameCursor = null;
            // The check runs even for a new contact, whose id -1 matches no rows, so it then finds
            // nothing and the nickname is inserted.
            boolean bIsSameData = false;
            try {
                // DATA1 is the nickname column, compared exactly through a bound argument.
                nicknameCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[] { ContactsContract.Data._ID }, ContactsContract.Data.RAW_CONTACT_ID + '='
                                + in_iContactId + " AND " + ContactsContract.Data.MIMETYPE + "='"
                                + Nickname.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.DATA1 + "=?",
                        new String[] { values }, null);

                if (null != nicknameCursor && nicknameCursor.moveToFirst()) {
                    bIsSameData = true;
                }
            } finally {
                if (null != nicknameCursor) {
                    nicknameCursor.close();
                }
            }

            // A different or missing stored nickname leads to deleting every nickname row of the
            // contact and then inserting the new value, unless it is blank.
            if (!bIsSameData) {
                // delete the old nickname
                if (in_iContactId > -1) {
                    ops.add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true)).withSelection(
                            ContactsContract.Data.RAW_CONTACT_ID + '=' + in_iContactId + " AND "
                                    + ContactsContract.Data.MIMETYPE + "='" + Nickname.CONTENT_ITEM_TYPE + '\'', null)
                            .build());
                }

                ops.addNickname(in_iContactId, -1L, values);
            }
        }

        // Web page URLs
        if (in_oContact.hasValueList(9) && null != in_oContact.getList(9)) {
            // URLs follow the same match, update, delete and insert pattern as phones and emails.
            List webpages = new ArrayList(in_oContact.getList(9));

            /** URL */
            // If we already have a record for this URL, update it instead of
            // creating a new record for it.

            if (in_iContactId > -1) {
                final String[] WEB_FIELDS = { Website._ID, Website.URL };

                Cursor webpageCursor = null;
                try {
                    webpageCursor = mContentResolver.query(Data.CONTENT_URI, WEB_FIELDS, Data.RAW_CONTACT_ID + '='
                            + in_iContactId + " AND " + Data.MIMETYPE + "='" + Website.CONTENT_ITEM_TYPE + '\'', null,
                            null);

                    List lostList = new ArrayList();

                    // Stored URLs are matched by exact string equality with the incoming values.
                    if (webpageCursor.moveToFirst()) {
                        do {
                            boolean bNewWebPage = false;

                            String existingWebpage = webpageCursor.getString(1);

                            for (int y = 0; y < webpages.size(); y += 2) {
                                // get type list for this value
                                List typeList = ((IntArrayMap) webpages.get(y)).getList(0);

                                // get the value for the type list
                                String thisWebpage = (String) webpages.get(y + 1);

                                if (null != thisWebpage && thisWebpage.equals(existingWebpage)) {
                                    // get rid of the new url since we already have it
                                    webpages.remove(y + 1);
                                    webpages.remove(y);

                                    int convtype = convertZ7TypeUrlToLocal(typeList);

                                    // The stored row's id is read with getInt before being widened
                                    // to long.
                                    ops.addWebpage(in_iContactId, webpageCursor.getInt(0), convtype, thisWebpage);

                                    bNewWebPage = true;
                                    break;
                                }
                            }

                            // Stored URLs not in the incoming list are deleted by row id.
                            if (!bNewWebPage) {
                                ops.add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true))
                                        .withSelection("_id=" + webpageCursor.getString(0), null).build());
                            }
                        } while (webpageCursor.moveToNext());

                    }
                } finally {
                    if (null != webpageCursor) {
                        webpageCursor.close();
                    }
                }
            }

            for (Iterator i = webpages.iterator(); i.hasNext();) {
                List typeList = ((IntArrayMap) i.next()).getList(0);
                String value = (String) i.next();

                int convtype = convertZ7TypeUrlToLocal(typeList);
                // Null or blank URLs are skipped, so they never produce rows.
                if (null == value || value.trim().length() == 0) {
                    continue;
                }
                ops.addWebpage(in_iContactId, -1L, convtype, value);
                bNeedToSubmit = true;
            }
        }

        // Note
        if (in_oContact.hasDefaultValue(13)) {
            String values = (String) in_oContact.getDefaultValue(13);
            // A null note is treated as empty; addNote then inserts nothing, so the delete below
            // just clears the stored note.
            values = null == values ? "" : values;

            /** Note */
            // If we already have a record for this value, don't create
            // a new record for it.

            boolean bIsSameData = false;
            if (in_iContactId > -1) {

                Cursor noteCursor = null;
                try {
                    // The stored note is compared with the incoming text as given, with no
                    // line-ending conversion.
                    noteCursor = mContentResolver.query(Data.CONTENT_URI, new String[] { Data._ID }, Data.RAW_CONTACT_ID
                            + '=' + in_iContactId + " AND " + Data.MIMETYPE + "='" + Note.CONTENT_ITEM_TYPE + "' AND "
                            + Note.NOTE + "=?", new String[] { values }, null);

                    if (null != noteCursor && noteCursor.moveToFirst()) {
                        bIsSameData = true;
                    }
                } finally {
                    if (null != noteCursor) {
                        noteCursor.close();
                    }
                }

            }

            // Unless an identical note exists, every note row of the contact is deleted before the
            // new one is queued.
            if (!bIsSameData) {
                // delete the old note
                if (in_iContactId > -1) {
                    ops.add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true)).withSelection(
                            ContactsContract.Data.RAW_CONTACT_ID + '=' + in_iContactId + " AND "
                                    + ContactsContract.Data.MIMETYPE + "='" + Note.CONTENT_ITEM_TYPE + '\'', null)
                            .build());
                }

                ops.addNote(in_iContactId, -1L, values);
            }
        }

        // organization
        if (in_oContact.hasDefaultValue(7)
                || in_oContact.hasDefaultValue(6)) {

            // Add Title of the contact
            String title = (String) in_oContact.getDefaultValue(6);
            // A missing title becomes an empty string, which also serves as the title argument of
            // the comparison query below.
            title = null == title ? "" : title;

            // initialize the company name and department
            String company = null;
            String departmentName = null;

            // Slot 7 holds 0 company and 1 department; a blank company falls back to the company
            // found among the addresses.
            IntArrayMap workPo = (IntArrayMap) in_oContact.getDefaultValue(7);
            if (workPo != null) {
                // get the organization name
                company = workPo.getString(0);
                // if the organization name is empty, fall back to the company found
                // in the addresses
                if (company == null || company.trim().length() <= 0) {
                    company = findCompanyExt(in_oContact);
                }

                // get the org unit name for the department name
                departmentName = workPo.getString(1, "");
            }

            boolean bIsSameData = false;
            boolean bNotEmpty = false;

            // check whether there is anything to store at all
            if ((title != null && title.trim().length() > 0) || (company != null && company.trim().length() > 0)
                    || (departmentName != null && departmentName.trim().length() > 0)) {
                // True when title, company or department has visible text; with nothing to store,
                // an existing contact still gets its organization rows cleared below.
                bNotEmpty = true;
            }

            // The comparison only runs for stored contacts; for a new contact bIsSameData stays
            // false.
            if ((bNotEmpty) || (in_iContactId > -1)) {

                // check to see if this set of info exists in the DB already
                if (in_iContactId > -1) {
                    Cursor organizationCursor = null;
                    try {
                        // Compares all three values with DATA1 company, DATA5 department and DATA4
                        // title, passing null company or department as empty strings. Only a row
                        // matching all three counts as the same data.
                        organizationCursor = mContentResolver.query(Data.CONTENT_URI, new String[] { Data._ID },
                                Data.RAW_CONTACT_ID + '=' + in_iContactId + " AND " + Data.MIMETYPE + "='"
                                        + Organization.CONTENT_ITEM_TYPE + "' AND " + Data.DATA1 + "=? AND " + Data.DATA5
                                        + "=? AND " + Data.DATA4 + "=?", new String[] { company == null ? "" : company,
                                        departmentName == null ? "" : departmentName, title },
                                null);

                        if (null != organizationCursor && organizationCursor.moveToFirst()) {
                            bIsSameData = true;
                        }
                    } finally {
                        if (null != organizationCursor) {
                            organizationCursor.close();
                        }
                    }
                }
            }
            // only run if data is not in DB
            if (!bIsSameData) {
                // All stored organization rows are removed first, which keeps at most one after
                // the insert.
                if (in_iContactId > -1) {

                    ops.add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true)).withSelection(
                            ContactsContract.Data.RAW_CONTACT_ID + '=' + in_iContactId + " AND "
                                    + ContactsContract.Data.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE + '\'',
                            null).build());
                }
                if (bNotEmpty) {
                    // Always written as TYPE_WORK, with the phonetic name and office location left
                    // empty so addOrganization omits them.
                    ops.addOrganization(in_iContactId, -1L, Organization.TYPE_WORK, company, title, departmentName, "",
                            "");
                    bNeedToSubmit = true;
                }
            }
        }

        // IM
        if (in_oContact.hasValueList(22) && null != in_oContact.getList(22)) {

            // IMs follow the same match, update, delete and insert pattern, comparing handles by
            // exact string equality.
            List ims = new ArrayList(in_oContact.getList(22));
            // If we already have a record for this IM, update it instead of
            // creating a new record for it.
            if (in_iContactId > -1) {
                final String[] IM_FIELDS = { Im._ID, Im.DATA };

                Cursor existing = null;
                try {
                    existing = mContentResolver.query(Data.CONTENT_URI, IM_FIELDS, Data.RAW_CONTACT_ID + '='
                            + in_iContactId + " AND " + Data.MIMETYPE + "='" + Im.CONTENT_ITEM_TYPE + '\'', null, null);

                    if (existing.moveToFirst()) {
                        do {
                            boolean bNewIM = false;

                            String lastIM = existing.getString(1);
                            for (int y = 0; y < ims.size(); y += 2) {
                                // get the type list for the value

                                List typeList = ((IntArrayMap) ims.get(y)).getList(0);

                                // get the value for the type list
                                String thisIM = (String) ims.get(y + 1);

                                if (thisIM.equals(lastIM)) {
                                    // get rid of the new IM since we already have it
                                    ims.remove(y + 1);
                                    ims.remove(y);

                                    int convtype = convertZ7TypeImToLocal(typeList);

                                    // The matched row gets both its type and its protocol from the
                                    // incoming type list; a -1 protocol leaves the stored protocol
                                    // as it is.
                                    int convp = convertZ7ImProtocolToLocal(typeList);

                                    // Update the existing row with the current type and protocol
                                    ops.addIm(in_iContactId, existing.getLong(0), convtype, convp, thisIM);

                                    bNewIM = true;
                                    break;
                                }
                            }

                            if (!bNewIM) {
                                ops.add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true))
                                        .withSelection("_id=" + existing.getLong(0), null).build());

                                // Unlike the other list fields, a delete here also marks the batch
                                // as needing submission.
                                bNeedToSubmit = true;
                            }
                        } while (existing.moveToNext());
                    }
                } finally {
                    if (null != existing) {
                        existing.close();
                    }
                }
            }

            if (null != ims) {
                for (Iterator i = ims.iterator(); i.hasNext();) {
                    List typeArray = ((IntArrayMap) i.next()).getList(0);
                    // A type map with no following value means the list has an odd length; the
                    // loop stops there rather than reading past the end.
                    if (false == i.hasNext()) {
                        Z7Logger.d(TAG, "malformed contact IM data. skip." + typeArray);
                        break;
                    }
                    // Null or blank handles are skipped.
                    String value = (String) i.next();
                    if (value == null || value.trim().length() == 0) {
                        continue;
                    }
                    int convtype = convertZ7TypeImToLocal(typeArray);

                    int type2 = convertZ7ImProtocolToLocal(typeArray);
                    ops.addIm(in_iContactId, -1L, convtype, type2, value);
                    bNeedToSubmit = true;
                }
            }
        }

        // event stored with Event.TYPE_ANNIVERSARY
        if (in_oContact.hasDefaultValue(15)) {
            // Dates are written as "yyyy-MM-dd" in the default time zone. A null date passes null
            // to addEvent, which only deletes the stored anniversary.
            Date theDate = (Date) in_oContact.getDefaultValue(15);
            String values = null;

            if (theDate != null) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
                values = sdf.format(theDate);
            }

            // Marks the batch for submission even when addEvent queues nothing because the stored
            // date already matches.
            ops.addEvent(in_iContactId, -1L, Event.TYPE_ANNIVERSARY, values);
            bNeedToSubmit = true;

        }

        // event stored with Event.TYPE_BIRTHDAY
        if (in_oContact.hasDefaultValue(14)) {
            // Same handling as the anniversary, for the birthday event type.
            Date theDate = (Date) in_oContact.getDefaultValue(14);
            String values = null;

            if (theDate != null) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
                values = sdf.format(theDate);
            }

            ops.addEvent(in_iContactId, -1L, Event.TYPE_BIRTHDAY, values);
            bNeedToSubmit = true;

        }

        // Spouse
        if (in_oContact.hasDefaultValue(11)) {

            // The spouse is held as a nested contact whose slot 0 is the name; only TYPE_SPOUSE
            // rows are reconciled here, even though getLocalContact also reads partner types into
            // this slot.
            List spouseNames = new ArrayList();

            IntArrayMap spouses = (IntArrayMap) in_oContact.getDefaultValue(11);

            if (spouses != null) {
                Z7Contact spousedata = new Z7Contact(spouses);
                String strSpouseName = (String) spousedata.getDefaultValue(0);
                if (strSpouseName != null) {
                    spouseNames.add(strSpouseName);
                    // A one-name list makes addRelation keep or insert that name and delete any
                    // other stored spouse rows.
                    ops.addRelation(in_iContactId, -1L, Relation.TYPE_SPOUSE, spouseNames);
                }
            }
        }

        // Children
        if (in_oContact.hasDefaultValue(12)) {
            List children = (List) in_oContact.getDefaultValue(12);
            List childNames = null;

            // A null slot becomes an empty list, so addRelation deletes every stored child row.
            if (null == children) {
                // Just adding an empty list will let the addRelation function know it needs to delete all
                // relation entries for this children type.
                childNames = new ArrayList();
            } else
                childNames = children;

            // The contact's own list is passed, so addRelation removes already-stored names from
            // it while reconciling.
            ops.addRelation(in_iContactId, -1L, Relation.TYPE_CHILD, childNames);
        }

        if (in_oContact.hasDefaultValue(20)) {

            // The manager is held as a nested contact whose slot 0 is the name, reconciled against
            // TYPE_MANAGER rows.
            List managerNames = new ArrayList();
            IntArrayMap managerMap = (IntArrayMap) in_oContact.getDefaultValue(20);

            if (managerMap != null) {
                Z7Contact thisManager = new Z7Contact(managerMap);
                String strManagerName = (String) thisManager.getDefaultValue(0);
                if (strManagerName != null) {
                    managerNames.add(strManagerName);
                    ops.addRelation(in_iContactId, -1L, Relation.TYPE_MANAGER, managerNames);
                }
            }
        }

        // Assistant
        if (in_oContact.hasDefaultValue(10)) {

            // The assistant's name is at slot 0 of the nested contact in slot 10, the same object
            // that carries the assistant phone.
            List assistantNames = new ArrayList();
            IntArrayMap workPo = (IntArrayMap) in_oContact.getDefaultValue(10);

            if (workPo != null) {

                Z7Contact newWPO = new Z7Contact(workPo);

                String assistantName = (String) newWPO.getDefaultValue(0);
                if (assistantName != null) {
                    assistantNames.add(assistantName);
                    ops.addRelation(in_iContactId, -1L, Relation.TYPE_ASSISTANT, assistantNames);
                }
            }
        }

        // Photo
        if (in_oContact.hasDefaultValue(23)) {
            // Slot 23 holds a map whose position 1 is the image bytes.
            IntArrayMap photo = (IntArrayMap) in_oContact.getDefaultValue(23);
            if (null != photo) {
                String type = photo.getString(0);
                byte[] photoBytes = photo.getBytes(1);

                // All stored photo rows are deleted before the new one is inserted, so the contact
                // keeps a single photo.
                if (in_iContactId > -1) {
                    ops.add(ContentProviderOperation.newDelete(addUriParameters(Data.CONTENT_URI, true)).withSelection(
                            ContactsContract.Data.RAW_CONTACT_ID + '=' + in_iContactId + " AND "
                                    + ContactsContract.Data.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE + '\'', null)
                            .build());
                }

                ops.addPhoto(in_iContactId, -1L, photoBytes);
            }
        }

        // The batch is skipped only for a new contact with no flagged field whose account logo id
        // is "msn"; every other case submits. A skipped batch returns Z7_E_FAIL.
        boolean msnSupportedType = in_oAccount != null && "msn".equals(in_oAccount.m_logoId);
        if (bNeedToSubmit || in_iContactId > -1 || msnSupportedType == false) {
            ContentProviderClient client = m_androidContext.getContentResolver().acquireContentProviderClient(
                    ContactsContract.AUTHORITY);

            try {
                int opsLenght = ops.size();
                // The whole list goes to the provider in one call; the results line up with the
                // operations by index.
                ContentProviderResult[] results = client.applyBatch(ops);
                Z7Logger.d(TAG, "contact updated. " + results.length + " " + opsLenght);
                for (ContentProviderResult result : results) {
                    Z7Logger.v(TAG, result.toString());
                }
                // For a new contact result 0 is the raw contact insert queued by newContact, so
                // its URI ends with the new raw contact id.
                if (in_iContactId < 0 && in_oContactIdParam != null) {
                    if (results.length == 0) {
                        throw new Exception("ContentProviderClient.applyBatch returned empty result. " +
                                "Input contact operations size: " + opsLenght);
                    } else {
                        // A plain raw contact id is returned here, whereas updateCategory returns
                        // an id moved into the group range.
                        in_oContactIdParam[0] = String.valueOf(ContentUris.parseId(results[0].uri));
                    }
                }
            } catch (RemoteException ex) {
                // Remote, batch-application and any other failures are all logged and turned into
                // Z7_E_FAIL.
                Z7Logger.w(TAG, "contact sync skipped." + ex.getMessage(), ex);
                returnValue = Z7Result.Z7_E_FAIL;
            } catch (OperationApplicationException ex) {
                Z7Logger.w(TAG, "contact sync skipped." + ex.getMessage(), ex);
                returnValue = Z7Result.Z7_E_FAIL;
            } catch (Exception ex) {
                Z7Logger.w(TAG, "contact sync skipped." + ex.getMessage(), ex);
                returnValue = Z7Result.Z7_E_FAIL;
            } finally {
                // Releasing in finally returns the provider client whether the batch succeeded or
                // not.
                if (client != null) {
                    client.release();
                }
            }

        } else {
            Z7Logger.w(TAG, "contact sync skipped. submit:" + bNeedToSubmit + " contactId:" + in_iContactId);
            returnValue = Z7Result.Z7_E_FAIL;
        }

        return returnValue;
    }

    /**
     * Compares two type lists ignoring order but counting repeats. Null on either side gives
     * false, and two empty lists give true. Sorted copies are compared element by element, so the
     * inputs are not reordered. Example: ["WORK","VOICE"] and ["VOICE","WORK"] are equal,
     * ["A","A"] and ["A","B"] are not. Elements must be mutually comparable for the sort.
     */
    boolean areTypesEquivalent(List oldTypes, List newTypes) {
        if (oldTypes == null || newTypes == null) {
            return false;
        }

        if (oldTypes.size() != newTypes.size()) {
            return false;
        }

        if (oldTypes.size() == 0) {
            return true;
        }

        ArrayList oldTypesCopy = new ArrayList<String>();
        oldTypesCopy.addAll(oldTypes);
        Collections.sort(oldTypesCopy);

        ArrayList newTypesCopy = new ArrayList<String>();
        newTypesCopy.addAll(newTypes);
        Collections.sort(newTypesCopy);

        for (int i = 0; i < oldTypesCopy.size(); i++) {
            if (!oldTypesCopy.get(i).equals(newTypesCopy.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes every raw contact of the account's native account as a sync adapter and logs the
     * count. Without a native account nothing is deleted. Z7_OK is returned either way, and
     * in_oAccount itself must be non-null.
     */
    public Z7Result wipeout(Z7Account in_oAccount) {

        Account oAccount = in_oAccount.getAccount();

        if (oAccount == null) {
            Z7Logger.d(TAG, "No associated native account, contact wipeout does nothing");
        } else {
            // Account type and name are bound arguments, in that order, to match the selection.
            String selection = RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?";
            int count = mContentResolver.delete(addUriParameters(ContactsContract.RawContacts.CONTENT_URI, true),
                    selection, new String[] { oAccount.type, oAccount.name });
            Z7Logger.i(TAG, "wipeout contacts removed " + count + " record!");
        }

        return Z7Result.Z7_OK;
    }

    /**
     * Renders a response map as {key=value, ...} for logging. The contact result list is masked
     * through maskContactList, strings are quoted and other values use their own string form. A
     * null map gives an empty string.
     */
    private static String maskContactResponse(IntArrayMap in_oContactResponse) {
        String returnValue;
        if (in_oContactResponse == null) {
            returnValue = "";
        } else {
            StringBuffer buf = new StringBuffer("{");
            int count = in_oContactResponse.size();
            for (int idx = 0; idx < count; ++idx) {
                if (idx != 0) {
                    buf.append(", ");
                }
                Object o;
                int key = in_oContactResponse.getKeyAt(idx);
                buf.append(key).append('=');
                o = in_oContactResponse.getAt(idx);
                if (key == Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_LIST) {
                    maskContactList(o, buf);
                } else if (o instanceof String) {
                    buf.append('"').append(o).append('"');
                } else {
                    buf.append(o);
                }
            }
            returnValue = buf.append('}').toString();
        }
        return returnValue;
    }

    /**
     * A null or non-list value is appended as is; a list is written as [..] with each element
     * masked as a contact map, so its elements must be IntArrayMaps.
     */
    private static void maskContactList(Object in_oContactList, StringBuffer in_oBuf) {
        Iterator contactIte;
        if (in_oContactList == null || (in_oContactList instanceof List) == false) {
            in_oBuf.append(in_oContactList);
        } else {
            contactIte = ((List) in_oContactList).iterator();
            in_oBuf.append('[');
            while (contactIte.hasNext()) {
                maskContact((IntArrayMap) contactIte.next(), in_oBuf);
                if (contactIte.hasNext()) {
                    in_oBuf.append(", ");
                }
            }
            in_oBuf.append(']');
        }
    }

    /**
     * Convenience form that masks one contact into a new string.
     */
    private static String maskContact(Z7Contact in_oContact) {
        StringBuffer buf = new StringBuffer();
        maskContact(in_oContact, buf);
        return buf.toString();
    }

    /**
     * Writes {key=value, ...} for the contact, masking the values of slots 0, 1, 4, 5 and 22 and
     * writing all others plainly. A null contact appends nothing.
     */
    private static void maskContact(IntArrayMap in_oContact, StringBuffer in_oBuf) {
        if (in_oContact != null) {
            in_oBuf.append("{");
            int count = in_oContact.size();
            Object o;
            for (int idx = 0; idx < count; ++idx) {
                if (idx != 0) {
                    in_oBuf.append(", ");
                }
                int key = in_oContact.getKeyAt(idx);
                o = in_oContact.getAt(idx);
                in_oBuf.append(key).append('=');

                // formatted name, name, phones, emails and IMs get masked
                if (key == 0 || key == 1
                        || key == 4 || key == 5
                        || key == 22) {
                    // Those slots are assumed to hold lists, since the value is cast before
                    // masking.
                    maskContactVCard((List) o, in_oBuf, key);
                } else if (o instanceof String) {
                    in_oBuf.append('"').append(o).append('"');
                } else {
                    in_oBuf.append(o);
                }
            }
        }

    }

    /**
     * Walks an alternating type/value list, writing the type plainly and masking the value
     * according to the slot. Slot 1 values are name maps; slots 4 and 22 are masked whole; slot 5
     * keeps the domain of an email; slot 0 masks each word.
     */
    private static void maskContactVCard(List in_oVCardItemList, StringBuffer in_oBuf, int in_iKey) {
        if (in_oVCardItemList == null) {
            in_oBuf.append(in_oVCardItemList);
        }

        Iterator item = in_oVCardItemList.iterator();
        in_oBuf.append('[');
        while (item.hasNext()) {
            // Key
            in_oBuf.append(item.next());
            in_oBuf.append(", ");
            Object valueObj = item.next();
            // Value
            if (valueObj == null) {
                in_oBuf.append(valueObj);
            } else if (in_iKey == 1) {
                // Name values keep their other parts, but given and family names are masked.
                maskName((IntArrayMap) valueObj, in_oBuf);
            } else {
                String value = (String) valueObj;
                if (in_iKey == 4 || in_iKey == 22) {
                    in_oBuf.append(maskString(value, null));
                } else if (in_iKey == 5) {
                    int maskLength = value.indexOf('@');
                    if (maskLength > -1) {
                        maskString(value, in_oBuf, maskLength);
                        in_oBuf.append(value.substring(maskLength));
                    } else {
                        in_oBuf.append(maskString(value, null));
                    }
                } else if (in_iKey == 0) {
                    // Each space-separated word of the formatted name is masked on its own.
                    maskFormattedName(value, in_oBuf);
                }
            }
            if (item.hasNext()) {
                in_oBuf.append(", ");
            }
        }
        in_oBuf.append(']');
    }

    /**
     * Splits at each space and masks each non-empty word, writing single spaces between them; runs
     * of spaces are collapsed because a space at position 0 is skipped. Example: "ab  cdefgh"
     * becomes "a* cd****".
     */
    private static void maskFormattedName(String in_strName, StringBuffer in_oBuf) {
        String name = in_strName;
        int spacePos;
        while ((spacePos = name.indexOf(' ')) >= 0) {
            if (spacePos > 0) {
                maskString(name.substring(0, spacePos), in_oBuf).append(' ');
            }
            name = name.substring(spacePos + 1);
        }
        maskString(name, in_oBuf);
    }

    /**
     * Works on a copy so the caller's name map is not altered; only slots 1 (given) and 0 (family)
     * are masked, and the copy's string form is appended.
     */
    private static void maskName(IntArrayMap in_oName, StringBuffer in_oBuf) {
        IntArrayMap oCloneName = new IntArrayMap(in_oName);
        String oFirstName = oCloneName.getString(1);
        if (oFirstName != null) {
            oCloneName.put(1, maskString(oFirstName, null).toString());
        }

        String oSurName = oCloneName.getString(0);
        if (oSurName != null) {
            oCloneName.put(0, maskString(oSurName, null).toString());
        }

        in_oBuf.append(oCloneName);
    }

    /**
     * Masks the whole string into the given buffer, or into a new one when the buffer is null, and
     * returns that buffer.
     */
    private static StringBuffer maskString(String in_strOrignal, StringBuffer in_oBuf) {
        in_oBuf = in_oBuf == null ? new StringBuffer() : in_oBuf;
        return maskString(in_strOrignal, in_oBuf, in_strOrignal.length());
    }

    /**
     * Masks the first maskLength characters and writes nothing past them; callers append any
     * remainder themselves. Beyond four characters the leading part is kept and four asterisks
     * follow; two to four keep the first character and star the rest; one gives a single asterisk;
     * zero or less writes nothing. Examples: "abcdefgh" gives "abcd****", "abc" gives "a**", "a"
     * gives "*".
     */
    private static StringBuffer maskString(String in_strOrignal, StringBuffer in_oBuf, int maskLength) {
        if (maskLength > MAX_MASK_LENGTH) {
            in_oBuf.append(in_strOrignal.substring(0, maskLength - MAX_MASK_LENGTH));
            appendMask(in_oBuf, MAX_MASK_LENGTH);
        } else if (maskLength > 1) {
            in_oBuf.append(in_strOrignal.substring(0, 1));
            appendMask(in_oBuf, maskLength - 1);
        }
        // all of it
        else if (maskLength == 1) {
            // A single character is hidden entirely rather than shown.
            appendMask(in_oBuf, 1);
        }
        return in_oBuf;
    }

    private static void appendMask(StringBuffer in_oBuf, int in_iCount) {
        for (int idx = 0; idx < in_iCount; ++idx) {
            in_oBuf.append('*');
        }
    }

    /**
     * Used for Data row inserts and updates in ContactOperations; it sets the flag to "true",
     * while addUriParameters uses "1".
     */
    static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Reads the "reverse_display_name" preference once per instance, defaulting to false, and
     * caches it, so later changes to the preference are not seen by this object.
     */
    protected boolean isReverseDisplayName() {
        if (m_reverseDisplayName == null) {
            m_reverseDisplayName = Z7EngineDBSharedPreferenceCache.getGlobalSharedPreferences(m_androidContext)
                    .getBoolean("reverse_display_name", false);
        }
        return m_reverseDisplayName;
    }

}
