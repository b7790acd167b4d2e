/*
 * Scans a code with the camera and sends its raw value as the check-in for the order cached in
 * AppMediator.lastOrder. onCreate loads that order before building the views, because initViews
 * only sets the check-in text and the scanning layout when an order exists. Each onResume checks
 * camera permission. Once permission is granted, startScanner either restarts the existing camera
 * on a live surface or builds the detector, the camera source and the surface callback. The first
 * detection is handed to the UI thread, which checks in, vibrates, releases the camera and
 * finishes the activity. surfaceReady and orderScanned are shared between the surface callback,
 * the detector and the lifecycle methods.
 */
package menu.quor.order.scanqrcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.io.IOException;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.Barcode;
import garteto.BarcodeDetector;
import garteto.BaseActivity;
import garteto.CameraSource;
import androidx.core.content.ContextCompat;
import garteto.Detector;
import garteto.EditTextStyler;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.Order;
import androidx.core.app.ActivityCompat;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.Utilities;

public class ScannedBarcodeActivity extends BaseActivity {

    public LinearLayout permissionsLayout;
    public TextView instructionsText;
    public TextView errorText;

    public RelativeLayout permissionsRelativeLayout;

    public ImageView overlayImage;

    /**
     * Set by the first handled detection. Detections already queued then see it and do nothing, so
     * the check-in is sent once.
     */
    public boolean orderScanned = false;
    /**
     * Stays true after the first request so later resumes do not ask again. The permission dialog
     * itself pauses and resumes the activity.
     */
    public boolean permissionRequested = false;

