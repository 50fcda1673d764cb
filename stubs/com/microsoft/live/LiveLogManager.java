// Stands in for the Live SDK's LiveLogManager (not served here): passes log lines to the logger the app sets, else to android.util.Log.
package com.microsoft.live;

import android.util.Log;

public final class LiveLogManager {

    private static volatile OAuthLogger sLogger;

    private LiveLogManager() {
    }

    public static void setLogger(OAuthLogger logger) {
        sLogger = logger;
    }

    public static void d(String tag, String msg) {
        OAuthLogger logger = sLogger;
        if (logger != null) logger.d(tag, msg); else Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        OAuthLogger logger = sLogger;
        if (logger != null) logger.i(tag, msg); else Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        OAuthLogger logger = sLogger;
        if (logger != null) logger.w(tag, msg); else Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        OAuthLogger logger = sLogger;
        if (logger != null) logger.e(tag, msg); else Log.e(tag, msg);
    }
}
