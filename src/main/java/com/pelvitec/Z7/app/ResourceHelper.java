/*
 * Resolves user-visible strings and drawable ids, mostly from names built at run time. String
 * lookups turn a dotted id plus an optional ISP prefix into a field name, find that field on
 * R.string by reflection, and read it through the wrapped Resources. When the field is missing
 * they fall back to a default. Error texts come from err_<code>_text keys, get a {0} placeholder
 * filled depending on the code, and end with the code itself. Image lookups map a lowercased ISP
 * name prefix to a drawable id, with scope 5 picking larger variants for some providers.
 */
package com.pelvitec.Z7.app;

import android.content.res.Resources;
import android.text.TextUtils;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Helper class for helping to get ISP specific resources.
 */
public class ResourceHelper {

    public static final String TAG = "ResourceHelper";
	
	/**
	 * Every non-static lookup goes through these Resources.
	 */
	private Resources mResources;

	public ResourceHelper(Resources resources) {
		mResources = resources;
	}

	public String getForISP(String id) {
        // With an empty ISP there is no prefix, so "a.b" looks up a_b and yields null when no such
        // string exists.
        return getForISP(id.replace('.', '_'), "");
	}

	public String getForISP(String id, String isp, int defResource) {
		// A null result means the name lookup failed, so the fixed resource id is used instead.
		String ret = getForISP(id, isp);
		if (ret == null) {
			ret = fetchString(defResource);
		}
		return ret;
	}

	public String getForISP(String id, String isp) {

	    // For example, id "credentials_page.lb.user_name" with isp "gmail" gives key
	    // "gmail_credentials_page_lb_user_name"; a null or empty isp gives
	    // "credentials_page_lb_user_name".
	    String key = (TextUtils.isEmpty(isp) ? "" : isp + "_") + id.replace('.', '_');
		return getString(key, null);
	}

	public String getErrorTitle(int err) {

        // For example, err 301 gives key "err_301_title"; an unknown code yields "".
        String key = "err_" + err + "_title";
		return getString(key, "");
	}

	public String getErrorText(int err) {

        String key = "err_" + err + "_text";
		return getString(key, "");
	}

	/**
	 * Returns the resource value or, if reflection or lookup fails, the fallback unchanged; a
	 * missing field is logged at debug level and any other failure at error level.
	 */
	private String getString(String key, String fallbackValue) {

        try {
			fallbackValue = mResources.getString(findStringId(key));

		} catch (NoSuchFieldException e) {
			Z7Logger.d(TAG, "Could not find key " + key
					+ " from resources");
		} catch (Exception e) {
			Z7Logger.e(TAG, "Error while fetching string "
					+ key + " from resources", e);
		}

        return fallbackValue;
	}

	private int findStringId(String name) throws Exception{

        // Generated R.string fields are static int constants, so the key must match a field name
        // exactly.
        return findId(name, R.string.class);
	}

	private int findId(String name, Class<?> holder) throws Exception{

        // getField only finds public fields, and the null receiver works because the field is
        // static.
        return holder.getField(name).getInt(null);
	}

	public String fetchString(int id) {

		// Unlike the name-based lookups, an unknown id here throws Resources.NotFoundException
		// instead of returning a fallback.
		return mResources.getString(id);
	}

	public int getInteger(int id) {

		return mResources.getInteger(id);
	}

    public int getEmailIspImage(String isp) {
        // Email images use scope 0 and IM images scope 5, which only changes the result for the
        // gmail, yahoo, aol and msn branches.
        return getIspImage(isp, 0);
    }

    public int getImIspImage(String isp) {
        return getIspImage(isp, 5);
    }

