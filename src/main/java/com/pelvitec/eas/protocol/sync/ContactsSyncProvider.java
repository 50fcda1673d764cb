/*
 * Reads the contacts portion of a sync exchange from a tag stream, and writes local contact
 * changes back as tags. On the way in, commandsParser sends each add, change or delete element to
 * its own parser. Those parsers build a ContactItem, with parseData filling the fields, and file
 * it into the ExchangeSyncContent. responsesParser turns the server's replies to earlier client
 * commands into AddResponse, ChangeResponse and BaseCommandResponse entries. On the way out,
 * sendLocalChanges writes deletes, then adds, then changes, and hands each add or change body to
 * sendItem. The mVersion2003 flag is fixed at construction and decides which tag list is
 * advertised and whether the note travels as tag 73 or inside element 1098.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.protocol.entity.AddResponse;
import com.pelvitec.eas.protocol.entity.BaseCommandResponse;
import com.pelvitec.eas.protocol.entity.ChangeResponse;
import com.pelvitec.eas.protocol.entity.ContactItem;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Responses;
import com.pelvitec.eas.protocol.parser.Serializer;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/*
 * All tag numbers below are WBXML tag codes; nextTag(...) returns 3 when the
 * enclosing element ends, otherwise the current tag is available in the "tag" field.
 */
public class ContactsSyncProvider extends AbstractSyncProvider<ContactItem> {
    /** Tag used for logging */
    public static final String TAG = "ContactsSyncProvider";
    /**
     * Tag list advertised when not in 2003 mode, and the prefix of the 2003 list. It holds 50
     * entries. Several tags that parseData reads and sendItem writes are not in it, such as 85,
     * 108, 120 to 124, 773, 774, 780 and 782, so treat it as a separate list to edit by hand.
     */
    private static final int[] COMMON_TAGS = new int[] { 69, 70, 71, 72, 76, 77, 83, 119, 78, 90, 91, 92, 93, 82, 94,
            95, 106, 97, 98, 102, 103, 96, 99, 100, 101, 107, 117, 89, 109, 110, 84, 111, 112, 81, 114, 118, 79, 105,
            116, 80, 113, 104, 115, 87, 775, 776, 777, 778, 779, 781 };
    /**
     * Built once by the static block below: one slot longer than COMMON_TAGS, so 51 entries, with
     * the first 50 copied over in order and index 50 set to 73.
     */
    private static final int[] SUPPORTED_TAGS_EX_2003;
    static {
        SUPPORTED_TAGS_EX_2003 = new int[COMMON_TAGS.length + 1];
        System.arraycopy(COMMON_TAGS, 0, SUPPORTED_TAGS_EX_2003, 0, COMMON_TAGS.length);
        // EAS 2003 note tag
        SUPPORTED_TAGS_EX_2003[COMMON_TAGS.length] = 73;
    }
    /**
     * Set only in the constructor. It is read by getSupportedTags, by the 73 and 1098 cases of
     * parseData, and by the note branch of sendItem, so parsing and sending follow the same mode.
     */
    private boolean mVersion2003;

    /**
     * Instantiates a new contacts sync provider.
     * 
     * @param version2003
     *            true - EAS 2003 support mode
     */
    public ContactsSyncProvider(boolean version2003) {
        mVersion2003 = version2003;
    }

    /**
     * Picks between the two static arrays. The same array instance is returned on every call and
     * by every provider in the same mode.
     */
    @Override
    public int[] getSupportedTags() {
        return mVersion2003 ? SUPPORTED_TAGS_EX_2003 : COMMON_TAGS;
    }

    /**
     * Consumes every child of the commands element (22) in stream order. Each handled child is
     * parsed up to its own end by the called parser, so this loop resumes at the next sibling.
     */
    @Override
    public void commandsParser(ExchangeSyncContent<ContactItem> serverContent) throws EasException, IOException, ParseException {
        // <commands>: 7 = add, 8 = change, 9 = delete
        while (nextTag(22) != 3) {
            switch (tag) {
            case 7:
                addParser(serverContent);
                break;
            case 8:
                changeParser(serverContent);
                break;
            case 9:
                deleteParser(serverContent);
                break;
            default:
                // Unknown command elements are skipped whole, which keeps the cursor aligned for
                // the next nextTag call.
                skipTag();
            }
        }
    }

