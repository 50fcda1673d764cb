/*
 * Holds two intent action strings, one for relogin and one for starting email.
 */
package com.pelvitec.Z7.app.email;

public class EmailShared {

		public static final String Z7_RELOGIN = "com.selnorel.Z7.ACTION_RELOGIN";
		public static final String Z7_START_EMAIL= "com.selnorel.Z7.ACTION_EMAIL";

}
