// Stand-in for com.google.android.gms.location.LocationServices of Google's location library
// (version 17). Its clients work on Android's LocationManager instead of Google's services.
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
