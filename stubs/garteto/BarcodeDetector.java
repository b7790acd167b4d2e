/*
 * Stand-in for the vision library's barcode detector (it needs Google Play services, which this
 * machine lacks): turns a code the camera stand-in (CameraSource) was given into one Barcode for the
 * processor. Only the members the app calls.
 */
package garteto;

import android.content.Context;
import android.util.SparseArray;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    /** A code in front of the camera. */
    public void detect(String rawValue) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        barcodes.put(0, new Barcode(rawValue));
        receiveFrame(barcodes);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Every format is read (the app asks for 0, all formats). */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
