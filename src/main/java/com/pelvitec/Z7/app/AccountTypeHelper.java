/*
 * Maps short provider keys to account-type strings, each built by adding the key to a fixed
 * package-style prefix, and looks them up in both directions from one static table.
 */
package com.pelvitec.Z7.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccountTypeHelper {
	private static Map<String, String> mAccountTypes = new LinkedHashMap<String, String>(7);
    	
	static {
		mAccountTypes.put("yahoo", createAccountType("yahoo"));
		mAccountTypes.put("gmail", createAccountType("gmail"));
		mAccountTypes.put("msn", createAccountType("msn"));
		mAccountTypes.put("work", createAccountType("work"));
		// Both "owa" and "work" map to the same value; because the map keeps insertion order,
		// getFromAccountType on that value returns "work".
		mAccountTypes.put("owa", createAccountType("work"));
		mAccountTypes.put("eas", createAccountType("eas"));
		mAccountTypes.put("fb", createAccountType("fb"));
	}    
    
    private AccountTypeHelper() {    	
    }
    
    /**
     * Does a linear scan over the values and returns null when nothing matches.
     */
    public static String getFromAccountType(String accountType) {
		for (Map.Entry<String, String> entry : mAccountTypes.entrySet()) {
			if (entry.getValue().equals(accountType)) {
				return entry.getKey();
			}
		}    	
		return null;
    }

    public static String getAccountTypeForIsp(String isp) {
        return mAccountTypes.get(isp);
    }    
        
    private static String createAccountType(String isp) {
    	return "com.selnorel.Z7." + isp; //$NON-NLS-1$
    }    
}
