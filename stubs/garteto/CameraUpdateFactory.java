package garteto;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for the Google Maps camera moves (see GoogleMap), which the map ignores. */
public class CameraUpdateFactory {

    public static class CameraUpdate {
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate();
    }
}
