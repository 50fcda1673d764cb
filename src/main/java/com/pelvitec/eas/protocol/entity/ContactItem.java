/*
 * Models a synced contact as a SyncCollection whose fields all live in the inherited keyed store
 * rather than in fields of its own. Each setter passes its value to addItem under an inherited
 * constant key, and each getter reads the same key back through getString, or getItem for the two
 * list fields. Because there is no separate state, a getter only sees what its paired setter or
 * the inherited code put under that key. The closing key arrays group the email and telephone keys
 * so that hasEmail and hasPhoneNumber can ask the store about a whole group with one
 * containsOneOfKeys call.
 */
package com.pelvitec.eas.protocol.entity;

import java.util.List;

/**
 * Adds no fields, so copying, serializing or printing a contact is entirely up to SyncCollection,
 * and a new property needs only a key constant plus a setter and getter pair using that key.
 */
public class ContactItem extends SyncCollection {

    /**
     * Builds a contact with no server id, as the no-argument SyncCollection constructor does.
     */
    public ContactItem() {
        super();
    }
    
    /**
     * Passes the server id up to SyncCollection, which holds it; this class never reads it.
     */
    public ContactItem(String serverId) {
        super(serverId);
    }

    /**
     * Every setter follows this shape: the argument goes straight to addItem under the field's key
     * with no trimming, validation or null check here, so whatever the inherited store does with
     * the value applies unchanged.
     */
    public void setFirstName(String firstName) {
        addItem(FIRST_NAME, firstName);
    }

    /**
     * Every string getter follows this shape, returning what getString yields for the key, so a
     * field that was never set gets the store's answer for an absent key.
     */
    public String getFirstName() {
        return getString(FIRST_NAME);
    }

    public void setLastName(String lastName) {
        addItem(LAST_NAME, lastName);
    }

    public String getLastName() {
        return getString(LAST_NAME);
    }

    public void setMiddleName(String middleName) {
        addItem(MIDDLE_NAME, middleName);
    }

    public String getMiddleName() {
        return getString(MIDDLE_NAME);
    }

    /**
     * The display string is stored as given; it is not derived here from the first, middle or last
     * name.
     */
    public void setFileAs(String fileAs) {
        addItem(FILE_AS, fileAs);
    }

    public String getFileAs() {
        return getString(FILE_AS);
    }

    public void setSuffix(String suffix) {
        addItem(SUFFIX, suffix);
    }

    public String getSuffix() {
        return getString(SUFFIX);
    }

    public void setCompanyName(String companyName) {
        addItem(COMPANY_NAME, companyName);
    }

    public String getCompanyName() {
        return getString(COMPANY_NAME);
    }

    public void setJobTitle(String jobTitle) {
        addItem(JOB_TITLE, jobTitle);
    }

    public String getJobTitle() {
        return getString(JOB_TITLE);
    }

    /**
     * The three email setters write the only keys listed in EMAIL_ADDRESS_KEYS, so setting any one
     * of them is what hasEmail checks for.
     */
    public void setEmail1Address(String email1Address) {
        addItem(EMAIL1_ADDRESS, email1Address);
    }

    public String getEmail1Address() {
        return getString(EMAIL1_ADDRESS);
    }

    public void setEmail2Address(String email2Address) {
        addItem(EMAIL2_ADDRESS, email2Address);
    }

    public String getEmail2Address() {
        return getString(EMAIL2_ADDRESS);
    }

    public void setEmail3Address(String email3Address) {
        addItem(EMAIL3_ADDRESS, email3Address);
    }

    public String getEmail3Address() {
        return getString(EMAIL3_ADDRESS);
    }

    /**
     * Business, business2, home, home2, car, mobile, radio, company main, assistant and pager
     * numbers are the ten keys in TELEPHONE_NUMBER_KEYS, so each of them bears on hasPhoneNumber.
     */
    public void setBusinessTelephoneNumber(String businessTelephoneNumber) {
        addItem(BUSINESS_TELEPHONE_NUMBER, businessTelephoneNumber);
    }

    public String getBusinessTelephoneNumber() {
        return getString(BUSINESS_TELEPHONE_NUMBER);
    }

    public void setBusiness2TelephoneNumber(String business2TelephoneNumber) {
        addItem(BUSINESS2_TELEPHONE_NUMBER, business2TelephoneNumber);
    }

    public String getBusiness2TelephoneNumber() {
        return getString(BUSINESS2_TELEPHONE_NUMBER);
    }

    /**
     * MMS is kept under its own key and is not in TELEPHONE_NUMBER_KEYS, so setting it alone does
     * not count toward hasPhoneNumber.
     */
    public void setMms(String mms) {
        addItem(MMS, mms);
    }

