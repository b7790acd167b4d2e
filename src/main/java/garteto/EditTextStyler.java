/*
 * Applies ThemeColors to text fields, icons and buttons in place. Each method changes only the
 * given view's colours, tint, typeface or background, and the class keeps no state.
 */
package garteto;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

/** Styling of text fields, icons and rounded buttons in the theme's colours. */
public class EditTextStyler {

    public static void styleEditText(EditText editText) {
        editText.setTextColor(ThemeColors.getTextColor());
        editText.setHintTextColor(ThemeColors.getInactiveColor());
        editText.setTypeface(ThemeColors.getTypeface());
        setUnderlineColor(editText, ThemeColors.getInactiveColor());
    }

    public static void setUnderlineColor(EditText editText, int color) {
        // Tinting the field's background is what colours its underline.
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }

    public static void setCursorColor(EditText editText, int color) {
        // getTextCursorDrawable exists only from API 29, so older devices keep their cursor colour
        // and get only the selection highlight colour.
        if (Build.VERSION.SDK_INT >= 29 && editText.getTextCursorDrawable() != null) {
            editText.getTextCursorDrawable().setTint(color);
        }
        editText.setHighlightColor(color);
    }

    public static void styleIcon(ImageView imageView) {
        // SRC_IN keeps the icon's shape from its alpha and paints it entirely in the given colour;
        // the two marking methods below work the same way.
        imageView.setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    public static void markSelected(ImageView imageView) {
        imageView.setColorFilter(ThemeColors.getAccentColor(), PorterDuff.Mode.SRC_IN);
    }

    public static void markUnselected(ImageView imageView) {
        imageView.setColorFilter(ThemeColors.getInactiveColor(), PorterDuff.Mode.SRC_IN);
    }

    /** A layout shown as a rounded button in the primary colour. */
    public static void styleButton(View view) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(ThemeColors.getPrimaryColor());
        // 8 dp converted to pixels; on a screen of density 3 the corners are 24 px.
        background.setCornerRadius(8 * view.getResources().getDisplayMetrics().density);
        view.setBackground(background);
    }

    public static void tintButton(Button button, int color) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
        button.setTextColor(Color.WHITE);
    }

    /** hex6 ("RRGGBB", no '#') with each channel times factor, as hex6. */
    public static String adjustBrightness(String hex6, double factor) {
        // parseColor throws IllegalArgumentException when hex6 is not a valid colour.
        int color = Color.parseColor("#" + hex6);
        // Each channel is rounded and capped at 255. For example, "804020" with factor 1.5 gives
        // "C06030", while factor 3 turns red 128 into 384, capped to FF.
        int r = (int) Math.min(255, Math.round(Color.red(color) * factor));
        int g = (int) Math.min(255, Math.round(Color.green(color) * factor));
        int b = (int) Math.min(255, Math.round(Color.blue(color) * factor));
        return String.format("%02X%02X%02X", r, g, b);
    }
}
