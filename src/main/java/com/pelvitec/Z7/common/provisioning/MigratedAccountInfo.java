package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Account information for migrated accounts.
 * 
 */
public class MigratedAccountInfo implements Parcelable {
    // Connector fields.
    private String mUsername;
    /**
     * Stored and parcelled as a full int, unlike the short scope in Connector and Invitation.
     */
    private int mScope;
    private String mBrandId;

    // EAS fields.
    private boolean mSelfCertificated;
    private String mOwaUrl;

    // Other fields.
    private String mOtherIncomingServer;
    /**
     * No range check is made. Any int is stored and parcelled as given, and the same holds for the
     * outgoing port.
     */
    private int mOtherIncomingPort;
    private boolean mOtherIncomingSSL;
    private String mOtherOutgoingServer;
    private int mOtherOutgoingPort;
    private boolean mOtherOutgoingSSL;
    private boolean mOtherOutgoingAuth;
    private String mOtherOutgoingSMTPUsername;

    // Mail fields.
    private boolean mMailEnabled;
    private String mMailAccountNickname;
    private String mMailSignature;
    private String mMailReplyTo;
    private int mMailSyncWindow;
    private int mMailTruncateLimit;
    private int mMailFolderSyncMode;
    /**
     * Held by reference. The getter returns the stored list and the setter stores the caller's
     * list, with no copy either way.
     */
    private List<String> mMailSelectedFolders;

    // Calendar fields.
    private boolean mCalendarEnabled;
    private int mCalendarSyncWindow;
    private int mCalendarTruncateLimit;

    // Contact fields.
    private boolean mContactEnabled;
    private int mConatactTruncateLimit;

    /**
     * Returns the username.
     * 
     * @return The username.
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Returns the account scope.
     * 
     * @return The scope.
     */
    public int getScope() {
        return mScope;
    }

    /**
     * Returns the brand ID.
     * 
     * @return The brand ID.
     */
    public String getBrandId() {
        return mBrandId;
    }

    /**
     * Returns the self-certificated status.
     * 
     * @return True if self-certificated and false if not.
     */
    public boolean isSelfCertificated() {
        return mSelfCertificated;
    }

    /**
     * Returns the OWA URL.
     * 
     * @return The OWA URL.
     */
    public String getOwaUrl() {
        return mOwaUrl;
    }

    /**
     * Returns the other incoming protocol server.
     * 
     * @return The other incoming protocol server.
     */
    public String getOtherIncomingServer() {
        return mOtherIncomingServer;
    }

    /**
     * Returns the other incoming protocol port.
     * 
     * @return The other incoming protocol port.
     */
    public int getOtherIncomingPort() {
        return mOtherIncomingPort;
    }

    /**
     * Returns the other incoming protocol SSL.
     * 
     * @return True if the other incoming protocol SSL is on and false if not.
     */
    public boolean isOtherIncomingSSL() {
        return mOtherIncomingSSL;
    }

    /**
     * Returns the other outgoing protocol server.
     * 
     * @return The other outgoing protocol server.
     */
    public String getOtherOutgoingServer() {
        return mOtherOutgoingServer;
    }

    /**
     * Returns the other outgoing protocol port.
     * 
     * @return The other outgoing protocol port.
     */
    public int getOtherOutgoingPort() {
        return mOtherOutgoingPort;
    }

    /**
     * Returns the other outgoing protocol SSL.
     * 
     * @return True if the other outgoing protocol SSL is on and false if not.
     */
    public boolean isOtherOutgoingSSL() {
        return mOtherOutgoingSSL;
    }

    /**
     * Returns the other outgoing authentication enable.
     * 
     * @return True if the other outgoing enabled authentication is on and false
     *         if not.
     */
    public boolean isOtherOutgoingAuth() {
        return mOtherOutgoingAuth;
    }

    /**
     * Returns the other outgoing authentication username .
     * 
     * @return The other outgoing authentication username.
     */
    public String getOtherOutgoingSMTPUsername() {
        return mOtherOutgoingSMTPUsername;
    }

    /**
     * Returns the mail enabled flag.
     * 
     * @return True if mail is enabled and false if not.
     */
    public boolean isMailEnabled() {
        return mMailEnabled;
    }

