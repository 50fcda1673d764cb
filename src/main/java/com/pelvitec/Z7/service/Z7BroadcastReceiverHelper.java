/*
 * Turns Android system broadcasts into calls on a single Receiver, for four kinds of event:
 * connectivity, storage, battery and media. Each kind keeps its own BroadcastReceiver field, which
 * is null while nothing is registered. For storage, battery and media, every register call first
 * unregisters and replaces the previous receiver, so one object per kind stays active. Storage and
 * battery switch back and forth. After a low event the helper listens only for the matching OK
 * event, and the reverse. Battery switches only when the Receiver accepts the new state.
 * Connectivity listening stays active until unregisterForOngoingEvents is called.
 */
package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.shared.Z7Logger;

public class Z7BroadcastReceiverHelper {

    protected static final String TAG = "Z7BroadcastReceiverHelper";

    private Context mContext;

    private Receiver mReceiver;

    public static interface Receiver {
        /**
         * @param newConnection
         *            - set to true if the active network is connected, otherwise set to
         *            false
         * @param type
         *            - the type of the active network
         */
        public void onConnectionEvent(boolean newConnection, Network.ConnectionType type);

        /**
         * Returning true makes the helper switch to listening for the opposite battery event.
         * Returning false leaves the current registration unchanged.
         */
        public boolean onBatteryEvent(boolean batteryOK);

        public void onStorageEvent(boolean storageOK);

        /**
         * Receives the raw action string of whichever media intent arrived, so the implementation
         * must tell removal from mount itself.
         */
        public void onMediaEvent(String action);
    }

    public Z7BroadcastReceiverHelper(Context context, Receiver receiver) {
        mContext = context;
        mReceiver = receiver;
    }

    private BroadcastReceiver mOngoingReceiver = null;

