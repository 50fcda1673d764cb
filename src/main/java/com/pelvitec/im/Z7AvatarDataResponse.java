/*
 * Response map that carries a user's avatar: the user ID, an avatar hash, the image type and the
 * image bytes, each under its own constants key. It implements Z7AvatarContainer through the image
 * type and image data accessors, so code written against that interface can fill or read this
 * response. Every accessor follows one pattern: put to store, a typed read to fetch, containsKey
 * to test presence.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class Z7AvatarDataResponse extends Z7IMResponse implements Z7AvatarContainer {

    public Z7AvatarDataResponse() {
        super();
    }
    
    public Z7AvatarDataResponse(IntArrayMap map) {
        super(map);
    }
       
    // User ID
    public String getUserId() {
        return this.getString(Z7Constants.Z7_KEY_IM_USER_ID);
    }
    public void setUserId(String userId) {
        this.put(Z7Constants.Z7_KEY_IM_USER_ID, userId);
    }
    public boolean hasUserId() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_USER_ID);
    }
    
    // Avatar hash
    public String getAvatarHash() {
        return this.getString(Z7Constants.Z7_KEY_IM_AVATAR_HASH);
    }
    public void setAvatarHash(String avatarHash) {
        this.put(Z7Constants.Z7_KEY_IM_AVATAR_HASH, avatarHash);
    }
    public boolean hasAvatarHash() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_AVATAR_HASH);
    }
    
     // Image type
    public String getImageType() {
        return this.getString(Z7Constants.Z7_KEY_IM_IMAGE_TYPE);
    }
    public void setImageType(String imageType) {
        this.put(Z7Constants.Z7_KEY_IM_IMAGE_TYPE, imageType);
    }
    public boolean hasImageType() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_IMAGE_TYPE);
    }
    
    // Image data
    public byte[] getImageData() {
        // Read through getBytes, the typed read that matches the byte array stored by
        // setImageData.
        return this.getBytes(Z7Constants.Z7_KEY_IM_IMAGE_DATA);
    }

    public void setImageData(byte[] imageData) {
        this.put(Z7Constants.Z7_KEY_IM_IMAGE_DATA, imageData);
    }

    public boolean hasImageData() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_IMAGE_DATA);
    }
}
