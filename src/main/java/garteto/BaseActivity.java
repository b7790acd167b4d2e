/*
 * Subclasses call refreshTheme after the theme setting changes. It colours the status bar first
 * and then themes the content view.
 */
package garteto;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/** The app's activities: an AppCompatActivity that can re-apply the theme to itself. */
public class BaseActivity extends AppCompatActivity {

    /** Re-applies the status-bar colour and the theme to the whole screen (after a theme change). */
    public void refreshTheme() {
        Utilities.applyStatusBarFromSettings(this);
        View content = findViewById(android.R.id.content);
        ThemeColors.applyTheme(content);
    }
}
