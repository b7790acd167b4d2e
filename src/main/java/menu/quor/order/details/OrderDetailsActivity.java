/*
 * Runs the screen where one menu item is viewed and customized, then added to the cart, updated in
 * it or removed from it. A pager shows an overview fragment first and then one fragment for each
 * option of the cart item. Each page change rebuilds the Next and Previous buttons: their labels,
 * colors, visibility and accessibility text. The item and cart item are read through getMenuItem
 * and getCartItem from the AppMediator singleton, so this activity and its fragments edit the same
 * objects. Fragments call notifyChanged to reprice. A nested combo instance sends the
 * "notification_refresh_order_details" broadcast so that the standard instance below it refreshes.
 * Leaving the screen goes through saveItemAndClose, confirmRemove/removeCartItem or onBackPressed.
 */
package menu.quor.order.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import menu.quor.home.HomeActivity;
import menu.quor.home.viewpagerhelp.ViewPagerCustomDuration;

import garteto.Analytics;
import garteto.Analytics2;
import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Cafeteria;
import garteto.Cart;
import garteto.CartItem;
import garteto.CartItemOption;
import garteto.CartOptionValue;
import androidx.core.content.ContextCompat;
import garteto.EditTextStyler;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.MenuItem2;
import garteto.MenuItemOption;
import garteto.ScreenTracker;
import androidx.fragment.app.FragmentStatePagerAdapter;
import garteto.ThemeColors;
import garteto.Utilities;
import androidx.viewpager.widget.ViewPager;

import singletons.MyApplication;

/**
 * Screen for one menu item: page 0 of the pager is the overview, and pages 1 to n are the n option
 * pages. In standard mode it edits the mediator's current cart item for the current item. In combo
 * mode it is a second instance started by openComboItem, and it edits the pending cart item for
 * the selected item instead.
 */