    /**
     * Returns the account nickname.
     * 
     * @return The account nickname.
     */
    public String getMailAccountNickname() {
        return mMailAccountNickname;
    }

    /**
     * Returns the signature.
     * 
     * @return The signature.
     */
    public String getMailSignature() {
        return mMailSignature;
    }

    /**
     * Returns the reply to address.
     * 
     * @return The reply to address.
     */
    public String getMailReplyTo() {
        return mMailReplyTo;
    }

    /**
     * Returns the mail sync window.
     * 
     * @return The mail sync window.
     */
    public int getMailSyncWindow() {
        return mMailSyncWindow;
    }

    /**
     * Returns the mail truncate limit.
     * 
     * @return The mail truncate limit.
     */
    public int getMailTruncateLimit() {
        return mMailTruncateLimit;
    }
    
    /**
     * Returns the mail folder sync mode.
     * 
     * @return The mail folder sync mode.
     */
    public int getMailFolderSyncMode() {
        return mMailFolderSyncMode;
    }

    /**
     * Returns the selected mail folders.
     * 
     * @return The selected mail folders.
     */
    public List<String> getMailSelectedFolders() {
        return mMailSelectedFolders;
    }

    /**
     * Returns the calendar enabled flag.
     * 
     * @return True if calendar enabled and false if not.
     */
    public boolean isCalendarEnabled() {
        return mCalendarEnabled;
    }

    /**
     * Returns the calendar sync window;
     * 
     * @return The calendar sync window.
     */
    public int getCalendarSyncWindow() {
        return mCalendarSyncWindow;
    }

    /**
     * Returns the calendar truncate limit.
     * 
     * @return The calendar truncate limit.
     */
    public int getCalendarTruncateLimit() {
        return mCalendarTruncateLimit;
    }

    /**
     * Returns the contact enabled flag.
     * 
     * @return True if contacts are enabled and false if not.
     */
    public boolean isContactEnabled() {
        return mContactEnabled;
    }

    /**
     * Returns the contact truncate limit.
     * 
     * @return The contact truncate limit.
     */
    public int getConatactTruncateLimit() {
        return mConatactTruncateLimit;
    }

