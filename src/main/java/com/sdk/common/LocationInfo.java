/*
 * Copies latitude, longitude, time and provider from an Android Location into a plain value object
 * when it is built. Later changes to the Location are not reflected.
 */
package com.sdk.common;

import android.location.Location;
import android.location.LocationManager;

public class LocationInfo {
    private double lastLatitude;
    private double lastLongitude;
    private long time;

    enum ProviderInfo {
        FROM_NETWORK,
        FROM_GPS,
    }

    private ProviderInfo providerInfo;

    public LocationInfo(Location location) {
        lastLatitude = location.getLatitude();
        lastLongitude = location.getLongitude();
        // Converts milliseconds to whole seconds by integer division, so 1500 ms becomes 1.
        time = location.getTime() / 1000;
        // Only the network provider maps to FROM_NETWORK; every other provider name is reported as
        // FROM_GPS.
        if (location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
            providerInfo = ProviderInfo.FROM_NETWORK;
        } else {
            providerInfo = ProviderInfo.FROM_GPS;
        }
    }

    public double getLastLatitude() {
        return lastLatitude;
    }

    public double getLastLongitude() {
        return lastLongitude;
    }

    public long getTime() {
        return time;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }
}