    /**
     * The receiver is created lazily and reused on later calls. Only CONNECTIVITY_ACTION is
     * filtered, so the other Receiver callbacks never come from this registration.
     */
    public void registerForOngoingEvents() {
        if (mOngoingReceiver == null) {
            mOngoingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Z7Logger.v(TAG, "onReceive(): " + intent);
                    String action = intent.getAction();

                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        // The active network is queried at delivery time through the helper's own
                        // context rather than read from the intent extras.
                        ConnectivityManager cm = ((ConnectivityManager) mContext
                                .getSystemService(Context.CONNECTIVITY_SERVICE));

                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                        // A non-null network of any type other than mobile or wifi is dropped
                        // silently. A null network means no active network and is reported as
                        // NOT_CONNECTED.
                        if (networkInfo != null) {
                            // only mobile and wifi networks are reported
                            if (Network.isMobileOrWifiNetwork(networkInfo)) {
                                mReceiver.onConnectionEvent(networkInfo
                                                .isConnected(), Network.ConnectionType.getType(networkInfo));
                            }
                        } else {
                            mReceiver.onConnectionEvent(false, Network.ConnectionType.NOT_CONNECTED); // no active network
                        }
                    }
                }
            };
        }

        mContext.registerReceiver(mOngoingReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Clearing the field lets a later registerForOngoingEvents build a fresh receiver. Calling
     * this while nothing is registered does nothing.
     */
    public void unregisterForOngoingEvents() {
        if (mOngoingReceiver != null) {
            mContext.unregisterReceiver(mOngoingReceiver);
            mOngoingReceiver = null;
        }
    }

    private BroadcastReceiver mStorageReceiver = null;

    /**
     * Unregistering first keeps at most one storage receiver registered. This is called from
     * inside onReceive, so the delivering receiver removes itself and a new one takes its place.
     */
    private void initStorageReceiver() {
        unregisterStorageReceiver();

        mStorageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // For example, an OK event reports true and then re-registers for LOW only, so a
                // second OK cannot arrive before the next LOW.
                if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                    mReceiver.onStorageEvent(true);
                    // we only wait for the next low-storage event
                    registerForStorageLow();
                } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
                    mReceiver.onStorageEvent(false);
                    // we only wait on next ok when on low
                    registerForStorageOk();
                }
            }
        };
    }

    public void registerForStorageLow() {
        initStorageReceiver();

        // now register
        mContext.registerReceiver(mStorageReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
    }

    public void registerForStorageOk() {
        initStorageReceiver();

        // now register
        mContext.registerReceiver(mStorageReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_OK));
    }

    public void unregisterStorageReceiver() {
        if (mStorageReceiver != null) {
            mContext.unregisterReceiver(mStorageReceiver);
            mStorageReceiver = null;
        }
    }

    private BroadcastReceiver mBatteryReceiver = null;

    /**
     * Follows the same replace-then-register pattern as the storage receiver.
     */
    private void initBatteryReceiver() {
        unregisterBatteryReceiver();

        mBatteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Actions that match none of the branches below are reported as OK.
                boolean batteryOK = true;

                if(Intent.ACTION_BATTERY_OKAY.equals(action) ||
                   Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    batteryOK = true;
                } else if(Intent.ACTION_BATTERY_LOW.equals(action)) {
                    batteryOK = false;
                } else if(Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Missing extras default to 0, so a missing level yields a charge of 0, which
                    // counts as not OK unless the status is charging.
                    int status = intent.getIntExtra("status", 0);
                    int charge = intent.getIntExtra("level", 0);
                    int scale =  intent.getIntExtra("scale", 0);
                    // The level is scaled to a percentage: level 12 on scale 80 gives 1200/80 =
                    // 15, which is OK. With scale 0 the raw level is compared with 15 unchanged.
                    if(scale > 0) {
                        charge = (charge * 100) / scale;
                    }
                    // if the status is charging or we have at least 15% we regard battery as OK, otherwise we regard it as not OK
                    batteryOK = (charge >= 15 || status == BatteryManager.BATTERY_STATUS_CHARGING);
                }

                // switch to waiting for the opposite event only when the receiver accepts the new state
                if(mReceiver.onBatteryEvent(batteryOK)) {
                    if(batteryOK) {
                        registerForBatteryLow();
                    } else {
                        registerForBatteryOk();
                    }
                }
            }
        };
    }

    /**
     * Used as the starting point: the first event decides whether the helper moves to listening
     * for LOW or for OKAY/POWER_CONNECTED.
     */
    public void registerForBatteryChanged() {
        initBatteryReceiver();
        mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void registerForBatteryLow() {
        initBatteryReceiver();
        mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }

    public void registerForBatteryOk() {
        initBatteryReceiver();
        // now register
        mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        // Both filters point at the same receiver object, so either action triggers it, and one
        // unregisterReceiver call removes both registrations.
        mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }

    public void unregisterBatteryReceiver() {
        if (mBatteryReceiver != null) {
            mContext.unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
    }

    private BroadcastReceiver mMediaReceiver = null;

    private void initMediaReceiver() {
        unregisterForMediaEvents();

        mMediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReceiver.onMediaEvent(intent.getAction());
            }
        };
    }

    /**
     * MEDIA_BUTTON uses a filter without a data scheme. The removal actions need the file scheme,
     * because an IntentFilter with no scheme does not match intents that carry file data.
     */
    public void registerForMediaRemovedEvents() {
        initMediaReceiver();

        mContext.registerReceiver(mMediaReceiver, fileFilter(Intent.ACTION_MEDIA_BAD_REMOVAL));
        mContext.registerReceiver(mMediaReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        mContext.registerReceiver(mMediaReceiver, fileFilter(Intent.ACTION_MEDIA_EJECT));
        mContext.registerReceiver(mMediaReceiver, fileFilter(Intent.ACTION_MEDIA_REMOVED));
    }

    public void registerForMediaOkEvents() {
        initMediaReceiver();

        mContext.registerReceiver(mMediaReceiver, fileFilter(Intent.ACTION_MEDIA_MOUNTED));
    }

    public void unregisterForMediaEvents() {
        if (mMediaReceiver != null) {
            mContext.unregisterReceiver(mMediaReceiver);
            mMediaReceiver = null;
        }
    }

    /**
     * Adds the "file" scheme so the filter matches storage-media intents whose data is a file
     * path.
     */
    private static IntentFilter fileFilter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme("file");
        return filter;
    }

    /**
     * Counts TYPE_MOBILE and the type that the inline comment names as WiMAX as mobile. Any other
     * type returns false.
     */
    private static boolean isMobileNetworkConnection(NetworkInfo networkInfo) {
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case 6: // ConnectivityManager.TYPE_WIMAX
                return true;
            default:
                return false;
        }
    }
}
