/*
 * Clears stored upgrade state once the running build has the latest upgrade version.
 * resetUpgradeConfigurationIfAlreadyUpgraded normalizes the stored latest version, compares it
 * part by part with BuildInfo.BUILD_VERSION, and on a match resets both the active and latest
 * fields. The reset methods store type -1, an empty version, and zero ids, sizes and byte counts.
 */
package com.pelvitec.Z7.common;

import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.StringTokenizer;

public class UpgradeUtility {

	private static final String TAG = "UpgradeUtility";

    /*
     * Converts a version of the form "a.b.c [d]" to "a.b.c.d".
     */
    private static String normalizeUpgradeVersion (
            String fullUpgradeVersion) {
        // An empty string is returned unchanged.
        int vsnLen = fullUpgradeVersion.length();
        if (vsnLen > 0) {
            final char lastChar = fullUpgradeVersion.charAt(vsnLen - 1);
            if (lastChar == ']') {
                int pos = fullUpgradeVersion.indexOf(" [");
                // For example, "28.49.9884 [3]" becomes "28.49.9884.3", and parseInt drops leading
                // zeros, so "[03]" also gives 3.
                if (pos < vsnLen - 1) {
                    fullUpgradeVersion = fullUpgradeVersion.substring(0, pos) +
                                    "." + Integer.parseInt(fullUpgradeVersion.substring(pos+2, vsnLen-1));
                }
            }
        }
        return fullUpgradeVersion;
    }

    /*
     * What is the numeric comparison between the given versions?
     * @param version1 The first version to compare
     * @param version2 The second version to compare
     *
     * @return -1 for "version1 < version2"; 0 for "version1 == version2";
     *                           1 for "version1 > version2"
     */
    private static int compareVersionStrings(String version1, String version2)
                    throws NumberFormatException {
        int intergerVersionComparison =  0;

        // Both strings are split on dots and compared token by token as integers, and a side with
        // no tokens left counts as 0, so "1.2" equals "1.2.0". A non-numeric token throws
        // NumberFormatException.
        final StringTokenizer st1 = new StringTokenizer(version1, ".");
        final StringTokenizer st2 = new StringTokenizer(version2, ".");
        boolean more1, more2;
        while ( true ) {
            more1 = st1.hasMoreTokens();
            more2 = st2.hasMoreTokens();

            if ( ! more1 && ! more2 ) {
                break;
            }

            final int n1 = more1 ? Integer.parseInt(st1.nextToken()) : 0;
            final int n2 = more2 ? Integer.parseInt(st2.nextToken()) : 0;
            // The first unequal pair decides the result; for example, "28.49.9884.3" against
            // "28.49.9885" stops at the third token with 9884 < 9885 and returns -1.
            if ( n1 < n2 ) {
                intergerVersionComparison = -1;
                break;
            } else if ( n1 > n2 ) {
                intergerVersionComparison = 1;
                break;
            }
        }

        return intergerVersionComparison;
    }

    public static void resetUpgradeConfigurationIfAlreadyUpgraded(UpgradeConfiguration upgradeConfiguration) {
        String latestUpgradeVersion = upgradeConfiguration.getLatestUpgradeVersion();
        String activeUpgradeVersion = upgradeConfiguration.getActiveUpgradeVersion();
        int latestUpgradeType = upgradeConfiguration.getLatestUpgradeType();
        int activeUpgradeType = upgradeConfiguration.getActiveUpgradeType();

        Z7Logger.d(TAG, "clearUpgradePrefs binVer: " + BuildInfo.BUILD_VERSION +
                ", LATEST Upgd: " + latestUpgradeVersion + ":" + latestUpgradeType +
                ", ACTIVE Upgd: " + activeUpgradeVersion + ":" + activeUpgradeType);
        // -1 is the type the reset methods store, so a cleared configuration is left alone, and
        // any NumberFormatException from the comparison propagates to the caller.
        if (latestUpgradeType != -1 &&
                compareVersionStrings(normalizeUpgradeVersion(latestUpgradeVersion),
                        BuildInfo.BUILD_VERSION) == 0) {
            resetUpgradeConfiguration(upgradeConfiguration);
            Z7Logger.d(TAG, "clearUpgradePrefs cleared ACTIVE upgrade pref data");
        } else {
            Z7Logger.d(TAG, "latest upgrade version != currentBinaryVersion");
        }
    }

    public static void resetUpgradeConfiguration(UpgradeConfiguration upgradeConfiguration) {
        resetActiveUpgradeConfiguration(upgradeConfiguration);
        resetLatestUpgradeConfiguration(upgradeConfiguration);
    }

    public static void resetActiveUpgradeConfiguration(UpgradeConfiguration upgradeConfiguration) {
        upgradeConfiguration.setActiveUpgradeDownloadedBytes(0);
        upgradeConfiguration.setActiveUpgradeResourceId(0L);
        upgradeConfiguration.setActiveUpgradeTotalSize(0);
        // This resets the type to the -1 value that resetUpgradeConfigurationIfAlreadyUpgraded
        // tests for.
        upgradeConfiguration.setActiveUpgradeType(-1);
        upgradeConfiguration.setActiveUpgradeVersion("");
    }

    public static void resetLatestUpgradeConfiguration(UpgradeConfiguration upgradeConfiguration) {
        upgradeConfiguration.setLatestUpgradeResourceId(0L);
        upgradeConfiguration.setLatestUpgradeType(-1);
        upgradeConfiguration.setLatestUpgradeVersion("");
    }

}
