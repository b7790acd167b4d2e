package utilities.ImageCropper;

import android.net.Uri;

/**
 * Stand-in for the image cropper library's view (not served here): only the types its callers
 * name, the guideline modes and the crop result. The cropping is done by CropImageActivity.
 */
public final class CropImageView {

    /**
     * Unlike the library's view, this class is no View and cannot be created.
     */
    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /** The file of the cropped picture, or the error that stopped the crop. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
