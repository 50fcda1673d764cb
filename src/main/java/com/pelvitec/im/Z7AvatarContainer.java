/*
 * Contract for objects that carry an avatar image's type and raw bytes, each with a presence
 * check.
 */
package com.pelvitec.im;

public interface Z7AvatarContainer {
    
    public boolean hasImageType();
    public void setImageType(String imageType);
    public String getImageType();
	
	public boolean hasImageData();
    public byte[] getImageData();
    public void setImageData(byte[] imageData);
    
}
