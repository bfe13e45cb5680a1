// Stand-in for Play services' FusedLocationProviderApi: relays to android.location.LocationManager
// (GPS_PROVIDER) of the client's context, so the host's location drives it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, Relay> relays = new HashMap<>();

    /** Hands each fix on while the client stays connected; a fix after disconnect ends the relay. */
    private final class Relay implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;

        Relay(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (client.isConnected()) {
                listener.onLocationChanged(location);
            } else {
                relays.remove(listener, this);
                locationManager(client).removeUpdates(this);
            }
        }
    }

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** Fixes come on the calling thread's looper; a second request for a listener replaces the first. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // Works without a connected client and returns nothing, whereas the library throws
        // IllegalStateException before connection and returns a PendingResult.
        removeLocationUpdates(client, listener);
        Relay relay = new Relay(client, listener);
        relays.put(listener, relay);
        // Only fastestInterval and smallestDisplacement reach LocationManager; interval, priority
        // and maxWaitTime are ignored.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.fastestInterval, request.smallestDisplacement, relay);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Relay relay = relays.remove(listener);
        if (relay != null) {
            locationManager(relay.client).removeUpdates(relay);
        }
    }
}
