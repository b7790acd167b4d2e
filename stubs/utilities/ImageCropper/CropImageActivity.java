package utilities.ImageCropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the image cropper library's crop screen (not served here). It asks for a picture
 * (gallery or camera), crops the largest centred part of the asked aspect ratio, writes it in the
 * asked format and quality to the app's cache, and returns its file. Without a crop window the user
 * cannot move the crop; a cancelled pick cancels the crop.
 */
public class CropImageActivity extends Activity {

    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_QUALITY = "quality";
    static final String EXTRA_FORMAT = "format";
    static final int PICK_IMAGE_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            Intent chooser = Intent.createChooser(gallery, "Select source");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            startActivityForResult(chooser, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        try {
            // The gallery answers with the picture's Uri, the camera with a picture in "data".
            Bitmap picked = data.getData() != null
                    ? MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData())
                    : (Bitmap) data.getParcelableExtra("data");
            // The picture is used as decoded, with no turn for its EXIF orientation, which the
            // library applies. A camera shot also arrives only as the small thumbnail in "data",
            // while the library has the camera write a full-size file.
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(save(crop(picked))));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    /** The largest centred part of the picture with the asked aspect ratio (all of it when none is asked). */
    Bitmap crop(Bitmap picture) {
        int ratioX = getIntent().getIntExtra(EXTRA_ASPECT_X, 0);
        int ratioY = getIntent().getIntExtra(EXTRA_ASPECT_Y, 0);
        if (ratioX <= 0 || ratioY <= 0) {
            return picture;
        }
        int width = Math.min(picture.getWidth(), picture.getHeight() * ratioX / ratioY);
        int height = Math.min(picture.getHeight(), picture.getWidth() * ratioY / ratioX);
        return Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
    }

    File save(Bitmap cropped) throws IOException {
        String formatName = getIntent().getStringExtra(EXTRA_FORMAT);
        Bitmap.CompressFormat format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
        // Every crop writes the same file name, so each crop replaces the last one, whereas the
        // library makes a fresh temporary file each time.
        File file = new File(getCacheDir(), "cropped." + format.name().toLowerCase());
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(format, getIntent().getIntExtra(EXTRA_QUALITY, 90), out);
        }
        return file;
    }
}
