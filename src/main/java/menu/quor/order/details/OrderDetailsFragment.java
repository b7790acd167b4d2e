/*
 * Renders the detail panel for one menu item: cover image, description, stock message, up to seven
 * dietary badges with labels, and a nutrition panel. The item comes from the hosting context
 * through OrderItemProvider, which onAttach requires and onDetach clears, so onCreateView depends
 * on running between those two calls. onCreateView inflates and themes the layout and returns it
 * untouched when the item or the current location is missing. Otherwise it stores view references
 * in the public fields and sets each section's visibility from item fields and location feature
 * flags. It builds the badge views in code, and the nutrition rows come from the layout.
 */
package menu.quor.order.details;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import garteto.AccessibilityUtils;
import garteto.ApiUrls;
import garteto.AppMediator;
import garteto.Banner;
import garteto.ImageLoader;
import garteto.Location2;
import garteto.MenuItem2;
import garteto.ThemeColors;
import garteto.Utilities;

public class OrderDetailsFragment extends Fragment {
    /**
     * Set in onAttach from the host context and set to null in onDetach; onCreateView calls it
     * without a null check.
     */
    public OrderItemProvider listener;
    public RelativeLayout caloriesLayout;
    public RelativeLayout fatLayout;
    public RelativeLayout cholesterolLayout;
    public RelativeLayout sodiumLayout;
    public RelativeLayout carbohydratesLayout;
    public RelativeLayout fibreLayout;
    public RelativeLayout sugarLayout;
    public RelativeLayout proteinLayout;
    public TextView caloriesValueText;
    public TextView fatValueText;
    public TextView cholesterolValueText;
    public TextView sodiumValueText;
    public TextView carbohydratesValueText;
    public TextView fibreValueText;
    public TextView sugarValueText;
    public TextView proteinValueText;
    public LinearLayout mainNutritionLayout;
    public RelativeLayout detailsBadgeRelativeLayout;
    public LinearLayout detailsBadgeLinearLayout;
    public TextView descriptionTextView;
    public ImageView coverImageView;
    public TextView stockLevelTextView;
    public LinearLayout stockLevelDivider;
    /**
     * Holds the icon ImageViews added to the badge row by the latest onCreateView; it is created
     * once and cleared on each later call.
     */
    public ArrayList<ImageView> dietaryIconViews;

    /**
     * Attaches an empty argument Bundle; the item itself is never passed through arguments but
     * fetched from the provider.
     */
    public static OrderDetailsFragment newInstance() {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host context; getMenuItem may return null, which onCreateView handles.
     */
    public interface OrderItemProvider {
        MenuItem2 getMenuItem();
    }

    public OrderDetailsFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host so the detached fragment does not keep it.
        this.listener = null;
    }