    /**
     * 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeInt(mScope);
        dest.writeString(mBrandId);
        // Booleans are written as int 1 or 0 and read back with == 1, so only 1 counts as true.
        // Keep the writer emitting exactly 1 for true.
        dest.writeInt(mSelfCertificated ? 1 : 0);
        dest.writeString(mOwaUrl);
        dest.writeString(mOtherIncomingServer);
        dest.writeInt(mOtherIncomingPort);
        dest.writeInt(mOtherIncomingSSL ? 1 : 0);
        dest.writeString(mOtherOutgoingServer);
        dest.writeInt(mOtherOutgoingPort);
        dest.writeInt(mOtherOutgoingSSL ? 1 : 0);
        dest.writeInt(mOtherOutgoingAuth ? 1 : 0);
        dest.writeString(mOtherOutgoingSMTPUsername);
        dest.writeInt(mMailEnabled ? 1 : 0);
        dest.writeString(mMailAccountNickname);
        dest.writeString(mMailSignature);
        dest.writeString(mMailReplyTo);
        dest.writeInt(mMailSyncWindow);
        dest.writeInt(mMailTruncateLimit);
        dest.writeInt(mMailFolderSyncMode);
        // A null list is written as a count of -1. The reader's fresh list then stays empty, so
        // null comes back as an empty list, never as null.
        dest.writeStringList(mMailSelectedFolders);
        dest.writeInt(mCalendarEnabled ? 1 : 0);
        dest.writeInt(mCalendarSyncWindow);
        dest.writeInt(mCalendarTruncateLimit);
        dest.writeInt(mContactEnabled ? 1 : 0);
        dest.writeInt(mConatactTruncateLimit);
    }

    public static final Parcelable.Creator<MigratedAccountInfo> CREATOR = new Parcelable.Creator<MigratedAccountInfo>() {
        @Override
        public MigratedAccountInfo createFromParcel(Parcel source) {
            // Uses the implicit no-argument constructor. Each field is then filled from the parcel
            // in the order writeToParcel wrote it, so none keeps its default.
            MigratedAccountInfo info = new MigratedAccountInfo();
            info.mUsername = source.readString();
            info.mScope = source.readInt();
            info.mBrandId = source.readString();
            // Only the value 1 gives true, matching the 1 or 0 the writer emits.
            info.mSelfCertificated = source.readInt() == 1;
            info.mOwaUrl = source.readString();
            info.mOtherIncomingServer = source.readString();
            info.mOtherIncomingPort = source.readInt();
            info.mOtherIncomingSSL = source.readInt() == 1;
            info.mOtherOutgoingServer = source.readString();
            info.mOtherOutgoingPort = source.readInt();
            info.mOtherOutgoingSSL = source.readInt() == 1;
            info.mOtherOutgoingAuth = source.readInt() == 1;
            info.mOtherOutgoingSMTPUsername = source.readString();
            info.mMailEnabled = source.readInt() == 1;
            info.mMailAccountNickname = source.readString();
            info.mMailSignature = source.readString();
            info.mMailReplyTo = source.readString();
            info.mMailSyncWindow = source.readInt();
            info.mMailTruncateLimit = source.readInt();
            info.mMailFolderSyncMode = source.readInt();
            // readStringList fills a list it is given rather than returning one, so a fresh list
            // is made first. An empty or null list on the writing side leaves it empty.
            List<String> mailSelectedFolders = new ArrayList<String>();
            source.readStringList(mailSelectedFolders);
            // The setter keeps this list as is, so the new object owns it.
            info.setMailSelectedFolders(mailSelectedFolders);
            info.mCalendarEnabled = source.readInt() == 1;
            info.mCalendarSyncWindow = source.readInt();
            info.mCalendarTruncateLimit = source.readInt();
            info.mContactEnabled = source.readInt() == 1;
            info.mConatactTruncateLimit = source.readInt();

            return info;
        }

        @Override
        public MigratedAccountInfo[] newArray(int size) {
            return new MigratedAccountInfo[size];
        }
    };

    /**
     * Sets the username.
     * 
     * @param username The username.
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Sets the scope.
     * 
     * @param scope The scope.
     */
    public void setScope(int scope) {
        mScope = scope;
    }

    /**
     * Sets the brand ID.
     * 
     * @param brandId The brand ID.
     */
    public void setBrandId(String brandId) {
        mBrandId = brandId;
    }

    /**
     * Sets the self-certificated.
     * 
     * @param selfCertificated True if self-certificated and false if not.
     */
    public void setSelfCertificated(boolean selfCertificated) {
        mSelfCertificated = selfCertificated;
    }

    /**
     * Sets the OWA URL.
     * 
     * @param owaUrl The OWA URL.
     */
    public void setOwaUrl(String owaUrl) {
        mOwaUrl = owaUrl;
    }

    /**
     * Sets the other incoming protocol server.
     * 
     * @param otherIncomingServer The other incoming protocol server.
     */
    public void setOtherIncomingServer(String otherIncomingServer) {
        mOtherIncomingServer = otherIncomingServer;
    }

    /**
     * Sets the other incoming protocol port.
     * 
     * @param otherIncomingPort The other incoming protocol port.
     */
    public void setOtherIncomingPort(int otherIncomingPort) {
        mOtherIncomingPort = otherIncomingPort;
    }

    /**
     * Sets the other incoming protocol SSL.
     * 
     * @param otherIncomingSSL The other incoming protocol SSL.
     */
    public void setOtherIncomingSSL(boolean otherIncomingSSL) {
        mOtherIncomingSSL = otherIncomingSSL;
    }

    /**
     * Sets the other outgoing protocol server.
     * 
     * @param otherOutgoingServer The other outgoing protocol server.
     */
    public void setOtherOutgoingServer(String otherOutgoingServer) {
        mOtherOutgoingServer = otherOutgoingServer;
    }

    /**
     * Sets the other outgoing protocol port.
     * 
     * @param otherOutgoingPort The other outgoing protocol port.
     */
    public void setOtherOutgoingPort(int otherOutgoingPort) {
        mOtherOutgoingPort = otherOutgoingPort;
    }