    /**
     * Shared by add (7) and change (8). indicator is the closing tag that ends the loop. The
     * parent id starts as the collection id and is replaced by a tag 18 value. It returns null
     * when no application data (29) appears.
     */
    private ContactItem contactParser(int indicator, ExchangeSyncContent<ContactItem> serverContent) throws IOException {
        ContactItem contact = null;
        String parentId = serverContent.getCollectionId();
        String serverId = null;
        while (nextTag(indicator) != 3) {
            switch (tag) {
            // Server id must come before application data: parseData receives serverId at the
            // moment tag 29 is read. If 29 comes first, the item is built with a null id and a
            // later 13 only updates this local variable.
            case 13: // server id
                serverId = getValue();
                break;
            case 18: // parent id
                parentId = getValue();
                break;
            case 29: // application data
                // A second application data element would replace the first contact built here.
                contact = parseData(serverId);
                break;
            default:
                skipTag();
            }
        }
        // The parent id is applied after the loop, so a tag 18 that comes after the application
        // data still takes effect.
        if (contact != null) {
            contact.setParentId(parentId);
        }
        return contact;
    }

    private void addParser(ExchangeSyncContent<ContactItem> serverContent) throws IOException {
        // An add element without application data gives null here and is dropped with nothing
        // recorded.
        ContactItem contact = contactParser(7, serverContent);
        if (contact != null) {
            serverContent.addNewItem(contact);
        }
    }

    private void changeParser(ExchangeSyncContent<ContactItem> serverContent) throws IOException {
        // Same rule as add: a change without application data is not recorded as an update.
        ContactItem contact = contactParser(8, serverContent);
        if (contact != null) {
            serverContent.addUpdate(contact);
        }
    }

    /**
     * A deletion carries only identity, so the item is built from the server id alone and no
     * application data is parsed. If several 13 tags appear, the last one wins. Without one,
     * nothing is added to the deleted list.
     */
    void deleteParser(ExchangeSyncContent<ContactItem> serverContent) throws IOException {
        String parentId = serverContent.getCollectionId();
        ContactItem contact = null;
        while (nextTag(9) != 3) {
            switch (tag) {
            case 13: // server id
                contact = new ContactItem(getValue());
                break;
            case 18: // parent id
                parentId = getValue();
                break;
            default:
                skipTag();
            }
        }
        // As in contactParser, the parent id is set after the loop, so tag 18 may come before or
        // after tag 13.
        if (contact != null) {
            contact.setParentId(parentId);
            serverContent.addDeleted(contact);
        }
    }

