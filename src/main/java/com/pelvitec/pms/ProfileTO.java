/*
 * Describes a policy profile as a name plus a list of apps stored on an IntArrayMap. equals and
 * hashCode look only at those two fields, so profiles that differ in other keys compare equal and
 * hash alike.
 */
package com.pelvitec.pms;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class ProfileTO extends IntArrayMap {


	private static final long serialVersionUID = 1L;

	/*
	 * Constructors
	 */

	public ProfileTO() {
		super();
	}

	public ProfileTO(IntArrayMap otherMap) {
		super(otherMap);
	}


	/*
	 * Public methods
	 */

	/**
	 * Profile name 
	 */

	public String getName() {
		return getString(Z7Constants.Z7_KEY_PM_PROFILE_NAME);
	} 

	public void setName(String name) {
		put(Z7Constants.Z7_KEY_PM_PROFILE_NAME, name);
	}  


	public List getApps() {
		return getList(Z7Constants.Z7_KEY_PM_PROFILE_APPS);
	} 

	public void setApps(List list) {
		put(Z7Constants.Z7_KEY_PM_PROFILE_APPS, list);
	}  

	public boolean equals(Object obj) {
		boolean b;
	
		// Any argument that is not a ProfileTO, null included, is compared by the map's own
		// equals.
		if (obj != null && obj instanceof ProfileTO) {
			ProfileTO a = this;
			ProfileTO b1 = (ProfileTO) obj;
			
			b = 
				((a.getName() == null && b1.getName() == null) || (a.getName() != null && a.getName().equals(b1.getName()))) &&
				a.appsEquals(b1);
		} else {
			b = super.equals(obj);
		}
		
		return b;
	}

	/**
	 * Hash code built from name and apps only, matching equals.
	 */
	public int hashCode() {
		String name = getName();
		List apps = getApps();
		int h = (name == null) ? 0 : name.hashCode();
		// Computes 31 * h plus the apps hash: a null name and null apps give 0, and a null name
		// alone leaves just the apps list hash.
		return 31 * h + ((apps == null) ? 0 : apps.hashCode());
	}

	private boolean appsEquals(ProfileTO a) {
		boolean equals = true;
		List aApps = getApps();
		List bApps = a.getApps();
		
		// Two null lists are equal, and one null list or unequal sizes are not; otherwise apps are
		// compared pairwise in order.
		if(!(aApps == null && bApps == null)) {
			if(!(aApps != null && bApps != null && aApps.size() == bApps.size())) {
				equals = false;
			}
			else {
				for(int i = 0; i < aApps.size(); i++) {
					if(!aApps.get(i).equals(bApps.get(i))) {
						equals = false;
						break;
					}
				}
			}
		}
		
		return equals;
	}
}