    /**
     * Sets the other outgoing protocol SSL.
     * 
     * @param otherOutgoingSSL True if the other outgoing protocol SSL is on and
     *        false if not.
     */
    public void setOtherOutgoingSSL(boolean otherOutgoingSSL) {
        mOtherOutgoingSSL = otherOutgoingSSL;
    }

    /**
     * Sets the other outgoing authentication enable.
     * 
     * @param otherOutgoingAuth True if the other outgoing authentication is on
     *        and false if not.
     */
    public void setOtherOutgoingAuth(boolean otherOutgoingAuth) {
        mOtherOutgoingAuth = otherOutgoingAuth;
    }

    /**
     * Sets the other outgoing authentication user name.
     * 
     * @param otherOutgoingSMTPUsername The other outgoing authentication user
     *        name.
     */
    public void setOtherOutgoingSMTPUsername(String otherOutgoingSMTPUsername) {
        mOtherOutgoingSMTPUsername = otherOutgoingSMTPUsername;
    }

    /**
     * Sets the mail enabled flag.
     * 
     * @param mailEnabled True if mail is enabled and false if not.
     */
    public void setMailEnabled(boolean mailEnabled) {
        mMailEnabled = mailEnabled;
    }

    /**
     * Sets the mail account nickname.
     * 
     * @param mailAccountNickname The mail account nickname.
     */
    public void setMailAccountNickname(String mailAccountNickname) {
        mMailAccountNickname = mailAccountNickname;
    }

    /**
     * Sets the mail signature.
     * 
     * @param mailSignature The mail signature.
     */
    public void setMailSignature(String mailSignature) {
        mMailSignature = mailSignature;
    }

    /**
     * Sets the mail reply to.
     * 
     * @param mailReplyTo The mail reply to.
     */
    public void setMailReplyTo(String mailReplyTo) {
        mMailReplyTo = mailReplyTo;
    }

    /**
     * Sets the mail sync window.
     * 
     * @param mailSyncWindow The mail sync window.
     */
    public void setMailSyncWindow(int mailSyncWindow) {
        mMailSyncWindow = mailSyncWindow;
    }

    /**
     * Sets the mail truncate limit.
     * 
     * @param mailTruncateLimit The mail truncate limit.
     */
    public void setMailTruncateLimit(int mailTruncateLimit) {
        mMailTruncateLimit = mailTruncateLimit;
    }

    /**
     * Sets the mail folder sync mode.
     * 
     * @param mailFolderSyncMode The mail folder sync mode.
     */
    public void setMailFolderSyncMode(int mailFolderSyncMode) {
        mMailFolderSyncMode = mailFolderSyncMode;
    }

    /**
     * Stores the list itself, not a copy. Null is accepted here, but the receiving side of a
     * parcel gets an empty list instead.
     */
    public void setMailSelectedFolders(List<String> mailSelectedFolders) {
        mMailSelectedFolders = mailSelectedFolders;
    }

    /**
     * Sets the calendar enabled.
     * 
     * @param calendarEnabled True if calendar enabled and false if not.
     */
    public void setCalendarEnabled(boolean calendarEnabled) {
        mCalendarEnabled = calendarEnabled;
    }

    /**
     * Sets the calendar sync window.
     * 
     * @param calendarSyncWindow The calendar sync window.
     */
    public void setCalendarSyncWindow(int calendarSyncWindow) {
        mCalendarSyncWindow = calendarSyncWindow;
    }

    /**
     * Sets the calendar truncate limit.
     * 
     * @param calendarTruncateLimit The calendar truncate limit.
     */
    public void setCalendarTruncateLimit(int calendarTruncateLimit) {
        mCalendarTruncateLimit = calendarTruncateLimit;
    }

    /**
     * Sets the contact enabled flag.
     * 
     * @param contactEnabled True if contact enabled and false if not.
     */
    public void setContactEnabled(boolean contactEnabled) {
        mContactEnabled = contactEnabled;
    }

    /**
     * Sets the contact truncate limit.
     * 
     * @param conatactTruncateLimit The contact truncate limit.
     */
    public void setConatactTruncateLimit(int conatactTruncateLimit) {
        mConatactTruncateLimit = conatactTruncateLimit;
    }
}
