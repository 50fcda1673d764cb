/*
 * Sets up the client side of the app when the process starts. In a dedicated Capptain process it
 * does no initialization at all, and in the service process it runs only the base setup. Otherwise
 * it records the singleton and starts a background HandlerThread whose looper backs a shared
 * ApiResolver. It then creates the service client, writes the connection settings once, and writes
 * the first-run engine defaults once. Most public methods delegate to that ApiResolver, so they
 * work only after initApp has finished in a client process.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import com.comscore.analytics.comScore;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.ApiResolver;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.QuietTimeHandler;
import com.pelvitec.Z7.api.autosync.AutoSyncHandler;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.api.system.SystemManager;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.ubikod.capptain.android.sdk.CapptainAgentUtils;

/** Singleton application class which initializes account components */
public class ClientApplication extends Z7Application {

    private static final String TAG = "ClientApplication";

    // name of the shared preferences file holding client settings
  private static final String CLIENT_SHARED_PREFERENCES_FILE = "ClientPreferences";
    /** Indicates if the initial settings save was done after first application install */
    private static final String PREF_INITIAL_SETTINGS_SAVED = "initialSettingsSaved";

    /**
     * Set only in initApp on the client-process path, so getApplication returns null before that
     * and in the service or Capptain process.
     */
    private static ClientApplication sInstance;
    /**
     * Created when the class loads but started only in initApp, so in the service process the
     * thread never runs.
     */
    private static HandlerThread uiHandler = new HandlerThread("Z7.uiAction");

    private Z7ServiceClient mServiceClient;

    private ApiResolver mApiResolver;

