/*
 * Answers questions about the default locale (right-to-left layout, US country) and whether the
 * network or GPS location provider is on. Both location checks go through one private helper that
 * asks the LocationManager.
 */
package com.nortanix.nortanix.util;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;

import java.util.Locale;

public class LocaleHelper {

    public static boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isUsLocale() {
        // Only country codes are compared, so any language paired with country US matches.
        return Locale.US.getCountry().equals(Locale.getDefault().getCountry());
    }

    public static boolean isNetworkEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isGpsEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A device without a location service reports the provider as disabled instead of
        // throwing.
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }
}