    public int getIspImage(String isp, int scopeId) {       // scopeId 5 selects the IM images
        // A null ISP returns this generic image.
        int ret = R.drawable.generic_isp;

		if (isp != null) {

			// Lowercasing first lets "Gmail" and "gmail" match the same branch; the first matching
			// prefix wins, so branch order matters.
			isp = isp.toLowerCase();

            if (isp.startsWith("work") || isp.startsWith("owa") || isp.startsWith("eas")) {

                ret = R.drawable.work;
            } else  if (isp.startsWith("aim")) {

                ret = R.drawable.aim;
            } else  if (isp.startsWith("gmail") ||
                    isp.startsWith("googlemail")) {

                if(scopeId == 5) {
                    ret = R.drawable.gtalk_big;
                } else {
                    ret = R.drawable.gmail;
                }
            } else  if (isp.startsWith("yahoo")) {

                if(scopeId == 5) {
                    ret = R.drawable.yahoo_big;
                } else {
                    ret = R.drawable.yahoo;
                }
            } else  if (isp.startsWith("aol")) {

                if(scopeId == 5) {
                    ret = R.drawable.aol_big;
                } else {
                    ret = R.drawable.aol;
                }
            } else  if (isp.startsWith("msn") ||
                    isp.startsWith("hotmail")) {

                if(scopeId == 5) {
                    ret = R.drawable.msn_big;
                } else {
                    ret = R.drawable.msn;
                }
            } else  if (isp.startsWith("icq")) {
                ret = R.drawable.icq_big;
            } else  if (isp.startsWith("brand") || isp.startsWith("home")) {
                ret = R.drawable.brand;
            } else  if (isp.startsWith("add")) {
                ret = R.drawable.add_account;
            } else  if (isp.startsWith("search")) {
                ret = R.drawable.search;
            } else  if (isp.startsWith("imapisp1")) {
                ret = R.drawable.terra;
            } else  if (isp.startsWith("imapisp2")) {
                ret = R.drawable.tnet;
            } else  if (isp.startsWith("orange")) {
                ret = R.drawable.orange;
            } else  if (isp.startsWith("wanadoofr")) {
                ret = R.drawable.wanadoofr;
            } else  if (isp.startsWith("uol")) {
                ret = R.drawable.uol;
            } else  if (isp.startsWith("claro") || isp.startsWith("porta")) {
                ret = R.drawable.claro;
            } else  if (isp.startsWith("comcel") || isp.startsWith("telcel")) {
                ret = R.drawable.comcel;
            } else  if (isp.startsWith("verizon")) {
                ret = R.drawable.verizon;

            } else  if (isp.startsWith("fb")) {
				ret = R.drawable.facebook_big;
            } else  if (isp.startsWith("mylife")) {
				ret = R.drawable.ping_chat;
            } else if (isp.equalsIgnoreCase(mResources.getString(R.string.general_more_choices_text)) ||
                    isp.equalsIgnoreCase(mResources.getString(R.string.more_im_providers))) {

                // Unlike the prefix checks, these compare the whole name, ignoring case, against
                // two localized labels.
                ret = R.drawable.boxes;
			} else {
				ret = R.drawable.generic_isp;
			}
		}

		return ret;
	}
    
    /**
     * Works like getIspImage but returns tab icons, keeps the default for unmatched or null names,
     * and has no branch for the owa, add, imapisp1 or imapisp2 prefixes.
     */
    public static int getHeaderTabImage(String isp, int scopeId) {
    	
    	int ret = R.drawable.email_tab_icon_other;

		if (isp != null) {

			isp = isp.toLowerCase();

            if (isp.startsWith("aim")) {
	        
	        	ret = R.drawable.aim;
	        } else if (isp.startsWith("gmail") ||
                    isp.startsWith("googlemail")) {

                if(scopeId == 5) {
                    ret = R.drawable.gtalk_big;
                } else {
                    ret = R.drawable.tab_icon_google;
                }
            } else if (isp.startsWith("yahoo")) {

                if(scopeId == 5) {
					ret = R.drawable.yahoo_big;
                } else {
                    ret = R.drawable.tab_icon_yahoo;
                }
            } else if (isp.startsWith("aol")) {

                if(scopeId == 5) {
					ret = R.drawable.aol_big;
                } else {
                    ret = R.drawable.tab_icon_aol;
                }
            } else if (isp.startsWith("msn") ||
                    isp.startsWith("hotmail")) {

                if(scopeId == 5) {
					ret = R.drawable.msn_big;
                } else {
                    ret = R.drawable.tab_icon_msn;
                }
            } else if (isp.startsWith("icq")) {

				ret = R.drawable.icq_big;
	        } else if (isp.startsWith("work") || isp.startsWith("eas")) {
	        
	        	ret = R.drawable.work;
	        } else if (isp.startsWith("orange")) {
	        
	        	ret = R.drawable.orange;
	        } else if (isp.startsWith("wanadoofr")) {
	        	
	        	ret = R.drawable.wanadoofr;
	        } else if (isp.startsWith("uol")) {
	        	
	        	ret = R.drawable.uol;
	        } else if (isp.startsWith("claro") || isp.startsWith("porta")) {
	        	
	        	ret = R.drawable.claro;
	        } else if (isp.startsWith("comcel") || isp.startsWith("telcel")) {
	        	
	        	ret = R.drawable.comcel;
	        } else if (isp.startsWith("verizon")) {
	        	
	        	ret = R.drawable.verizon;
	        } else  if (isp.startsWith("fb")) {
				ret = R.drawable.facebook_big;
	        } else if (isp.startsWith("brand") || isp.startsWith("home")) {
	        	
	        	ret = R.drawable.tab_icon_home;
	        } else if (isp.startsWith("search")) {
	        
	        	ret = R.drawable.tab_icon_search;
	        } else if (isp.startsWith("mylife")) {
	        	
	        	ret = R.drawable.tab_icon_z7_chat;
	        }
		}

    	return ret;
    }


