// Stand-in for com.google.android.gms.location.GeofencingClient of Google's location library
// (version 17). Exits are worked out from the fixes of Android's LocationManager (GPS and network
// providers, on the main looper): a fix outside a geofence's circle after one inside is an exit.
// The state before the first fix comes from the newest last known fix, if any. The SDK asks for
// exits only, so enters are not reported. For each exit the geofence asks for, the PendingIntent is
// sent with the triggering fix, which GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingClient {

    /** Shared by all clients, as the device's one geofencing service is. */
    private static final List<Registration> registrations = new ArrayList<>();

    private final Context context;
    private final LocationManager locationManager;

    public GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        Location last = lastKnownLocation();
        List<Registration> added = new ArrayList<>();
        synchronized (registrations) {
            for (Geofence geofence : request.geofences) {
                Registration registration = new Registration(geofence, pendingIntent);
                registrations.add(registration);
                added.add(registration);
            }
        }
        for (Registration registration : added) {
            if (last != null) registration.onLocation(last);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 0L, 0f, registration, Looper.getMainLooper());
                }
            }
        }
        return new Task<>();
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (registrations) {
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                Registration registration = iterator.next();
                if (registration.pendingIntent.equals(pendingIntent)) {
                    locationManager.removeUpdates(registration);
                    iterator.remove();
                }
            }
        }
        return new Task<>();
    }

    @SuppressLint("MissingPermission")
    private Location lastKnownLocation() {
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    private final class Registration implements android.location.LocationListener {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        boolean inside;

        Registration(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }

        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        void onLocation(Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(geofence.latitude, geofence.longitude,
                    location.getLatitude(), location.getLongitude(), distance);
            boolean wasInside = inside;
            inside = distance[0] <= geofence.radius;
            if (wasInside && !inside && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                send(location);
            }
        }

        private void send(Location location) {
            Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