    /**
     * Request code used by both permission requests and matched in onRequestPermissionsResult.
     * Results with any other code are ignored.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 201;
    public Order order;
    public BarcodeDetector barcodeDetector;

    public String scannedValue = "";

    public SurfaceView cameraSurface;
    public CameraSource cameraSource;
    /**
     * True from surfaceCreated to surfaceDestroyed. A pause that leaves the surface standing brings
     * no new surfaceCreated, so the resume starts the stopped camera itself.
     */
    public boolean surfaceReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_barcode);

        orderScanned = false;

        // loading the cached order
        try {
            // Any exception in the lookup is only logged. order then stays null and the screen
            // still builds its views, without check-in text.
            AppMediator.getInstance();
            order = AppMediator.lastOrder;
            // if order is not found then show error toast
            if (order == null) {
                Utilities.showErrorToast("Order not found");
            }
        } catch (Exception ex) {
            Log.d("Barcode Scanner", "CRASH - " + ex.getMessage());
        }

        initViews();

        // styling
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));
        EditTextStyler.styleButton(permissionsLayout);

        initWindow();
    }

    public void initWindow() {
        AccessibilityUtils.isAccessibilityEnabled(getApplicationContext());
    }

    public final void initViews() {
        instructionsText = (TextView) findViewById(R.id.txtInstructions);
        cameraSurface = (SurfaceView) findViewById(R.id.surfaceView);
        errorText = (TextView) findViewById(R.id.txtError);
        permissionsLayout = (LinearLayout) findViewById(R.id.permissionsLinearLayout);
        permissionsRelativeLayout = (RelativeLayout) findViewById(R.id.permissionsRelativeLayout);
        overlayImage = (ImageView) findViewById(R.id.imgOverlay);

        // The settings tap is wired before the order check, so it works even when no order was
        // found.
        permissionsLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppSettings();
                    }
                }
        );

        // Without an order no instruction text is set and showScanning is skipped here.
        if (order == null) { return; }

        String text = "You must \"Check In\" when you arrive before your order will be prepared. If you do not check in, your order will be cancelled & refunded.";

        // A location found by the order's locationid supplies its own check-in text. A null lookup
        // keeps the default text above.
        Location2 loc = LocationRepository.getLocation(order.locationid);

        if (loc != null) {
            text = Location2.getCheckInRequiredText(loc);
        }

        instructionsText.setText(text);
        showScanning();
    }

    public final void showScanning() {
        permissionsRelativeLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        overlayImage.setVisibility(View.VISIBLE);

        instructionsText.setVisibility(View.VISIBLE);
    }

    public final void showPermissionDenied() {
        permissionsRelativeLayout.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        overlayImage.setVisibility(View.GONE);

        instructionsText.setVisibility(View.VISIBLE);
    }

    /**
     * Callers run this only once camera permission is granted. When the surface already exists,
     * the camera stopped in onPause is restarted on it and nothing new is built. Otherwise a fresh
     * detector and camera source are built, and the camera starts once the surface callback
     * reports the surface as created.
     */
    public final void startScanner() {

        showScanning();

        if (surfaceReady) {
            try {
                cameraSource.start(cameraSurface.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
                Utilities.showErrorToast("The camera could not be started.");
            }
            return;
        }

        // 0 requests all barcode formats
        barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(0)
                        .build();

        // Builds the camera source that feeds frames to barcodeDetector, asking for a 1920x1080
        // preview with autofocus.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();


        cameraSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                try {

                    int cameraResult = ContextCompat.checkSelfPermission(ScannedBarcodeActivity.this,
                            Manifest.permission.CAMERA);

                    // The surface can appear while permission is missing, so permission is checked
                    // again here. When it is missing it is requested, and the answer arrives in
                    // onRequestPermissionsResult.
                    if (cameraResult == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraSurface.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(ScannedBarcodeActivity.this,
                                new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                    Utilities.showErrorToast("The camera could not be started.");
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clearing the flag makes the next startScanner build a new detector and camera
                // source instead of starting this released one.
                surfaceReady = false;
                cameraSource.release();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    // The work is posted to a view so that it runs on the UI thread, where the
                    // views and orderScanned are touched.
                    instructionsText.post(new Runnable() {
                        @Override
                        public void run() {

                            // Several frames can each post a runnable before finish takes effect.
                            // For example, with three runnables queued, the first sets
                            // orderScanned and the other two skip.
                            if (!orderScanned) {
                                // Only the first item of the detected set is used when several
                                // codes are in view.
                                scannedValue = barcodes.valueAt(0).rawValue;

                                // Without a cached order ("Order not found") there is nothing
                                // to check in, and the scan only ends the screen.
                                if (order != null) {
                                    ServerApi api = new ServerApi(null);
                                    api.checkInOrder(order.orderid, scannedValue);
                                }
                                vibrate();
                                orderScanned = true;
                                // Releases the camera and closes the screen; the surface teardown
                                // that follows also calls release.
                                cameraSource.release();

                                finish();
                            }

                        }
                    });
                }
            }
        });
    }


    /**
     * Closes this screen and opens a new instance of it. Before starting it, the user's last_order
     * is put into AppMediator.lastOrder so the new onCreate loads it. With no last order the
     * screen only closes, and exceptions from starting are swallowed.
     */
    public void returnToScanner() {
        Intent intent;
        finish();
        intent = new Intent(ScannedBarcodeActivity.this, ScannedBarcodeActivity.class);
        Order lastOrder = AppMediator.getInstance().getUser().last_order;

        if (lastOrder != null) {
            try {
                AppMediator.getInstance();
                AppMediator.lastOrder = lastOrder;
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs on every resume. With permission it starts scanning. Without it, it requests once per
     * activity instance, and later resumes leave the screen as it is.
     */
    public final void checkCameraPermission() {
        try {
            int cameraResult = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);

            if (cameraResult == PackageManager.PERMISSION_GRANTED) {
                startScanner();
            } else if (!permissionRequested) {
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == RC_HANDLE_CAMERA_PERM) {
            // An interrupted request delivers empty results, which count as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant the activity restarts itself through returnToScanner, and the new
                // instance starts scanning from its own onResume. A denial shows the panel whose
                // tap opens the app settings.
                returnToScanner();
                showScanning();
            } else {
                showPermissionDenied();
            }
        }
    }

    public void openAppSettings() {
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Targets the system details page for this app's package, where camera permission can be
        // granted by hand.
        myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(myAppSettings);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkCameraPermission();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only stops the camera; releasing is left to surfaceDestroyed. The null check covers a
        // pause before startScanner has ever run, such as while permission is still pending.
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public final void vibrate() {
        try {
            // Haptic feedback on the root layout. A failure is only logged, so the scan still goes
            // on to finish.
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainParentRelativeLayout);
            Utilities.performHapticFeedback(this, layout);
        } catch (Exception ex) {
            Log.d("Crash", "Vibrate + " + ex.getMessage());
        }
    }
}