    public String getMms() {
        return getString(MMS);
    }

    /**
     * Fax keys are left out of TELEPHONE_NUMBER_KEYS, so a contact whose only number is a business
     * fax is not counted by hasPhoneNumber.
     */
    public void setBusinessFaxNumber(String businessFaxNumber) {
        addItem(BUSINESS_FAX_NUMBER, businessFaxNumber);
    }

    public String getBusinessFaxNumber() {
        return getString(BUSINESS_FAX_NUMBER);
    }

    public void setCompanyMainPhone(String companyMainPhone) {
        addItem(COMPANY_MAIN_PHONE, companyMainPhone);
    }

    public String getCompanyMainPhone() {
        return getString(COMPANY_MAIN_PHONE);
    }

    /**
     * Like the business fax, the home fax key is outside TELEPHONE_NUMBER_KEYS and does not count
     * toward hasPhoneNumber.
     */
    public void setHomeFaxNumber(String homeFaxNumber) {
        addItem(HOME_FAX_NUMBER, homeFaxNumber);
    }

    public String getHomeFaxNumber() {
        return getString(HOME_FAX_NUMBER);
    }

    public void setHome2TelephoneNumber(String home2TelephoneNumber) {
        addItem(HOME2_TELEPHONE_NUMBER, home2TelephoneNumber);
    }

    public String getHome2TelephoneNumber() {
        return getString(HOME2_TELEPHONE_NUMBER);
    }

    public void setHomeTelephoneNumber(String homeTelephoneNumber) {
        addItem(HOME_TELEPHONE_NUMBER, homeTelephoneNumber);
    }

    public String getHomeTelephoneNumber() {
        return getString(HOME_TELEPHONE_NUMBER);
    }

    public void setMobileTelephoneNumber(String mobileTelephoneNumber) {
        addItem(MOBILE_TELEPHONE_NUMBER, mobileTelephoneNumber);
    }

    public String getMobileTelephoneNumber() {
        return getString(MOBILE_TELEPHONE_NUMBER);
    }

    public void setCarTelephoneNumber(String carTelephoneNumber) {
        addItem(CAR_TELEPHONE_NUMBER, carTelephoneNumber);
    }

    public String getCarTelephoneNumber() {
        return getString(CAR_TELEPHONE_NUMBER);
    }

    public void setRadioTelephoneNumber(String radioTelephoneNumber) {
        addItem(RADIO_TELEPHONE_NUMBER, radioTelephoneNumber);
    }

    public String getRadioTelephoneNumber() {
        return getString(RADIO_TELEPHONE_NUMBER);
    }

    public void setPagerNumber(String pagerNumber) {
        addItem(PAGER_NUMBER, pagerNumber);
    }

    public String getPagerNumber() {
        return getString(PAGER_NUMBER);
    }

    public void setAssistantTelephoneNumber(String assistantTelephoneNumber) {
        addItem(ASSISTANT_TELEPHONE_NUMBER, assistantTelephoneNumber);
    }

    public String getAssistantTelephoneNumber() {
        return getString(ASSISTANT_TELEPHONE_NUMBER);
    }

    /**
     * The three IM address keys are separate from the email keys, so an IM address alone does not
     * make hasEmail true.
     */
    public void setImAddress(String imAddress) {
        addItem(IM_ADDRESS, imAddress);
    }

    public String getImAddress() {
        return getString(IM_ADDRESS);
    }

    public void setImAddress2(String imAddress2) {
        addItem(IM_ADDRESS_2, imAddress2);
    }

    public String getImAddress2() {
        return getString(IM_ADDRESS_2);
    }

    public void setImAddress3(String imAddress3) {
        addItem(IM_ADDRESS_3, imAddress3);
    }

    public String getImAddress3() {
        return getString(IM_ADDRESS_3);
    }

    /**
     * Each of the business, home and other addresses is split into five separate keys for city,
     * country, postal code, state and street, and no method here assembles them into one address.
     */
    public void setBusinessAddressCity(String businessAddressCity) {
        addItem(BUSINESS_ADDRESS_CITY, businessAddressCity);
    }

    public String getBusinessAddressCity() {
        return getString(BUSINESS_ADDRESS_CITY);
    }

    public void setBusinessAddressCountry(String businessAddressCountry) {
        addItem(BUSINESS_ADDRESS_COUNTRY, businessAddressCountry);
    }

    public String getBusinessAddressCountry() {
        return getString(BUSINESS_ADDRESS_COUNTRY);
    }

    public void setBusinessAddressPostalCode(String businessAddressPostalCode) {
        addItem(BUSINESS_ADDRESS_POSTAL_CODE, businessAddressPostalCode);
    }

    public String getBusinessAddressPostalCode() {
        return getString(BUSINESS_ADDRESS_POSTAL_CODE);
    }

