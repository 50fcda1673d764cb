/*
 * Supplies a new AccountAuthenticator on each authenticator bind. It also defines identical nested
 * subclasses, one per account type, that differ only in class name.
 */
package com.pelvitec.Z7.adapter;

import android.accounts.AbstractAccountAuthenticator;
import android.content.Context;

public class AuthenticatorService extends Z7AccountAuthenticatorService{
	@Override
	protected AbstractAccountAuthenticator getAuthenticator(Context context) {
		// A fresh instance is created for every bind that asks for the authenticator.
		return new AccountAuthenticator(context);
	}
	
	//Account-type specific variants of the authenticator service.
	
	public static class Facebook extends AuthenticatorService {}
	public static class Aol extends AuthenticatorService {}
	public static class Yahoo extends AuthenticatorService {}
	public static class Gmail extends AuthenticatorService {}
	public static class Msn extends AuthenticatorService {}
	public static class Work extends AuthenticatorService {}
	public static class WorkEas extends AuthenticatorService {}
}
