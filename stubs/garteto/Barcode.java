/*
 * Stand-in for the vision library's barcode (it needs Google Play services, which this machine
 * lacks): the code's text, as the camera stand-in (CameraSource) was given it.
 */
package garteto;

public class Barcode {

    /**
     * Only the raw text; the vision library's barcode also holds format, display value and corner
     * points.
     */
    public final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
