/*
 * Stores a password and device-lock policy as five fields, with limits taken from a packed bit
 * layout in which each setting has a fixed width. The constructor checks and clamps its arguments
 * to those widths; the setters store values as given, without the checks.
 */
package com.pelvitec.eas.protocol.provision;

public class PolicySet {
    private int mMinPasswordLength;
    private int mPasswordMode;
    private int mMaxPasswordFails;
    private int mMaxScreenLockTime;
    private boolean mRequireRemoteWipe;

    /**
     * Policy Set Representation
     * Protocol Values
     *
     *                        Number of bits     Protocol Location (bits)
     * Minimum password        5 bits                  (0 - 4)
     *          length
     * Password mode           4                       (5 - 8)
     * Maximum failed          5                       (9 - 13)
     *           password
     * Screen Lock             11                      (14 - 24)
     * Require remote wipe     1                       (25)
     */

    private final static int PASSWORD_LENGTH_MASK = 0x001F;
    /**
     * Mask and shift pairs locate each setting in the packed layout; for example the screen lock
     * time occupies the 11 bits 14 to 24, so its mask is 0x7FF shifted left by 14.
     */
    private final static int PASSWORD_LENGTH_SHIFT = 0;
    /**
     * A length above the 30 maximum is recorded as this 5-bit all-ones value instead of being cut
     * to 30.
     */
    private final static int PASSWORD_LENGTH_EXCEEDED = 0x1F; // 31
    private final static int PASSWORD_MODE_MASK = 0x1E0;
    private final static int PASSWORD_MODE_SHIFT = 5;
    private final static int SCREEN_LOCK_TIME_MASK = 0x7FF << 14;
    private final static int SCREEN_LOCK_TIME_SHIFT = 14;
    private final static int PASSWORD_MAX_FAILS_MASK = 0x1F << 9;
    private final static int PASSWORD_MAX_FAILS_SHIFT = 9;
    private final static int REQUIRE_REMOTE_WIPE = 0x1 << 25;

    public static final int PASSWORD_LENGTH_MAX = 30;

    public static final int PASSWORD_MODE_NONE = 0;
    /**
     * Mode constants are already shifted into bits 5 to 8, so SIMPLE is 32 and STRONG is 64, and
     * the constructor compares raw arguments against these shifted values.
     */
    public static final int PASSWORD_MODE_SIMPLE = 0x01 << PASSWORD_MODE_SHIFT;
    public static final int PASSWORD_MODE_STRONG = 0x02 << PASSWORD_MODE_SHIFT;

    public static final int SCREEN_LOCK_TIME_MAX = 0x7FF; // (2047)

    public static final int PASSWORD_MAX_FAILS_MAX = 0x1F; // 31

    
    public PolicySet(int passwordLength, int passwordMode, int passwordFails, int lockTime, boolean wipeRequired)
            throws IllegalArgumentException {
        
    	// A requested length of 45 becomes 31, marking it as over the limit; a length of 30 or
    	// less is kept.
    	if (passwordLength > PASSWORD_LENGTH_MAX) {
           passwordLength = PASSWORD_LENGTH_EXCEEDED;
        }
        // Confirm that passwordMode is in range
        if (passwordMode < PASSWORD_MODE_NONE || passwordMode > PASSWORD_MODE_STRONG) {
            throw new IllegalArgumentException("password mode");
        }
        // For all allowed policies, make sure they're valid
        if (passwordFails > PASSWORD_MAX_FAILS_MAX)
            passwordFails = PASSWORD_MAX_FAILS_MAX;
        // Fail count and lock time are capped at their field widths, so 40 fails becomes 31 and a
        // lock time of 3000 becomes 2047; negative values are kept unchanged since only the upper
        // bound is checked.
        if (lockTime > SCREEN_LOCK_TIME_MAX)
            lockTime = SCREEN_LOCK_TIME_MAX;

        mMinPasswordLength = passwordLength;
        mPasswordMode = passwordMode;
        mMaxPasswordFails = passwordFails;
        mMaxScreenLockTime = lockTime;
        mRequireRemoteWipe = wipeRequired;
    }

    public int getMinPasswordLength() {
        return mMinPasswordLength;
    }

    public void setMinPasswordLength(int minLength) {
        mMinPasswordLength = minLength;
    }

    public int getPasswordMode() {
        return mPasswordMode;
    }

    public void setPasswordMode(int mode) {
        mPasswordMode = mode;
    }

    public int getMaxPasswordFails() {
        return mMaxPasswordFails;
    }

    public void setMaxPasswordFails(int maxfails) {
        mMaxPasswordFails = maxfails;
    }

    public int getMaxScreenLockTime() {
        return mMaxScreenLockTime;
    }

    public void setMaxScreenLockTime(int maxtime) {
        mMaxScreenLockTime = maxtime;
    }

    public boolean isRequireRemoteWipe() {
        return mRequireRemoteWipe;
    }

    public void setRequireRemoteWipe(boolean remoteWipe) {
        mRequireRemoteWipe = remoteWipe;
    }

    @Override
    public String toString() {
        // Each value is printed as stored, so the mode appears in its shifted form such as 32 or
        // 64.
        StringBuilder b = new StringBuilder();
        b.append('\n');
        b.append("  PasswordMode: ").append(getPasswordMode())
                .append("  MinPasswordLength: ").append(getMinPasswordLength())
                .append("  MaxPasswordFails: ").append(getMaxPasswordFails())
                .append("  MaxScreenLockTime: ").append(getMaxScreenLockTime())
                .append("  RequireRemoteWipe: ").append(isRequireRemoteWipe())
                .append('\n');
        return b.toString();
    }
}
