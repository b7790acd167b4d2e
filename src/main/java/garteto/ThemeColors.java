/*
 * Static helpers that resolve theme colours and typefaces and apply them to views. Each colour
 * getter goes through color(), which reads the application context and picks the normal or
 * high-contrast resource on every call. Nothing is cached, so a toggle of the setting shows on the
 * next styling pass. The primary colour can instead come from the current campus's brand hex
 * value. The styling methods change the views passed in, and like all view changes they belong on
 * the UI thread.
 */
package garteto;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aramark.diningsidekick.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import singletons.MyApplication;

/**
 * The app's colours, typefaces and view styling, one method for each job. Colours come from
 * res/values/core.xml (the primary one from the campus's brand colour); with the high-contrast setting (AccessibilityUtils.isCustomThemeEnabled)
 * the high-contrast set is used instead.
 */
public class ThemeColors {

    /**
     * Both arguments are colour resource ids, and the high-contrast check runs on each call.
     */
    private static int color(int normal, int highContrast) {
        Context context = MyApplication.getAppContext();
        return ContextCompat.getColor(context, AccessibilityUtils.isCustomThemeEnabled() ? highContrast : normal);
    }

    /** The campus's navigation-bar colour (brand_hexcolor_navbar_background), else the app's own. */
    public static int getPrimaryColor() {
        // The campus can be null, for example before one is loaded, so it is checked before its
        // fields are read.
        Campus campus = AppMediator.getInstance().getCampus();
        // The regex accepts exactly six hex digits with no leading hash. For example, "1A2B3C"
        // becomes "#1A2B3C", while a value with a hash, alpha or three digits falls through to the
        // resource colour, so parseColor is never given a bad string.
        if (!AccessibilityUtils.isCustomThemeEnabled() && campus != null && campus.brand_hexcolor_navbar_background != null
                && campus.brand_hexcolor_navbar_background.matches("[0-9a-fA-F]{6}")) {
            return Color.parseColor("#" + campus.brand_hexcolor_navbar_background);
        }
        // Reached when high contrast is on, no campus is loaded, or the brand value is missing or
        // malformed.
        return color(R.color.theme_primary, R.color.theme_hc_primary);
    }
    public static int getAccentColor() { return color(R.color.theme_accent, R.color.theme_hc_accent); }
    /**
     * Several getters share resources. For example, under high contrast the secondary and icon
     * colours both resolve to theme_hc_primary.
     */
    public static int getSecondaryColor() { return color(R.color.theme_secondary, R.color.theme_hc_primary); }
    /**
     * The same resource is passed twice, so this accent never changes with high contrast.
     */
    public static int getFallbackAccentColor() { return color(R.color.theme_accent, R.color.theme_accent); }
    public static int getHighlightColor() { return color(R.color.theme_highlight, R.color.theme_hc_accent); }
    public static int getInactiveColor() { return color(R.color.theme_inactive, R.color.theme_hc_inactive); }
    public static int getTextColor() { return color(R.color.theme_text, R.color.theme_hc_text); }
    public static int getSelectedTextColor() { return color(R.color.theme_primary, R.color.theme_hc_primary); }
    public static int getUnselectedTextColor() { return color(R.color.theme_inactive, R.color.theme_hc_inactive); }
    public static int getDialogTitleColor() { return color(R.color.theme_text, R.color.theme_hc_text); }
    public static int getSurfaceColor() { return color(R.color.theme_surface, R.color.theme_hc_surface); }
    public static int getCellBackgroundColor() { return color(R.color.theme_cell_background, R.color.theme_hc_surface); }
    public static int getLinkColor() { return color(R.color.theme_link, R.color.theme_hc_accent); }
    public static int getIconColor() { return color(R.color.theme_primary, R.color.theme_hc_primary); }
    public static int getDisclosureColor() { return color(R.color.theme_inactive, R.color.theme_hc_text); }
    public static int getRemoveColor() { return color(R.color.theme_alert, R.color.theme_hc_alert); }
    public static int getAlertColor() { return color(R.color.theme_alert, R.color.theme_hc_alert); }
    public static int getPositiveColor() { return color(R.color.theme_accent, R.color.theme_hc_accent); }
    public static int getNegativeColor() { return color(R.color.theme_inactive, R.color.theme_hc_text); }
    public static int getPointsColor() { return color(R.color.theme_points, R.color.theme_hc_accent); }
    public static int getMealExchangeColor() { return color(R.color.theme_highlight, R.color.theme_hc_accent); }
    public static int headerColor() { return color(R.color.theme_text, R.color.theme_hc_text); }
    public static int borderColor() { return color(R.color.theme_border, R.color.theme_hc_text); }
    public static int hintColor() { return color(R.color.theme_inactive, R.color.theme_hc_inactive); }
    public static int getSwitchThumbOffColor() { return color(R.color.theme_surface, R.color.theme_hc_surface); }
    public static int getSwitchTrackOffColor() { return color(R.color.theme_inactive, R.color.theme_hc_inactive); }
    public static int getSwitchTrackOnColor() { return color(R.color.theme_accent, R.color.theme_hc_accent); }