    public void setBusinessAddressState(String businessAddressState) {
        addItem(BUSINESS_ADDRESS_STATE, businessAddressState);
    }

    public String getBusinessAddressState() {
        return getString(BUSINESS_ADDRESS_STATE);
    }

    public void setBusinessAddressStreet(String businessAddressStreet) {
        addItem(BUSINESS_ADDRESS_STREET, businessAddressStreet);
    }

    public String getBusinessAddressStreet() {
        return getString(BUSINESS_ADDRESS_STREET);
    }

    public void setHomeAddressCity(String homeAddressCity) {
        addItem(HOME_ADDRESS_CITY, homeAddressCity);
    }

    public String getHomeAddressCity() {
        return getString(HOME_ADDRESS_CITY);
    }

    public void setHomeAddressCountry(String homeAddressCountry) {
        addItem(HOME_ADDRESS_COUNTRY, homeAddressCountry);
    }

    public String getHomeAddressCountry() {
        return getString(HOME_ADDRESS_COUNTRY);
    }

    public void setHomeAddressPostalCode(String homeAddressPostalCode) {
        addItem(HOME_ADDRESS_POSTAL_CODE, homeAddressPostalCode);
    }

    public String getHomeAddressPostalCode() {
        return getString(HOME_ADDRESS_POSTAL_CODE);
    }

    public void setHomeAddressState(String homeAddressState) {
        addItem(HOME_ADDRESS_STATE, homeAddressState);
    }

    public String getHomeAddressState() {
        return getString(HOME_ADDRESS_STATE);
    }

    public void setHomeAddressStreet(String homeAddressStreet) {
        addItem(HOME_ADDRESS_STREET, homeAddressStreet);
    }

    public String getHomeAddressStreet() {
        return getString(HOME_ADDRESS_STREET);
    }

    public void setOtherAddressCity(String otherAddressCity) {
        addItem(OTHER_ADDRESS_CITY, otherAddressCity);
    }

    public String getOtherAddressCity() {
        return getString(OTHER_ADDRESS_CITY);
    }

    public void setOtherAddressCountry(String otherAddressCountry) {
        addItem(OTHER_ADDRESS_COUNTRY, otherAddressCountry);
    }

    public String getOtherAddressCountry() {
        return getString(OTHER_ADDRESS_COUNTRY);
    }

    public void setOtherAddressPostalCode(String otherAddressPostalCode) {
        addItem(OTHER_ADDRESS_POSTAL_CODE, otherAddressPostalCode);
    }

    public String getOtherAddressPostalCode() {
        return getString(OTHER_ADDRESS_POSTAL_CODE);
    }

    public void setOtherAddressState(String otherAddressState) {
        addItem(OTHER_ADDRESS_STATE, otherAddressState);
    }

    public String getOtherAddressState() {
        return getString(OTHER_ADDRESS_STATE);
    }

    public void setOtherAddressStreet(String otherAddressStreet) {
        addItem(OTHER_ADDRESS_STREET, otherAddressStreet);
    }

    public String getOtherAddressStreet() {
        return getString(OTHER_ADDRESS_STREET);
    }

    /**
     * The yomi name fields are independent keys; nothing here fills them from the company, first
     * or last name.
     */
    public void setYomiCompanyName(String yomiCompanyName) {
        addItem(YOMI_COMPANY_NAME, yomiCompanyName);
    }

    public String getYomiCompanyName() {
        return getString(YOMI_COMPANY_NAME);
    }

    public void setYomiFirstName(String yomiFirstName) {
        addItem(YOMI_FIRST_NAME, yomiFirstName);
    }

    public String getYomiFirstName() {
        return getString(YOMI_FIRST_NAME);
    }

    public void setYomiLastName(String yomiLastName) {
        addItem(YOMI_LAST_NAME, yomiLastName);
    }

    public String getYomiLastName() {
        return getString(YOMI_LAST_NAME);
    }

    public void setNickname(String nickname) {
        addItem(NICKNAME, nickname);
    }

    public String getNickname() {
        return getString(NICKNAME);
    }

    public void setAssistantName(String assistantName) {
        addItem(ASSISTANT_NAME, assistantName);
    }

    public String getAssistantName() {
        return getString(ASSISTANT_NAME);
    }

    public void setManagerName(String managerName) {
        addItem(MANAGER_NAME, managerName);
    }

    public String getManagerName() {
        return getString(MANAGER_NAME);
    }

    public void setSpouse(String spouse) {
        addItem(SPOUSE, spouse);
    }

    public String getSpouse() {
        return getString(SPOUSE);
    }

    public void setDepartment(String department) {
        addItem(DEPARTMENT, department);
    }

