package garteto;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the push-notification service (and the device position it reports), which needs
 * Google Play services: registration is only logged, and the position stays 0,0 (unknown), so
 * the home list keeps its own order.
 */
public class PushManager {
    private static final PushManager instance = new PushManager();
    private double latitude;
    private double longitude;

    public static PushManager getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        Log.d("PushManager", "push service not available here");
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
