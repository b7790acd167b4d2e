/*
 * Groups the app's screen-reader helpers with the high-contrast setting. The setting is a boolean
 * under PREF_HIGH_CONTRAST in the default SharedPreferences of MyApplication's context.
 * setHighContrast writes it and then calls refresh, which re-themes every registered fragment's
 * view through ThemeColors; setupActivity themes a whole window when the setting is on. Most
 * static helpers gate on isAccessibilityEnabled, which needs both the accessibility service and
 * touch exploration to be on. The fragment list lives on the lazily created singleton, so a
 * fragment must be added before refresh can reach it.
 */
package garteto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import singletons.MyApplication;

/**
 * Screen-reader helpers and the high-contrast ("custom theme") setting, one method for each job.
 * The setting is kept in the default SharedPreferences; the fragments it must restyle are tracked
 * here (HomeActivity registers its tabs).
 */
public class AccessibilityUtils {
    /**
     * Key of the setting in the default preferences; a missing key reads as false.
     */
    private static final String PREF_HIGH_CONTRAST = "PrefHighContrast";
    private static AccessibilityUtils instance;
    /**
     * Fragments that refresh re-themes. Entries are removed only all at once by clearFragments, so
     * a fragment added twice is themed twice.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    /** Text and background of the highlighted (current) order stage. */
    public static class HighlightColors {
        public int getTextColor() { return Color.WHITE; }
        public int getBackgroundColor() { return ThemeColors.getPrimaryColor(); }
    }

    /**
     * Synchronized so that two threads calling it first at the same moment still get one shared
     * instance.
     */
    public static synchronized AccessibilityUtils getInstance() {
        if (instance == null) instance = new AccessibilityUtils();
        return instance;
    }

    /**
     * True only when the manager exists, is enabled and has touch exploration on; a null context
     * gives false rather than an exception.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        if (context == null) return false;
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    public static boolean isAccessibilityEnabled() {
        return isAccessibilityEnabled(MyApplication.getAppContext());
    }

    /**
     * False when there is no application context or the key was never written.
     */
    public static boolean isCustomThemeEnabled() {
        Context context = MyApplication.getAppContext();
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_HIGH_CONTRAST, false);
    }

    public void setHighContrast(boolean enabled) {
        // apply() saves in the background, but the in-memory preferences already hold the new
        // value, so isCustomThemeEnabled sees it at once.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putBoolean(PREF_HIGH_CONTRAST, enabled).apply();
        refresh();
    }

    /** Re-applies the theme to the tracked fragments' views. */
    public void refresh() {
        for (Fragment fragment : fragments) {
            // Fragments whose view is not created yet, or already destroyed, are skipped.
            if (fragment != null && fragment.getView() != null) ThemeColors.applyTheme(fragment.getView());
        }
    }

    /**
     * Returns the live list under a raw type, so changes made through it reach the singleton.
     */
    public List getFragments() { return fragments; }
    public void addFragment(Fragment fragment) { fragments.add(fragment); }
    public void clearFragments() { fragments.clear(); }

    public int getAccentColor() { return ThemeColors.getAccentColor(); }
    public int getHighlightColor() { return ThemeColors.getHighlightColor(); }
    public int getSystemBarColor() { return ThemeColors.getPrimaryColor(); }

    public static HighlightColors getHighlightColors() { return new HighlightColors(); }

    /**
     * Example: a tab titled "Menu" is read as "Menu tab"; tabs without text keep whatever
     * description they had.
     */
    public void applyTabAccessibility(TabLayout tabLayout) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && tab.getText() != null) tab.setContentDescription(tab.getText() + " tab");
        }
    }

    public static void announce(String text) {
        Context context = MyApplication.getAppContext();
        // Does nothing when no screen reader runs or the text is null or empty, so callers need
        // not check first.
        if (!isAccessibilityEnabled(context) || text == null || text.length() == 0) return;
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.getText().add(text);
        manager.sendAccessibilityEvent(event);
    }

    /** A screen's title (or a field) becomes a heading and takes the screen reader's focus. */
    public static void requestAccessibilityFocus(View view, Context context) {
        if (view == null) return;
        // The heading flag is set whether or not a reader runs: a TextView becomes a heading and
        // any other view is marked as not one.
        ViewCompat.setAccessibilityHeading(view, view instanceof TextView);
        // Focus is requested only with a screen reader on; otherwise the view's focusability is
        // left as it was.
        if (!isAccessibilityEnabled(context)) return;
        view.setFocusable(true);
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Same as the other overload, with the arguments in the opposite order.
     */
    public static void requestAccessibilityFocus(Context context, View view) {
        requestAccessibilityFocus(view, context);
    }

    public static void setContentDescription(View view, String description) {
        if (view != null) view.setContentDescription(description);
    }

    /**
     * Unlike setContentDescription, this expects a non-null view.
     */
    public static void resetAccessibilityLabel(View view) {
        view.setContentDescription(null);
    }

    public static void hideFromAccessibility(View view) {
        // Hides the view and all of its descendants from the screen reader.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    public static void makeAccessible(View view) {
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setFocusable(true);
    }

    /** A text read as it is shown. */
    public static void prepareText(TextView textView) {
        makeAccessible(textView);
        // The description is a snapshot of the current text; a later setText does not update it.
        textView.setContentDescription(textView.getText());
    }

    /** A container read as one item. */
    public static void prepareContainer(View view) {
        // Has the same effect as makeAccessible.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setFocusable(true);
    }

    /** Field labels are read only with a screen reader. */
    public static void applyAccessibility(Context context, View view) {
        // AUTO lets Android decide when a reader runs; NO keeps the view out of the reader
        // otherwise.
        view.setImportantForAccessibility(isAccessibilityEnabled(context)
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public static void applyAccessibilitySettings(Context context) {
        // Re-themes the registered fragments through the singleton.
        getInstance().refresh();
    }

    public static void setupActivity(Activity activity) {
        // Uses the decor view so the whole window is themed, not only the content area.
        if (isCustomThemeEnabled()) ThemeColors.applyTheme(activity.getWindow().getDecorView());
    }

    public static void linkLabel(TextView label, EditText field) {
        // The field needs an id for the link to point at it.
        label.setLabelFor(field.getId());
    }

    public static void setTraversalAfter(View view, View after) {
        // The reader visits view after the view with after's id.
        view.setAccessibilityTraversalAfter(after.getId());
    }
}
