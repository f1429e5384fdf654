// Stand-in for com.google.android.gms.location.LocationCallback of Google's location library
// (version 17).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
