/*
 * Stand-in for the vision library's camera source (the camera and its detector need Google Play
 * services, which this machine lacks): no picture is taken. A code that a test or the start command
 * puts in front of the camera (showCode, or -Dcamera.code=CODE) is handed to the detector of the
 * camera that runs, or of the next one started. Only the members the app calls.
 */
package garteto;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private static CameraSource runningCamera;
    private static String waitingCode = System.getProperty("camera.code");

    private final BarcodeDetector detector;

    private CameraSource(BarcodeDetector detector) {
        this.detector = detector;
    }

    /** Puts a code in front of the camera. */
    public static void showCode(String rawValue) {
        if (runningCamera != null) {
            runningCamera.detector.detect(rawValue);
        } else {
            waitingCode = rawValue;
        }
    }

    /**
     * Opens no camera and never throws, so it works without the camera permission that the vision
     * library's start needs.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        runningCamera = this;
        if (waitingCode != null) {
            String code = waitingCode;
            waitingCode = null;
            detector.detect(code);
        }
        return this;
    }

    public void stop() {
        if (runningCamera == this) {
            runningCamera = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final BarcodeDetector detector;

        public Builder(Context context, BarcodeDetector detector) {
            this.detector = detector;
        }

        /**
         * Ignored, as is autofocus below, since no picture is taken.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
