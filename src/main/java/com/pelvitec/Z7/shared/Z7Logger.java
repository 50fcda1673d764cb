package com.pelvitec.Z7.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelvitec.Z7.common.BuildInfo;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;

/** Outputs logs to a log file and, if enabled, to the Android system log.
 */
public  class Z7Logger
{
    
    /**
     * Stays null until init runs; isLoggable and getLogLevel treat null as logging off.
     */
    public static Logger logger;
    
    public  static final int LOG_LEVEL_SYSTEM = 0;
    public  static final int LOG_LEVEL_FATAL = 1;
    public  static final int LOG_LEVEL_ERROR = 2;
    public  static final int LOG_LEVEL_WARN = 3;
    public  static final int LOG_LEVEL_INFO = 4;
    public  static final int LOG_LEVEL_DEBUG = 5;
    public  static final int LOG_LEVEL_TRACE = 6;
    public  static final int LOG_LEVEL_FINETRACE = 7;
    
    private static final String TAG = "Z7Logger";
    /**
     * Serves both as the MemoryHandler capacity and as the record count that forces a push in
     * LogHandler.
     */
    private static final int LOG_BUFFER_SIZE = 100;
    private static final int LOG_MSG = 1;
    /**
     * Only LogHandler's thread changes this count.
     */
    static int bufferedCount = 0;
    private static MemoryHandler logHandler = null;
    private static String mLogFileName;
    static boolean isLogToSystem = true;
    public static Handler mHandler;
    public static Context mContext;
    
    //Cache the application resources
    public static Resources mResources;
    
    private Z7Logger(){
    }
    
    
    public static void init(Context context, String logFileName) {
        // Only the first call takes effect; later calls keep the first context and file name.
        if (mContext == null) {
            // Nothing is written for this call: logger is still null, so isLoggable returns false
            // and the system log skips it.
            i(TAG, "Initializing logger vith " + logFileName);
            mContext = context;
            registerLogLevelChangeListener();
            mResources = context.getResources();
            mLogFileName = logFileName;
            logger = Logger.getLogger(logFileName);
            // Falls back to INFO (4) when the preference was never set.
            int logLevel = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getInt("list_log_level", Z7Logger.LOG_LEVEL_INFO);
            resetLogFileHandler(logLevel);
            // Create the message queue
            if (mHandler == null) {
                // File writes run on this lowest-priority thread, not on the thread that logs.
                HandlerThread ht = new HandlerThread("Z7.Logger", android.os.Process.THREAD_PRIORITY_LOWEST);
                ht.start();
                mHandler = new LogHandler(ht.getLooper());
            }
            // Override the default handler
            CrashHandler ch=new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(ch);
            // FINEST passes only at level 7 (ALL); level 6 maps to FINER, which filters it out.
            v(TAG,"Logs initialized.");
        } else {
            v(TAG,  "Z7logger.init("+logFileName+") " +
                    "ignored. Already intialized with " + mLogFileName);
        }
    }
    
    public static void setLogToSystem(boolean isLTS) {
        isLogToSystem = isLTS;
    }

    /**
     * Is loggable
     * 
     * @param level Log level
     * @return True if the log level is enabled
     */
    public static boolean isLoggable(Level level) {
        if(logger == null)  return false;
        return logger.isLoggable(level);
    }


    /**
     * Reset the log file handler
     * 
     * @param logLevel Log level
     */
    public  static void resetLogFileHandler(int logLevel) {
        
        /* Remove the log hanlder if it exists already */
        if (logHandler != null) {
            i(TAG, "resetting an existing log handler");
            // Push and flush before close, so records still buffered reach the file before the
            // handler goes.
            logHandler.push();
            logHandler.flush();
            logHandler.close();
            if (logger != null) {
                logger.removeHandler(logHandler);
            }
            logHandler = null;
        }

        // At level 0 no handler is created, and the logger is set to OFF below.
        if (logLevel == 0) {
            /* If log level is 0, turn logging off completely */
            i(TAG, "log level is 0. No need to create a log file handler");
            
        }
        else {
            i(TAG, "creating a new log file handler");
            if (isLogToSystem) {
                // logToSystem already writes to the Android log, so parent handlers are turned off
                // to keep records from going there a second time.
                logger.setUseParentHandlers(false);
            }
            try {
                // FileHandler replaces %g with the generation number 0 to 3.
                File file = mContext.getFileStreamPath(mLogFileName + ".%g.log");
                /*
                 * Maximum size of a log file is 980000 bytes. At most 4 files
                 * are kept.
                 */
                FileHandler handler = new FileHandler(file.getAbsolutePath(), 980000, 4,
                        true);
                handler.setFormatter(new Z7LogFormatter());
                // Push level OFF means records are only pushed by the explicit push calls. Until
                // then the buffer holds the most recent 100 records.
                logHandler = new MemoryHandler(handler, LOG_BUFFER_SIZE, Level.OFF);
                logger.addHandler(logHandler);
            }
            catch (IOException e) {
                // If the file cannot be opened, logHandler stays null and log() writes only to the
                // system log.
                System.out.println("ANSharedCommon"+e);
            }
        }
        // Requires logger to be set by init; this runs even when the level is 0.
        logger.setLevel(convertIntToLevel(logLevel));
    }
    
    
    public  static void log(Level level, String tag,  String message){
        // Before init finishes, or with no file handler, records go only to the system log.
        if (mHandler == null || logHandler == null) {
            logToSystem(level, tag, message);
            return;
        }

        if (mResources == null || isLogToSystem) {
            logToSystem(level, tag, message);
        }
        // use the file based logger. 
        LogRecord r = new LogRecord(level, message);
        // The tag becomes the logger name that the formatter prints in brackets.
        r.setLoggerName(tag);
        mHandler.obtainMessage(LOG_MSG, r).sendToTarget();
    }
    
