/*
 * Reads both values through MyApplication's context, so the application must have set that context
 * before they are used. The backend instance comes from a string resource and the bundle name from
 * the package name.
 */
package garteto;

import com.aramark.diningsidekick.R;

import singletons.MyApplication;

/** Values the app takes from its own bundle (package and resources). */
public class AppConfig {

    /** The backend instance (country) the app talks to when none is stored. */
    public static String getBackendInstanceStringFromBundle() {
        return MyApplication.getAppContext().getString(R.string.backend_instance);
    }

    public static String getAppBundleName() {
        return MyApplication.getAppContext().getPackageName();
    }
}
