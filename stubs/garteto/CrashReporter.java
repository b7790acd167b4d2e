package garteto;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service, which cannot be reached here: messages and
 * exceptions go to the device log.
 */
public class CrashReporter {
    private static final CrashReporter instance = new CrashReporter();

    public static CrashReporter getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("CrashReporter", String.valueOf(message));
    }

    public void recordException(Exception e) {
        Log.w("CrashReporter", e);
    }
}