    public String getDepartment() {
        return getString(DEPARTMENT);
    }

    public void setTitle(String title) {
        addItem(TITLE, title);
    }

    public String getTitle() {
        return getString(TITLE);
    }

    public void setOfficeLocation(String officeLocation) {
        addItem(OFFICE_LOCATION, officeLocation);
    }

    public String getOfficeLocation() {
        return getString(OFFICE_LOCATION);
    }

    public void setCustomerId(String customerId) {
        addItem(CUSTOMER_ID, customerId);
    }

    public String getCustomerId() {
        return getString(CUSTOMER_ID);
    }

    public void setGovernmentId(String governmentId) {
        addItem(GOVERNMENT_ID, governmentId);
    }

    public String getGovernmentId() {
        return getString(GOVERNMENT_ID);
    }

    public void setAccountName(String accountName) {
        addItem(ACCOUNT_NAME, accountName);
    }

    public String getAccountName() {
        return getString(ACCOUNT_NAME);
    }

    /**
     * The anniversary is kept as a plain string with no date parsing or format check in this
     * class, so callers must agree on its format.
     */
    public void setAnniversary(String anniversary) {
        addItem(ANNIVERSARY, anniversary);
    }

    public String getAnniversary() {
        return getString(ANNIVERSARY);
    }

    /**
     * The birthday is handled the same way as the anniversary, stored and returned as an unparsed
     * string.
     */
    public void setBirthday(String birthday) {
        addItem(BIRTHDAY, birthday);
    }

    public String getBirthday() {
        return getString(BIRTHDAY);
    }

    public void setWebpage(String webpage) {
        addItem(WEBPAGE, webpage);
    }

    public String getWebpage() {
        return getString(WEBPAGE);
    }

    /**
     * The picture is held as a single string like every other scalar field; any encoding of the
     * image data is left to the caller.
     */
    public void setPicture(String picture) {
        addItem(PICTURE, picture);
    }

    public String getPicture() {
        return getString(PICTURE);
    }

    public void setNote(String note) {
        addItem(NOTE, note);
    }

    public String getNote() {
        return getString(NOTE);
    }

    /**
     * Stores the list object itself under CHILDREN, unlike the string fields, so it must be read
     * back through getChildren rather than getString.
     */
    public void setChildren(List<String> children) {
        addItem(CHILDREN, children);
    }

    /**
     * The unchecked cast only checks that the stored object is a List when the method returns,
     * throwing ClassCastException otherwise; element types are not checked until an element is
     * used as a String.
     */
    public List<String> getChildren() {
        return (List<String>) getItem(CHILDREN);
    }

    /**
     * Categories are stored as a whole list under one key, in the same way as the children.
     */
    public void setCategories(List<String> categories) {
        addItem(CATEGORIES, categories);
    }

    /**
     * Uses the same unchecked cast as getChildren, so a non-list stored under CATEGORIES fails
     * here and a list with non-string elements fails only when those elements are read.
     */
    public List<String> getCategories() {
        return (List<String>) getItem(CATEGORIES);
    }
    /**
     * Holds the three keys written by setEmail1Address through setEmail3Address, and is read only
     * by hasEmail.
     */
    private static final Integer[] EMAIL_ADDRESS_KEYS = {
            EMAIL1_ADDRESS,
            EMAIL2_ADDRESS,
            EMAIL3_ADDRESS
    };
    /**
     * Lists ten telephone keys; MMS and both fax keys are left out on purpose of the list's
     * contents, so adding a new phone field means adding its key here for hasPhoneNumber to see
     * it.
     */
    private static final Integer[] TELEPHONE_NUMBER_KEYS = {
            HOME_TELEPHONE_NUMBER,
            HOME2_TELEPHONE_NUMBER,
            BUSINESS_TELEPHONE_NUMBER,
            BUSINESS2_TELEPHONE_NUMBER,
            CAR_TELEPHONE_NUMBER,
            MOBILE_TELEPHONE_NUMBER,
            RADIO_TELEPHONE_NUMBER,
            COMPANY_MAIN_PHONE,
            ASSISTANT_TELEPHONE_NUMBER,
            PAGER_NUMBER
    };

    /**
     * Hands the ten telephone keys to the inherited containsOneOfKeys, so the answer depends only
     * on which keys are in the store, whatever their values.
     */
    public boolean hasPhoneNumber() {
        return containsOneOfKeys(TELEPHONE_NUMBER_KEYS);
    }

    /**
     * Like hasPhoneNumber, this delegates to containsOneOfKeys, here with the three email keys,
     * and ignores the IM address keys.
     */
    public boolean hasEmail() {
        return containsOneOfKeys(EMAIL_ADDRESS_KEYS);
    }

}
