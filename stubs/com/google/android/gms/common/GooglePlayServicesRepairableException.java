// Stand-in for Google Play services' exception of the same name (an ad service, not rebuilt here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