    public static Typeface getTypeface() { return Typeface.DEFAULT; }
    public static Typeface getTitleTypeface() { return Typeface.DEFAULT_BOLD; }
    /**
     * Typeface.create runs on each call and asks for the light sans-serif family at normal weight.
     */
    public static Typeface getLightTypeface() { return Typeface.create("sans-serif-light", Typeface.NORMAL); }
    public static Typeface buttonTypeface() { return Typeface.DEFAULT_BOLD; }

    /** The drawable named by the server (e.g. "status_ready"), or the default when there is none. */
    public static int getIconResource(String iconName, int defaultDrawableRes) {
        // Null or empty names skip the resource lookup.
        if (iconName == null || iconName.length() == 0) return defaultDrawableRes;
        Context context = MyApplication.getAppContext();
        // getIdentifier returns 0 when this package has no drawable of that name, and the next
        // line maps 0 to the default.
        int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        return id != 0 ? id : defaultDrawableRes;
    }

    /** The theme's typeface on every text of a view tree; with high contrast, its text colour too. */
    public static void applyTheme(View view) {
        if (view == null) return;
        // Only TextViews and ViewGroups are handled, so other leaf views such as images are left
        // untouched.
        if (view instanceof TextView) {
            applyTextStyle((TextView) view);
            // Buttons keep their own colour, so a tinted button's white text survives. With high
            // contrast off, no text colour is changed here.
            if (AccessibilityUtils.isCustomThemeEnabled() && !(view instanceof Button)) {
                ((TextView) view).setTextColor(getTextColor());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion reaches every descendant of the tree, however deep.
            for (int i = 0; i < group.getChildCount(); i++) applyTheme(group.getChildAt(i));
        }
    }

    /** A cell or one of its texts. */
    public static void applyStyle(View view) {
        // Unlike applyTheme, this always sets the text colour and does not recurse. A non-text
        // view gets the cell background instead, and null is ignored.
        if (view instanceof TextView) {
            applyTextStyle((TextView) view);
            ((TextView) view).setTextColor(getTextColor());
        } else if (view != null) {
            view.setBackgroundColor(getCellBackgroundColor());
        }
    }

    public static void applyTextStyle(TextView textView) {
        Typeface current = textView.getTypeface();
        // Passing the current style keeps bold or italic already set, for example in layout XML,
        // while the family is swapped. A view with no typeface gets normal style.
        textView.setTypeface(getTypeface(), current != null ? current.getStyle() : Typeface.NORMAL);
    }

    public static void applyBoldStyle(TextView textView) {
        // Typeface.BOLD asks for bold style on top of the bold default face.
        textView.setTypeface(getTitleTypeface(), Typeface.BOLD);
    }

    public static void applyCaloriesStyle(TextView textView) {
        // The one-argument setTypeface is used, so any earlier bold or italic style is not carried
        // over.
        textView.setTypeface(getLightTypeface());
        textView.setTextColor(getInactiveColor());
    }

    public static void styleHeaderText(TextView textView) {
        textView.setTypeface(getTitleTypeface());
        // White is fixed here and does not follow the high-contrast setting.
        textView.setTextColor(Color.WHITE);
    }

    public static void styleToolbarTitle(TextView textView) {
        textView.setTypeface(getTitleTypeface());
        textView.setTextColor(Color.WHITE);
    }

    public static void styleToolbar(Toolbar toolbar) {
        // The bar follows getPrimaryColor, so a campus brand colour shows here unless high
        // contrast is on.
        toolbar.setBackgroundColor(getPrimaryColor());
        toolbar.setTitleTextColor(Color.WHITE);
    }

    public static void styleMenuItem(MenuItem item) {
        // Items without a title are left alone. Otherwise the existing title is wrapped so a
        // colour span can cover its full length.
        if (item.getTitle() == null) return;
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new ForegroundColorSpan(getTextColor()), 0, title.length(), 0);
        item.setTitle(title);
    }

