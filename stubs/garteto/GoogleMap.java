package garteto;

import android.widget.LinearLayout;

/**
 * Stand-in for the Google Maps map (maps need Google Play services, which this machine lacks): it
 * keeps the markers as rows of the map fragment's view. Tapping a row is a marker tap; when the
 * listener leaves it to the map, the marker's info window (its snippet) opens, and a tap on an open
 * info window is an info-window tap. Camera moves are ignored.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final LinearLayout view;
    Marker infoWindowMarker;
    OnMarkerClickListener markerClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    boolean myLocationEnabled;

    public GoogleMap(LinearLayout view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        view.addView(marker.row);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Only keeps the flag: nothing is drawn and no permission is checked, while Google Maps throws
     * SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdateFactory.CameraUpdate update) {
    }

    void tap(Marker marker) {
        if (marker.isInfoWindowShown()) {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        } else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }
}
