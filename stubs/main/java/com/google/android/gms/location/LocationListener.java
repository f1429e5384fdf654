// Stand-in for com.google.android.gms.location.LocationListener of Google's location library
// (version 17).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
