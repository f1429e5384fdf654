// Stand-in for com.google.android.gms.location.GeofencingEvent of Google's location library
// (version 17): reads the transition broadcast GeofencingClient sends.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public class GeofencingEvent {

    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final Location triggeringLocation;

    private GeofencingEvent(Location triggeringLocation) {
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        // A null intent gives an event without a location here; the library returns null.
        return new GeofencingEvent(intent == null ? null : (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