    public static void applyNavigationColors(NavigationView navigationView) {
        // A single-colour state list tints every item's icon the same, whether checked or not.
        ColorStateList colors = ColorStateList.valueOf(getPrimaryColor());
        navigationView.setItemIconTintList(colors);
        navigationView.setItemTextColor(ColorStateList.valueOf(getTextColor()));
    }

    /** A bar the screen has made white (the menu's sections) keeps it, with primary-coloured tabs. */
    public static void styleTabLayout(TabLayout tabLayout) {
        // Only an exact opaque-white ColorDrawable counts. Any other background, including a
        // non-colour drawable, is repainted in the primary colour below.
        if (tabLayout.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) tabLayout.getBackground()).getColor() == Color.WHITE) {
            tabLayout.setSelectedTabIndicatorColor(getPrimaryColor());
            tabLayout.setTabTextColors(getInactiveColor(), getPrimaryColor());
            return;
        }
        // The bar becomes primary, with an accent indicator and white text on the selected tab.
        tabLayout.setBackgroundColor(getPrimaryColor());
        tabLayout.setSelectedTabIndicatorColor(getAccentColor());
        tabLayout.setTabTextColors(getInactiveColor(), Color.WHITE);
    }

    public static void styleButton(Button button) {
        tintButton(button, getPrimaryColor());
    }

    public static void styleSecondaryButton(Button button) {
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(getPrimaryColor());
        button.setTypeface(buttonTypeface());
    }

    public static void tintButton(Button button, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // The 8dp corner radius is converted to pixels, for example density 2.0 gives 16 pixels.
        background.setCornerRadius(8 * button.getResources().getDisplayMetrics().density);
        // A new drawable on each call replaces whatever background the button had before.
        button.setBackground(background);
        button.setTextColor(Color.WHITE);
        button.setTypeface(buttonTypeface());
    }

    public static void tintImage(ImageView imageView, int color) {
        // SRC_IN keeps the image's alpha shape and fills it solidly with the given colour.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintText(TextView textView, int color) {
        textView.setTextColor(color);
    }

    /** A tappable row: the theme's surface with a ripple when pressed. */
    public static void styleLayoutRipple(View view) {
        // The inactive colour is the ripple and the surface colour the resting content. The null
        // mask leaves the content layer to bound the ripple.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(getInactiveColor()), new ColorDrawable(getSurfaceColor()), null));
    }

    public static void applyRippleToChildren(ViewGroup group) {
        // Only direct children get ripples, each with its own drawable, and the group itself is
        // unchanged.
        for (int i = 0; i < group.getChildCount(); i++) styleLayoutRipple(group.getChildAt(i));
    }
}
