package utilities.ImageCropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the image cropper library's entry point (the library is not served here): a
 * builder that starts CropImageActivity for a result, and the reading of that result. The activity
 * lets the user pick a picture (gallery or camera), crops it to the asked aspect ratio and hands
 * back the file of the cropped picture.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT";
    static final String EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result that CropImageActivity handed back, or null when there is none. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null || !(data.hasExtra(EXTRA_RESULT_URI) || data.hasExtra(EXTRA_RESULT_ERROR))) {
            return null;
        }
        return new CropImageView.CropResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    /** The crop options, carried to CropImageActivity as intent extras. */
    public static final class ActivityBuilder {
        final Intent options = new Intent();

        ActivityBuilder() {
        }

        /** Guidelines belong to the crop window drawn over the picture, which this stand-in has not. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putExtra(CropImageActivity.EXTRA_ASPECT_X, aspectRatioX);
            options.putExtra(CropImageActivity.EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            options.putExtra(CropImageActivity.EXTRA_QUALITY, quality);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            options.putExtra(CropImageActivity.EXTRA_FORMAT, format.name());
            return this;
        }

        /** Starts the cropper; the activity gets the result in onActivityResult (request 203). */
        public void start(Activity activity) {
            activity.startActivityForResult(intent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        /** Starts the cropper; the fragment gets the result in onActivityResult (request 203). */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(intent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        Intent intent(Context context) {
            // No option is checked here. The library validates options when it builds this intent
            // and throws IllegalArgumentException for, say, a ratio of zero or a quality outside 0
            // to 100. Here a zero ratio simply leaves the picture uncropped.
            return new Intent(options).setClass(context, CropImageActivity.class);
        }
    }
}