    /**
     * Maps each child tag of application data (29) to one ContactItem setter. A repeated tag
     * overwrites the earlier value, because each case calls the setter again. Tags with no case
     * are skipped whole.
     */
    private ContactItem parseData(String serverId) throws IOException {
        ContactItem contact = new ContactItem(serverId);
        while (nextTag(29) != 3) {
            switch (tag) {
            case 69:
                contact.setAnniversary(getValue());
                break;
            case 70:
                contact.setAssistantName(getValue());
                break;
            case 71:
                contact.setAssistantTelephoneNumber(getValue());
                break;
            case 72:
                contact.setBirthday(getValue());
                break;
            // In 2003 mode the value is read and the break leaves the switch. Otherwise skipTag
            // consumes the element, so the cursor still moves past it.
            case 73:
                // EAS 2003 note
                if (mVersion2003) {
                    contact.setNote(getValue());
                    break;
                }
                skipTag();
                break;
            case 76:
                contact.setBusiness2TelephoneNumber(getValue());
                break;
            case 77:
                contact.setBusinessAddressCity(getValue());
                break;
            case 78:
                contact.setBusinessAddressCountry(getValue());
                break;
            case 79:
                contact.setBusinessAddressPostalCode(getValue());
                break;
            case 80:
                contact.setBusinessAddressState(getValue());
                break;
            case 81:
                contact.setBusinessAddressStreet(getValue());
                break;
            case 82:
                contact.setBusinessFaxNumber(getValue());
                break;
            case 83:
                contact.setBusinessTelephoneNumber(getValue());
                break;
            case 84:
                contact.setCarTelephoneNumber(getValue());
                break;
            // A fresh list is made on each occurrence, so a second categories element replaces the
            // first list rather than adding to it.
            case 85:
                ArrayList<String> categories = new ArrayList<String>();
                categoriesParser(categories);
                contact.setCategories(categories);
                break;
            case 87:
                // Same replace-not-merge behaviour as categories, filled by childrenParser.
                ArrayList<String> childrens = new ArrayList<String>();
                childrenParser(childrens);
                contact.setChildren(childrens);
                break;
            case 89:
                contact.setCompanyName(getValue());
                break;
            case 90:
                contact.setDepartment(getValue());
                break;
            case 91:
                contact.setEmail1Address(getValue());
                break;
            case 92:
                contact.setEmail2Address(getValue());
                break;
            case 93:
                contact.setEmail3Address(getValue());
                break;
            case 94:
                contact.setFileAs(getValue());
                break;
            case 95:
                contact.setFirstName(getValue());
                break;
            case 96:
                contact.setHome2TelephoneNumber(getValue());
                break;
            case 97:
                contact.setHomeAddressCity(getValue());
                break;
            case 98:
                contact.setHomeAddressCountry(getValue());
                break;
            case 99:
                contact.setHomeAddressPostalCode(getValue());
                break;
            case 100:
                contact.setHomeAddressState(getValue());
                break;
            case 101:
                contact.setHomeAddressStreet(getValue());
                break;
            case 102:
                contact.setHomeFaxNumber(getValue());
                break;
            case 103:
                contact.setHomeTelephoneNumber(getValue());
                break;
            case 104:
                contact.setJobTitle(getValue());
                break;
            case 105:
                contact.setLastName(getValue());
                break;
            case 106:
                contact.setMiddleName(getValue());
                break;
            case 107:
                contact.setMobileTelephoneNumber(getValue());
                break;
            case 108:
                contact.setOfficeLocation(getValue());
                break;
            case 109:
                contact.setOtherAddressCity(getValue());
                break;
            case 110:
                contact.setOtherAddressCountry(getValue());
                break;
            case 111:
                contact.setOtherAddressPostalCode(getValue());
                break;
            case 112:
                contact.setOtherAddressState(getValue());
                break;
            case 113:
                contact.setOtherAddressStreet(getValue());
                break;
            case 114:
                contact.setPagerNumber(getValue());
                break;
            case 115:
                contact.setRadioTelephoneNumber(getValue());
                break;
            case 116:
                contact.setSpouse(getValue());
                break;
            case 117:
                contact.setSuffix(getValue());
                break;
            case 118:
                contact.setTitle(getValue());
                break;
            case 119:
                contact.setWebpage(getValue());
                break;
            case 120:
                contact.setYomiCompanyName(getValue());
                break;
            case 121:
                contact.setYomiFirstName(getValue());
                break;
            case 122:
                contact.setYomiLastName(getValue());
                break;
            case 123:
                skipTag(); // compressed RTF is not parsed
                break;
            // Mirror of case 73: the body element is parsed only outside 2003 mode. If bodyParser
            // finds no body data it returns null, and setNote is not called, so any note already
            // set stays.
            case 1098:
                // EAS 2007+ body element
                if (!mVersion2003) {
                    String note = bodyParser();
                    if (note != null)
                        contact.setNote(note);
                    break;
                }
                skipTag();
                break;
            case 124:
                contact.setPicture(getValue());
                break;
            case 773:
                contact.setCustomerId(getValue());
                break;
            case 774:
                contact.setGovernmentId(getValue());
                break;
            case 775:
                contact.setImAddress(getValue());
                break;
            case 776:
                contact.setImAddress2(getValue());
                break;
            case 777:
                contact.setImAddress3(getValue());
                break;
            case 778:
                contact.setManagerName(getValue());
                break;
            case 779:
                contact.setCompanyMainPhone(getValue());
                break;
            case 780:
                contact.setAccountName(getValue());
                break;
            case 781:
                contact.setNickname(getValue());
                break;
            case 782:
                contact.setMms(getValue());
                break;

            /*
             * NOT identified tags
             */
            default:
                skipTag();
            }
        }
        return contact;
    }

    /**
     * Appends each category (86) value to the caller's list in stream order. Other children are
     * skipped, and an empty categories element leaves the list empty.
     */
    private void categoriesParser(ArrayList<String> categories) throws IOException {
        while (nextTag(85) != 3) {
            switch (tag) {
            case 86: // category
                categories.add(getValue());
                break;
            default:
                skipTag();
            }
        }
    }

