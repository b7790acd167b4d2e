package garteto;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationRequest;

import singletons.MyApplication;

/**
 * Stand-in for the push-notification service (and the device position it reports), which needs
 * Google Play services: registration is only logged. The position is the last fix of the fused
 * location stand-in (0,0 until one is handed in); each fix is broadcast as
 * notification_gps_updated, so the home list sorts by distance.
 */
public class PushManager {
    private static final PushManager instance = new PushManager();
    private double latitude;
    private double longitude;
    private LocationListener positionListener;

    public static PushManager getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        Log.d("PushManager", "push service not available here");
        if (positionListener != null) return;
        positionListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent("notification_gps_updated"));
            }
        };
        LocationServices.FusedLocationApi.requestLocationUpdates(null, new LocationRequest(), positionListener);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
