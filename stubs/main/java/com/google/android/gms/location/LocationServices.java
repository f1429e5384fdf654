// Stand-in for com.google.android.gms.location.LocationServices of Google Play services location
// (play-services-location 17). Its clients work on Android's LocationManager instead of Google Play
// services.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
