package garteto;

/** Stand-in for the Google Maps marker icons (see GoogleMap): the default pin in a hue (0..360). */
public class BitmapDescriptorFactory {

    public static class BitmapDescriptor {
        final float hue;

        BitmapDescriptor(float hue) {
            this.hue = hue;
        }
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        // No range check, where the Maps class rejects a hue outside 0 to 360.
        return new BitmapDescriptor(hue);
    }
}
