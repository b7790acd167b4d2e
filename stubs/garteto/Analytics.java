package garteto;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the third-party analytics service, which cannot be reached here: events go to the
 * device log. (The app's own event tracking is ScreenTracker.)
 */
public class Analytics {

    public static void init(Context context) {
        Log.d("Analytics", "analytics service not available here");
    }

    public static void logEvent(String name, Context context) {
        logEvent(name, 0, null, context);
    }

    public static void logEvent(String name, int value, Object item, Context context) {
        Log.d("Analytics", name + " " + value + (item != null ? " " + item : ""));
    }
}
