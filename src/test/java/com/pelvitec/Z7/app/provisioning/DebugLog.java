package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.shared.Z7Logger;

public class DebugLog {
    public static void on() {
        com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache.getGlobalSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("list_log_level", "7").commit();
        Z7Logger.resetLogFileHandler(7);
        java.util.logging.Handler h = new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord r) {
                System.out.println("Z7 " + r.getLevel() + " [" + r.getLoggerName() + "] " + r.getMessage()
                        + (r.getThrown() != null ? " " + android.util.Log.getStackTraceString(r.getThrown()) : ""));
            }
            public void flush() {}
            public void close() {}
        };
        h.setLevel(java.util.logging.Level.ALL);
        Z7Logger.logger.addHandler(h);
    }
}
