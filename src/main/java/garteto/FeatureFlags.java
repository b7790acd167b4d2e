/*
 * Answers whether a campus has a feature switched on, and hides views while points are disabled.
 */
package garteto;

import android.view.View;

/** The campus's feature switches (Campus.features holds the keys switched on). */
public class FeatureFlags {
    /** The FAQ section about rewards, left out while the campus has no points. */
    private static final String IGNORED_SECTION_NAME = "Rewards";

    public static boolean hasFeatureWithKey(String key) {
        return hasFeatureWithKey(key, AppMediator.getInstance().getCampus());
    }

    public static boolean hasFeatureWithKey(String key, Campus campus) {
        // A null campus or feature list counts as off, so callers get false instead of a
        // NullPointerException.
        return campus != null && campus.features != null && campus.features.contains(key);
    }

    public static String getIgnoredSectionName() {
        return IGNORED_SECTION_NAME;
    }

    public static void hideIfPointsDisabled(View view) {
        // Only ever hides the view; it never makes one visible again.
        if (Campus.isPointsDisabled()) view.setVisibility(View.GONE);
    }
}
