package garteto;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for the Google Maps marker options (see GoogleMap): what a new marker shows. */
public class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptorFactory.BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptorFactory.BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