    /**
     * Same pattern as categoriesParser, for the children element (87) and its child entries (88).
     */
    private void childrenParser(ArrayList<String> children) throws IOException {
        while (nextTag(87) != 3) {
            switch (tag) {
            case 88: // child
                children.add(getValue());
                break;
            default:
                skipTag();
            }
        }
    }

    /**
     * Returns the value of the last body data (1099) child, or null when there is none. Sibling
     * elements inside the body are skipped.
     */
    private String bodyParser() throws IOException {
        String body = null;
        while (nextTag(1098) != 3) {
            switch (tag) {
            case 1099: // body data
                body = getValue();
                break;
            default:
                skipTag();
            }
        }
        return body;
    }

    /**
     * Each add, change or delete element inside the responses element (6) adds one entry to the
     * Responses object held by syncResponse. Other elements are skipped whole.
     */
    @Override
    public void responsesParser(EasSyncResponse<ContactItem> syncResponse) throws EasException, IOException, ParseException {
        Responses responses = syncResponse.getResponses();
        while (nextTag(6) != 3) {
            if (tag == 7) {
                addResponsesParser(responses);
            } else if (tag == 8) {
                changeResponsesParser(responses);
            } else if (tag == 9) {
                deletionResponsesParser(responses);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Add responses parser.
     * 
     * @param responses
     *            the responses
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void addResponsesParser(Responses responses) throws IOException {
        // <sync><collection><responses><add>
        AddResponse addResponse = new AddResponse();
        // Children may come in any order. Any child that is absent leaves the matching AddResponse
        // field unset.
        while (nextTag(7) != 3) {
            switch (tag) {
            case 12:
                // <sync><collection><responses><add><clientid>
                addResponse.setClientId(getValue());
                break;
            case 13:
                // <sync><collection><responses><add><serverid>
                addResponse.setServerId(getValue());
                break;
            case 14: // status
                addResponse.setStatus(getValueInt());
                break;
            default:
                skipTag();
            }
        }
        // The entry is added after the loop even when none of the client id, server id or status
        // tags were present.
        responses.addAddResponse(addResponse);
    }

    private void changeResponsesParser(Responses responses) throws IOException {
        // <sync><collection><responses><change>
        ChangeResponse changeResponse = new ChangeResponse();
        // Same structure as addResponsesParser but without a client id, because a change is
        // identified by server id alone.
        while (nextTag(8) != 3) {
            switch (tag) {
            case 13:
                // <sync><collection><responses><change><serverid>
                changeResponse.setServerId(getValue());
                break;
            case 14: // status
                changeResponse.setStatus(getValueInt());
                break;
            default:
                skipTag();
            }

        }
        // Added unconditionally, as with add responses.
        responses.addChangeResponse(changeResponse);
    }

    private void deletionResponsesParser(Responses responses) throws IOException {
        // <sync><collection><responses><delete>
        BaseCommandResponse deletionResponse = new BaseCommandResponse();
        // Deletion replies reuse the base response type, which holds only server id and status.
        while (nextTag(9) != 3) {
            switch (tag) {
            case 13: // server id
                deletionResponse.setServerId(getValue());
                break;
            case 14: // status
                deletionResponse.setStatus(getValueInt());
                break;
            default:
                skipTag();
            }
        }
        // Added unconditionally, even without a server id or status.
        responses.addDeletionResponse(deletionResponse);
    }

    /**
     * Writes all local changes inside one commands element (22), in this order: deletes, then
     * adds, then changes. Deletes and changes need a server id: items without one are logged and
     * left out of the output. Adds are sent with their client id and no server id check.
     */
    @Override
    public void sendLocalChanges(Serializer s, ExchangeSyncContent<ContactItem> localChanges) throws IOException {
        s.start(22);

        // DELETE
        for (ContactItem syncedItem : localChanges.getDeleted()) {
            // A delete element is complete in one chained call: start, the server id, end.
            if (syncedItem.getServerId() != null) {
                s.start(9).data(13, syncedItem.getServerId()).end();
            } else {
                // The item is only logged here. It stays in the caller's deleted list, because
                // nothing here removes it.
                EasLogger.getDefaultLogger().e(TAG, "DELETE: ServerId is null for item " + syncedItem);
            }
        }

        // ADD
        for (ContactItem syncedItem : localChanges.getNewItems()) {
            // The add element opened here is closed by the last end() in sendItem, not in this
            // loop.
            s.start(7).data(12, syncedItem.getClientId());
            sendItem(s, syncedItem);
        }

        // CHANGE
        for (ContactItem syncedItem : localChanges.getChanged()) {
            if (syncedItem.getServerId() != null) {
                // As with add, sendItem closes this change element. The else branch below writes
                // nothing, so no open element is left behind.
                s.start(8).data(13, syncedItem.getServerId());
                sendItem(s, syncedItem);
            } else {
                EasLogger.getDefaultLogger().e(TAG, "CHANGE: ServerId is null for item " + syncedItem);
            }
        }

        // Closes the commands element. It is written even when all three lists are empty, which
        // gives an empty commands element.
        s.end();
    }

    /**
     * Precondition: the caller has just opened an add or change element. This method opens
     * application data (29), writes the fields, and then calls end() twice, closing both 29 and
     * the caller's element. A null field is left out. An empty string is still written, except for
     * the three fields noted below.
     */
    private void sendItem(Serializer s, ContactItem contact) throws IOException {
        s.start(29);

        // string LastName;
        String lastName = contact.getLastName();
        if (lastName != null) {
            s.data(105, lastName);
        }

        // string FirstName;
        String firstName = contact.getFirstName();
        if (firstName != null) {
            s.data(95, firstName);
        }

        // string MiddleName;
        String middleName = contact.getMiddleName();
        if (middleName != null) {
            s.data(106, middleName);
        }

        // string Suffix;
        String suffix = contact.getSuffix();
        if (suffix != null) {
            s.data(117, suffix);
        }

        // string YomiCompanyName;
        String yomiCompanyName = contact.getYomiCompanyName();
        if (yomiCompanyName != null) {
            s.data(120, yomiCompanyName);
        }

        // string YomiFirstName;
        String yomiFirstName = contact.getYomiFirstName();
        if (yomiFirstName != null) {
            s.data(121, yomiFirstName);
        }

        // string YomiLastName;
        String yomiLastName = contact.getYomiLastName();
        if (yomiLastName != null) {
            s.data(122, yomiLastName);
        }

        // string Title;
        String title = contact.getTitle();
        if (title != null) {
            s.data(118, title);
        }

        // [FileAs] string FileAs;
        String fileAs = contact.getFileAs();
        if (fileAs != null) {
            s.data(94, fileAs);
        }

        // string BusinessTelephoneNumber;
        String businessTelephoneNumber = contact.getBusinessTelephoneNumber();
        if (businessTelephoneNumber != null) {
            s.data(83, businessTelephoneNumber);
        }

        // string Business2TelephoneNumber;
        String business2TelephoneNumber = contact.getBusiness2TelephoneNumber();
        if (business2TelephoneNumber != null) {
            s.data(76, business2TelephoneNumber);
        }

        // string MMS;
        String mms = contact.getMms();
        if (mms != null) {
            s.data(782, mms);
        }

        // string AssistantTelephoneNumber;
        String assistantTelephoneNumber = contact.getAssistantTelephoneNumber();
        if (assistantTelephoneNumber != null) {
            s.data(71, assistantTelephoneNumber);
        }

        // string BusinessFaxNumber;
        String businessFaxNumber = contact.getBusinessFaxNumber();
        if (businessFaxNumber != null) {
            s.data(82, businessFaxNumber);
        }

        // string CompanyMainPhone;
        String companyMainPhone = contact.getCompanyMainPhone();
        if (companyMainPhone != null) {
            s.data(779, companyMainPhone);
        }

        // string HomeTelephoneNumber;
        String homeTelephoneNumber = contact.getHomeTelephoneNumber();
        if (homeTelephoneNumber != null) {
            s.data(103, homeTelephoneNumber);
        }

        // string Home2TelephoneNumber;
        String home2TelephoneNumber = contact.getHome2TelephoneNumber();
        if (home2TelephoneNumber != null) {
            s.data(96, home2TelephoneNumber);
        }

        // string MobileTelephoneNumber;
        String mobileTelephoneNumber = contact.getMobileTelephoneNumber();
        if (mobileTelephoneNumber != null) {
            s.data(107, mobileTelephoneNumber);
        }

        // string CarTelephoneNumber;
        String carTelephoneNumber = contact.getCarTelephoneNumber();
        if (carTelephoneNumber != null) {
            s.data(84, carTelephoneNumber);
        }

        // string PagerNumber;
        String pagerNumber = contact.getPagerNumber();
        if (pagerNumber != null) {
            s.data(114, pagerNumber);
        }

        // string RadioTelephoneNumber;
        String radioTelephoneNumber = contact.getRadioTelephoneNumber();
        if (radioTelephoneNumber != null) {
            s.data(115, radioTelephoneNumber);
        }

        // string HomeFaxNumber;
        String homeFaxNumber = contact.getHomeFaxNumber();
        if (homeFaxNumber != null) {
            s.data(102, homeFaxNumber);
        }

        // [JobTitle] string JobTitle;
        String jobTitle = contact.getJobTitle();
        // JobTitle, CompanyName and Department also leave out empty strings. For example, a job
        // title of "" writes no tag here, while a last name of "" writes tag 105 with an empty
        // value.
        if ((jobTitle != null) && (jobTitle.length() > 0)) {
            s.data(104, jobTitle);
        }

        // [CompanyName] string CompanyName;
        String companyName = contact.getCompanyName();
        if ((companyName != null) && (companyName.length() > 0)) {
            s.data(89, companyName);
        }

        // [Department] string Department;
        String department = contact.getDepartment();
        if ((department != null) && (department.length() > 0)) {
            s.data(90, department);
        }

        // string OfficeLocation;
        String officeLocation = contact.getOfficeLocation();
        if (officeLocation != null) {
            s.data(108, officeLocation);
        }

        // string Email1Address;
        String email1Address = contact.getEmail1Address();
        if (email1Address != null) {
            s.data(91, email1Address);
        }

        // string Email2Address;
        String email2Address = contact.getEmail2Address();
        if (email2Address != null) {
            s.data(92, email2Address);
        }

        // string Email3Address;
        String email3Address = contact.getEmail3Address();
        if (email3Address != null) {
            s.data(93, email3Address);
        }

        // string IMAddress;
        String imAddress = contact.getImAddress();
        if (imAddress != null) {
            s.data(775, imAddress);
        }

        // string IMAddress2;
        String imAddress2 = contact.getImAddress2();
        if (imAddress2 != null) {
            s.data(776, imAddress2);
        }

        // string IMAddress3
        String imAddress3 = contact.getImAddress3();
        if (imAddress3 != null) {
            s.data(777, imAddress3);
        }

        // string BusinessAddressCity;
        String businessAddressCity = contact.getBusinessAddressCity();
        if (businessAddressCity != null) {
            s.data(77, businessAddressCity);
        }

        // string BusinessAddressCountry;
        String businessAddressCountry = contact.getBusinessAddressCountry();
        if (businessAddressCountry != null) {
            s.data(78, businessAddressCountry);
        }

        // string BusinessAddressPostalCode;
        String businessAddressPostalCode = contact.getBusinessAddressPostalCode();
        if (businessAddressPostalCode != null) {
            s.data(79, businessAddressPostalCode);
        }

        // string BusinessAddressState;
        String businessAddressState = contact.getBusinessAddressState();
        if (businessAddressState != null) {
            s.data(80, businessAddressState);
        }

        // string BusinessAddressStreet;
        String businessAddressStreet = contact.getBusinessAddressStreet();
        if (businessAddressStreet != null) {
            s.data(81, businessAddressStreet);
        }

        // string HomeAddressCity;
        String homeAddressCity = contact.getHomeAddressCity();
        if (homeAddressCity != null) {
            s.data(97, homeAddressCity);
        }

        // string HomeAddressCountry;
        String homeAddressCountry = contact.getHomeAddressCountry();
        if (homeAddressCountry != null) {
            s.data(98, homeAddressCountry);
        }

        // string HomeAddressPostalCode;
        String homeAddressPostalCode = contact.getHomeAddressPostalCode();
        if (homeAddressPostalCode != null) {
            s.data(99, homeAddressPostalCode);
        }

        // string HomeAddressState;
        String homeAddressState = contact.getHomeAddressState();
        if (homeAddressState != null) {
            s.data(100, homeAddressState);
        }

        // string HomeAddressStreet;
        String homeAddressStreet = contact.getHomeAddressStreet();
        if (homeAddressStreet != null) {
            s.data(101, homeAddressStreet);
        }

        // string OtherAddressCity;
        String otherAddressCity = contact.getOtherAddressCity();
        if (otherAddressCity != null) {
            s.data(109, otherAddressCity);
        }

        // string OtherAddressCountry;
        String otherAddressCountry = contact.getOtherAddressCountry();
        if (otherAddressCountry != null) {
            s.data(110, otherAddressCountry);
        }

        // string OtherAddressPostalCode;
        String otherAddressPostalCode = contact.getOtherAddressPostalCode();
        if (otherAddressPostalCode != null) {
            s.data(111, otherAddressPostalCode);
        }

        // string OtherAddressState;
        String otherAddressState = contact.getOtherAddressState();
        if (otherAddressState != null) {
            s.data(112, otherAddressState);
        }

        // string OtherAddressStreet;
        String otherAddressStreet = contact.getOtherAddressStreet();
        if (otherAddressStreet != null) {
            s.data(113, otherAddressStreet);
        }

        // Children
        List<String> children = contact.getChildren();
        // The children group is written only for a non-empty list. An empty list or null writes no
        // element at all.
        if ((children != null) && (children.size() > 0)) {
            s.start(87);
            for (String child : children) {
                s.data(88, child);
            }
            // end Children
            s.end();
        }

        // string Nickname;
        String nickname = contact.getNickname();
        if (nickname != null) {
            s.data(781, nickname);
        }

        // string AssistantName;
        String assistantName = contact.getAssistantName();
        if (assistantName != null) {
            s.data(70, assistantName);
        }

        // string ManagerName
        String managerName = contact.getManagerName();
        if (managerName != null) {
            s.data(778, managerName);
        }

        // string Spouse
        String spouse = contact.getSpouse();
        if (spouse != null) {
            s.data(116, spouse);
        }

        // string AccountName;
        String accountName = contact.getAccountName();
        if (accountName != null) {
            s.data(780, accountName);
        }

        // string CustomerId;
        String customerId = contact.getCustomerId();
        if (customerId != null) {
            s.data(773, customerId);
        }

        // string GovernmentId;
        String governmentId = contact.getGovernmentId();
        if (governmentId != null) {
            s.data(774, governmentId);
        }

        // string Anniversary;
        String anniversary = contact.getAnniversary();
        if (anniversary != null) {
            s.data(69, anniversary);
        }

        // string Birthday;
        String birthday = contact.getBirthday();
        if (birthday != null) {
            s.data(72, birthday);
        }

        // string Webpage;
        String webpage = contact.getWebpage();
        if (webpage != null) {
            s.data(119, webpage);
        }

        // string Picture;
        String picture = contact.getPicture();
        if (picture != null) {
            s.data(124, picture);
        }
        // Note: plain field for EAS 2003, body element otherwise
        String note = formatNote(contact.getNote());
        // formatNote turns null into "", so in 2003 mode a null or empty note writes no tag 73.
        // Otherwise the body element is always written with tag 1094 set to "1" and tag 1099
        // holding the note. For a null note that gives 1099 with "".
        if (mVersion2003) {
            if ((note != null) && (note.length() > 0))
                s.data(73, note);
        } else {
            s.start(1098);
            s.data(1094, "1").data(1099, note);
            s.end();
        }

        // Categories
        List<String> categories = contact.getCategories();
        // Same rule as children: a null or empty category list writes no categories element.
        if ((categories != null) && (categories.size() > 0)) {
            s.start(85);
            for (String category : categories) {
                s.data(86, category);
            }
            // end Categories
            s.end();
        }

        // end Application Data
        s.end();

        // end Add / Change
        s.end();
    }

    /**
     * A null note becomes "", and every LF or CRLF becomes CRLF. For example, "a\nb" (3 chars) becomes
     * "a\r\nb" (4 chars).
     */
    private String formatNote(String note) {
        // The optional carriage return in the pattern is consumed along with the line feed, so
        // line endings that are already CRLF are not doubled. For example, "a\r\nb" stays
        // "a\r\nb", and "a\r\n\nb" becomes "a\r\n\r\nb".
        return (note == null) ? "" : note.replaceAll("\r?\n", "\r\n");
    }

}
