/*
 * Maps the platform's active-network information onto three connection categories and answers
 * simple connectivity questions from them. ConnectionType.getType is the single classifier;
 * isNetworkValid, isRoaming and the three NetworkInfo predicates all reduce to comparing its
 * result.
 */
package com.pelvitec.Z7.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {
    public enum ConnectionType {
        NOT_CONNECTED, WIFI, MOBILE;

        /**
         * A null NetworkInfo (no active network) and any type other than wifi, mobile or WiMAX,
         * such as ethernet or bluetooth, fall to NOT_CONNECTED.
         */
        public static ConnectionType getType(NetworkInfo networkInfo) {
            if (networkInfo == null) {
                return NOT_CONNECTED;
            }

            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_WIMAX:
                    return MOBILE;
                default:
                    return NOT_CONNECTED;
            }
        }
    }

	/**
	 * Judges only the type of the active network, so any wifi, mobile or WiMAX network counts as
	 * valid.
	 */
	public static final boolean isNetworkValid(Context ctx) {
		ConnectivityManager cn = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cn.getActiveNetworkInfo();		
		return (ConnectionType.getType(ni) != ConnectionType.NOT_CONNECTED);
	}
	
	public static final boolean isRoaming(Context ctx) {
		ConnectivityManager cn = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cn.getActiveNetworkInfo();        
        // The null check comes first so isRoaming is never called on a missing network, and
        // roaming is reported only for mobile-category connections.
        return ((ni != null) && isMobileNetworkConnection(ni) && ni.isRoaming());
	}

    public static boolean isMobileNetworkConnection(NetworkInfo networkInfo) {
        return (ConnectionType.getType(networkInfo) == ConnectionType.MOBILE);
    }

    public static boolean isWifiNetworkConnection(NetworkInfo networkInfo) {
        return (ConnectionType.getType(networkInfo) == ConnectionType.WIFI);
    }

    public static boolean isMobileOrWifiNetwork(NetworkInfo networkInfo) {
        return Network.isMobileNetworkConnection(networkInfo) ||
                Network.isWifiNetworkConnection(networkInfo);
    }

}
