/*
 * Stores the application context in a static field when the process creates the Application, so
 * code without a context of its own can reach it through getAppContext.
 */
package singletons;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application (the manifest's android:name): keeps the application context for the
 * classes that have none of their own (AppMediator, Utilities, ...).
 */
public class MyApplication extends Application {
    private static Context context;
    /**
     * A static flag shared across the process; nothing in this class reads or sets it.
     */
    public static boolean launchedFromPush = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
