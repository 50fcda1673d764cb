// Stands in for Google Play services' GooglePlayServicesRepairableException (not served here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