    @Override
    protected void initApp() {
        // Below SDK level 10 the Capptain check is skipped and initialization always runs;
        // otherwise nothing at all, including super.initApp, runs inside the dedicated Capptain
        // process.
        if (Build.VERSION.SDK_INT < 10 || !CapptainAgentUtils.isInDedicatedCapptainProcess(this)) {
            super.initApp();
            // The base setup has already run here, so the service process still gets it but none
            // of the client state below.
            if (isInServiceProcess()) {
                Z7Logger.v(TAG, "Running in service process, skipping the rest of initialization");
                return;
            }

            // The comScore context is only initialized in client processes,
             // never in the service process.
       comScore.setAppContext(getApplicationContext());
       Z7Logger.d(TAG, "comScore service context is initialized...");

            sInstance = this;
            // The thread must be started before getLooper is called on the next line, because
            // HandlerThread.getLooper returns null for a thread that has not started.
            uiHandler.start();
            mApiResolver = new ApiResolver(getApplicationContext(), uiHandler.getLooper());
            mServiceClient = new Z7ServiceClient(this);

            // Must follow the ApiResolver construction, because it reads and writes settings
            // through mApiResolver.
            setConnectionSettings();

            saveInitialClientSettings();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Uses the same process test as initApp, so the log line appears only in processes that
        // were initialized.
        if (Build.VERSION.SDK_INT < 10 || !CapptainAgentUtils.isInDedicatedCapptainProcess(this)) {
            Z7Logger.d(TAG, "onTerminate");
        }
    }

    public static final ClientApplication getApplication() {
        return sInstance;
    }

    public Z7ServiceClient getServiceClient() {
        return mServiceClient;
    }

    /**
     * The flag is set only after the save returns, so if saveInitialSettings throws, the save is
     * retried on the next start.
     */
    private void saveInitialClientSettings() {
        if (!isInitialSettingsSaveDone()) {
            saveInitialSettings();
            markInitialSettingsSaveDone();
        }
    }

    private boolean isInitialSettingsSaveDone() {
        // The flag lives in its own private preferences file, separate from the engine settings;
        // on a fresh install the key is absent and reads as false.
        return getSharedPreferences(CLIENT_SHARED_PREFERENCES_FILE, MODE_PRIVATE).getBoolean(
                PREF_INITIAL_SETTINGS_SAVED, false);
    }

    void markInitialSettingsSaveDone() {
        final SharedPreferences clientPrefs = getSharedPreferences(CLIENT_SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = clientPrefs.edit();
        editor.putBoolean(PREF_INITIAL_SETTINGS_SAVED, true);
        // commit writes synchronously, so the flag is on disk before initApp continues; its
        // boolean result is ignored.
        editor.commit();
    }

    private void saveInitialSettings() {
        // Store default values once, on the first start, so that readers of these settings
        // do not have to handle them being unset.
        Z7DBSharedPreferences engineSettings = Z7DBSharedPreferenceCache
                .getGlobalSharedPreferences(this);
        Z7DBPrefsEditor editor = engineSettings.edit();
        // Only a resource value of exactly 1 turns avatar loading on; for example 0 or 2 stores
        // false.
        editor.putBoolean("im_load_avatars",
                getResources().getInteger(R.integer.im_load_avatars) == 1);
        editor.commit();
    }

    /**
     * Call this only once at start to initialize host and port, brandId and GSD lookup URL in local
     * settings.
     */
    private void setConnectionSettings() {
        final ConnectionSettings settings = mApiResolver.getSystemManager().getConnectionSettings();
        // Values are written only while the stored settings report unset, so on later starts the
        // resource values are not reapplied even if they change.
        if (!settings.isSet()) {
            Z7Logger.d(TAG, "Setting connection settings");

            final String brand = getString(R.string.general_brand_id);
            final String relay_address = getString(R.string.general_relay_host);
            final Integer relay_port = getResources().getInteger(R.integer.general_relay_port);

            final String gsdAddress =
                    getString(R.string.settings_global_service_discovery_lookup_url);

            final Integer gsdEnabledValue =
                    getResources().getInteger(
                            R.integer.settings_enable_global_service_discovery_lookup);

            // Only a resource value of 1 enables the lookup; 0, or any other number, leaves it
            // disabled.
            boolean isGsdEnabled = false;
            if (gsdEnabledValue != null && gsdEnabledValue == 1) {
                isGsdEnabled = true;
            }

            final ConnectionSettings conSettings =
                    new ConnectionSettings(brand, relay_address, relay_port, gsdAddress,
                            isGsdEnabled);

            // Writes through the system manager, so the next isSet check on a later start finds
            // these values and skips this block.
            mApiResolver.getSystemManager().setConnectionSettings(conSettings);
        }
    }

    public boolean isBackgroundDataEnabled() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Reports the system background-data setting straight from ConnectivityManager.
        return manager.getBackgroundDataSetting();
    }
    
    /**
     * Signs out every account row whose scope column equals 5, using a resolver built from the
     * given activity.
     */
    public void signOutAllIMAccounts(Activity activity) {
    
        String imAccountWhere = "scope=" + String.valueOf(5);
        
        Cursor c = getContentResolver().query(
                Z7Content.Accounts.CONTENT_URI,
                new String[] {
                                "account_id",
                                "im_status",
                                "scope"
                }, imAccountWhere, null, null);
        
        // A null cursor means nothing can be signed out, so the method returns at once.
        if (c == null) {
            if (c != null) {
                c.close();
            }
            return;
        }
        
        try {
            while (c.moveToNext()) {
                // An exception for one account is logged and the remaining accounts are still signed out.
                try {
                    // Column indexes follow the projection: 0 is account_id and 1 is im_status,
                    // which is passed to signOut. A new ActivityApiResolver is built for each row.
                    getApiResolver(activity).getInstantMessagingService(c.getInt(0)).signOut(c.getString(1));
                } catch (Exception e) {
                    Z7Logger.e(TAG, "Error while signing out from an IM account", e);
                }
            }
        } catch (Exception e) {
            // Catches failures from moving through the cursor itself, which stop the loop;
            // failures from a single account are caught by the inner handler.
            Z7Logger.e(TAG, "Error while signing out from all IM accounts", e);
        } finally {
            // The cursor is closed on every path out of the loop, including after an exception.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns ActivityApiResolver
     * Only pass in an activity context, not application context
     * @param context activity context
     * @return resolver
     */
    public ActivityApiResolver getApiResolver(Context context) {
        // Each call returns a new wrapper around the one shared mApiResolver, with a connectivity
        // handler bound to the given context.
        return new ActivityApiResolver(mApiResolver, new DialogPromptConnectivityHandler(context));
    }

    public void registerListener(Z7ConnectionListener listener) {
        Z7Logger.i(TAG, "registerListener: " + listener);
        // Callbacks go to the shared system manager, so a listener stays registered until
        // unregisterListener is called with the same object.
        mApiResolver.getSystemManager().registerCallback(listener);
    }

    public void unregisterListener(Z7ConnectionListener listener) {
        mApiResolver.getSystemManager().unregisterCallback(listener);
    }

    /**
     * This method and the getters below dereference mApiResolver, which is null unless initApp ran
     * fully in this process; calling them otherwise throws NullPointerException.
     */
    public boolean isNetworkAvailable() {
        return mApiResolver.isNetworkAvailable();
    }

    public boolean isRelayConnected() {
        return mApiResolver.isRelayConnected();
    }

    /**
     * In the service process the thread was never started, so this returns null there.
     */
    public Looper getBackgroundLooper() {
        // Don't need to check for null as we are the ones who create it
        return uiHandler.getLooper();
    }

    public SystemManager getSystemManager() {
        return mApiResolver.getSystemManager();
    }

    public ClientAccountManager getAccountManager() {
        return mApiResolver.getAccountManager();
    }

    public QuietTimeHandler getQuietTimeHandler() {
        return mApiResolver.getQuietTimeHandler();
    }
    
    public AutoSyncHandler getAutoSyncHandler() {
        return mApiResolver.getAutoSyncHandler();
    }

    /**
     * Returns the @ClientApplication instance for a given application
     * 
     * @param application given application.
     * @return instance of @ClientApplication or IllegalArgumentException.
     */
    public static ClientApplication getClientApplication(Application application) {
        try {
            // A null application casts without error and returns null; any other Application type
            // becomes an IllegalArgumentException with an empty message.
            return (ClientApplication)application;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("", e);
        }
    }
}
