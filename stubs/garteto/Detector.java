/*
 * Stand-in for the vision library's detector (it needs Google Play services, which this machine
 * lacks): hands what the camera stand-in (CameraSource) saw to the app's processor. Only the members
 * the app calls.
 */
package garteto;

import android.util.SparseArray;

public class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Hands the items found in a frame to the processor. */
    public void receiveFrame(SparseArray<T> items) {
        // Takes found items as given; the vision library's receiveFrame takes a Frame and runs
        // detection on it.
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(items));
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
        }
        processor = null;
    }
}
