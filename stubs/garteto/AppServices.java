package garteto;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the third-party services the app starts at launch (push, crash reporting,
 * analytics SDKs), which cannot run here: it only logs that they were asked to start.
 */
public class AppServices {

    public static void init(Context context) {
        Log.d("AppServices", "third-party services not available here; nothing started");
    }
}
