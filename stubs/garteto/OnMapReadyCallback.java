package garteto;

/** Stand-in for the Google Maps ready callback (see GoogleMap): the map can take markers now. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
