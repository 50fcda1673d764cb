/*
 * Carries an update to the user's own profile: a roster entry nested as its own map, plus an
 * avatar image type and raw image bytes, which fulfil the Z7AvatarContainer methods. All values
 * live as keyed entries in the inherited IntArrayMap.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class Z7PersonalInfoUpdateRequest extends IntArrayMap  implements Z7AvatarContainer{

	public Z7PersonalInfoUpdateRequest() {
		super();
	}
	
	public Z7PersonalInfoUpdateRequest(IntArrayMap src) {
		super(src);
	}
	
	/*-- Getters and Setters --*/
	
	public Z7RosterEntry getRoster(){
		// Each call wraps the nested map in a new Z7RosterEntry. Repeated calls therefore return
		// distinct wrapper objects, never the very object passed to putRoster.
		return new Z7RosterEntry(getIntArrayMap(Z7Constants.Z7_KEY_IM_OWN_ROSTER));
	}
	
	public void putRoster(Z7RosterEntry ownRoster){
		put(Z7Constants.Z7_KEY_IM_OWN_ROSTER, ownRoster);
	}
	
	public boolean hasRoster(){
		return containsKey(Z7Constants.Z7_KEY_IM_OWN_ROSTER);
	}

	@Override
	public String getImageType() {
		return getString(Z7Constants.Z7_KEY_IM_IMAGE_TYPE);
	}

	@Override
	public void setImageType(String imageType) {
		put(Z7Constants.Z7_KEY_IM_IMAGE_TYPE, imageType);
	}

	@Override
	public boolean hasImageType() {
		return containsKey(Z7Constants.Z7_KEY_IM_IMAGE_TYPE);
	}

	@Override
	public byte[] getImageData() {
		return getBytes(Z7Constants.Z7_KEY_IM_IMAGE_DATA);
	}

	@Override
	public void setImageData(byte[] data) {
		put(Z7Constants.Z7_KEY_IM_IMAGE_DATA, data);
	}

	@Override
	public boolean hasImageData() {
		return containsKey(Z7Constants.Z7_KEY_IM_IMAGE_DATA);
	}
}
