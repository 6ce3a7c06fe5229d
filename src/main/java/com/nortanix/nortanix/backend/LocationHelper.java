package com.nortanix.nortanix.backend;

import android.location.Location;

import com.nortanix.nortanix.services.LocationService;

import java.util.Locale;

public class LocationHelper {

    /**
     * The gateway's last location as "latitude,longitude" in degrees, for the alert of the band
     * with this key (a band is near the gateway that hears it). LocationService holds the last
     * fix; refreshLocation returns it and asks for updates again. Null while the service has not
     * started or has no fix yet.
     */
    public static String getGatewayLocation(String key) {
        LocationService service = LocationService.instance;
        Location location = service == null ? null : service.refreshLocation();
        if (location == null) {
            return null;
        }
        return String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
    }
}
