/*
 * Models a policy request that carries a profile as a nested map under the profile key.
 */
package com.pelvitec.pms;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class GetPolicyRequest extends IntArrayMap {

	private static final long serialVersionUID = 1L;

	/*
	 * Constructors
	 */

	public GetPolicyRequest() {
		super();
	}

	public GetPolicyRequest(IntArrayMap otherMap) {
		super(otherMap);
	}

	public GetPolicyRequest(ProfileTO profile) {
		super();
		put(Z7Constants.Z7_KEY_PM_PROFILE, profile);
	}

	/*
	 * Public methods
	 */

	/**
	 * @see ProfileTO
	 */
	public IntArrayMap getProfile() {
		// Returns the raw nested map; getProfileObject gives the typed ProfileTO.
		return getIntArrayMap(Z7Constants.Z7_KEY_PM_PROFILE);
	}
	
	public ProfileTO getProfileObject() {
		IntArrayMap map = getIntArrayMap(Z7Constants.Z7_KEY_PM_PROFILE);
		// Yields null when getIntArrayMap gives null, and otherwise a new ProfileTO built over
		// that map.
		return (null == map ? null : new ProfileTO(map));
	}

	public void setProfile(ProfileTO profileTO) {
		put(Z7Constants.Z7_KEY_PM_PROFILE, profileTO);
	}
}
