/*
 * Compile-time build description: package identifier, version strings with their numeric parts,
 * logging and debug switches, device strings and feature flags. UpgradeUtility compares
 * BUILD_VERSION with the latest upgrade version to decide whether stored upgrade state can be
 * cleared.
 */
package com.pelvitec.Z7.common;

public class BuildInfo {
    public static final String Package = "com.selnorel.Z7";
    /**
     * Four dot-separated numeric parts, the form that UpgradeUtility.compareVersionStrings expects
     * after normalizing the upgrade version.
     */
    public static final String BUILD_VERSION = "28.49.9884.3";
    public static final String GENERAL_PRODUCT_VERSION = "7.8.2.12"; // text version
    public static final String GENERAL_PRODUCT_FULL_VERSION = "7.8.2.12.49.9884"; // full text version including build version
    public static final String GENERAL_PRODUCT_NAME = "Outlook.com"; // product name
	 /**
	  * The value is parsed from a string and unboxed, so this field is not a compile-time constant
	  * and other classes read it at run time instead of inlining it.
	  */
	 public static final int VERSION_MAJOR_KEY = Integer.valueOf("28"); // product major version
    public static final int VERSION_BUILD_MAJOR_KEY = Integer.valueOf("49");
    public static final int VERSION_BUILD_MINOR_KEY = Integer.valueOf("9884");
    public static final int VERSION_BRANCH_IDENTIFIER_KEY = Integer.valueOf("3");
    
    public static final int BRAND_VERSION_MAJOR_KEY = Integer.valueOf("28"); // The major and product should match.
    
    public static final int BRAND_VERSION_BUILD_MAJOR_KEY = Integer.valueOf("49");
    public static final int BRAND_VERSION_BUILD_MINOR_KEY = Integer.valueOf("9884");
    public static final int BRAND_VERSION_BRANCH_IDENTIFIER_KEY = Integer.valueOf("3");
    
    public static final int ENABLE_WRITE_LOGS_TO_DDMS = Integer.valueOf("0");
    public static final boolean DEBUGGABLE = false;
 
    public static final String EAS_DEVICE_TYPE = "SVNAndroidDevice";
    public static final String SYNC_CALENDAR_DISABLE_MODELS = "Kindle Fire";

    public static final boolean FEATURE_PING_SUPPORTED        = false;
    public static final boolean FEATURE_IM_SUPPORTED          = false;
    public static final boolean FEATURE_EAS_SUPPORTED         = true;
    public static final boolean FEATURE_EMAIL_SUPPORTED       = true;
    public static final boolean FEATURE_APPWIDGET_SUPPORTED   = true;
    public static final boolean FEATURE_TIMESCAPE_SUPPORTED   = true;
    public static final boolean FEATURE_TRIGGERS_SUPPORTED    = false;

    
    /**
     * A comma-separated list that covers the features whose flags above are true and also names
     * relayless and tracking, which have no boolean flag in this class.
     */
    public static final String SUPPORTED_FEATURES="email,eas,appwidget,timescape,relayless,tracking";
}
