package garteto;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for the Google Maps camera moves (see GoogleMap): where to look, and how close. */
public class CameraUpdateFactory {

    public static class CameraUpdate {
        public final LatLng target;
        public final float zoom;

        CameraUpdate(LatLng target, float zoom) {
            this.target = target;
            this.zoom = zoom;
        }
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