	/**
	 * Maps a disconnect reason to a status icon; CONNECTED and TRIGGERS share the in-sync icon,
	 * RELOGIN_REQUIRED uses a platform icon, and unlisted reasons fall to notpushing.
	 */
	public static int getAccountStatusIcon(Utility.DisconnectedReason disconnectedReason) {
		
		int ret;
		switch (disconnectedReason) {
			case NO_CONNECTION:
				ret = R.drawable.error;
				break;
				
			case CONNECTED:
			case TRIGGERS:
				ret = R.drawable.insync;
				break;
				
			case RELOGIN_REQUIRED:
				ret = android.R.drawable.stat_notify_error;
				break;

			case PAUSED:
				ret = R.drawable.paused;
				break;

			default:
				ret = R.drawable.notpushing;
				break;
		}

		return ret;
	}


    public String getErrorText(ErrorResult error,
                               String isp) {

        // Only unpacks the code and description from the ErrorResult.
        return getErrorText(error.getErrorCode(),
                            error.getErrorDescription(),
                            isp);
    }


    public String getErrorText(int errorCode,
                               String errorDescr,
                               String isp) {

        // Starts from err_<code>_text, which is "" when no such string exists.
        String ret = getErrorText(errorCode);

        if (isp != null && 
            ((errorCode >= 300 && errorCode <= 303) || errorCode == 311)) {

            // For codes 300-303 and 311, {0} becomes the ISP-specific user-name label, for example
            // yahoo_credentials_page_lb_user_name for isp "yahoo", falling back to the generic
            // label.
            String param = getForISP("credentials_page.lb.user_name",
                    isp,
                    R.string.credentials_page_lb_user_name);

            ret = ret.replace("{0}", param);

        } else if (errorCode == 4002) {
        	
        	// For code 4002, the placeholder takes the caller-supplied error description.
        	String text = errorDescr;
            ret = ret.replace("{0}", text);
        } else if (isp != null && errorCode == 2102) {
        	
        	// For code 2102, the ISP name itself fills the placeholder.
        	ret = ret.replace("{0}", isp);
        }

        // The code is always appended, so "Login failed" with code 301 becomes "Login failed
        // (301)", and a missing text gives " (301)".
        ret += " (" + errorCode + ")";

        return ret;
    }

    public String getPredefinedFolderName(int folderId) {
        // Folder ids outside 1-6 return null.
        String ret = null;
        switch (folderId) {
            case 1:
                ret = fetchString(R.string.email_folder_name_inbox);
                break;
            case 4:
                ret = fetchString(R.string.email_folder_name_drafts);
                break;
            case 5:
                ret = fetchString(R.string.email_folder_name_sent);
                break;
            case 2:
                ret = fetchString(R.string.email_folder_name_outbox);
                break;
            case 6:
                ret = fetchString(R.string.email_folder_name_junk);
                break;
            case 3:
                ret = fetchString(R.string.email_folder_name_trash);
                break;
        }
        return ret;
    }

}
