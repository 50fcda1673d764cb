/*
 * Builds the field map for an email in a wrapped Z7EmailData. Setters store non-null values under
 * fixed keys, with the To list kept under "_to". setFromContentValues merges a ContentValues over
 * those keys, and the remove-address methods rewrite a stored To or Cc list in place.
 */
package com.pelvitec.Z7.api.pim;

import android.content.ContentValues;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.Z7.common.Z7EmailData;
import com.pelvitec.Z7.common.util.CachedRfc822Tokenizer;

public class EmailData {

	private Z7EmailData data = new Z7EmailData();

	Z7EmailData toZ7EmailData() {
		return data;
	}

	public void setAccountId(Integer accountId) {
		if (accountId != null) {
			data.values.put("account_id", accountId);
		}
	}

	public void setSubject(String subject) {
		if (subject != null) {
			data.values.put("subject", subject);
		}
	}

	public void setBody(String body) {
		if (body != null) {
			data.values.put("body", body);
		}
	}

	public void setTo(String to) {
		if (to != null) {
			data.values.put("_to", to);
		}
	}

	public void setCc(String cc) {
		if (cc != null) {
			data.values.put("cc", cc);
		}
	}

	public void setBcc(String bcc) {
		if (bcc != null) {
			data.values.put("bcc", bcc);
		}
	}

	public void setOriginalAction(Integer flags) {
		if (flags != null) {
			data.values.put("org_action", flags);
		}
	}

	/**
	 * @return true if the original action is stored as reply-all (2)
	 */
	public boolean originalActionIsReplyAll() {
		// Integer.valueOf(2).equals(...) yields false when getAsInteger returns null, instead of
		// throwing on unboxing.
		return data.values.containsKey("org_action")
				&& Integer.valueOf(2).equals(data.values.getAsInteger("org_action"));
	}

	public void setOriginalMessageId(Integer id) {
		if (id != null) {
			data.values.put("org_id", id);
		}
	}

	public void setHasAttachments(Boolean hasAttachments) {
		if (hasAttachments != null) {
			data.values.put("has_attachments", hasAttachments);
		}
	}

	public void setImportance(Integer importance) {
		if (importance != null) {
			data.values.put("importance", importance);
		}
	}

	public void removeAddressFromTo(String address) {
		removeAddressFromField("_to", address);
	}

	public void removeAddressFromCc(String address) {
		removeAddressFromField("cc", address);
	}

	private void removeAddressFromField(String fieldId, String address) {
		// A field that was never set stays absent and is not created as empty.
		if (data.values.containsKey(fieldId)) {
			String oldValue = data.values.getAsString(fieldId);
			String newValue = removeAddress(oldValue, address);
			data.values.put(fieldId, newValue);
		}
	}

	private static String removeAddress(String aListOfAddresses, String aAddressToRemove) {
		// The list is reparsed only when its raw text contains the address with exact case;
		// otherwise it is returned unchanged, including null.
		if (aListOfAddresses != null && aListOfAddresses.contains(aAddressToRemove)) {
			StringBuffer sb = new StringBuffer(aListOfAddresses.length());
			Rfc822Token[] ts = CachedRfc822Tokenizer.tokenize(aListOfAddresses);
			Rfc822Tokenizer tzer = new Rfc822Tokenizer();

			for (Rfc822Token t : ts) {
				if (!aAddressToRemove.equalsIgnoreCase(t.getAddress())) {
					if (!TextUtils.isEmpty(t.getName())) {
						sb.append(tzer.terminateToken(t.toString()));
					} else {
						sb.append(tzer.terminateToken(t.getAddress()));
					}
				}
			}
			aListOfAddresses = sb.toString();
		}

		return aListOfAddresses;
	}

	public void setFromContentValues(ContentValues cv) {
		// Values in cv overwrite any same keys set earlier, so call order decides which value
		// wins.
		data.values.putAll(cv);
	}
}