public class OrderDetailsActivity extends BaseActivity implements OptionDetailsFragment.OptionDetailsListener,
        OrderDetailsFragment.OrderItemProvider,
        ViewPager.OnPageChangeListener {

    /**
     * These labels are both set on the buttons and compared against button text in
     * updateButtonDescriptions, so a changed label also changes which accessibility description is
     * chosen.
     */
    public final String updateLabel = "UPDATE";
    public final String previousLabel = "PREVIOUS";
    public final String nextLabel = "NEXT";
    public final String okLabel = "OK";
    public final String customizeLabel = "CUSTOMIZE";
    /**
     * Swiping is turned off in onCreate, so pages change only through the Next and Previous
     * buttons and onBackPressed.
     */
    public ViewPagerCustomDuration viewPager;
    public OrderDetailsPagerAdapter pagerAdapter;
    /**
     * Mirrors the last position reported to onPageSelected. Position 0 is the overview and
     * position k edits cart option k - 1. The Next handler, countSelectedValues and
     * hasSelectedValue all index options with it.
     */
    public int currentPage = 0;
    public LinearLayout pagerDots;
    /**
     * Holds one dot per pager page, built once in setupPageDots; pageCount is the adapter count
     * captured at that moment.
     */
    public ImageView[] dotImages;
    public int pageCount;
    public TextView toolbarTitle;
    public TextView pointsView;
    /**
     * Debounce flag shared by the points dialog, save, remove and back actions: each sets it
     * before acting and a runnable posted for 1000 ms clears it, so repeated taps within a second
     * are ignored.
     */
    public boolean navigationLocked = false;
    public ImageView pointsStar;
    /**
     * Set from the "isComboItem" extra. It selects which mediator objects getMenuItem and
     * getCartItem return and how saving, removal and refresh broadcasts behave.
     */
    public boolean comboMode = false;
    public Button nextButton;
    public Button prevButton;
    public TextView priceView;
    public TextView calorieView;
    /**
     * Price in cents for the item with its current selections, recomputed by notifyChanged and
     * reported when an item is added.
     */
    public int itemPrice;

    /**
     * When true, onCreate copies the cart's upsell ids onto the new cart item.
     */
    public boolean isUpsellItem;

    /**
     * Set from the "modifyingItem" extra; true when the screen edits an entry already in the cart
     * rather than creating one.
     */
    public boolean modifyingItem = false;
    /**
     * The cart item the mediator held before onCreate replaced it. saveItemAndClose and
     * removeCartItem use it to find the entry in the cart.
     */
    public CartItem originalItem;
    // Tracks whether option selections have changed (used for the "Updated" confirmation)
    public boolean optionsChanged = false;

    // Button labels (swapped dynamically based on mode)
    public String addToOrderLabel = "ADD TO ORDER"; // default; overridden in onCreate when comboMode == true
    public String removeLabel = "REMOVE";           // default; overridden in onCreate when comboMode == true


    /**
     * Reads the mode flags, prepares the mediator's cart item, then builds the toolbar, price
     * views, buttons, pager, page dots and points view in that order. The pager adapter's count
     * depends on the cart item, and the dot spacing depends on the calorie text set by
     * notifyChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        // Applies the theme colors to the whole content view before individual views are styled
        // below.
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        // Inspect Bundle for combo mode and modify mode
        Bundle extras = getIntent().getExtras();
        // Without extras, both flags stay false and originalItem stays null, so the screen opens
        // as a new standard item.
        if (extras != null) {
            comboMode = extras.getBoolean("isComboItem");
            modifyingItem = extras.getBoolean("modifyingItem");
            // This must run after comboMode is read, because getCartItem picks its source by that
            // flag. It must also run before setCurrentCartItem below, so originalItem still
            // references the cart entry being modified. saveItemAndClose later finds that entry by
            // reference (==), not by equality.
            originalItem = getCartItem();
            isUpsellItem = extras.getBoolean("isUpsellItem");
        }

        // If the item is not set correctly, then just go home.
        if (getMenuItem() == null) {
            // Nothing else is initialised after this, and onResume also returns early for a null
            // item.
            goHome();
            return;
        }


        // Setup the new or previous CartItem on the mediator
        if (!comboMode) {
            //    * new menu item (standard, non-combo)
            //      -> Show new CartItem based on its Menu Item
            //    * new upsell menu item
            //      -> Also need CartItem.upsell_upsellid, CartItem.upsell_variantid
            //    * current menu item (standard, non-combo)
            //      -> Load selected CartItem
            CartItem newCartItem = CartItem.setupCartItem(getMenuItem(), modifyingItem, originalItem);

            // Upsell ids are copied only when a location and its cart exist; otherwise the new
            // cart item keeps whatever setupCartItem gave it.
            if (this.isUpsellItem) {
                // Copy the upsell fields of the Cart
                Location2 loc = AppMediator.getInstance().getCurrentLocation();
                if (loc != null && loc.cart != null) {
                    newCartItem.upsell_upsellid = loc.cart.upsell_upsellid;
                    newCartItem.upsell_variantid = loc.cart.upsell_variantid;
                }
            }

            // Notify the mediator to remember this CartItem
            AppMediator.getInstance().setCurrentCartItem(newCartItem);
        }

        // NOTE: No else.
        // In combo mode the pending CartItem that was set earlier is kept.

        // Reconfigure the labels if we are in combo mode
        if (comboMode) {
            // In combo mode Next finishes with CONTINUE, because the combo item goes back to its
            // parent screen rather than into the cart.
            removeLabel = "REMOVE";

            if (modifyingItem) {
                // Update (combo modify existing item)
                addToOrderLabel = "CONTINUE";
            } else {
                // Create (combo add brand new item)
                addToOrderLabel = "CONTINUE";
            }
        }

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utilities.applyStatusBarFromSettings(this);
        // The ActionBar title is blanked because the item name is shown in the custom toolbarTitle
        // view instead.
        getSupportActionBar().setTitle("");

        // End Setup Toolbar


        toolbarTitle = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTitle);
        toolbarTitle.setText(getMenuItem().name.toUpperCase());

        // Setup Price and Calories
        priceView = (TextView) findViewById(R.id.priceTextView);
        // Price and calories use a fixed 22sp size, in scaled pixels, so they follow the user's
        // font scale.
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        calorieView = (TextView) findViewById(R.id.calorieTextView);
        calorieView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        prevButton = (Button) findViewById(R.id.prevButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        pagerDots = (LinearLayout) findViewById(R.id.viewPagerCountDots);


        // Both buttons must be looked up before setupButtons, and priceView and calorieView before
        // notifyChanged, because those calls use the fields directly.
        setupButtons();
        notifyChanged();

        final MenuItem2 selectedItem = getMenuItem();
        // An item without an options list stops setup here, so pagerAdapter, viewPager and
        // pointsView stay null.
        if (selectedItem == null || selectedItem.options == null) return;
        Utilities.logMessage("Item Screen: " + selectedItem.name);

        // With zero options the overview is the only page, so Next is already the final action:
        // update, add or OK.
        if (selectedItem.options.size() == 0) {
            // Initial screen is Order Details Fragment
            // Do startup logic accordingly
            if (modifyingItem) {
                prevButton.setText(removeLabel);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText(updateLabel);
            } else {
                prevButton.setVisibility(View.GONE);
                Location2 loc = AppMediator.getInstance().getCurrentLocation();
                Cafeteria currentCafeteria = null;
                if (loc != null) {
                    currentCafeteria = LocationRepository.getCafeteria(loc.cafeteriaid);
                }

                // Ordering disabled at either the location or its cafeteria shows OK;
                // saveItemAndClose then just leaves the screen.
                if ((loc != null && loc.is_ordering_disabled == 1) ||
                        (currentCafeteria != null && currentCafeteria.is_ordering_disabled == 1))
                    nextButton.setText(okLabel);
                else
                    nextButton.setText(getAddToCartTitle());

            }
            ThemeColors.styleButton(nextButton);
            // With zero options there is one page, so the dot row is hidden.
            pagerDots.setVisibility(View.GONE);
        } else if (selectedItem.options.size() > 0) {
            // Initial screen is Order Details Fragment
            // Do startup logic accordingly
            if (modifyingItem) {
                prevButton.setText(removeLabel);
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.GONE);
            }
            // With options, the overview's Next button leads into the first option page.
            nextButton.setText(customizeLabel);
        }

        // getCount reads the mediator's cart item, so the adapter is created only after
        // setCurrentCartItem above (or the combo pending item) is in place.
        pagerAdapter = new OrderDetailsPagerAdapter(getSupportFragmentManager());
        viewPager =
                (ViewPagerCustomDuration) findViewById(R.id.pager);
        // Slows page scroll animations to 1.3 times their normal duration.
        viewPager.setScrollDurationFactor(1.3);
        // keep all option pages in memory
        viewPager.setOffscreenPageLimit(15);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        if (viewPager != null) {
            // With gestures off, the pager can only be moved by code.
            viewPager.setGesturesEnabled(false);
        }

        // Runs after notifyChanged because the dot spacing for 8 or more pages depends on whether
        // calorieView has text.
        setupPageDots();

        // set up the bonus points tied to the current item
        pointsView = (TextView) findViewById(R.id.pointsTextView);
        pointsStar = (ImageView) findViewById(R.id.pointsStarImageView);
        pointsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps do nothing unless the item carries bonus points.
                if (getMenuItem().point_bonus > 0) {
                    if (navigationLocked) return;
                    navigationLocked = true;
                    // show the bonus points dialog
                    showPointsDialog();
                    v.postDelayed(new Runnable() {
                        // avoid spamming the points dialog
                        @Override
                        public void run() {
                            navigationLocked = false;
                        }
                    }, 1000);
                }
            }
        });

        ThemeColors.tintText(pointsView, ThemeColors.getPointsColor());
        ThemeColors.tintImage(pointsStar, ThemeColors.getPointsColor());

        // Refresh lists and price when the order details change
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, new IntentFilter("notification_refresh_order_details"));

        // bring the selection pager to the next screen if there are selections to be made
        if (isSimpleItem() && viewPager.getCurrentItem() < selectedItem.options.size())
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);


        Analytics.logEvent("viewed_item", 0, getMenuItem(), this);
        // Runs only when accessibility services are on; it focuses and describes the title and
        // sets the button descriptions.
        refreshAccessibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the item-screen timing that onResume opened with ScreenTracker.start.
        ScreenTracker.complete(Analytics2.ITEM_SCREEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver stays through pauses, since a combo screen on top refreshes this one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        final MenuItem2 selectedItem = getMenuItem();
        if (selectedItem == null) {
            return;
        }

        // Timing starts only when there is a current location, because its locationid is part of
        // the record.
        if (AppMediator.getInstance().getCurrentLocation() != null)
            ScreenTracker.start(Analytics2.ITEM_SCREEN,
                    Analytics2.AnalyticsEvent.tr_location.ordinal(),
                    AppMediator.getInstance().getCurrentLocation().locationid,
                    "",
                    (int) selectedItem.itemid,
                    selectedItem.price_base,
                    selectedItem.point_bonus, 0);
        // Points visibility and text are set on each resume. Without an options list onCreate set
        // up no points view.
        if (pointsView == null) {
            return;
        }
        // Setting this on each resume shows or hides the points star together with the text.
        if (selectedItem.point_bonus > 0) {
            // display the item earning points
            pointsView.setVisibility(View.VISIBLE);
            pointsStar.setVisibility(View.VISIBLE);
            String earningsTxt = "+" + selectedItem.point_bonus;
            pointsView.setText(earningsTxt);
            AccessibilityUtils.setContentDescription(pointsView, "This item is worth a bonus " + selectedItem.point_bonus + " points.");
        } else {
            // get rid of any indication of points
            pointsView.setVisibility(View.GONE);
            pointsStar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Rebuilds the dots, button labels, styles and accessibility text for the new position. There
     * are three cases: the last page (position equals the option count), the overview (0) and a
     * middle option page. currentPage is updated only after the buttons are set.
     */
    @Override
    public void onPageSelected(int position) {
        // The pager holds options.size + 1 pages:
        // the first page is the item overview, the rest are the option pages

        // update pager dots
        for (int i = 0; i < pageCount; i++) {
            // Every dot is reset to the unselected drawable and its color filter is cleared, so
            // only the new position is marked below.
            dotImages[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_nonselecteditem_dot));
            dotImages[i].clearColorFilter();
        }

        dotImages[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_selecteditem_dot));

        EditTextStyler.markSelected(dotImages[position]);
        String btntxt = "";
        String accessibility = "";
        final MenuItem2 selectedItem = getMenuItem();
        // The count comes from the cart item, matching the adapter. With 3 options there are pages
        // 0 to 3, and position 3 is the last page.
        int optionSize = getCartItem().options.size();
        // we are on the last page
        if (position == optionSize) {
            if (modifyingItem) {
                btntxt = updateLabel;
                accessibility = "Update your current customizations for this item.";
                nextButton.setText(updateLabel);
            } else {
                // Same disabled-ordering test as in onCreate: the location's own flag, or its
                // cafeteria's flag when the cafeteria is found.
                Location2 loc = AppMediator.getInstance().getCurrentLocation();
                Cafeteria cafeteria = null;
                if (loc != null) {
                    cafeteria = LocationRepository.getCafeteria(loc.cafeteriaid);
                }
                if ((loc != null && loc.is_ordering_disabled == 1) || (cafeteria != null && cafeteria.is_ordering_disabled == 1)) {
                    btntxt = okLabel;
                    accessibility = "This item cannot be added to the cart at this time. Select to return to menu.";
                    nextButton.setText(okLabel);
                } else {
                    btntxt = getAddToCartTitle();
                    accessibility = "Add this item to your cart.";
                    nextButton.setText(btntxt);
                }
            }

            ThemeColors.styleButton(nextButton);
            prevButton.setText(previousLabel);
            prevButton.setAlpha(1f);
            prevButton.setEnabled(true);
            ThemeColors.styleSecondaryButton(prevButton);
            prevButton.setVisibility(View.VISIBLE);

            if (accessibility.length() > 0)
                AccessibilityUtils.setContentDescription(nextButton, accessibility);

            String prevAccessibility = "Go back to previous customization page";
            AccessibilityUtils.setContentDescription(prevButton, prevAccessibility);

            // A single-page new item has nothing to go back to, so Previous is hidden even though
            // it was just styled.
            if (position == 0 && pagerAdapter.getCount() <= 1 && !modifyingItem)
                prevButton.setVisibility(View.GONE);
        } else if (position == 0) {
            ThemeColors.styleButton(nextButton);
            String prevAccessibility = "Go back to previous customization page";
            // When modifying, the overview's Previous button becomes a red-tinted REMOVE. Next
            // reads CUSTOMIZE when option pages exist, and UPDATE otherwise.
            if (modifyingItem) {
                if (selectedItem.options.size() > 0) {
                    btntxt = customizeLabel;
                    accessibility = "Customize this item's modifiers";
                    nextButton.setText(btntxt);

                } else {
                    btntxt = updateLabel;
                    accessibility = "Update your current customizations for this item.";
                    nextButton.setText(btntxt);
                }

                prevButton.setText(removeLabel);
                ThemeColors.tintButton(prevButton, ThemeColors.getRemoveColor());
                prevButton.setAlpha(1f);
                prevButton.setEnabled(true);
                prevButton.setVisibility(View.VISIBLE);

                prevAccessibility = "Remove this item from your cart";
            } else {
                // For a new item on the overview, Previous is hidden, disabled and dimmed, so
                // nothing lies before page 0.
                prevButton.setText(previousLabel);
                ThemeColors.styleSecondaryButton(prevButton);
                prevButton.setEnabled(false);
                prevButton.setAlpha(0.75f);
                prevButton.setVisibility(View.GONE);
                btntxt = customizeLabel;
                accessibility = "Customize this item's modifiers";
                nextButton.setText(btntxt);
            }

            ThemeColors.styleButton(nextButton);

            if (accessibility.length() > 0)
                AccessibilityUtils.setContentDescription(nextButton, accessibility);

            if (prevAccessibility.length() > 0)
                AccessibilityUtils.setContentDescription(prevButton, prevAccessibility);
        } else {
            // Middle option pages always show NEXT and PREVIOUS, whatever the mode.
            btntxt = nextLabel;
            nextButton.setText(btntxt);
            ThemeColors.styleButton(nextButton);
            ThemeColors.styleSecondaryButton(prevButton);
            prevButton.setText(previousLabel);
            prevButton.setAlpha(1f);
            prevButton.setEnabled(true);
            prevButton.setVisibility(View.VISIBLE);


            String accessibilityButtonNext = "Go to next customization page";
            AccessibilityUtils.setContentDescription(nextButton, accessibilityButtonNext);

            String prevAccessibility = "Go back to previous customization page";
            AccessibilityUtils.setContentDescription(prevButton, prevAccessibility);
        }

        // The Next handler reads currentPage for its validation, so it must reflect the page now
        // shown.
        currentPage = position;

        // Put accessibility focus on the title; only the overview page announces the page summary
        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);

        // Only the overview gets the page summary; option pages clear the title description so it
        // is not announced again on each page.
        if (position == 0) {
            updateTitleText();
        } else {
            AccessibilityUtils.setContentDescription(toolbarTitle, "");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Only a standard screen responds. A combo instance is the one that sends this broadcast,
     * after it edits the pending item, so that its parent reprices and redraws its option cells.
     */
    public final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!comboMode) {
                Utilities.log("mRefreshListsAndPrice on initial orderdetails screen");
                refreshFragments();
                notifyChanged();
            } // Otherwise we are in an orderdetails screen inside a combo item, so don't proceed.
        }
    };

    /**
     * Finishes the screen in one of four ways: mark the combo selection, add a new cart item,
     * replace the edited cart entry, or just leave when ordering is disabled. Next is disabled
     * first so it cannot fire again while the screen closes.
     */
    public void saveItemAndClose() {
        nextButton.setEnabled(false);
        Location2 loc = AppMediator.getInstance().getCurrentLocation();
        // With no current location it returns without saving or leaving.
        if (loc == null) return;
        // Make an empty cart so to avoid potential null pointer issues
        if (loc.cart == null) {
            loc.cart = new Cart();
        }

        // Saving needs the cafeteria to be found and neither flag set to 1; a missing cafeteria
        // takes the leave-without-saving path at the end.
        Cafeteria cafeteria = LocationRepository.getCafeteria(loc.cafeteriaid);
        if (loc.is_ordering_disabled != 1 && cafeteria != null && cafeteria.is_ordering_disabled != 1) {
            if (comboMode) {
                // The pending cart item has already been edited in place, so marking the active
                // selection is all that records the combo choice.
                AppMediator.getInstance().getActiveSelection().isSelected = true;

                String message = getMenuItem().name +
                        (!modifyingItem ? " Customized" : " Updated");
                Utilities.showShortSuccessToast(message);

                // Return to the previous orderdetails screen
                Intent intent = new Intent("notification_refresh_order_details");
                LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);

                // This calls super.onBackPressed rather than onBackPressed, so this class's back
                // handling, which may call saveItemAndClose again, is bypassed.
                super.onBackPressed();
                // finish follows super.onBackPressed, so the activity closes even if the back
                // dispatch did not close it.
                finish();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
            } else if (!modifyingItem) {
                // Closedown the keyboard
                dismissKeyboard();

                // Append the selected Cart Item to the cart on the mediator
                Analytics.logEvent("added_item", itemPrice, getCartItem().menu_item, this);

                MenuItem2 item = getMenuItem();
                ScreenTracker.add(Analytics2.ITEM_ADDED,
                        Analytics2.AnalyticsEvent.tr_location.ordinal(),
                        loc.locationid,
                        "",
                        (int) item.itemid,
                        item.price_base,
                        item.point_bonus, 0);

                getCartItem();
                // The cart list gets the very object the mediator holds as the current cart item,
                // not a copy made here.
                loc.cart.items.add(getCartItem());
                String message = getMenuItem().name + " Added To Cart";
                Utilities.showShortSuccessToast(message);
                // clear upsell data on a new cart addition
                loc.cart.upsell_upsellid = 0;
                loc.cart.upsell_variantid = 0;
                loc.cart.upsell_itemid = 0;
                loc.cart.upsell_message = "";

                // With this location feature, a broadcast asks the screens behind to move on to
                // checkout, and the exit animation slides the other way.
                final boolean shouldGoToCheckout = loc.hasFeatureWithKey("FEA_LOC_ADDING_ITEM_GOES_TO_CHECKOUT");

                if (shouldGoToCheckout) {
                    Intent i = new Intent("notification_adding_items_goes_to_checkout");
                    LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(i);
                }

                // Exit to new order screen
                // Prevent user from using back button to go into an already added item

                super.onBackPressed();
                finish();

                if (shouldGoToCheckout) {
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                } else {
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_right);
                }
            } else {
                // The edited entry is found by reference. For example, with cart [A, B] and
                // originalItem B, found becomes 1 and B is replaced by the edited cart item.
                int found = -1;
                for (int i = 0; i < loc.cart.items.size(); ++i) {
                    CartItem ci = loc.cart.items.get(i);
                    if (ci == originalItem) {
                        found = i;
                        break;
                    }
                }

                String message;
                if (found == -1) {
                    // If the original entry is gone from the cart, nothing is replaced and an
                    // error toast is shown, but the screen still closes.
                    message = getMenuItem().name + " Not Updated";
                    Utilities.showErrorToast(message);

                } else {
                    Cart cart = AppMediator.getInstance().getCurrentLocation().cart;

                    // Replace the cart item
                    loc.cart.items.set(found, getCartItem());

                    // The update toast appears only when option pages exist and a fragment
                    // reported a change through markOptionsChanged.
                    if (getMenuItem().options.size() > 0 && optionsChanged)
                        Utilities.showShortSuccessToast(getMenuItem().name + " Updated");

                    MenuItem2 item = getMenuItem();
                    ScreenTracker.add(Analytics2.ITEM_UPDATED,
                            Analytics2.AnalyticsEvent.tr_location.ordinal(),
                            AppMediator.getInstance().getCurrentLocation().locationid,
                            "",
                            (int) item.itemid,
                            item.price_base,
                            item.point_bonus, 0);

                    // Closedown the keyboard
                    dismissKeyboard();
                }
                // Goto last screen
                super.onBackPressed();
                finish();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
            }
            return;
        }

        // Ordering is disabled: just leave this screen
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

    /**
     * Does nothing unless an accessibility service is on; it then focuses the title and refreshes
     * the title and button descriptions.
     */
    public void refreshAccessibility() {
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {
            return;
        }
        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
        updateTitleText();
        updateButtonDescriptions();
    }

    /**
     * Derives each button's spoken description from its visible label. getAddToCartTitle is
     * checked first, so in combo mode a CONTINUE label gets the add-to-cart text. A label that
     * matches none of these gets an empty description.
     */
    public void updateButtonDescriptions() {
        String nextButtonText = "";
        String backButtonText = "";
        if (nextButton.getText().equals(getAddToCartTitle())) {
            nextButtonText = "Add this item to your cart.";
        } else if (nextButton.getText().equals(customizeLabel)) {
            nextButtonText = "Customize this item's modifiers";
        } else if (nextButton.getText().equals(nextLabel)) {
            nextButtonText = "Go to next customization page";
        } else if (nextButton.getText().equals(okLabel)) {
            nextButtonText = "This item cannot be added to the cart at this time. Select to return to menu.";
        } else if (nextButton.getText().equals(updateLabel)) {
            nextButtonText = "Update your current customizations for this item.";
        }

        if (prevButton.getText().equals(previousLabel))
            backButtonText = "Go back to previous customization page";
        else if (prevButton.getText().equals(removeLabel))
            backButtonText = "Remove this item from your cart";

        AccessibilityUtils.setContentDescription(nextButton, nextButtonText);
        AccessibilityUtils.setContentDescription(prevButton, backButtonText);
    }

    /**
     * For example, with an adapter count of 4 the title reads the base text plus "Pages 2 to 4
     * allow you to customize…"; with one page only the base text is used.
     */
    public void updateTitleText() {
        int count = pagerAdapter.getCount();
        String description = "Review item customizations";
        if (count > 1) {
            description += ".; Page 1 is the item overview. Pages 2 to " + count
                    + " allow you to customize the ingredients and options associated with this item";
        }
        AccessibilityUtils.setContentDescription(toolbarTitle, description);
    }

    /**
     * Standard mode reads the mediator's current item, and combo mode reads its selected item;
     * every other method reaches the item through here.
     */
    @Override
    public MenuItem2 getMenuItem() {
        if (!comboMode)
            return AppMediator.getInstance().getCurrentItem();
        else
            return AppMediator.getInstance().getSelectedItem();

    }

    /**
     * Recalculate the price and calories from the selected options.
     */
    @Override
    public void notifyChanged() {
        // Starts from a base price, then adds, for each option, any charge for choices over the
        // free count and the price and calories of each selected value. In standard mode the base
        // is the item price; in combo mode it is the active selection's option value price. For
        // example, with list_free 2, list_price_overage 50 and 4 values selected, 100 is added.
        MenuItem2 item = getMenuItem();
        if (item == null) return;

        if (!comboMode) {
            itemPrice = item.price_base;
        } else {
            itemPrice = AppMediator.getInstance().getActiveSelection().menu_item_option_value.price;
        }
        int totalCalories = getMenuItem().nutrition_calories;

        for (int i = 0; i < getCartItem().options.size(); i++) {
            CartItemOption chosenOption = getCartItem().options.get(i);
            MenuItemOption spec_option = chosenOption.menu_item_option;
            // If an option has no menu option, the method returns before setting text, so the
            // price and calorie views keep their previous values.
            if (spec_option == null) return;

            if (spec_option.list_free > 0 || spec_option.list_price_overage > 0) {
                // There is a free count or an overage price for this option
                // First, count selected by this user
                int selectedCount = 0;
                for (int j = 0; j < chosenOption.values.size(); ++j) {
                    if (chosenOption.values.get(j).isSelected)
                        ++selectedCount;
                }
                // now we calculate the price overage
                if (selectedCount > spec_option.list_free) {
                    itemPrice += ((selectedCount - spec_option.list_free) * spec_option.list_price_overage);
                }
            }
            for (int j = 0; j < chosenOption.values.size(); ++j) {
                CartOptionValue cartValue = chosenOption.values.get(j);
                if (cartValue.isSelected) {
                    // A combo_itemid of 0 is a plain value. A positive id is a nested combo item
                    // priced by CartItem from its customized cart item. Negative ids add nothing.
                    if (cartValue.combo_itemid == 0) {
                        itemPrice += cartValue.menu_item_option_value.price;
                        totalCalories += cartValue.menu_item_option_value.nutrition_calories;
                    } else if (cartValue.combo_itemid > 0) {
                        itemPrice += CartItem.getPriceForCustomizedComboItem(cartValue, cartValue.combo_cart_order_item);
                        totalCalories += CartItem.getCaloriesForCustomizedComboItem(cartValue, cartValue.combo_cart_order_item);
                    }
                }
            }
        }


        // The calories text is set before the visibility check below, which can hide it again.
        setPriceText(itemPrice);
        setCaloriesText(totalCalories);

        updateCalorieVisibility();
    }

    /**
     * Show the price and calorie views only when they have text.
     * The calorie count also needs the location feature to be shown.
     */
    public final void updateCalorieVisibility() {
        // Runs after setCaloriesText, which may have made the calorie view visible; the calorie
        // view stays visible only when it has text, a current location exists and the location has
        // the total-calories feature.
        if (priceView != null) {
            priceView.setVisibility(priceView.getText().length() != 0 ? View.VISIBLE : View.GONE);
        }
        if (calorieView != null) {
            boolean hasCalories = calorieView.getText().length() != 0;
            // Without a current location calories stay hidden. Calories also need the location's
            // total-calories feature.
            Location2 loc = AppMediator.getInstance().getCurrentLocation();
            boolean showCalories = hasCalories && loc != null && loc.hasFeatureWithKey("FEA_LOC_MENU_CUSTOMIZE_SHOW_TOTAL_CALS_COUNT");
            calorieView.setVisibility(showCalories ? View.VISIBLE : View.GONE);
        }
    }

    public final void setCaloriesText(int calories) {
        if (calorieView == null) return;
        // For example, 450 shows "450 Cals". Zero or negative clears the text and hides the view.
        if (calories > 0) {
            calorieView.setText(calories + " Cals");
            calorieView.setVisibility(View.VISIBLE);
        } else {
            calorieView.setText("");
            calorieView.setVisibility(View.GONE);
        }
    }

    /**
     * Set the priceView text; a price of zero or less shows nothing.
     *
     * @param price the price to show
     */
    public final void setPriceText(int price) {
        // The price is in cents and is formatted by Utilities.formatCents.
        if (priceView == null) return;

        if (price <= 0)
            priceView.setText("");
        else {
            priceView.setText(Utilities.formatCents(price));
        }
    }


    public final void setupPageDots() {
        // Builds one dot per adapter page, with side margins chosen by page count: 20 below 5
        // pages, 12 for 5 to 7, and 8 or 4 for 8 or more. For example, 9 pages with "450 Cals"
        // showing gives 4. Dots are appended without clearing pagerDots, so a second call would
        // add a second row of dots.
        pageCount = pagerAdapter.getCount();
        dotImages = new ImageView[pageCount];
        int sidemargins = 20;
        if (pageCount < 5)
            sidemargins = 20;
        else if (pageCount < 8) {
            sidemargins = 12;
        } else {
            // don't need as much fine spacing when cals are showing
            sidemargins = calorieView.getText().length() == 0 ? 8 : 4;
        }

        for (int i = 0; i < pageCount; i++) {
            dotImages[i] = new ImageView(this);
            dotImages[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_nonselecteditem_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(sidemargins, 0, sidemargins, 0);
            pagerDots.addView(dotImages[i], params);
        }
        if (pageCount > 0) {
            dotImages[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_selecteditem_dot));
            EditTextStyler.markSelected(dotImages[0]);
        }
    }

    /**
     * Combo mode always uses addToOrderLabel. Otherwise a non-empty location title is used,
     * upper-cased, and the default label is the fallback.
     */
    public final String getAddToCartTitle() {
        if (comboMode) {
            return addToOrderLabel;
        } else {
            Location2 loc = AppMediator.getInstance().getCurrentLocation();
            if (loc != null) {
                if (loc.checkout_addtocart_button_title != null && loc.checkout_addtocart_button_title.length() > 0)
                    return loc.checkout_addtocart_button_title.toUpperCase();
            }
        }
        return addToOrderLabel;
    }

    /**
     * Figure out if this is a simple item with
     * no description, calories, dietary restrictions or pictures so that we can
     * automatically navigate past the OrderDetails page
     */
    public boolean isSimpleItem() {
        // Expects description, dietary_restrictions and cover_picture_url to be non-null, since
        // their lengths and sizes are read directly.
        MenuItem2 item = getMenuItem();
        return (
                item.description.length() == 0 &&
                        item.nutrition_calories == 0 &&
                        item.dietary_restrictions.size() == 0 &&
                        item.cover_picture_url.length() == 0 &&
                        item.options.size() > 0
                        &&
                        !modifyingItem // never go to next page automatically if we are modifying a cart item
        );
    }

    /**
     * Styles the buttons and attaches both click handlers. At call time prevButton still shows its
     * layout text, so the REMOVE tint is applied at the end when modifying; onPageSelected
     * restyles both buttons on later page changes.
     */
    public final void setupButtons() {

        ThemeColors.styleButton(nextButton);
        if (prevButton.getText().equals(removeLabel))
            ThemeColors.tintButton(prevButton, ThemeColors.getRemoveColor());
        else
            ThemeColors.styleSecondaryButton(prevButton);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMenuItem() == null)
                    return;
                // Require the minimum number of selections on the current option page
                if (currentPage > 0 && currentPage <= getCartItem().options.size()) {
                    // Page currentPage shows the cart item's option currentPage - 1 (hidden and
                    // deleted option groups have no page).
                    final MenuItemOption chosenOption = getCartItem().options.get(currentPage - 1).menu_item_option;
                    if (chosenOption != null && chosenOption.maximum >= 1 && chosenOption.minimum == 1) {
                        if (hasSelectedValue() == false) {
                            Utilities.showErrorToast("Please make a selection.");
                            return;
                        }
                    } else if (chosenOption != null && chosenOption.minimum > 1) {
                        if (countSelectedValues() < chosenOption.minimum) {
                            Utilities.showErrorToast("Please select at least " + chosenOption.minimum + " choices.");
                            return;
                        }
                    }
                }

                // no options to customize, so the item can be added right away
                if (getMenuItem().options != null && getMenuItem().options.size() == 0) {
                    if (navigationLocked) return;
                    navigationLocked = true;
                    saveItemAndClose();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigationLocked = false;
                        }
                    }, 1000);
                } else if (viewPager != null && viewPager.getChildCount() == viewPager.getCurrentItem() + 1) {
                    // the last page of the viewPager slider has been reached
                    // let the user add this item to the cart
                    if (navigationLocked) return;
                    navigationLocked = true;
                    saveItemAndClose();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigationLocked = false;
                        }
                    }, 1000);
                } else {
                    // move to the next modifiers page
                    if (viewPager.getCurrentItem() < getCartItem().options.size()) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                }
            }
        });
        // Previous steps back one page on option pages. On the overview, or when there are no
        // options, it offers removal, but only for an item being modified; for a new item it does
        // nothing there.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // no option pages, so the button can only remove the item
                if (getMenuItem().options.size() == 0) {

                    if (modifyingItem) {
                        if (navigationLocked) return;
                        navigationLocked = true;
                        confirmRemove();
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                navigationLocked = false;
                            }
                        }, 1000);
                    }
                } else {
                    if (viewPager.getCurrentItem() > 0) {
                        // just go to the previous options page. A non-first page will read "prev"
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                    } else {
                        // on the first page the button removes the item
                        if (modifyingItem) {
                            if (navigationLocked) return;
                            navigationLocked = true;
                            confirmRemove();
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    navigationLocked = false;
                                }
                            }, 1000);
                        }
                    }
                }
            }
        });

        // A modified item opens on the overview, so Previous starts as a red REMOVE;
        // onPageSelected replaces it on later pages.
        if (modifyingItem) {
            prevButton.setText(removeLabel);
            ThemeColors.tintButton(prevButton, ThemeColors.getRemoveColor());
            prevButton.setAlpha(1f);
            prevButton.setEnabled(true);
        }
    }


    /**
     * Combo mode skips the dialog: it clears the active selection and returns to the parent
     * screen, and when an existing combo choice was being edited it also toasts and broadcasts a
     * refresh. Standard mode asks for confirmation, and only the positive button calls
     * removeCartItem.
     */
    public final void confirmRemove() {
        // In combo mode, skip the confirmation dialog
        if (comboMode) {
            if (modifyingItem) {
                String message = getMenuItem().name + " Updated";
                Utilities.showShortSuccessToast(message);

                Intent intent = new Intent("notification_refresh_order_details");
                LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
            }
            AppMediator.getInstance().getActiveSelection().isSelected = false;
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
            return;
        }

        // attempt to remove this cart item
        AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(
                this);

        mAlertDialogBuilder.setTitle("REMOVE FROM CART");

        // Setting Dialog Message
        mAlertDialogBuilder
                .setMessage("Are you sure you want to remove " + getMenuItem().name + "?")
                .setPositiveButton("Remove",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                removeCartItem();
                            }
                        })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        final AlertDialog dialog = mAlertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Button colors can be set only after the dialog is shown, because getButton
                // returns the views that the dialog creates when it is shown.
                dialog.getButton(
                        DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ThemeColors.getPositiveColor());
                dialog.getButton(
                        DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(
                                ThemeColors.getNegativeColor());
            }
        });

        dialog.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Expects a current location with a cart. It removes originalItem from that cart's list, logs
     * the removal, toasts using the current cart item's name and closes the screen.
     */
    public final void removeCartItem() {
        // Closedown the keyboard
        dismissKeyboard();

        MenuItem2 item = getMenuItem();
        ScreenTracker.add(Analytics2.ITEM_REMOVED,
                Analytics2.AnalyticsEvent.tr_location.ordinal(),
                AppMediator.getInstance().getCurrentLocation().locationid,
                "",
                (int) item.itemid,
                item.price_base,
                item.point_bonus, 0);

        AppMediator.getInstance().getCurrentLocation().cart.items.remove(originalItem);

        String message = getCartItem().menu_item.name + " Removed";
        Utilities.showShortSuccessToast(message);

        // Go to new order screen
        // Prevent user from using back button to go into an already added item

        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

    // start a new activity at the home screen
    public void goHome() {
        // Sets the mediator's returningHome flag before starting home; FLAG_ACTIVITY_CLEAR_TOP
        // removes the activities stacked above an existing home instance.
        AppMediator.getInstance().returningHome = true;

        Intent it = new Intent(getApplicationContext(), HomeActivity.class);
        // clear the activities above home
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        overridePendingTransition(R.anim.holdwithalpha,
                R.anim.holdwithalpha_out);

    }

    @Override
    public void onBackPressed() {
        // Closing an edited combo choice counts as accepting it, so the parent is toasted and
        // refreshed before the screen closes.
        if (comboMode && modifyingItem) {
            String message = getMenuItem().name +
                    (modifyingItem ? " Updated" : " Customized");
            Utilities.showShortSuccessToast(message);

            // Return to the previous orderdetails screen
            Intent intent = new Intent("notification_refresh_order_details");
            LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
        } else {
            // With at most one option: when modifying an item that has one option, back commits
            // the edit through saveItemAndClose from any page. Otherwise back just leaves and
            // discards changes.
            if (getMenuItem().options.size() <= 1) {
                if (modifyingItem && getMenuItem().options.size() > 0) {
                    if (navigationLocked) return;
                    navigationLocked = true;
                    saveItemAndClose();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigationLocked = false;
                        }
                    }, 1000);
                }
            } else if (viewPager.getCurrentItem() != 0) {
                // return to the first page
                viewPager.setCurrentItem(0, true);
                return;
            } else {
                // on the first page, going back leaves this screen
                if (modifyingItem) {
                    // On the overview, back saves an edited item through saveItemAndClose; a new
                    // item is discarded.
                    if (navigationLocked) return;
                    navigationLocked = true;
                    saveItemAndClose();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigationLocked = false;
                        }
                    }, 1000);
                }
            }
        }
        // Every path that did not return above ends here and closes the screen.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

    /**
     * Walks every fragment the adapter has created and re-renders the option pages, for example
     * after a combo instance changed prices.
     */
    public void refreshFragments() {
        if (pagerAdapter != null && pagerAdapter.fragments != null) {
            for (Fragment f : pagerAdapter.fragments) {
                if (f instanceof OptionDetailsFragment) {
                    // Tell this option to re-render its cell with updated prices
                    OptionDetailsFragment odf = (OptionDetailsFragment) f;
                    odf.refreshSelection();
                }
            }
        }
    }

    /**
     * Precondition: currentPage is at least 1, so the index is valid. For example, currentPage 2
     * counts the selected values of options.get(1).
     */
    public int countSelectedValues() {
        int optionIndex = currentPage - 1;
        CartItemOption cio = getCartItem().options.get(optionIndex);
        int selectedCount = 0;
        for (int i = 0; i < cio.values.size(); ++i) {
            CartOptionValue cov = cio.values.get(i);
            if (cov.isSelected)
                ++selectedCount;
        }
        return selectedCount;
    }

    /**
     * Same indexing as countSelectedValues, but it stops at the first selected value.
     */
    public boolean hasSelectedValue() {
        int optionIndex = currentPage - 1;
        CartItemOption cio = getCartItem().options.get(optionIndex);
        boolean isSelect = false;
        for (int i = 0; i < cio.values.size(); ++i) {
            CartOptionValue cov = cio.values.get(i);
            if (cov.isSelected) {
                isSelect = true;
                break;
            }
        }

        return isSelect;
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its Ok button.
     */
    public void showPointsDialog() {
        String message = "You'll earn an extra " + getMenuItem().point_bonus + " Points by ordering this item.";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    public final void dismissKeyboard() {
        try {
            // Any exception is swallowed, for example a ClassCastException if the root view is not
            // a RelativeLayout.
            Utilities.hideKeyboard(this, (RelativeLayout) findViewById(R.id.mainParentRelativeLayout));
        } catch (Exception e) {
            // ignored
        }
    }

    // Pager Adapter
    public class OrderDetailsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Every fragment getItem creates is appended here and never removed, so refreshFragments
         * can reach them.
         */
        public ArrayList<Fragment> fragments = new ArrayList<>();

        public OrderDetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One overview page plus one page per cart item option; with zero options the count is
            // 1.
            return getCartItem().options.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Valid only for positions from 1; position 0 would index option -1.
            return getCartItem().options.get(position - 1).menu_item_option.name;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            // Page 0 is the overview, and page k gets the option index k - 1.
            if (position == 0) {

                f = OrderDetailsFragment.newInstance();
            } else {
                f = OptionDetailsFragment.newInstance(
                        position - 1);
            }
            fragments.add(f);
            return f;
        }
    }

    @Override
    public boolean isComboMode() {
        // Lets the fragments adapt to combo mode through the OrderItemProvider interface.
        return comboMode;
    }

    @Override
    public CartItem getCartItem() {
        // Standard mode edits the mediator's current cart item, and combo mode edits its pending
        // cart item; every option and price read goes through here.
        if (!comboMode) {
            return AppMediator.getInstance().getCurrentCartItem();
        } else {
            return AppMediator.getInstance().getPendingCartItem();
        }
    }

    // OptionDetailsFragment.OptionDetailsListener
    @Override
    public void markOptionsChanged() {
        // Track modifier selection changes so they reflect on the 'updated' confirmation.
        optionsChanged = true;
    }

    /**
     * Called from an option page when a combo value is chosen. It starts a second instance of this
     * activity in combo mode, which reads the mediator's pending cart item and selected item. A
     * combo screen cannot open another combo.
     */
    @Override
    public void openComboItem(final boolean editing) {

        if (comboMode) {
            // Nested combo items are not supported
            Utilities.showErrorToast("Cannot have a combo item part of a combo item.");
            return;
        }

        CartItem pendingItem = AppMediator.getInstance().getPendingCartItem();
        // A missing pending item makes this a no-op.
        if (pendingItem == null) return;

        // A pending item with its own combo option group is refused, so combo screens never stack
        // more than one level deep.
        if (pendingItem.doesItemContainAComboOptionGroup()) {
            Utilities.showErrorToast(pendingItem.menu_item.name + " contains a combo item. Cannot nest multiple combo items. Contact campus support to fix menu.");
            return;
        }

        Utilities.log("goto combo item (recursive launch activity) ");
        Intent intent = new Intent(this, OrderDetailsActivity.class);
        intent.putExtra("isComboItem", true);
        intent.putExtra("modifyingItem", editing);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }
}