    public  static void log(Level level, String tag,  String message, Throwable exception){
        if (mHandler == null || logHandler == null ) {
            logToSystem(level, tag, message, exception);
            return;
        }
            
        if (mResources == null || isLogToSystem){
            logToSystem(level, tag, message, exception);
        }
        // use the file based logger. 
        LogRecord r = new LogRecord(level, message);
        if (exception != null){
            r.setThrown(exception);
        }
        r.setLoggerName(tag);
        mHandler.obtainMessage(LOG_MSG, r).sendToTarget();
    }
    
    /**
     * Logs a message to the Android system log
     * 
     * @param level Log level
     * @param tag Tag for the log
     * @param msg Log message
     */
    private static void logToSystem(Level level, String tag, String msg) {
        logToSystem(level, tag, msg, null);
    }

    private static void logToSystem(Level level, String tag, String msg, Throwable t) {

        // Needs both the logger's level and the build flag. Records are dropped when logger is
        // null.
        if (isLoggable(level) && BuildInfo.ENABLE_WRITE_LOGS_TO_DDMS != 0) {
            if (level.equals(Level.FINE)) {
                if (t == null) {
                    Log.d(tag, msg);
                }
                else {
                    Log.d(tag, msg, t);
                }
            }
            else if (level.equals(Level.INFO)) {
                if (t == null) {
                    Log.i(tag, msg);
                }
                else {
                    Log.i(tag, msg, t);
                }
            }
            else if (level.equals(Level.WARNING)) {
                if (t == null) {
                    Log.w(tag, msg);
                }
                else {
                    Log.w(tag, msg, t);
                }
            }
            else if (level.equals(Level.SEVERE)) {
                if (t == null) {
                    Log.e(tag, msg);
                }
                else { 
                    Log.e(tag, msg, t);
                }
            }
            else {
                // FINER, FINEST, CONFIG and any other level go to verbose.
                if (t == null) {
                    Log.v(tag, msg);
                }
                else {
                    Log.v(tag, msg, t);
                }
            }
        }
    
    }
    
    /**
     * Set the log level
     * 
     * @param levelInt Log level (int)
     */
    public  static void setLogLevel(int levelInt) {
        i(TAG, "setting log level to " + levelInt);
        // Builds the file handler when none exists and tears it down at 0; otherwise only the
        // level changes.
        if (logHandler == null || levelInt == 0) {
            resetLogFileHandler(levelInt);
        }
        else {
            logger.setLevel(convertIntToLevel(levelInt));
        }
    }

    /**
     * Get the log level
     * 
     * @return Current log level
     */
    public  static Level getLogLevel() {
        if(logger == null) return Level.OFF;
        return logger.getLevel();
    }
    
    /**
     * Converts the integer log level to log level object
     * 
     * @param logLevel Log level (integer)
     * @return Converted log level
     */
    public static Level convertIntToLevel(int logLevel){
        // FATAL and ERROR both map to SEVERE. For example, 5 gives FINE, so d() is logged and v()
        // (FINEST) is not. Unknown values turn logging off.
        switch (logLevel){
        case LOG_LEVEL_SYSTEM:
            return Level.OFF;
        case LOG_LEVEL_FATAL:
        case LOG_LEVEL_ERROR:
            return Level.SEVERE;
        case LOG_LEVEL_WARN:
            return Level.WARNING;
        case LOG_LEVEL_INFO:
            return Level.INFO;
        case LOG_LEVEL_DEBUG:
            return Level.FINE;
        case LOG_LEVEL_TRACE:
            return Level.FINER;
        case LOG_LEVEL_FINETRACE:
            return Level.ALL;
        default:
            return Level.OFF;
        }
    }
    
    
    /**
     * Log given message with Level.INFO
     * @param tag Tag 
     * @param msg Message to be logged
     */
     public static void i(String tag, String msg){
        Z7Logger.log(Level.INFO, tag, msg);
     }
    
