package garteto;

import android.location.Location;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for fused location (it needs Google Play services, which this machine lacks): there is
 * no position source here, so a test or the start command hands one in with setMockLocation, and
 * every listener that asked for updates gets it, as it would get a fix.
 */
public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final List<LocationListener> listeners = new ArrayList<>();
        private Location lastLocation;

        /**
         * Ignores the client and request settings and hands any last fix straight to the new
         * listener, where fused location delivers fixes later.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            listeners.add(listener);
            if (lastLocation != null) listener.onLocationChanged(lastLocation);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            listeners.remove(listener);
        }

        public void setMockLocation(GoogleApiClient client, Location location) {
            lastLocation = location;
            for (LocationListener listener : new ArrayList<>(listeners)) listener.onLocationChanged(location);
        }
    }
}
