/*
 * Parses and checks address lists with a cached RFC 822 tokenizer plus a simple structural check
 * of each address.
 */
package com.pelvitec.Z7.service.eas;

import android.text.TextUtils;
import android.text.util.Rfc822Token;

import com.pelvitec.Z7.common.util.CachedRfc822Tokenizer;
import com.pelvitec.eas.protocol.entity.Address;
import com.pelvitec.eas.protocol.entity.EmailAddressHelper;

import java.util.ArrayList;

public class AndroidEmailAddressHelper implements EmailAddressHelper
{

	private final static Address[] EMPTY_ADDRESS_ARRAY = new Address[0];
	
	/**
	 * Null or empty input returns the shared empty array. Otherwise tokens whose address is empty
	 * or fails isValidAddress are dropped, and an empty display name becomes null.
	 */
	@Override
	public Address[] parse(String emailAddresses)
	{
		Address[] emails = EMPTY_ADDRESS_ARRAY;
		if (TextUtils.isEmpty(emailAddresses))
		{
			return emails;
		}
		Rfc822Token[] parsedEmails = CachedRfc822Tokenizer.tokenize(emailAddresses);
		ArrayList<Address> addresses = new ArrayList<Address>();
		for (Rfc822Token email : parsedEmails)
		{
			String address = email.getAddress();
			if (!TextUtils.isEmpty(address) && isValidAddress(address))
			{
				String name = email.getName();
				if (TextUtils.isEmpty(name))
				{
					name = null;
				}
				addresses.add(new Address(address, name));
			}
		}
		emails = addresses.toArray(EMPTY_ADDRESS_ARRAY);
		return emails;
	}
	
	@Override
	public boolean isAllValid(String emailAddresses)
	{
		if (emailAddresses != null && emailAddresses.length() > 0)
		{
			Rfc822Token[] parsedEmails = CachedRfc822Tokenizer.tokenize(emailAddresses);
			for (Rfc822Token email : parsedEmails)
			{
				String address = email.getAddress();
				if (!TextUtils.isEmpty(address) && !isValidAddress(address))
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Rough address check: exactly one '@', not at the start, followed by a
	 * domain part with a dot that is neither right after the '@' nor at the end.
	 */
	static boolean isValidAddress(String addr)
	{
		int len = addr.length();
		int firstAt = addr.indexOf('@');
		int lastAt = addr.lastIndexOf('@');
		int firstDot = addr.indexOf('.', lastAt + 1);
		int lastDot = addr.lastIndexOf('.');
		return firstAt > 0 &&
			firstAt == lastAt
			&& lastAt + 1 < firstDot
			&& firstDot <= lastDot
			&& lastDot < len - 1;
	}
}