    /**
     * Log given message with Level.INFO
     * @param tag Tag 
     * @param msg Message to be logged
     * @param t Throwable
     */
     public static void i(String tag, String msg, Throwable t){
        Z7Logger.log(Level.INFO, tag, msg, t);
     }
    
    /**
     * Log given message with Level.FINE
     * @param tag Tag
     * @param msg Message to be logged
     */
     public static void d(String tag, String msg){
        Z7Logger.log(Level.FINE, tag, msg);
     }
    
    /**
     * Log given message with Level.FINE
     * @param tag Tag
     * @param msg Message to be logged
     * @param t Throwable
     */
     public static void d(String tag, String msg, Throwable t){
        Z7Logger.log(Level.FINE, tag, msg, t);
     }
    
    /**
     * Log given message with Level.SEVERE
     * @param tag Tag
     * @param msg Message to be logged
     */
     public static void e(String tag, String msg){
        Z7Logger.log(Level.SEVERE, tag, msg);
     }
    
    /**
     * Log given message with Level.SEVERE
     * @param tag Tag
     * @param msg Message to be logged
     * @param t Throwable
     */
     public static void e(String tag, String msg, Throwable t){
        Z7Logger.log(Level.SEVERE, tag, msg, t);
     }
    
    /**
     * Log given message with Level.WARNING
     * @param tag Tag
     * @param msg Message to be logged
     */
     public static void w(String tag, String msg){
        Z7Logger.log(Level.WARNING, tag, msg);
     }
    
    /**
     * Log given message with Level.WARNING
     * @param tag Tag
     * @param msg Message to be logged
     * @param t Throwable
     */
     public static void w(String tag, String msg, Throwable t){
        Z7Logger.log(Level.WARNING, tag, msg, t);
     }
    
    /**
     * Log given message with Level.FINEST
     * @param tag Tag
     * @param msg Message to be logged
     */
     public static void v(String tag, String msg){
        Z7Logger.log(Level.FINEST, tag, msg);
     }
    
    /**
     * Log given message with Level.FINEST
     * @param tag Tag
     * @param msg Message to be logged
     * @param t Throwable
     */
     public static void v(String tag, String msg, Throwable t){
        Z7Logger.log(Level.FINEST, tag, msg, t);
     }
    
    /**
     * Registers log level change event handler
     */
    private static void registerLogLevelChangeListener() {
        Z7DBSharedPreferenceCache.getGlobalSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(
                new LogLevelPreferenceListener());
    }

    /**
     * Listen to log level change
     */
    private static class LogLevelPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            if (key.equals("list_log_level")) {
                // Update the log level
                setLogLevel(prefs.getInt(key, Z7Logger.LOG_LEVEL_INFO));
            }
        }
    }

    /**
     * Crash handler for uncaught exceptions
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        Thread.UncaughtExceptionHandler wrappedHandler;

        private CrashHandler (Thread.UncaughtExceptionHandler h){
            wrappedHandler = h;
        }
        /**
         * Writes directly through the logger, not through the queue, then pushes and flushes, so
         * the record reaches the file before the process ends.
         */
        public void uncaughtException(Thread t, Throwable e) {
            try {
                if (logHandler != null && logger != null) {
                    // log the original throwable to the file
                    LogRecord r = new LogRecord(Level.SEVERE, "Uncaught exception");
                    r.setLoggerName("Z7Logger");
                    r.setThrown(e);
                    // LogRecord stores the thread id as an int, so larger ids are truncated.
                    r.setThreadID((int) t.getId());
                    logger.log(r);
                    logHandler.push();
                    logHandler.flush();
                }

            }
            catch (Throwable t2) {
                Log.e(TAG, "uncaughtException", e);
            }

            if (wrappedHandler != null) {
                wrappedHandler.uncaughtException(t, e);
            }
        }
    }
    
    /**
     * Log message handler
     */
    
    private static class LogHandler extends Handler {

        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the Z7.Logger thread, so records are written one at a time in the order they
            // were queued.
            switch (msg.what) {
                case LOG_MSG:
                    {
                        LogRecord r = (LogRecord) msg.obj;
                        // Records queued before logger exists are sent only to the system log, and
                        // only if that output is enabled.
                        if (logger == null) {
                            // log the message to the Android system log
                            if(isLogToSystem) logToSystem(r.getLevel(), r.getLoggerName(),  r.getMessage(), r.getThrown());
                        }
                        else {
                            logger.log(r);
                        }
                        // Only warnings and up, or a full buffer, are written right away
                        bufferedCount++;
                        // This also keeps the MemoryHandler's 100-slot buffer from overwriting
                        // records before they are pushed.
                        if (bufferedCount >= LOG_BUFFER_SIZE || r.getLevel().intValue() >= Level.WARNING.intValue()) {
                            MemoryHandler currentHandler = logHandler;
                            if (currentHandler != null) {
                                currentHandler.push();
                            }
                            bufferedCount = 0;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

}
