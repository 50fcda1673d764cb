/*
 * Reply to a personal-info update whose avatar hash is kept in a plain field, not under a
 * Z7Constants key.
 */
package com.pelvitec.im;

public class Z7PersonalInfoUpdateResponse extends Z7IMResponse {
	
	private String m_avatarHash;
	
	/*-- Getters and Setters --*/
	
	public void setAvatarHash(String ownHash) {
		m_avatarHash = ownHash;
	}
	
	public String getAvatarHash() {
		return m_avatarHash;
	}
}
