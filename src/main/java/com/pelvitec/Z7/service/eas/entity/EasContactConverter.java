/*
 * Converts contacts both ways between the EAS ContactItem form and the Z7Contact form, through two
 * static entry points. convertToZ7 fills a new Z7Contact field by field, using private helpers
 * that either append typed entries to value lists (phones, emails, addresses, IM, websites) or
 * force single default values (names, notes, dates, relations). convertToEAS wraps the sync data
 * in a Z7Contact and copies each field back into the fixed EAS slots. Both directions rely on the
 * same numeric field keys, so a key changed in one method must change in the other. A per-account
 * IEasContactConvertPolicy supplies the email type mapping that ties EAS emails 1, 2 and 3 to list
 * positions 0, 1 and 2. Value lists are flat, alternating a parameter map (key 0 holds type
 * strings) with the value it describes, so readers step through them by two.
 */
package com.pelvitec.Z7.service.eas.entity;

import android.provider.ContactsContract;
import android.util.Log;

import com.pelvitec.client.ContactManagerCore;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.contact.Z7ContactParameter;
import com.pelvitec.contact.Z7ContactParameterMap;
import com.pelvitec.contact.Z7ContactValueList;
import com.pelvitec.eas.protocol.entity.ContactItem;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.util.IntArrayMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Converter between {@link Z7Contact} and {@link ContactItem}.
 */
public class EasContactConverter {

    /**
     * Log tag used by addEvent when an event date string does not parse.
     */
    public static final String TAG = "EasContactConverter";

