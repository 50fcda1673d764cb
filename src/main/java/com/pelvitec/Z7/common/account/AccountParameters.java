/*
 * Holds an immutable set of optional account settings, such as nickname, mail truncation limits,
 * login flags and autosync options, and carries it across Android process boundaries as a
 * Parcelable. Each field may be null to mean "not specified", and the narrower constructors fill
 * only the settings their caller supplies. writeToParcel and CREATOR.createFromParcel must read
 * and write the same eight values in the same order, encoding null Integer and Boolean values as
 * -1.
 */
package com.pelvitec.Z7.common.account;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The final fields mean an instance cannot change after construction, so it can be shared or
 * parcelled without copying.
 */
public final class AccountParameters implements Parcelable{
    
    @Override
    public int describeContents() {
        return 0;
    }

    public final Integer    truncationDays;
    public final Integer    truncationSize;
    public final Boolean    loginAutomatically;
    public final Boolean    savePassword;
    public final Boolean    signinInvisible;
    public final String     nickname;
    
    public final String     autosyncMode;
    public final String     autosyncInterval;
    
    /**
     * Full constructor, and the one createFromParcel uses to rebuild an instance with every field
     * that was written.
     */
    public AccountParameters(String nickname,
                             Integer truncationDays,
                             Integer truncationSize,
                             Boolean loginAutomatically,
                             Boolean savePassword,
                             Boolean signinInvisible,
                             String  autosyncMode,
                             String  autosyncInterval)
    {
        this.nickname           = nickname;
        this.truncationDays     = truncationDays;
        this.truncationSize     = truncationSize;
        this.loginAutomatically = loginAutomatically;
        this.savePassword       = savePassword;
        this.signinInvisible    = signinInvisible;
        this.autosyncMode       = autosyncMode;
        this.autosyncInterval   = autosyncInterval;
    }
    
    /**
     * Sets only the three login flags and leaves nickname, truncation and autosync settings null.
     */
    public AccountParameters(Boolean loginAutomatically,
                             Boolean savePassword,
                             Boolean signinInvisible)
    {
        this.nickname           = null;
        this.truncationDays     = null;
        this.truncationSize     = null;
        this.loginAutomatically = loginAutomatically;
        this.savePassword       = savePassword;
        this.signinInvisible    = signinInvisible;
        this.autosyncMode       = null;
        this.autosyncInterval   = null;
    }
    
    /**
     * Sets only nickname, truncation and autosync settings; emailDays becomes truncationDays and
     * truncateSize becomes truncationSize, while the three login flags stay null.
     */
    public AccountParameters(String nickname,
                             Integer emailDays,
                             Integer truncateSize,
                             String autosyncMode,
                             String autosyncInterval)
    {
        this.nickname           = nickname;
        this.truncationDays     = emailDays;
        this.truncationSize     = truncateSize;
        this.loginAutomatically = null;
        this.savePassword       = null;
        this.signinInvisible	= null;
        this.autosyncMode       = autosyncMode;
        this.autosyncInterval   = autosyncInterval;          
    }
    
    @Override
    public String toString() {
        // Entries follow field order and are joined with no separator between them; null fields
        // add nothing, so an instance built from the login-flags constructor prints only those
        // three flags.
        StringBuffer res = new StringBuffer();
        
        append(res, "nickname: ",             nickname);
        append(res, "truncationDays: ",       truncationDays);
        append(res, "truncationSize: ",       truncationSize);
        append(res, "loginAutomatically: ",   loginAutomatically);
        append(res, "savePassword: ",         savePassword);
        append(res, "signinInvisible: ",      signinInvisible);
        append(res, "autosyncMode",           autosyncMode);
        append(res, "autosyncInterval",       autosyncInterval);
        
        return res.toString();
    }
    
    /**
     * Appends the label and value only when the value is non-null, which is how toString leaves
     * out unset fields.
     */
    private void append(StringBuffer buf, String s, Object o) {
        if (o != null) {
            buf.append(s).append(o);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here must match the read order in createFromParcel exactly, or the fields
        // would shift onto the wrong values.
        dest.writeString(nickname);
        // Null is written as -1 because writeInt cannot carry null; a stored -1 therefore also
        // reads back as null.
        dest.writeInt(truncationDays == null       ? -1 : truncationDays.intValue());
        dest.writeInt(truncationSize == null       ? -1 : truncationSize.intValue());
        // Booleans use three states: true is 1, false is 0 and null is -1.
        dest.writeInt(loginAutomatically == null   ? -1 : loginAutomatically.booleanValue() ? 1 : 0);
        dest.writeInt(savePassword == null         ? -1 : savePassword.booleanValue() ? 1 : 0);
        dest.writeInt(signinInvisible == null	   ?  -1 : signinInvisible.booleanValue() ?  1 : 0); 
        dest.writeString(autosyncMode);
        dest.writeString(autosyncInterval);
    }
    
    
    public static final Parcelable.Creator<AccountParameters> CREATOR = new Parcelable.Creator<AccountParameters>() {

        @Override
        public AccountParameters[] newArray(int size) {
            return new AccountParameters[size];
        }

        @Override
        public AccountParameters createFromParcel(Parcel source) {

            String nickname = source.readString();
            int truncationDays = source.readInt();
            int truncSize = source.readInt();
            int loginAutomatically = source.readInt();
            int savePassword = source.readInt();
            int signinInvisible = source.readInt();
            String autosyncMode = source.readString();
            String autosyncInterval = source.readString();
            

            // Reverses the encoding: -1 becomes null, and for the flags any other value is true
            // unless it is 0, so 1 gives true and 0 gives false.
            return new AccountParameters(nickname, 
                                         (truncationDays == -1) ? null : Integer.valueOf(truncationDays),
                                         (truncSize == -1)      ? null : Integer.valueOf(truncSize),
                                         (loginAutomatically == -1) ? null : Boolean.valueOf(loginAutomatically != 0),
                                         (savePassword == -1) ? null : Boolean.valueOf(savePassword != 0),
                                    	  (signinInvisible == -1) ? null : Boolean.valueOf(signinInvisible != 0),
                                         autosyncMode,
                                         autosyncInterval);
        }

    };
}
