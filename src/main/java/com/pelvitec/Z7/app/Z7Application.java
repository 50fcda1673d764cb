package com.pelvitec.Z7.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;

/**
 * User Interface application 
 *
 */
public class Z7Application extends Application {

    static final private String TAG = "Z7Application";
    /**
     * Static so getAppContext works without an instance. It stays null until initApp has run.
     */
    static private Context sAndroidContext = null;
    private String myProcessName;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // UI initialize
        initApp();
    }
    
    /**
     * Initializes object instances and other needed items for the UI application.
     * This method is called by the onCreate()
     */
    protected void initApp() {
        // Init context first
        sAndroidContext = getApplicationContext();
        
        // Resolve the name of the current process
        myProcessName = myProcessName();
        // Format the process name for filename
        String logFileName = myProcessName.replace(':', '-');
        // Process names may contain ':' (for example "app:engine"), so the log file name uses '-'
        // instead, as in "app-engine".
        Z7Logger.init(this, logFileName);
        Z7Logger.v(TAG, "App process: " + myProcessName + " (" + android.os.Process.myPid() + ")");
    }
    
    /**
     * Gets the process name by scanning for information of the process that the current thread belongs to. 
     * @return Returns the name of the current process or throws RuntimeException
     */
    private String myProcessName() {
        // Scans the running processes for this pid. It throws if no entry matches, and that
        // exception then escapes from onCreate.
        ActivityManager activityMgr = (ActivityManager) sAndroidContext.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityMgr.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app : runningAppProcesses) {
            if (app.pid == android.os.Process.myPid()) {
                return app.processName; // match
            }
        }
        
        // The current process is not among the running processes
        throw new RuntimeException("My process not found from running processes");
    }
    
    /**
     * Checks whether this is the engine process.
     * @return true if the process name contains "engine"
     */
    protected boolean isInServiceProcess() {
        // Returns false while the name is still null, that is, before initApp. It matches any
        // process name containing "engine".
        if (myProcessName != null && myProcessName.contains("engine")) {
            return true;
        }       
        // Nope, we have other kind of process
        return false;
    }
    
    /**
     * Get application context
     * @return Returns the current context.
     */
    public static Context getAppContext() {
        return sAndroidContext;
    }
}