    /**
     * Converts from EAS Contact to "Seven-style" {@link Z7Contact}.
     * All fields supported by Contact are synced both ways
     * 
     * @param item The {@link ContactItem} to convert
     * @param convertPolicy The {@link IEasContactConvertPolicy} from the
     * account
     * @return The converted {@link Z7Contact}
     */
    static public Z7Contact convertToZ7(ContactItem item, IEasContactConvertPolicy convertPolicy) {

        // Built fresh on every call, so no state carries over between conversions; the file-as
        // goes under default key 0, which convertToEAS reads back as the file-as.
        Z7Contact contact = new Z7Contact();

        // Group the EAS contact file-as and sub contact fields into a SEVEN
        // contact entity
        contact.forceDefaultValue(0, item.getFileAs());

        // Name parts are keyed by position: 0 last, 1 first, 2 middle, 3 title, 4 suffix.
        // convertToEAS reads the same keys back.
        IntArrayMap subfields = new IntArrayMap();
        subfields.put(3, item.getTitle());
        subfields.put(1, item.getFirstName());
        subfields.put(2, item.getMiddleName());
        subfields.put(0, item.getLastName());
        subfields.put(4, item.getSuffix());

        // Stored under key 1; convertToEAS reads key 1 as a value list and takes the name map from
        // index 1.
        contact.forceDefaultValue(1, subfields);

        // Assistant Telephone number
        String simple = item.getAssistantTelephoneNumber();
        // The assistant phone goes under key 4 of a nested Z7Contact at key 10. addRelation's
        // assistant branch later writes the name into key 0 of that same nested contact, so
        // whichever runs first creates it and the other reuses it.
        if (simple != null) {
            Z7Contact assistant = (Z7Contact) contact.getDefaultValue(10);
            if (assistant == null) {
                assistant = new Z7Contact();
                contact.forceDefaultValue(10, assistant);
            }
            assistant.forceDefaultValue(4, simple);
        }

        // Company main phone
        simple = item.getCompanyMainPhone();
        // Forced even when null, unlike the assistant phone above, which is written only when
        // present.
        contact.forceDefaultValue(21, simple);

        // Work Phone and Fax
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_WORK, item.getBusinessTelephoneNumber());
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_WORK, item.getBusiness2TelephoneNumber());
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, item.getBusinessFaxNumber());

        // Home Phone and Fax
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, item.getHomeFaxNumber());
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_HOME, item.getHomeTelephoneNumber());
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_HOME, item.getHome2TelephoneNumber());

        // Mobile, Car, Radio and Pager
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, item.getMobileTelephoneNumber());
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_CAR, item.getCarTelephoneNumber());
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_RADIO, item.getRadioTelephoneNumber());
        addPhone(contact, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, item.getPagerNumber());

        // Email address(es)
        List<Integer> easEmailStatusTypes = convertPolicy.getEmailTypeMapping();
        Integer mappedEmailType;
        mappedEmailType = easEmailStatusTypes.size() > 0 ? easEmailStatusTypes.get(0) : null;
        addEmail(contact, item.getEmail1Address(), mappedEmailType);
        mappedEmailType = easEmailStatusTypes.size() > 1 ? easEmailStatusTypes.get(1) : null;
        addEmail(contact, item.getEmail2Address(), mappedEmailType);
        mappedEmailType = easEmailStatusTypes.size() > 2 ? easEmailStatusTypes.get(2) : null;
        addEmail(contact, item.getEmail3Address(), mappedEmailType);

        // Addresses
        addPostal(contact, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, item.getBusinessAddressStreet(),
                item.getBusinessAddressCity(), item.getBusinessAddressState(), item.getBusinessAddressCountry(),
                item.getBusinessAddressPostalCode());
        addPostal(contact, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, item.getHomeAddressStreet(),
                item.getHomeAddressCity(), item.getHomeAddressState(), item.getHomeAddressCountry(),
                item.getHomeAddressPostalCode());
        addPostal(contact, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER, item.getOtherAddressStreet(),
                item.getOtherAddressCity(), item.getOtherAddressState(), item.getOtherAddressCountry(),
                item.getOtherAddressPostalCode());

        // Nickname. Empty string is used when the field is removed
        contact.forceDefaultValue(3, item.getNickname() != null ? item.getNickname() : "");

        // Webpage
        Z7ContactValueList websites = contact.accessValueList(9);
        String url = item.getWebpage();
        if (url != null) {
            List<String> type = ContactManagerCore
                    .convertLocalWebsiteTypeToZ7Type(ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            Z7ContactParameterMap types = new Z7ContactParameterMap();
            types.setParameter(0, new Z7ContactParameter(type));
            websites.add(types, url);
        }

        // Note
        String s = item.getNote();
        // Example trace: "\r\n  \r\n" becomes "\n  \n" (length 4). The loop counts all four
        // characters as white space, count equals length, so the note becomes "". A note "a\r\nb"
        // keeps its text as "a\nb".
        if (s != null) {
            s = s.replaceAll("\r\n", "\n");
            // Replace the note with an empty string if it is empty or
            // contains only white space.
            int l = s.length();
            int count = 0;
            while (count < l && Character.isWhitespace(s.charAt(count)))
                ++count;
            if (count == l)
                s = "";
        } else {
            s = "";
        }
        // A missing note is stored as an empty string rather than null, as are job title, company
        // and department below.
        contact.forceDefaultValue(13, s);

        String company = item.getCompanyName();
        String jobtile = item.getJobTitle();
        String department = item.getDepartment();

        // Company name and section/department
        IntArrayMap compdept = new IntArrayMap();
        // Company goes under key 0 and department under key 1 of one map at key 7. Null parts
        // become empty strings, so both keys are always present.
        compdept.put(0, company != null ? company : "");
        compdept.put(1, department != null ? department : "");
        contact.forceDefaultValue(7, compdept);

        contact.forceDefaultValue(6, jobtile != null ? jobtile : "");

        // Instant Messaging
        addIm(contact, item.getImAddress());
        addIm(contact, item.getImAddress2());
        addIm(contact, item.getImAddress3());

        // Anniversary and Birthday dates
        addEvent(contact, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY, item.getAnniversary());
        addEvent(contact, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, item.getBirthday());

        // assistant, manager, spouse, and children.
        addRelation(contact, ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT, item.getAssistantName());
        addRelation(contact, ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER, item.getManagerName());
        addRelation(contact, ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE, item.getSpouse());
        addRelation(contact, ContactsContract.CommonDataKinds.Relation.TYPE_CHILD, item.getChildren());

        return contact;
    }

    /**
     * Set value on phone field.
     * 
     * @param contact The contact to set the value on
     * @param type The type of the phone
     * @param number The phone number
     */
    static private void addPhone(Z7Contact contact, int type, String number) {

        // There is no null check, so an entry is appended for every call, including a null number;
        // convertToEAS skips pairs whose value is null. Each entry is a parameter map whose key 0
        // holds the converted type strings, followed by the number, so the list alternates map and
        // value.
        List<String> phoneType = ContactManagerCore.convertLocalPhoneTypeToZ7Type(type);
        Z7ContactParameterMap contactParameterMap = new Z7ContactParameterMap();
        contactParameterMap.setParameter(0, new Z7ContactParameter(phoneType));
        contact.accessValueList(4).add(contactParameterMap, number);
    }

    /**
     * Set value on email field.
     * 
     * @param contact The contact to set the value on
     * @param address The email address
     * @param type User assigned email field for the email
     */
    static private void addEmail(Z7Contact contact, String address, Integer type) {

        // The list is fetched before the null check, and only a non-null address adds a pair. A
        // null type (no mapping for that slot) falls back to TYPE_OTHER before conversion to type
        // strings.
        Z7ContactValueList emailValueList = contact.accessValueList(5);
        if (address != null) {
            List<String> types = ContactManagerCore.convertLocalEmailTypeToZ7Type(type != null ? type
                    : ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
            Z7ContactParameterMap contactParameterMap = new Z7ContactParameterMap();
            contactParameterMap.setParameter(0, new Z7ContactParameter(types));
            emailValueList.add(contactParameterMap, address);
        }
    }

    /**
     * Set value on address fields.
     * 
     * @param contact The contact to set the value on
     * @param type The address type
     * @param street Street of address
     * @param city City/town of address
     * @param state Value of the state
     * @param country Country of address
     * @param postalCode Of address
     */
    static private void addPostal(Z7Contact contact, int type, String street, String city, String state,
            String country, String postalCode) {

        Z7ContactValueList addressValuelist = contact.accessValueList(8);

        // Skipped only when all five parts are null. A partly filled address still adds a map with
        // null entries for the missing parts, and convertToEAS checks each part on its own.
        if (street != null || city != null || state != null || country != null || postalCode != null) {
            List<String> types = ContactManagerCore.convertLocalAddressTypeToZ7Type(type);

            // Keys are 2 street, 3 city, 4 state, 5 postal code, 6 country; convertToEAS reads the
            // same keys.
            IntArrayMap address = new IntArrayMap();
            address.put(3, city);
            address.put(2, street);
            address.put(6, country);
            address.put(5, postalCode);
            address.put(4, state);
            Z7ContactParameterMap contactParameterMap = new Z7ContactParameterMap();
            contactParameterMap.setParameter(0, new Z7ContactParameter(types));
            addressValuelist.add(contactParameterMap, address);
        }
    }

    /**
     * Set values on IM field.
     * 
     * @param contact The contact to set the value on
     * @param address The IM address
     */
    static private void addIm(Z7Contact contact, String address) {

        // IM entries carry an empty type list, and only non-null addresses are added.
        Z7ContactValueList imValueList = contact.accessValueList(22);

        if (address != null) {
            List<String> imTypeList = new ArrayList<String>();
            Z7ContactParameterMap contactParamMap = new Z7ContactParameterMap();
            contactParamMap.setParameter(0, new Z7ContactParameter(imTypeList));
            imValueList.add(contactParamMap, address);
        }
    }

    /**
     * Set value on event field.
     * 
     * @param contact The contact to set the value on
     * @param eventType type of event (birthday or anniversary)
     * @param eventDate date in yyyy-MM-dd'T'HH:mm:ss.SSS'Z' format (GMT)
     */
    private static void addEvent(Z7Contact contact, int eventType, String eventDate) {

        // date stays null when the input is null or fails to parse, and that null is still forced
        // below, clearing the stored date.
        Date date = null;
        if (eventDate != null) {
            // A new formatter is made per call, since SimpleDateFormat is not thread-safe. The
            // quoted 'Z' is a literal, not a zone, so the GMT zone set next decides the instant.
            // Example: "1980-05-17T00:00:00.000Z" parses to midnight GMT on that day.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                // A ParseException is caught and logged at info level, and the conversion goes on
                // with a null date.
                date = df.parse(eventDate);
            } catch (ParseException e) {
                Log.i(TAG, "Failed to parse date for event field type " + eventType
                        + ", field presumably not in yyyy-MM-dd'T'HH:mm:ss.SSS'Z' format");
            }
        }
        // Anniversary goes under key 15 and birthday under key 14; any other event type stores
        // nothing. convertToEAS formats keys 15 and 14 back with the same pattern.
        if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
            contact.forceDefaultValue(15, date);
        } else if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
            contact.forceDefaultValue(14, date);
        }

    }

    /**
     * Set value on a named relationship (assistant, manager or spouse).
     * <br><br>
     * Note that the assistant phone is handled elsewhere.
     * 
     * @param contact The contact to set the value on
     * @param relationType : type of the relation
     * @param relationField : name of the related person
     */
    private static void addRelation(Z7Contact contact, int relationType, String relationField) {

        // Name might be null. Use an empty string than null
        if (relationField == null)
            relationField = "";

        // Spouse and manager each get a new nested Z7Contact holding only the name under key 0, at
        // keys 11 and 20 respectively. Each replaces any earlier value at that key.
        if (relationType == ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE) {
            Z7Contact spouse = new Z7Contact();
            spouse.forceDefaultValue(0, relationField);
            contact.forceDefaultValue(11, spouse);
        } else if (relationType == ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER) {
            // Manager is reference to another contact entity
            Z7Contact manager = new Z7Contact();
            manager.forceDefaultValue(0, relationField);
            contact.forceDefaultValue(20, manager);
        } else if (relationType == ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT) {
            // Unlike spouse and manager, the assistant's nested contact is reused when present, so
            // the phone stored earlier under its key 4 is kept.
            Z7Contact assistant = (Z7Contact) contact.getDefaultValue(10);
            if (assistant == null) {
                assistant = new Z7Contact();
                contact.forceDefaultValue(10, assistant);
            }
            assistant.forceDefaultValue(0, relationField);
        }
    }

    /**
     * Set value on relationship. Used for children.
     * 
     * @param contact The contact to set the value on
     * @param relationType : 3 for relation = children
     * @param relationField list of children names
     */
    private static void addRelation(Z7Contact contact, int relationType, List<String> relationField) {

        // Only TYPE_CHILD is handled; the list, possibly null, is stored as is under key 12.
        if (relationType == ContactsContract.CommonDataKinds.Relation.TYPE_CHILD) {
            contact.forceDefaultValue(12, relationField);
        }
    }

    /**
     * Converts from SEVEN Contact to EAS contact
     * 
     * @param syncitem The {@link Z7SyncItemData} to convert
     * @param convertPolicy The {@link IEasContactConvertPolicy} from the
     * account
     * @return The converted {@link ContactItem}
     */
    static public ContactItem convertToEAS(Z7SyncItemData syncitem, IEasContactConvertPolicy convertPolicy) {

        // The contact is built from the sync item data, and every read below uses the keys
        // convertToZ7 writes.
        Z7Contact sevenContact = new Z7Contact(syncitem);

        ContactItem item = new ContactItem();

        if (sevenContact != null) {
            String name;
            int i, l;

            // Records whether a first, middle or last name was copied. Title and suffix alone do
            // not count, and the flag decides the file-as fallback below.
            boolean nameSet = false;

            // Structured name.
            if (sevenContact.hasValueList(1)) {
                List nameData = sevenContact.getList(1);
                // The name value list alternates parameter map and value, so the name map sits at
                // index 1, and a list of size 0 or 1 has none. Empty strings are not copied, so
                // the matching EAS field stays unset.
                if (nameData != null && nameData.size() > 1) {
                    IntArrayMap subfields = (IntArrayMap) nameData.get(1);

                    if (subfields != null) {
                        name = subfields.getString(3);
                        if (name != null && name.length() > 0) {
                            item.setTitle(name);
                        }

                        name = subfields.getString(1);
                        if (name != null && name.length() > 0) {
                            item.setFirstName(name);
                            nameSet = true;
                        }

                        name = subfields.getString(2);
                        if (name != null && name.length() > 0) {
                            item.setMiddleName(name);
                            nameSet = true;
                        }

                        name = subfields.getString(0);
                        if (name != null && name.length() > 0) {
                            item.setLastName(name);
                            nameSet = true;
                        }

                        name = subfields.getString(4);
                        if (name != null && name.length() > 0) {
                            item.setSuffix(name);
                        }
                    }
                }
            }
            // File as (aka display name)
            name = (String) sevenContact.getDefaultValue(0);
            // A stored file-as is copied even when empty. Only when it is null and no first,
            // middle or last name was copied does "Unnamed" fill it; for example, a null file-as
            // with only a title set yields "Unnamed".
            if (name != null) {
                item.setFileAs(name);
            } else if (!nameSet) {
                // Ensure we have a fileas no matter what.
                item.setFileAs("Unnamed");
            }

            if (sevenContact.hasDefaultValue(21)) {
                String phone = (String) sevenContact.getDefaultValue(21);
                if (phone != null) {
                    item.setCompanyMainPhone(phone);
                }
            }
            // assistant
            if (sevenContact.hasDefaultValue(10)) {
                // The assistant entry is read as an IntArrayMap and wrapped in a Z7Contact to
                // reach key 4, where convertToZ7 stores the assistant phone.
                IntArrayMap relation = (IntArrayMap) sevenContact.getDefaultValue(10);
                if (relation != null) {
                    Z7Contact assistant = new Z7Contact(relation);
                    if (assistant.hasDefaultValue(4)) {
                        String phone = (String) assistant.getDefaultValue(4);
                        if (phone != null) {
                            item.setAssistantTelephoneNumber(phone);
                        }
                    }
                }
            }

            // These counters let the first two home and the first two work numbers fill the
            // primary and secondary EAS slots.
            int countHomePhones = 0;
            int countBusnPhones = 0;
            if (sevenContact.hasValueList(4)) {
                List phoneData = sevenContact.getList(4);
                if (phoneData != null) {

                    // Steps by two over map/value pairs. Trace with home numbers A, B, C in that
                    // order: A fills home, B fills home 2, and C only raises the counter to 3 and
                    // is dropped. A mobile seen twice keeps the later number, because its setter
                    // overwrites.
                    for (i = 0, l = phoneData.size(); i < l; i += 2) {
                        // The first two home and work numbers are kept, the
                        // other types keep the last number encountered.

                        List<String> phoneStringTypes = (List<String>) ((IntArrayMap) phoneData.get(i))
                                .getList(0);
                        // Null numbers, which addPhone may have appended, are skipped without
                        // affecting either counter.
                        String phoneAsString = (String) phoneData.get(i + 1);

                        if (null != phoneAsString) {
                            // A type matching no case falls out of the switch, and that number is
                            // dropped.
                            int type = ContactManagerCore.convertZ7TypePhoneToLocal(phoneStringTypes);
                            switch (type) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                if (countHomePhones == 0) {
                                    item.setHomeTelephoneNumber(phoneAsString);
                                } else if (countHomePhones == 1) {
                                    item.setHome2TelephoneNumber(phoneAsString);
                                }
                                countHomePhones++;
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                item.setMobileTelephoneNumber(phoneAsString);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                if (countBusnPhones == 0) {
                                    item.setBusinessTelephoneNumber(phoneAsString);
                                } else if (countBusnPhones == 1) {
                                    item.setBusiness2TelephoneNumber(phoneAsString);
                                }
                                countBusnPhones++;
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                item.setHomeFaxNumber(phoneAsString);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                item.setBusinessFaxNumber(phoneAsString);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                item.setPagerNumber(phoneAsString);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                item.setCarTelephoneNumber(phoneAsString);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                item.setRadioTelephoneNumber(phoneAsString);
                                break;
                            }
                        }
                    }
                }
            }
            if (sevenContact.hasValueList(5)) {
                List emailData = sevenContact.getList(5);
                if (emailData != null) {
                    // countEmail selects EAS slot 1 to 3; any other value ends the whole loop.
                    int countEmail = 0;
                    emailLoop: for (i = 0, l = emailData.size(); i < l; i += 2) {
                        List<String> emailTypes = ((IntArrayMap) emailData.get(i)).getList(0);

                        String emailAs = (String) emailData.get(i + 1);
                        // The mapping is fetched again for each entry. Entries that fail the
                        // policy's address check are skipped without using a slot.
                        List<Integer> easEmailMapping = convertPolicy.getEmailTypeMapping();
                        if (emailAs != null && convertPolicy.validateEmailAddress(emailAs)) {
                            // With no mapping, valid addresses fill slots in list order and a
                            // fourth one ends the loop. With a mapping, the slot is the position
                            // of the entry's local type in the mapping plus one. Example: with
                            // mapping [a, b, c], an entry whose type converts to b gives indexOf
                            // 1, so slot 2. A type not in the mapping gives -1, so slot 0, and the
                            // default branch ends the loop for all later entries. Two entries of
                            // the same type land in one slot, and the later one overwrites.
                            if (easEmailMapping.isEmpty()) {
                                countEmail++;
                            } else {
                                Integer mappedIndex = ContactManagerCore.convertZ7TypeEmailToLocal(emailTypes);
                                countEmail = easEmailMapping.indexOf(mappedIndex) + 1;
                            }
                            switch (countEmail) {
                            case 1:
                                item.setEmail1Address(emailAs);
                                break;
                            case 2:
                                item.setEmail2Address(emailAs);
                                break;
                            case 3:
                                item.setEmail3Address(emailAs);
                                break;
                            default:
                                // No EAS email slot left; stop processing
                                break emailLoop;

                            }
                        }
                    }
                }
            }
            if (sevenContact.hasValueList(8)) {
                List addressData = sevenContact.getList(8);
                if (addressData != null) {
                    for (i = 0, l = addressData.size(); i < l; i += 2) {

                        List<String> addressTypes = ((IntArrayMap) addressData.get(i))
                                .getList(0);
                        IntArrayMap address = (IntArrayMap) addressData.get(i + 1);
                        // Empty maps are skipped. Each non-null part is set on its own, so two
                        // addresses of the same kind merge, with later parts overwriting earlier
                        // ones.
                        if (address.size() > 0) {

                            String cityStr = (String) address.get(3);
                            String countryStr = (String) address.get(6);
                            String postalCodeStr = (String) address.get(5);
                            String stateStr = (String) address.get(4);
                            String streetStr = (String) address.get(2);

                            // HOME is tested before WORK, so an entry tagged with both fills the
                            // home address. Entries with a null type list or neither tag fill the
                            // other address.
                            if (addressTypes != null
                                    && addressTypes.contains("HOME")) {

                                if (cityStr != null) {
                                    item.setHomeAddressCity(cityStr);
                                }
                                if (countryStr != null) {
                                    item.setHomeAddressCountry(countryStr);
                                }
                                if (postalCodeStr != null) {
                                    item.setHomeAddressPostalCode(postalCodeStr);
                                }
                                if (stateStr != null) {
                                    item.setHomeAddressState(stateStr);
                                }
                                if (streetStr != null) {
                                    item.setHomeAddressStreet(streetStr);
                                }
                            } else if (addressTypes != null
                                    && addressTypes.contains("WORK")) {

                                if (cityStr != null) {
                                    item.setBusinessAddressCity(cityStr);
                                }
                                if (countryStr != null) {
                                    item.setBusinessAddressCountry(countryStr);
                                }
                                if (postalCodeStr != null) {
                                    item.setBusinessAddressPostalCode(postalCodeStr);
                                }
                                if (stateStr != null) {
                                    item.setBusinessAddressState(stateStr);
                                }
                                if (streetStr != null) {
                                    item.setBusinessAddressStreet(streetStr);
                                }
                            } else {
                                if (cityStr != null) {
                                    item.setOtherAddressCity(cityStr);
                                }
                                if (countryStr != null) {
                                    item.setOtherAddressCountry(countryStr);
                                }
                                if (postalCodeStr != null) {
                                    item.setOtherAddressPostalCode(postalCodeStr);
                                }
                                if (stateStr != null) {
                                    item.setOtherAddressState(stateStr);
                                }
                                if (streetStr != null) {
                                    item.setOtherAddressStreet(streetStr);
                                }
                            }
                        }
                    }
                }
            }
            // Nickname
            name = (String) sevenContact.getDefaultValue(3);
            // Copied even when empty, the value convertToZ7 stores for a missing nickname.
            if (name != null) {
                item.setNickname(name);
            }
            // Websites
            if (sevenContact.hasValueList(9)) {
                List websiteData = sevenContact.getList(9);
                if (websiteData != null) {

                    // Get first typed website; we only sync back WORK type
                    for (i = 0, l = websiteData.size(); i < l; i += 2) {
                        List<String> types = ((IntArrayMap) websiteData.get(i)).getList(0);
                        String website = (String) websiteData.get(i + 1);
                        if (website != null && types.contains("WORK")) {
                            item.setWebpage(website);
                            break;
                        }
                    }
                    // Without a WORK match, the value of the first pair (index 1) is used, and it
                    // may itself be null. A list with fewer than two elements leaves the webpage
                    // unset.
                    if (item.getWebpage() == null && websiteData.size() >= 2) {
                        // No website field was typed WORK, use first one
                        // available.
                        item.setWebpage((String) websiteData.get(1));
                    }
                }
            }
            // Notes
            if (sevenContact.hasDefaultValue(13)) {
                // Copied as stored. convertToZ7 changed "\r\n" to "\n", and this direction does
                // not restore it.
                String value = (String) sevenContact.getDefaultValue(13);
                if (value != null) {
                    item.setNote(value);
                }
            }
            // Title (aka jobtitle)
            if (sevenContact.hasDefaultValue(6)) {
                String value = (String) sevenContact.getDefaultValue(6);
                if (value != null) {
                    item.setJobTitle(value);
                }
            }

            // Company name and section/department
            if (sevenContact.hasDefaultValue(7)) {
                IntArrayMap compdept = (IntArrayMap) sevenContact.getDefaultValue(7);

                if (compdept != null) {
                    // Company uses the one-argument getString and is skipped when null; department
                    // passes "" as the fallback argument.
                    name = compdept.getString(0);
                    if (name != null) {
                        item.setCompanyName(name);
                    }
                    name = compdept.getString(1, "");
                    if (name != null) {
                        item.setDepartment(name);
                    }
                }
            }

            // Instant Messaging
            if (sevenContact.hasValueList(22)) {
                List imData = sevenContact.getList(22);
                if (imData != null) {
                    int imCount = 0;

                    // The type list is read but not used. Addresses fill slots in order of
                    // non-null entries, and a fourth non-null address ends the loop.
                    imLoop: for (i = 0, l = imData.size(); i < l; i += 2) {
                        @SuppressWarnings("unused")
                        List<String> types = ((IntArrayMap) imData.get(i)).getList(0);
                        String address = (String) imData.get(i + 1);

                        if (address != null) {
                            imCount++;
                            switch (imCount) {
                            case 1:
                                item.setImAddress(address);

                                break;
                            case 2:
                                item.setImAddress2(address);
                                break;
                            case 3:
                                item.setImAddress3(address);
                                break;
                            default:
                                // Only three IM addresses are supported
                                break imLoop;
                            }
                        }

                    }
                }
            }

            // Anniversary and Birthdate
            if (sevenContact.hasDefaultValue(15)) {
                java.util.Date date = (java.util.Date) sevenContact.getDefaultValue(15);

                if (date != null) {
                    // Uses the same pattern and GMT zone as addEvent, so a date parsed there
                    // formats back to the same text. Example: midnight GMT on 17 May 1980 gives
                    // "1980-05-17T00:00:00.000Z".
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String dateString = sdf.format(date);
                    item.setAnniversary(dateString);
                }
            }

            if (sevenContact.hasDefaultValue(14)) {
                java.util.Date date = (java.util.Date) sevenContact.getDefaultValue(14);

                if (date != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String dateString = sdf.format(date);
                    item.setBirthday(dateString);
                }
            }

            // Relationship
            if (sevenContact.hasDefaultValue(10)) {
                // Key 10 holds the nested assistant contact, whose key 0 is the assistant name;
                // this is the counterpart of addRelation's assistant branch.
                IntArrayMap ia = (IntArrayMap) sevenContact.getDefaultValue(10);
                if (ia != null) {
                    Z7Contact relation = new Z7Contact(ia);
                    name = (String) relation.getDefaultValue(0);
                    if (name != null) {
                        item.setAssistantName(name);
                    }
                }
            }
            // Manager (key 20) and spouse (key 11) follow the same nested-contact pattern, with
            // the name under key 0.
            if (sevenContact.hasDefaultValue(20)) {
                IntArrayMap ia = (IntArrayMap) sevenContact.getDefaultValue(20);
                if (ia != null) {
                    Z7Contact relation = new Z7Contact(ia);
                    name = (String) relation.getDefaultValue(0);
                    if (name != null) {
                        item.setManagerName(name);
                    }
                }
            }
            if (sevenContact.hasDefaultValue(11)) {
                IntArrayMap ia = (IntArrayMap) sevenContact.getDefaultValue(11);
                if (ia != null) {
                    Z7Contact relation = new Z7Contact(ia);
                    name = (String) relation.getDefaultValue(0);
                    if (name != null) {
                        item.setSpouse(name);
                    }
                }
            }
            if (sevenContact.hasDefaultValue(12)) {
                List<String> children = (List<String>) sevenContact
                        .getDefaultValue(12);
                // A null or empty children list leaves the EAS field unset.
                if (children != null && children.size() > 0) {
                    item.setChildren(children);
                }
            }
        }
        // Fields never set above keep whatever value a new ContactItem starts with.
        return item;
    }
}