    /**
     * True only when calories are nonzero and at least one of the seven other nutrients is
     * positive. For example, cals_display 200 and fat 5 gives true, while cals_display 200 with
     * all other nutrients 0 gives false, as does a null item.
     */
    public final boolean hasNutritionInfo(final MenuItem2 menuItem) {
        if (menuItem != null && menuItem.cals_display != 0) {
            if (menuItem.nutrition_fat > 0
                    || menuItem.nutrition_cholesterol > 0
                    || menuItem.nutrition_sodium > 0
                    || menuItem.nutrition_carbohydrates > 0
                    || menuItem.nutrition_fiber > 0
                    || menuItem.nutrition_sugar > 0
                    || menuItem.nutrition_protein > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // A host that does not implement OrderItemProvider makes attachment fail with a
        // RuntimeException, so every host activity has to provide the item.
        if (context instanceof OrderItemProvider) {
            this.listener = (OrderItemProvider) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_details_overview, container, false);
        ThemeColors.applyTheme(v);
        // Relies on onAttach having set listener; the location comes from the app-wide mediator,
        // not from the item.
        final MenuItem2 menuItem = this.listener.getMenuItem();
        final Location2 location = AppMediator.getInstance().getCurrentLocation();


        // Without an item or location the inflated layout is returned with its default content and
        // none of the view fields are assigned.
        if (menuItem == null || location == null) {
            return v;
        }

        this.coverImageView = v.findViewById(R.id.itemCoverImageView);

        this.descriptionTextView = v.findViewById(R.id.descriptionTextView);
        this.descriptionTextView.setText(menuItem.description);

        this.stockLevelTextView = v.findViewById(R.id.stockLevelTextView);
        // The stock text and divider start hidden and are shown only when the stock branch below
        // runs.
        this.stockLevelTextView.setVisibility(View.GONE);
        this.stockLevelTextView.setTextColor(ThemeColors.getTextColor());

        this.stockLevelDivider = v.findViewById(R.id.stockLevelTopDivider);
        this.stockLevelDivider.setVisibility(View.GONE);

        // Stock text applies when mobile stock has both a positive total and a positive current
        // count, or when a per-timeslot quantity is set, and only if the location enables showing
        // remaining stock.
        if ((menuItem.mobile_stock_total > 0 && menuItem.mobile_stock_current > 0) || menuItem.qty_per_timeslot > 0) {
            if (location.hasFeatureWithKey("FEA_LOC_MENU_ITEM_SHOW_STOCK_REMAINING")) {
                String remainingMessage = location.getStockStatusText(menuItem);
                if (location.hasFeatureWithKey("FEA_LOC_MENU_STOCK_SHOW_TOTAL")) {
                    remainingMessage = menuItem.mobile_stock_current + " of " + menuItem.mobile_stock_total + " remaining.";
                }
                // A per-timeslot quantity replaces any mobile-stock message, so the virtual-queue
                // text (or its "x of y" form) takes precedence.
                if (menuItem.qty_per_timeslot > 0) {
                    remainingMessage = location.getStockStatusTextForVirtualQueue(menuItem);
                    if (location.hasFeatureWithKey("FEA_LOC_MENU_STOCK_SHOW_TOTAL")) {
                        remainingMessage = menuItem.qty_per_timeslot_available + " of " + menuItem.qty_per_timeslot + " remaining.";
                    }
                }

                // Uses the mobile stock numbers in every case. With total 20 and current 3,
                // 20-3=17 > 5, so the text becomes "Only 3 of 20 remaining." in the alert color.
                // With total 8 and current 3 the difference is 5, so no prefix is added.
                if (menuItem.mobile_stock_current <= 5 && (menuItem.mobile_stock_total - menuItem.mobile_stock_current) > 5) {
                    remainingMessage = "Only " + remainingMessage;
                    this.stockLevelTextView.setTextColor(ThemeColors.getAlertColor());
                }
                this.stockLevelTextView.setText(remainingMessage);
                this.stockLevelTextView.setVisibility(View.VISIBLE);

                // The divider separates stock text from the description, so it appears only when
                // the description is non-empty; the length check here is on the untrimmed text.
                if (menuItem.description.length() > 0) {
                    this.stockLevelDivider.setVisibility(View.VISIBLE);
                }
            }
        }

        // A blank description gets the placeholder only when the item also has no restrictions, no
        // calories and no mobile stock total; otherwise a blank description is just hidden. Short
        // text under 20 trimmed characters, such as "Hot soup", is centered.
        if (menuItem.description.trim().equalsIgnoreCase("")
                && menuItem.dietary_restrictions.size() == 0
                && menuItem.cals_display == 0 && menuItem.mobile_stock_total <= 0) {
            this.descriptionTextView.setText("Description unavailable.");
            this.descriptionTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else if (menuItem.description.trim().equalsIgnoreCase("")) {
            this.descriptionTextView.setVisibility(View.GONE);
        } else if (menuItem.description.trim().length() < 20) {
            this.descriptionTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }


        final int maxWidth = Utilities.getScreenWidth(getActivity());
        // Height keeps a 960:540 (16:9) ratio to the screen width; a 1080 px screen gives
        // 1080/960*540 = 607.5, truncated to 607.
        final int height = (int) ((maxWidth / 960f) * 540f);
        // The load uses getCoverImageUrl rather than the raw field, which only gates whether an
        // image is shown at all.
        if (menuItem.cover_picture_url != null
                && !menuItem.cover_picture_url.equalsIgnoreCase("")) {
            final String imageUrl = menuItem.getCoverImageUrl();
            ImageLoader.get().load(imageUrl).centerCrop().resize(maxWidth, height).into(this.coverImageView);
            AccessibilityUtils.setContentDescription(coverImageView, "Cover image for " + menuItem.name);
        } else {
            coverImageView.setVisibility(View.GONE);
        }

        this.detailsBadgeLinearLayout = v.findViewById(R.id.detailsBadgeLinearLayout);
        this.detailsBadgeRelativeLayout = v.findViewById(R.id.detailsBadgeRelativeLayout);

        // Only the first seven entries of the raw list are examined, and entries without an
        // icon_url are skipped, so fewer than seven badges can result even when more restrictions
        // exist.
        List<Banner> currentItemDietaryRestrictions = new ArrayList<Banner>();
        for (int i = 0; i < menuItem.dietary_restrictions.size(); i++) {
            if (i >= 7) {
                break;
            }
            Banner banner = menuItem.dietary_restrictions.get(i);
            if (banner.icon_url != null && banner.icon_url.length() > 0) {
                currentItemDietaryRestrictions.add(banner);
            }
        }

        int margin = (int) getResources().getDimension(R.dimen.dietary_icon_margin);
        int padding = (int) getResources().getDimension(R.dimen.dietary_icon_size);
        float textSize = 8;
        LinearLayout.LayoutParams imageTextContainerParams;
        // The compact sizing is chosen from the raw restriction count, not the filtered one. With
        // six or more, labels use size 7 and containers are the small icon size plus 50 px wide.
        // Otherwise labels use size 8 and containers are the normal icon size plus 70 px.
        if (menuItem.dietary_restrictions.size() > 5) {
            textSize = 7;
            margin = (int) getResources().getDimension(R.dimen.dietary_icon_margin_small);
            padding = (int) getResources().getDimension(R.dimen.dietary_icon_size_small) + 50;
            imageTextContainerParams = new LinearLayout.LayoutParams(
                    padding, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            imageTextContainerParams = new LinearLayout.LayoutParams(
                    padding + 70, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // One LayoutParams instance is shared by every badge container, so all badges get the same
        // width and side margins.
        imageTextContainerParams.setMargins(
                margin, 0,
                margin, 0);

        ImageView imageView;
        LinearLayout.LayoutParams innerParams;
        Banner banner;
        // The list is reused and cleared, and the row's children are removed, so recreating the
        // view does not stack duplicate badges.
        if (this.dietaryIconViews == null) {
            this.dietaryIconViews = new ArrayList<>();
        } else {
            this.dietaryIconViews.clear();
        }

        this.detailsBadgeLinearLayout.removeAllViews();

        for (int i = 0; i < currentItemDietaryRestrictions.size(); i++) {
            if (i >= 7) {
                break;
            }
            banner = currentItemDietaryRestrictions.get(i);
            // icon_url is relative and is appended directly to the API base URL.
            String iconUrl = ApiUrls.getBaseUrl() + banner.icon_url;
            imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // padding is reused here as the square icon side, resetting the container-width value
            // computed above.
            padding = (int) getResources().getDimension(R.dimen.dietary_icon_size);

            if (menuItem.dietary_restrictions.size() > 5) {
                padding = (int) getResources().getDimension(R.dimen.dietary_icon_size_small);
            }

            innerParams = new LinearLayout.LayoutParams(padding, padding);
            innerParams.gravity = Gravity.CENTER_HORIZONTAL;
            imageView.setLayoutParams(innerParams);

            TextView textView = new TextView(getActivity());
            textView.setText(banner.label);

            ThemeColors.tintText(textView, ThemeColors.getTextColor());
            ThemeColors.applyTextStyle(textView);

            textView.setTextSize(textSize);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            innerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(innerParams);

            LinearLayout imageTextContainer = new LinearLayout(getActivity());
            imageTextContainer.setLayoutParams(imageTextContainerParams);
            imageTextContainer.setOrientation(LinearLayout.VERTICAL);
            imageTextContainer.addView(imageView);
            imageTextContainer.addView(textView);

            // The placeholder shows until the icon loads; fit() scales the image to the
            // ImageView's bounds.
            ImageLoader.get().load(iconUrl).placeholder(R.drawable.badge_placeholder_details).fit().into(imageView);

            // An icon is tracked in dietaryIconViews only when it was actually added to the row.
            if (this.detailsBadgeLinearLayout != null) {
                this.detailsBadgeLinearLayout.addView(imageTextContainer);
                this.dietaryIconViews.add(imageView);
            }
            AccessibilityUtils.setContentDescription(textView, "Dietary restriction: " + banner.label);
        }

        // The row's visibility follows the filtered list, so items whose restrictions all lack
        // icons show no badge row.
        if (currentItemDietaryRestrictions.size() == 0) {
            this.detailsBadgeRelativeLayout.setVisibility(View.GONE);
        } else {
            this.detailsBadgeRelativeLayout.setVisibility(View.VISIBLE);
        }

        this.mainNutritionLayout = v.findViewById(R.id.mainNutritionLinearLayout);

        this.caloriesLayout = v.findViewById(R.id.caloriesRelativeLayout);
        this.fatLayout = v.findViewById(R.id.fatRelativeLayout);
        this.cholesterolLayout = v.findViewById(R.id.cholesterolRelativeLayout);
        this.sodiumLayout = v.findViewById(R.id.sodiumRelativeLayout);
        this.carbohydratesLayout = v.findViewById(R.id.carbohydratesRelativeLayout);
        this.fibreLayout = v.findViewById(R.id.fibreRelativeLayout);
        this.sugarLayout = v.findViewById(R.id.sugarRelativeLayout);
        this.proteinLayout = v.findViewById(R.id.proteinRelativeLayout);

        this.caloriesValueText = v.findViewById(R.id.caloriesValueTextView);
        this.fatValueText = v.findViewById(R.id.fatValueTextView);
        this.cholesterolValueText = v.findViewById(R.id.cholesterolValueTextView);
        this.sodiumValueText = v.findViewById(R.id.sodiumValueTextView);
        this.carbohydratesValueText = v.findViewById(R.id.carbohydratesValueTextView);
        this.fibreValueText = v.findViewById(R.id.fibreValueTextView);
        this.sugarValueText = v.findViewById(R.id.sugarValueTextView);
        this.proteinValueText = v.findViewById(R.id.proteinValueTextView);

        // The item is read from the provider a second time; a zero calorie value hides the whole
        // nutrition panel even if other nutrients are positive.
        final MenuItem2 MI = this.listener.getMenuItem();
        if (MI == null || MI.cals_display == 0) {
            // we don't have any nutrition stuff to show!
            this.mainNutritionLayout.setVisibility(View.GONE);
        } else {
            // When hasNutritionInfo is true every row is shown, zeros included. For example, cals
            // 200 and fat 5 shows all eight rows, with "0mg" for sodium. With calories only, just
            // the calories row is made visible.
            boolean hasNutritionInfo = this.hasNutritionInfo(MI);
            if (MI.cals_display > 0 || hasNutritionInfo) {
                // Each row is updated only if its layout exists; rows not made visible keep
                // whatever visibility the layout file gives them.
                if (this.caloriesLayout != null) {
                    this.caloriesLayout.setVisibility(View.VISIBLE);
                    this.caloriesValueText.setText(MI.cals_display + " Cals");
                    AccessibilityUtils.setContentDescription(caloriesLayout, "Calories: " + MI.cals_display);
                }
            }
            if (MI.nutrition_fat > 0 || hasNutritionInfo) {
                if (this.fatLayout != null) {
                    this.fatLayout.setVisibility(View.VISIBLE);
                    this.fatValueText.setText(MI.nutrition_fat + "g");
                    AccessibilityUtils.setContentDescription(fatLayout, "Fat: " + MI.nutrition_fat + " g");
                }
            }
            if (MI.nutrition_cholesterol > 0 || hasNutritionInfo) {
                if (this.cholesterolLayout != null) {
                    this.cholesterolLayout.setVisibility(View.VISIBLE);
                    this.cholesterolValueText.setText(MI.nutrition_cholesterol + "mg");
                    AccessibilityUtils.setContentDescription(cholesterolLayout, "Cholesterol: " + MI.nutrition_cholesterol + " mg");
                }
            }
            if (MI.nutrition_sodium > 0 || hasNutritionInfo) {
                if (this.sodiumLayout != null) {
                    this.sodiumLayout.setVisibility(View.VISIBLE);
                    this.sodiumValueText.setText(MI.nutrition_sodium + "mg");
                    AccessibilityUtils.setContentDescription(sodiumLayout, "Sodium: " + MI.nutrition_sodium + " mg");
                }
            }
            if (MI.nutrition_carbohydrates > 0 || hasNutritionInfo) {
                if (this.carbohydratesLayout != null) {
                    this.carbohydratesLayout.setVisibility(View.VISIBLE);
                    this.carbohydratesValueText.setText(MI.nutrition_carbohydrates + "g");
                    AccessibilityUtils.setContentDescription(carbohydratesLayout, "Carbohydrates: " + MI.nutrition_carbohydrates + " g");
                }
            }
            if (MI.nutrition_fiber > 0 || hasNutritionInfo) {
                if (this.fibreLayout != null) {
                    this.fibreLayout.setVisibility(View.VISIBLE);
                    this.fibreValueText.setText(MI.nutrition_fiber + "g");
                    AccessibilityUtils.setContentDescription(fibreLayout, "Fiber: " + MI.nutrition_fiber + " g");
                }
            }
            if (MI.nutrition_sugar > 0 || hasNutritionInfo) {
                if (this.sugarLayout != null) {
                    this.sugarLayout.setVisibility(View.VISIBLE);
                    this.sugarValueText.setText(MI.nutrition_sugar + "g");
                    AccessibilityUtils.setContentDescription(sugarLayout, "Sugar: " + MI.nutrition_sugar + " g");
                }
            }
            if (MI.nutrition_protein > 0 || hasNutritionInfo) {
                if (this.proteinLayout != null) {
                    this.proteinLayout.setVisibility(View.VISIBLE);
                    this.proteinValueText.setText(MI.nutrition_protein + "g");
                    AccessibilityUtils.setContentDescription(proteinLayout, "Protein: " + MI.nutrition_protein + " g");
                }
            }
        }
        // The same inflated view is returned whether or not any optional sections were filled.
        return v;
    }
}
