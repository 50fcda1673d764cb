package com.pelvitec.eas.protocol.entity;

/**
 * Flag values are kept in the inherited map, so whether a key is present marks the flag as
 * changed, separately from its value.
 */
public class EmailBase extends SyncCollection implements EmailFlags {

    public EmailBase() {
        super();
    }
    
    public EmailBase(String serverId) {
        super(serverId);
    }

    /**
     * @return The read flag ('isRead')
     */
    public boolean isReadFlag() {
        return getBoolean(EMAIL_READ_FLAG, false);
    }

    /**
     * @return True if the flag was set in the propsMap, which means it has been
     * changed.
     */
    public boolean isReadChanged() {
        // True even when the flag was set to false. isReadFlag alone cannot tell an unchanged flag
        // from one set to false.
        return containsKey(EMAIL_READ_FLAG);
    }

    public void setReadFlag(Boolean readFlag) {
        addItem(EMAIL_READ_FLAG, readFlag);
    }

    /**
     * @return True if the favorite flag was set in the propsMap, which means it
     * has been changed.
     */
    public boolean isFavoriteChanged() {
        return containsKey(EMAIL_FAVORITE_FLAG);
    }

    /**
     * @return The isFavorite flag
     */
    public boolean isFavorite() {
        return getBoolean(EMAIL_FAVORITE_FLAG, false);
    }

    public void setFavoriteFlag(Boolean favoriteFlag) {
        addItem(EMAIL_FAVORITE_FLAG, favoriteFlag);
    }

    /**
     * @return The importance flag ('isImportant'), 1 if not set
     */
    public int getImportanceFlag() {
        return getInt(EMAIL_IMPORTANCE_FLAG, 1);
    }

    public void setImportanceFlag(int importanceFlag) {
        addItem(EMAIL_IMPORTANCE_FLAG, importanceFlag);
    }

    public boolean isVoicemail() {
        return getBoolean(EMAIL_VOICE_MESSAGE, false);
    }

    public void setVoicemail(Boolean voicemail) {
        addItem(EMAIL_VOICE_MESSAGE, voicemail);
    }


}
