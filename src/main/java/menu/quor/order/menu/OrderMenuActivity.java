package menu.quor.order.menu;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aramark.diningsidekick.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import menu.quor.home.HomeActivity;
import menu.quor.order.checkout.CheckoutActivity;
import menu.quor.order.details.OrderDetailsActivity;

import garteto.ImageTransformation;
import garteto.MenuSection;
import garteto.MenuTimeSlot;
import garteto.ServerApi;
import garteto.MenuAdapter;
import garteto.ApiUrls;
import garteto.UserProfile;
import garteto.Cafeteria;
import garteto.Cart;
import garteto.ImageLoader;
import garteto.CartItem;
import garteto.Analytics;
import garteto.CartItemOption;
import garteto.Location2;
import garteto.CartOptionValue;
import garteto.ImageOptions;
import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.LocationRepository;
import garteto.Utilities;
import garteto.Menu2;
import garteto.TimePickerDialog;
import garteto.MenuDateSlot;
import garteto.ThemeColors;
import androidx.core.content.ContextCompat;
import garteto.EditTextStyler;
import garteto.MenuItem2;
import garteto.MenuItemOption;
import garteto.FeatureFlags;
import garteto.AccessibilityUtils;
import garteto.Analytics2;
import garteto.ScreenTracker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/*
OrderMenuActivity

Purpose:
1-move from home to order food flow
2-view menu and items for selected cafeteria
 */
public class OrderMenuActivity extends BaseActivity {

    //views
    public TextView toolbarTitle;
    public ImageView toolbarImage;
    public RelativeLayout pickupDeliveryLayout;
    public TextView pickupDeliveryText;
    public ImageView pickupDeliveryImage;
    public RelativeLayout mainMenuLayout;
    public RelativeLayout searchFilterLayout;
    public RelativeLayout searchButtonLayout;
    public LinearLayout verticalLine;
    public ImageView searchImage;
    public EditText searchEditText;
    public TextView searchText;
    public RelativeLayout dateSelectLayout;
    public TextView dateText;
    public ImageView dateDisclosure;
    public RelativeLayout timeSelectLayout;
    public TextView timeText;
    public LinearLayout checkoutButton;
    public TextView checkoutCount;
    public TextView checkoutSubtotal;
    public TextView checkoutButtonLabel;
    public TextView nutritionText;
    public LinearLayout nutritionLayout;
    public ImageView nutritionDisclosure;
    public TextView noItemsText;
    public TextView menuUnavailableText;
    public ListView menuListView;
    public SwipeRefreshLayout swipeRefresh;
    public TabLayout tabLayout;
    public LinearLayout dateTimeLayout;

    //custom
    public List<MenuSection> sections; //list of sections at cafeteria menu
    public ArrayList<Object> menuItems; //list of sections and menu items for listview menu adapter
    public MenuAdapter menuAdapter;
    /**
     * Set by onScroll before it selects a tab from code; onTabSelected skips its scroll and clears
     * the flag.
     */
    public boolean suppressTabScroll = false;
    public boolean isUserScrolling = false; //keep track of user scrolling
    public boolean isAutoScrolling = false; // Flag to track if the scroll is programmatic
    public boolean isSearchVisible = false; //true when search box is visible
    /**
     * A value above 0 makes back press return to the first tab instead of leaving the screen.
     */
    public int selectedTabPosition = -1;//to set the initial position of the scroll to the first tab position
    /**
     * Also used as the time after which isAutoScrolling is cleared once a tab-driven scroll
     * starts.
     */
    public int searchDebounceMs = 400;//delay in ms before settling the search view and ending auto scroll
    public int animDurationMs = 500;//animation time for search box
    public int tabFadeMs = 200;// animation for tabs
    /**
     * Index into the location's menu_date_slots; findDateDisplay and onDateSelected move it.
     */
    public int selectedDateIndex = 0;

    /**
     * Cleared at the end of onResume, so only later resumes rebuild the menu.
     */
    public boolean isFirstResume = true;

    //events

    //go to checkout when notified
    public final BroadcastReceiver addingItemsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            goToCheckout();
        }
    };

    //event
    public boolean isNavigating = false;

    //update toolbar image whenever is updated
    public final BroadcastReceiver locationsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mLocationsUpdatedReceiver in order menu");
            refreshToolbarImage();
        }
    };

    //when server says the selected target is out dated, update cart target time
    public final BroadcastReceiver outdatedTargetTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Location2 location = AppMediator.getInstance().getCurrentLocation();
            if (action.equals("notification_server_updated_outdated_target_time")) {
                if (location != null && location.cart != null) {
                    //get new target time
                    Bundle bundle = intent.getExtras();
                    // The new time comes from the target_time_server extra. The label is refreshed
                    // only when the location has a cart.
                    String targetTime = bundle.getString("target_time_server");
                    //update target time on cart
                    location.cart.setTargetTime(targetTime);
                    //update label time
                    refreshPickupTime(location);
                }
            }
        }
    };

    //stop refresh spinner if failures
    public final BroadcastReceiver menuUpdateFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mMenuUpdateFailedReceiver in menu frag");
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                // The spinner is stopped on failure as well as on success, so a failed pull to
                // refresh does not keep spinning.
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    //update type of order label on menu
    public final BroadcastReceiver pickupTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Location2 location = AppMediator.getInstance().getCurrentLocation();
            if (action.equals("notification_list_selection_updated")) {
                Bundle bundle = intent.getExtras();
                // The pickuptype extra arrives as a string and is parsed before being stored.
                int pickupType = Integer.parseInt(bundle.getString("pickuptype"));
                //save new value
                AppMediator.getInstance().setPickupType(pickupType);
                //update label
                updateOrderTypeLabel(pickupType, false);
            }

        }
    };

    //when server says the selected target date is out dated, update cart target date
    public final BroadcastReceiver targetDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Location2 location = AppMediator.getInstance().getCurrentLocation();
            // The date is written to the cart and the date label is refreshed only when a location
            // with a cart exists.
            if (action.equals("notification_server_updated_outdated_target_date") && location != null && location.cart != null) {
                //get new target date
                String targetDate = intent.getExtras().getString("target_date_server");
                //update target date on cart
                location.cart.setTargetDate(targetDate);
                //update date label
                refreshSelectedDate();
            }
        }
    };

    //replace all menu items with server version
    public final BroadcastReceiver menuUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mMenuUpdatedReceiver in menu frag");
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            //update menu
            refreshMenu();
            //update label time on toolbar
            Location2 location = AppMediator.getInstance().getCurrentLocation();
            refreshPickupTime(location);
            refreshSelectedDate();
            //if scheduling is enabled then update toolbar
            if (isSchedulingEnabled()) {
                refreshToolbarImage();
            }
        }
    };

    //listview

    //reload menu items and rebuild the tabs
    public void refreshMenu() {
        reloadMenu();
        // reloadMenu must run first, because buildTabs reads the sections list that reloadMenu
        // fills.
        buildTabs(true);
        ThemeColors.styleTabLayout(tabLayout);
    }

    //populate listview with categories and menu items
    public final void reloadMenu() {
        try {
            //close if swipe refresh is active
            if (swipeRefresh != null) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            //array of mobile menu from server
            if (AppMediator.getInstance().getCurrentLocation() == null || AppMediator.getInstance().getCurrentLocation().menu == null) {
                // With no location or menu, the list is emptied and the method returns before the
                // empty-menu text or the tab visibility is touched.
                menuItems = new ArrayList<>();
                return;
            }
            List<MenuSection> sectionsNetwork = AppMediator.getInstance().getCurrentLocation().menu.sections;
            //list to fill with sections and items
            menuItems = new ArrayList<>();
            //list of sections for tablayout
            sections = new ArrayList<>();
            //sections
            for (int i = 0; i < sectionsNetwork.size(); i++) {
                MenuSection section = sectionsNetwork.get(i);
                //check that section has items, is not deleted/hidden and is currently available
                if (section.items.size() <= 0 || section.is_deleted != 0 || section.is_hidden != 0 || section.currently_available != 1) {
                    continue;
                }
                if (!section.doesSectionContainVisibleItems()) {
                    continue;
                }

                //add items to categories list
                sections.add(section);
                //add the section if it has visible children
                menuItems.add(section);
                MenuItem2 currentItem = null;
                MenuItem2 lastShownItem = null;
                //add items
                for (int j = 0; j < section.items.size(); j++) {
                    currentItem = section.items.get(j);
                    // Every item's flag is cleared before the section is walked, so a flag left by
                    // an earlier build does not carry over.
                    currentItem.isLastInArrayList = false;
                    //make sure that the hidden/deleted items in section are hidden
                    if (currentItem.getIsHidden() || currentItem.is_deleted != 0) {
                        continue;
                    }
                    menuItems.add(currentItem);
                    lastShownItem = currentItem;
                }
                // The last item shown in the section, not a hidden or deleted one after it.
                if (lastShownItem != null) {
                    lastShownItem.isLastInArrayList = true;
                }
            }

            //add menu items to adapter
            if (menuAdapter != null) {
                menuAdapter.setItems(menuItems);
                menuAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }

        //show the text "no menu items available" if no items are available
        if (!this.hasVisibleSections()) {
            updateEmptyMenuText();
            menuUnavailableText.setVisibility(View.VISIBLE);
            //hide the tablayout if no menu items to show
            if (tabLayout != null) {
                tabLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            //hide the text "no menu items available" when items are available
            menuUnavailableText.setVisibility(View.GONE);
            //show the tablayout only if there are menu items available
            if (tabLayout != null) {
                tabLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    //update text for time
    public final void refreshPickupTime(Location2 location) {
        try {
            //set default time
            String labelTime = "ASAP";
            if (location != null) {

                Cart cart = location.cart;
                //no menu items or cart
                if (cart != null) {
                    //target time already set on cart
                    if (cart.getTargetTime() == null || location.cart.getTargetTime().length() <= 0) {
                        //asap is not allowed so the first available time is shown
                        if (location.allow_asap_orders == 0) {
                            TimePickerDialog pickerDialog = new TimePickerDialog(this, location, false);
                            labelTime = Utilities.formatTimeOfDay(location.cart.getTargetTime());
                            if (labelTime.length() == 0) {
                                labelTime = pickerDialog.getFirstPickupTimeAvailable();
                            }
                        }
                    } else {
                        labelTime = Utilities.formatTimeOfDay(location.cart.getTargetTime());
                    }
                    if (timeText != null) {
                        timeText.setText(labelTime);
                        updateTimeAccessibility();
                    }

                    // hide time selection when FEA_LOC_HIDE_TIME_IF_ONE_SLOT is enabled and there is at most one slot
                    if (location.hasFeatureWithKey("FEA_LOC_HIDE_TIME_IF_ONE_SLOT") && location.menu_time_slots.size() <= 1) {
                        timeSelectLayout.setVisibility(View.GONE);
                    } else {
                        timeSelectLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    //listview

    //click item
    public final void onMenuItemSelected(Object object) {
        if (object instanceof MenuItem2) {
            MenuItem2 itemSelected = (MenuItem2) object;
            if (itemSelected == null) {
                return;
            }
            Menu2 menu = AppMediator.getInstance().getCurrentLocation().menu;
            if (menu == null) {
                return;
            }
            //confirm item is available
            if (!menu.isItemAvailableInAnySection(itemSelected.itemid)
                    || !itemSelected.getManualOnline()
                    || itemSelected.getIsHidden()
                    || itemSelected.is_deleted == 1) {

                String unavailableReason = "";
                Location2 location = AppMediator.getInstance().getCurrentLocation();
                // The time-slot wording applies only to virtual-queue locations where
                // unavailable_reason is 1 and qty_per_timeslot is positive. Every other
                // unavailable item gets the generic message.
                if (location.isVirtualQueue() && itemSelected.unavailable_reason == 1 && itemSelected.qty_per_timeslot > 0) {
                    unavailableReason = " is unavailable at this time. Please select a different date or time slot.";
                } else {
                    unavailableReason = " is currently unavailable.";
                }
                Utilities.showErrorToast(itemSelected.name + unavailableReason);
                return;
            }
            //mobile stock
            if (itemSelected.mobile_stock_available == 0) {
                Location2 location = AppMediator.getInstance().getCurrentLocation();
                String stockStatus = location.getStockStatusText(itemSelected);
                Utilities.showErrorToast(itemSelected.name + " is currently " + stockStatus.toLowerCase() + ".");
                return;
            }

            // The current item is stored on AppMediator before OrderDetailsActivity is started.
            AppMediator.getInstance().setCurrentItem(itemSelected);
            goToOrderOptionsDetails();
        }
    }

    //filter listview based on search query
    public final void filterMenuFromSearch(CharSequence charSequence) {
        // Called only once the adapter exists, because the TextWatcher is added in
        // setupSearchField after that check.
        menuAdapter.getFilter().filter(charSequence);
        //hide message no menu items found while the search filters the menu items
        if (noItemsText == null) {
            return;
        }
        noItemsText.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                settleSearchView();
            }
        }, searchDebounceMs);
    }

    //helper

    public final boolean hasVisibleSections() {
        boolean hasAvailableSection = false;
        //check if  there is currently an available item on any section for the selected date and time
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location != null && location.menu != null && location.menu.sections != null && location.menu.sections.size() != 0) {
            for (MenuSection section : location.menu.sections) {
                //check if a section is available -- visible, shown, not deleted and contains an item that is available inside
                if (section.is_hidden != 0 || section.currently_available != 1 || section.is_deleted != 0) {
                    continue;
                }
                if (!section.doesSectionContainVisibleItems()) {
                    continue;
                }
                hasAvailableSection = true;
            }
        }
        return hasAvailableSection;
    }

    public final boolean needsTabRebuild() {
        // With no tabs or no items, the answer is always to rebuild.
        if (tabLayout == null || menuItems == null || menuItems.size() == 0) {
            return true;
        }

        //rebuild tab layout only if list of current sections are different
        List<MenuSection> menuSections = new ArrayList<>();
        for (Object item : menuItems) {
            if (item instanceof MenuSection) menuSections.add((MenuSection) item);
        }

        // A rebuild is needed when the number of section headers in menuItems differs from the tab
        // count, or when any tab's tag differs from the section id at the same index. For example,
        // sections [12, 7] against tabs tagged [12, 9] return true.
        if (tabLayout.getTabCount() != menuSections.size()) {
            Utilities.log("tab layout count does not equal menu section list");
            return true;
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i >= menuSections.size())
                break;
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            MenuSection section = menuSections.get(i);
            Object tabTagVal = tab.getTag();
            if (!(tabTagVal instanceof Integer)) {
                return true;
            }
            int sectionID = (int) tabTagVal;
            if (section.sectionid != sectionID) {
                return true;
            }
        }
        Utilities.log("tab layout has not changed, so dont rebuild tabs");
        return false;
    }

    //hide keyboard given any view
    public final void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any attached view provides the window token, so the keyboard can be hidden from
            // whatever view was tapped.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //toolbar

    //event click order type
    public void onOrderTypeSelected(int pickupType, boolean hideKeyboard) {
        AppMediator.getInstance().setPickupType(pickupType);

        //update label
        updateOrderTypeLabel(pickupType, true);
    }

    //update label to reflect order type selected
    public void updateOrderTypeLabel(int pickupType, boolean updateCheckout) {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null) {
            return;
        }
        String pickupName = "";
        if (pickupDeliveryImage == null) {
            pickupDeliveryImage = (ImageView) findViewById(R.id.pickupDeliveryImageView);
        }

        if (pickupType == ApiUrls.PickupType.pi_pickup.ordinal()) {
            if (pickupDeliveryImage != null) {
                pickupDeliveryImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logopickup_small));
            }
            pickupName = "Pick up";
        } else if (pickupType == ApiUrls.PickupType.pi_delivery.ordinal()) {
            // For delivery, the label is the location's descriptive override, or DELIVERY without
            // one. A pickupType that matches neither constant leaves the label empty and the image
            // unchanged.
            pickupName = (location.delivery_descriptive_name_override != null && location.delivery_descriptive_name_override.length() > 0) ? location.delivery_descriptive_name_override : "Delivery";
            if (pickupDeliveryImage != null) {
                pickupDeliveryImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logodelivery_small));
            }
        }

        if (pickupDeliveryText != null) {
            pickupDeliveryText.setText(pickupName.toUpperCase());
            AccessibilityUtils.setContentDescription(pickupDeliveryText, "Order type: " + Utilities.getTextViewText(pickupDeliveryText));
        }

        //refresh menu -- get new pricing
        if (updateCheckout) {
            new ServerApi(this).getMenuWithDefaultPayment(location);
        }
    }

    //update toolbar image, applying the image transformation when the location is not open for the selected day
    public final void refreshToolbarImage() {
        Location2 localLocation = AppMediator.getInstance().getCurrentLocation();
        UserProfile user = AppMediator.getInstance().getUser();
        // The method returns when the icon URL is an empty string, as well as when the location,
        // user or view is missing.
        if (localLocation == null || user == null || !localLocation.getIconImageUrl().equalsIgnoreCase("") == false || toolbarImage == null) {
            return;
        }
        Cart cart = localLocation.cart;
        // The transformed image is shown only when takeout is not currently open, the order is for
        // today (or scheduling is off, or there is no cart), and the user is not an admin testing
        // free orders. In every other case the plain icon is loaded.
        if (localLocation.is_currently_takeout_open != 1) {
            if ((!this.isSchedulingEnabled() || (cart == null || Utilities.isTodayDate(cart.getTargetDate()))) &&
                (!localLocation.isTestingWithFreeOrders() || !user.isUserAdmin())) {
                ImageLoader.get().load(AppMediator.getInstance().getCurrentLocation().getIconImageUrl())
                    .transform(new ImageTransformation())
                    .transform(new ImageOptions(1, false))
                    .into(toolbarImage);
                return;
            }
        }
        ImageLoader.get().load(AppMediator.getInstance().getCurrentLocation().getIconImageUrl())
            .transform(new ImageOptions(1, false))
            .into(toolbarImage);
    }

    //hide/show search view
    public final void toggleSearch(View view) {
        if (view == null) return;
        if (searchButtonLayout == null || tabLayout == null || searchEditText == null) return;

        // The flag is flipped first. The icon then shows search when the box is closed and cancel
        // when it is open.
        isSearchVisible = !isSearchVisible;

        if (isSearchVisible) {
            Utilities.fadeIn(searchFilterLayout, animDurationMs, true);
            Utilities.fadeOut(tabLayout, animDurationMs, true);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                Utilities.log("showing keyboard for search");
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            searchEditText.requestFocus();
        } else {
            Utilities.fadeIn(tabLayout, animDurationMs, true);
            Utilities.fadeOut(searchFilterLayout, animDurationMs, true);
            this.hideKeyboard(view);
            // Clearing the text triggers the TextWatcher, which filters with an empty query and
            // brings back the whole list.
            searchEditText.setText("");
            searchEditText.clearFocus();
        }

        updateSearchIcon(!isSearchVisible);
        this.settleSearchView();
    }

    //switch the search button between search and cancel icons
    public final void updateSearchIcon(boolean showSearch) {
        ImageView view = searchImage;
        if (view != null && verticalLine != null) {
            if (showSearch) {
                view.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.search_button));
                ThemeColors.tintImage(searchImage, ThemeColors.getPrimaryColor());
                verticalLine.setVisibility(View.VISIBLE);
            } else {
                view.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel_icon));
                ThemeColors.tintImage(searchImage, ThemeColors.getSecondaryColor());
                verticalLine.setVisibility(View.GONE);
            }
        }
    }

    public final void settleSearchView() {
    }

    //re-apply an existing search query
    public final void reapplySearchFilter() {
        try {
            if (searchEditText != null && searchEditText.length() > 0 && searchEditText.getText() != null) {
                this.filterMenuFromSearch(searchEditText.getText());
            }
        } catch (Exception e) {
            Utilities.log(e.getMessage());
        }
    }

    public boolean isSchedulingEnabled() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        return location != null && location.scheduling_orders_days_ahead > 0;
    }

    //true if scheduling is disabled or the selected date slot is today
    public boolean isSelectedDateToday() {
        if (!isSchedulingEnabled()) {
            return true;
        }
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        // isSchedulingEnabled already returned false for a null location, so location is non-null
        // here. An index past the last slot counts as not today.
        return selectedDateIndex < location.menu_date_slots.size() && Utilities.isTodayString(location.menu_date_slots.get(selectedDateIndex).date_utc);
    }

    public void refreshSelectedDate() {
        if (dateText == null) return;
        if (!this.isSchedulingEnabled()) return;
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null || location.menu_date_slots == null || location.menu_date_slots.size() <= 0) {
            return;
        }
        String selectedDate = this.getSelectedDateLocal();
        String selectedDateDisplay;
        if (selectedDate == null || selectedDate.length() <= 0) {
            // With no usable date, the slot at selectedDateIndex is used, as long as it is in
            // range.
            if (this.selectedDateIndex >= location.menu_date_slots.size()) {
                return;
            }
            MenuDateSlot dateSlot = location.menu_date_slots.get(this.selectedDateIndex);
            selectedDate = dateSlot.date_local;
            selectedDateDisplay = dateSlot.date_display;
        } else {
            // findDateDisplay also sets selectedDateIndex to the matched slot, and returns an
            // empty string when nothing matches.
            selectedDateDisplay = this.findDateDisplay(selectedDate);
        }
        // The cart's target date is rewritten every time, so the cart always matches the label
        // shown.
        location.cart.setTargetDate(selectedDate);
        dateText.setText(selectedDateDisplay);
        this.updateDateAccessibility();
    }

    //update dateText label
    public void setupDateSelection() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (this.isSchedulingEnabled()) {
            dateSelectLayout.setVisibility(View.VISIBLE);
            dateDisclosure.setVisibility(View.VISIBLE);
            // The index starts at 0 and may be moved by findDateDisplay inside
            // getSelectedDateLocal.
            this.selectedDateIndex = 0;
            String label = Utilities.getTodayLabel();
            if (location.menu_date_slots.size() > 0) {
                String targetDate = this.getSelectedDateLocal();
                if (targetDate == null || targetDate.length() <= 0) {
                    MenuDateSlot dateSlot = location.menu_date_slots.get(this.selectedDateIndex);
                    label = dateSlot.date_display;
                    targetDate = dateSlot.date_local;
                    location.cart.setTargetDate(targetDate);
                } else {
                    label = this.findDateDisplay(targetDate);
                }
            }
            dateText.setText(label);
            // A target date past the first slot, such as an index of 2 for the third slot,
            // triggers a menu fetch for that date.
            if (this.selectedDateIndex > 0) {
                new ServerApi(null).getMenuWithDefaultPayment(AppMediator.getInstance().getCurrentLocation());
            }
        } else {
            // A layout with an OnClickListener is clickable. Turning that off here makes
            // updateDateAccessibility describe date selection as disabled.
            dateText.setText("Today");
            dateSelectLayout.setClickable(false);
            dateDisclosure.setVisibility(View.GONE);
        }
        this.updateDateAccessibility();
    }

    //setup for on start
    public final void setupSearchField() {
        if (searchEditText == null || menuAdapter == null) {
            return;
        }

        //rounded border edit text
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{-android.R.attr.state_focused}
        };
        int[] colors = new int[]{
                ThemeColors.borderColor(),
                ThemeColors.borderColor()
        };

        // default color for deselected
        ColorStateList colorStateList = new ColorStateList(states, colors);
        // Focused and unfocused states use the same border color.
        searchEditText.getBackground().setTintList(colorStateList);
        searchEditText.setHintTextColor(ThemeColors.hintColor());
        EditTextStyler.setCursorColor(searchEditText, ThemeColors.getSecondaryColor());

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                filterMenuFromSearch(cs);
            }
        });
    }

    //color the search label by focus and prepare the cart checkout choices
    public final void setupSearchFocus() {
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                searchText.setTextColor(hasFocus ? ThemeColors.getAccentColor() : ThemeColors.getSecondaryColor());
            }
        });
        searchEditText.clearFocus();
        searchEditText.setFocusable(true);
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location != null) {
            Cart cart = location.cart;
            if (cart != null) {
                // The default checkout choices are set up once, when the screen is created.
                cart.initializeDefaultCheckoutBoxChoices(location);
            }
        }
    }

    //setup swipe refresh
    public final void setupSwipeRefresh() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null) {
            return;
        }
        //swiperefresh spinner color
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(ThemeColors.getAccentColor(), ThemeColors.getAccentColor(), ThemeColors.getAccentColor());
            // A pull requests the menu again. menuUpdatedReceiver or menuUpdateFailedReceiver
            // stops the spinner.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ServerApi api = new ServerApi(null);
                    api.getMenuWithDefaultPayment(AppMediator.getInstance().getCurrentLocation());
                }
            });
        }
    }

    //return display text of the date slot matching the target date and select that slot

    public String findDateDisplay(String targetDate) {
        String dateDisplay = "";
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null || location.menu_date_slots == null || location.menu_date_slots.size() == 0) {
            return dateDisplay;
        }
        boolean dateFound = false;
        for (int i = 0; i < location.menu_date_slots.size() && !dateFound; i++) {
            MenuDateSlot dateSlot = location.menu_date_slots.get(i);
            if (dateSlot.date_local.equalsIgnoreCase(targetDate)) {
                dateFound = true;
                dateDisplay = dateSlot.date_display;
                selectedDateIndex = i;
            }
        }
        return dateDisplay;
    }

    //dialogs

    //show list of available dates
    public void showDateDialog() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null || location.menu_date_slots == null || location.menu_date_slots.size() <= 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<MenuDateSlot> dateSlots = location.menu_date_slots;
        String[] dateLabels = new String[dateSlots.size()];
        for (int i = 0; i < dateSlots.size(); i++) {
            // Row labels follow menu_date_slots order, so onDateSelected can use the row index as
            // the slot index.
            dateLabels[i] = dateSlots.get(i).date_display;
        }
        View titleView = LayoutInflater.from(this).inflate(R.layout.content_checkout_tender_title, null);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.titleTextView);
        titleTextView.setTypeface(ThemeColors.getTitleTypeface());
        titleTextView.setTextColor(ThemeColors.getPrimaryColor());
        titleTextView.setText("SELECT DATE");
        builder.setCustomTitle(titleView).setItems(dateLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDateSelected(which);
            }
        });
        builder.create();
        builder.show();
    }

    //show the full header text
    public void showHeaderTextDialog() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        String title = location != null ? location.name : "";
        String message = nutritionText.getText().toString();
        // The dialog opens only when the header text is non-empty and visible.
        if (message != null && message.length() != 0 && nutritionText.getVisibility() == View.VISIBLE) {
            new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Done", null).show();
        }
    }

    //show pickup/delivery choices
    public void showOrderTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] orderTypes = {"PICKUP", "DELIVERY"};
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location != null) {
            String deliveryName = location.delivery_descriptive_name_override;
            if (deliveryName != null && deliveryName.length() > 0) {
                orderTypes[1] = location.delivery_descriptive_name_override.toUpperCase();
            }
        }
        View titleView = LayoutInflater.from(this).inflate(R.layout.content_checkout_tender_title, null);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.titleTextView);
        titleTextView.setTypeface(ThemeColors.getTitleTypeface());
        titleTextView.setTextColor(ThemeColors.getPrimaryColor());
        titleTextView.setText("SELECT A TYPE");
        // The row index chosen here is stored as the pickup type and compared with the pi_pickup
        // and pi_delivery ordinals, so this array must follow that order.
        builder.setCustomTitle(titleView).setItems(orderTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOrderTypeSelected(which, true);
            }
        });
        builder.create();
        builder.show();
    }

    //show pickup time picker
    public final void onTimeSelectClick() {
        final Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location != null) {
            List<MenuTimeSlot> timeSlots = location.menu_time_slots;
            if (timeSlots != null && timeSlots.size() != 0) {
                boolean isToday = isSelectedDateToday();
                Dialog dialog = new TimePickerDialog(this, location, false, isToday);
                dialog.show();
                // The label is refreshed when the picker is dismissed, so a newly picked time
                // shows right away.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        refreshPickupTime(location);
                    }
                });
                return;
            }
        }
        // Reached when there is no location or no time slots.
        Utilities.showErrorToast("Setting your pick up time is currently unavailable");
    }

    //tablayout

    //setup tabs and listeners for tabs
    public final void setupTabListeners() {
        if (tabLayout == null || menuListView == null) {
            return;
        }
        //add the on scroll event to the menu listview
        menuListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    isUserScrolling = false; // User stopped scrolling
                    if (isAutoScrolling) {
                        // Ignore additional updates during auto-scroll
                        return;
                    }
                    Utilities.log("SCROLL_STATE_IDLE");
                    // The tab styles are set again 100 ms after the list goes idle, unless a
                    // tab-driven scroll is still running.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshTabStyles();
                        }
                    }, 100);
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    Utilities.log("SCROLL_STATE_TOUCH_SCROLL");
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (isAutoScrolling) {
                        // A fling that starts while a tab-driven scroll is running marks the user
                        // as scrolling, so onScroll leaves the tabs alone until the list is idle.
                        isUserScrolling = true;
                    }
                    Utilities.log("SCROLL_STATE_FLING");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (isAutoScrolling) {
                    // Ignore additional updates during auto-scroll
                    return;
                }
                if (menuItems == null || menuItems.size() == 0 || tabLayout == null) {
                    return;
                }

                if (AppMediator.getInstance().getCurrentLocation() == null || AppMediator.getInstance().getCurrentLocation().menu == null) {
                    return;
                }
                //get the selected item
                int firstVisible = menuListView.getFirstVisiblePosition();
                // The first visible position is looked up in menuItems. An item is mapped to its
                // section through its sectionid, and a header maps to itself.
                if (firstVisible >= menuItems.size()) {
                    return;
                }
                Object selectedObj = menuItems.get(firstVisible);
                int sectionID = 0;
                MenuSection sectionToSelect = null;
                if (selectedObj instanceof MenuItem2) {
                    MenuItem2 currentItem = (MenuItem2) selectedObj;
                    if (currentItem == null) {
                        return;
                    }
                    //get related section
                    sectionToSelect = AppMediator.getInstance().getCurrentLocation().menu.getSectionFromID(currentItem.sectionid);
                } else if (selectedObj instanceof MenuSection) {
                    sectionToSelect = (MenuSection) selectedObj;
                }
                if (sectionToSelect == null) {
                    return;
                }
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    Object tabTagVal = tab.getTag();
                    // One tab without an Integer tag stops the search for the matching tab.
                    if (!(tabTagVal instanceof Integer)) {
                        return;
                    }
                    sectionID = (int) tabTagVal;
                    if (sectionID == sectionToSelect.sectionid) {
                        //make sure tab is not selected and make sure user is not scrolling
                        if (!tab.isSelected() && !isUserScrolling) {
                            selectedTabPosition = tab.getPosition();
                            Utilities.log("onScroll - called tab select() : " + selectedTabPosition + " -- " + sectionToSelect.name);
                            // Set before the tab is selected from code, so onTabSelected only
                            // restyles the tab and resets the flag. Without it the list would jump
                            // back to the top of the section the user is scrolling through.
                            suppressTabScroll = true;
                            tab.select();
                        }
                        break;
                    }
                }
            }
        });

        //add the tab selection listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Utilities.log("onTabSelected - " + tab.getPosition());
                try {

                    Object tabTagVal = tab.getTag();
                    int selectedTabPos = tab.getPosition();
                    if (!(tabTagVal instanceof Integer)) {
                        return;
                    }
                    //make sure location and menu is not null
                    if (AppMediator.getInstance().getCurrentLocation() != null) {
                        if (AppMediator.getInstance().getCurrentLocation().menu == null) {
                            return;
                        }
                    } else {
                        return;
                    }

                    if (menuListView != null) {
                        //update textview styles and change background color for selected tab
                        highlightTab(tab);
                        //get position of selected tab
                        int sectionID = (int) tabTagVal;
                        MenuSection sectionToSelect = AppMediator.getInstance().getCurrentLocation().menu.getSectionFromID(sectionID);
                        //update selected position
                        selectedTabPosition = selectedTabPos;
                        //scroll listview to top of category if not in suppress mode from onScroll autoscroll
                        if (suppressTabScroll) {
                            suppressTabScroll = false; //reset suppress variable so this tab can be scrolled to on next tab click
                            return;
                        }
                        Utilities.log("onTabSelected - scrolling to top of tab " + selectedTabPosition);
                        int index = findSectionPosition(sectionToSelect.sectionid);
                        if (index == -1) {
                            return;
                        }
                        // While this is true, onScroll ignores scroll events, so the smooth scroll
                        // cannot select other tabs as it passes their sections. The delayed
                        // runnable below clears it after searchDebounceMs (400 ms). It is set only
                        // once there is a scroll for the runnable to follow.
                        isAutoScrolling = true;//flag to know that the scroll is coming from the tab selection and not  the manual scroll
                        // The offset is negative, so the section header is placed 24dp above the
                        // top edge of the list; at a density of 2.0 that is -48 px. The first tab
                        // uses 0 so the list returns exactly to its top.
                        int pos = -((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
                        if (selectedTabPos == 0) {
                            pos = 0;
                        }
                        menuListView.smoothScrollToPositionFromTop(index, pos);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isAutoScrolling = false;
                            }
                        }, searchDebounceMs);
                        AccessibilityUtils.announce("Selected " + sectionToSelect.name + " tab");
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.log(e.getMessage());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //update style for specified tab
                unhighlightTab(tab);
                Utilities.log("onTabUnselected - " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //update style for specified tab
                highlightTab(tab);
                Utilities.log("onTabReselected - " + tab.getPosition());
                AccessibilityUtils.announce("Selected " + AppMediator.getInstance().getCurrentLocation().menu.getSectionFromID((int) tab.getTag()).name + " tab");
            }
        });
    }

    //remove current tabs and attachs new ones
    public final void buildTabs(boolean forceAdd) {
        if (tabLayout == null || AppMediator.getInstance().getCurrentLocation() == null || AppMediator.getInstance().getCurrentLocation().menu == null || sections == null || sections.size() == 0) {
            return;
        }
        //rebuild tab layout only if list of current sections are different list of server
        if (tabLayout.getTabCount() <= 0 || needsTabRebuild()) {
            //delete all tabs
            tabLayout.removeAllTabs();
            //add all menu sections as new tabs
            LayoutInflater inflater = getLayoutInflater();
            for (int i = 0; i < sections.size(); i++) {
                MenuSection section = sections.get(i);
                //create new tab with section title
                View tabLayoutRow = inflater.inflate(R.layout.tab_order_menu, null);
                if (tabLayoutRow == null) {
                    return;
                }
                TextView titleTextView = (TextView) tabLayoutRow.findViewById(R.id.titleTextView);
                titleTextView.setText(section.getSectionNameTruncated().toUpperCase());
                //set tab title style with new theme
                RelativeLayout backgroundRelativeLayout = (RelativeLayout) tabLayoutRow.findViewById(R.id.backgroundRelativeLayout);
                // Every tab gets its own rounded background tinted with the accent color. The
                // selected state is shown only through its alpha.
                backgroundRelativeLayout.setBackgroundResource(R.drawable.tab_order_menu_rounded_corners);
                // Get the GradientDrawable from the background of backgroundRelativeLayout
                GradientDrawable gradientDrawable = (GradientDrawable) backgroundRelativeLayout.getBackground();
                gradientDrawable.setColor(ThemeColors.getAccentColor());
                // create new menu tab
                TabLayout.Tab tab = tabLayout.newTab().setCustomView(tabLayoutRow);
                //store the section id on the tab
                tab.setTag(section.sectionid);
                boolean isFirst = false;
                if (i == 0) {
                    isFirst = true;
                }
                tabLayout.addTab(tab, isFirst);
                //the style of the first tab must be already highlighted
                int titleColor;
                if (i == 0) {
                    titleColor = Color.WHITE;
                    // The first tab is styled as selected here, and -1 keeps onBackPressed from
                    // treating a fresh tab bar as scrolled away from the first tab.
                    selectedTabPosition = -1;
                    //highlight view
                    backgroundRelativeLayout.setAlpha(1.0f);
                } else {
                    //remove highlight view if not first tab
                    backgroundRelativeLayout.setAlpha(0.0f);
                    titleColor = ThemeColors.getPrimaryColor();
                }

                //update section title
                titleTextView.setTextColor(titleColor);
                AccessibilityUtils.setContentDescription(titleTextView, "Tab " + (i + 1) + " " + Utilities.getTextViewText(titleTextView));
            }
            //default the first item selected and scroll the view
            if (tabLayout.getTabCount() > 0 && tabLayout.getTabAt(0) != null) {
                // After a rebuild, the first tab becomes the selection.
                tabLayout.getTabAt(0).select();
            }
        }
    }

    //update text color scheme
    public final void refreshTabStyles() {
        if (tabLayout == null) {
            return;
        }
        // Without animation, the alpha and text color of each tab are set to match its current
        // selection state. Tabs past the sections list are not touched.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i >= sections.size())
                break;
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            //get view from tab
            View backgroundView = tab.getCustomView();
            if (backgroundView == null) {
                return;
            }
            TextView tabText = (TextView) backgroundView.findViewById(R.id.titleTextView);
            RelativeLayout backgroundRelativeLayout = (RelativeLayout) backgroundView.findViewById(R.id.backgroundRelativeLayout);
            if (tabText == null || backgroundRelativeLayout == null) {
                break;
            }

            int textColor;
            if (tab.isSelected()) {
                //highlight tab background when selected
                backgroundRelativeLayout.setAlpha(1.0f);
                textColor = Color.WHITE;
            } else {
                //hide selected tab background
                backgroundRelativeLayout.setAlpha(0.0f);
                textColor = ThemeColors.getPrimaryColor();
            }
            //change color for text
            tabText.setTextColor(textColor);
        }
    }

    //remove highlight for tab
    public final void unhighlightTab(TabLayout.Tab tab) {
        if (tab == null) {
            return;
        }
        //get view
        View backgroundView = tab.getCustomView();
        if (backgroundView == null) {
            return;
        }
        TextView tabText = (TextView) backgroundView.findViewById(R.id.titleTextView);
        RelativeLayout backgroundRelativeLayout = (RelativeLayout) backgroundView.findViewById(R.id.backgroundRelativeLayout);
        if (tabText == null || backgroundRelativeLayout == null) {
            return;
        }
        //do a text color animation -- going FROM white to theme color
        Utilities.animateTextColor(tabText, tabFadeMs, Color.WHITE, ThemeColors.getPrimaryColor());
        //hide selected tab background
        float alpha = backgroundRelativeLayout.getAlpha();
        // The background fades only if it is still partly shown, so an unselected tab does not
        // play the fade again.
        if (alpha > 0f) {
            Utilities.fadeOut(backgroundRelativeLayout, tabFadeMs, false);
        }
    }

    //highlight tab
    public final void highlightTab(TabLayout.Tab tab) {
        if (tab == null) {
            return;
        }
        View backgroundView = tab.getCustomView();
        if (backgroundView == null) {
            return;
        }
        TextView tabText = (TextView) backgroundView.findViewById(R.id.titleTextView);
        RelativeLayout backgroundRelativeLayout = (RelativeLayout) backgroundView.findViewById(R.id.backgroundRelativeLayout);
        if (tabText == null || backgroundRelativeLayout == null) {
            return;
        }
        //do a text color animation -- going FROM main color to white
        Utilities.animateTextColor(tabText, tabFadeMs, ThemeColors.getPrimaryColor(), Color.WHITE);

        //show selected tab background
        float alpha = backgroundRelativeLayout.getAlpha();
        // The fade runs only if the background is not already fully shown.
        if (alpha < 1f) {
            Utilities.fadeIn(backgroundRelativeLayout, tabFadeMs, false);
        }
    }

    //return index of section which id=whatever passed, used on scrolling
    public final int findSectionPosition(int sectionID) {
        if (menuItems == null) {
            return -1;
        }
        if (menuItems.size() == 0) {
            return -1;
        }
        // A section id of 0 never matches, so a section with that id cannot be scrolled to.
        if (sectionID == 0) {
            return -1;
        }

        // Returns the index of the header in menuItems, which matches the list position because
        // the adapter is given the same list.
        for (int i = 0; i < menuItems.size(); i++) {
            Object item = menuItems.get(i);
            if (item instanceof MenuSection) {
                MenuSection section = (MenuSection) item;
                if (section == null) {
                    continue;
                }
                if (section.sectionid == sectionID) {
                    return i;
                }
            }
        }
        return -1;
    }

    //other

    //action checkout clicked
    public final void goToCheckout() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        Utilities.log("checkout clicked ");
        if (location == null) {
            return;
        }
        Cafeteria cafeteria = LocationRepository.getCafeteria(location.cafeteriaid);
        if (cafeteria == null) {
            return;
        }
        Cart cart = location.cart;

        //the order type or pickup type will be the current order type selection in order menu
        int pickupType = AppMediator.getInstance().getPickupType();

        //confirm that ordering is not disabled
        if (location.is_ordering_disabled == 1 || cafeteria.is_ordering_disabled == 1) {
            Utilities.showErrorToast("Mobile ordering is not allowed at this location.");
            return;
        }

        //check cart
        if (cart == null || cart.items.size() == 0) {
            Utilities.showErrorToast("Empty Cart");
            return;
        }

        //open/close checks only apply when not scheduling or when the target date is today
        if (!this.isSchedulingEnabled() || Utilities.isTodayDate(cart.getTargetDate())) {
            //check open/close time is open today
            if (pickupType == ApiUrls.PickupType.pi_pickup.ordinal()) {
                //admin testers can always go to checkout
                if (!AppMediator.getInstance().getUser().isUserAdmin() || !location.isTestingWithFreeOrders()) {
                    //closed
                    if (location.takeout_open_time.equalsIgnoreCase("00:00:00") && location.takeout_close_time.equalsIgnoreCase("00:00:00")) {
                        String errMessage = "Closed Today.";
                        if (location.delivery == 1) {
                            errMessage = "Pickup is Closed Today.";
                        }
                        Utilities.showErrorToast(errMessage);
                        // Every rejection requests the campus locations again, so the open and
                        // closed fields are reloaded before the next attempt.
                        new ServerApi(null).getCampusLocations();
                        return;
                    }
                    //now closed
                    int hours_status = location.takeout_status_hours;
                    // A takeout_status_hours of -1 means the location is closed now. Only 0 and 1
                    // pass the next check without looking at is_currently_takeout_open.
                    if (hours_status == -1) {
                        String errMessage = "Now Closed.";
                        if (location.delivery == 1) {
                            errMessage = "Pickup is Now Closed.";
                        }
                        Utilities.showErrorToast(errMessage);
                        new ServerApi(null).getCampusLocations();
                        return;
                    }
                    //check if scheduling is allow by admin
                    if (location.takeout_status_checkin != 1 || location.allow_scheduling_orders != 1 || (hours_status != 0 && hours_status != 1)) {
                        if (location.is_currently_takeout_open == 0 && location.isTestingWithLivePayments() && AppMediator.getInstance().getUser().isUserAdmin()) {
                            Utilities.showErrorToast("Not currently accepting beta orders.");
                            new ServerApi(null).getCampusLocations();
                            return;
                        } else if (location.is_currently_takeout_open == 0) {
                            Utilities.showErrorToast("Not currently accepting mobile orders.");
                            new ServerApi(null).getCampusLocations();
                            return;
                        }
                    }
                }
            } else if (pickupType == ApiUrls.PickupType.pi_delivery.ordinal()) {
                //admin testers can always go to checkout
                if (!AppMediator.getInstance().getUser().isUserAdmin() || !location.isTestingWithFreeOrders()) {
                    //closed
                    if (location.delivery_open_time.equalsIgnoreCase("00:00:00") && location.delivery_close_time.equalsIgnoreCase("00:00:00")) {
                        String errMessage = "Closed today.";
                        Utilities.showErrorToast(errMessage);
                        new ServerApi(null).getCampusLocations();
                        return;
                    }
                    //now closed
                    int hours_status = location.delivery_status_hours;
                    if (hours_status == -1) {
                        String errMessage = "Now closed.";
                        Utilities.showErrorToast(errMessage);
                        new ServerApi(null).getCampusLocations();
                        return;
                    }
                    if (location.delivery_status_checkin != 1 || location.allow_scheduling_orders != 1 || (hours_status != 0 && hours_status != 1)) {
                        if (location.is_currently_delivery_open == 0 && location.isTestingWithLivePayments() && AppMediator.getInstance().getUser().isUserAdmin()) {
                            Utilities.showErrorToast("Not currently accepting beta orders.");
                            new ServerApi(null).getCampusLocations();
                            return;
                        } else if (location.is_currently_delivery_open == 0) {
                            String errMessage = "Not currently accepting delivery orders.";
                            Utilities.showErrorToast(errMessage);
                            new ServerApi(null).getCampusLocations();
                            return;
                        }
                    }
                }
            }
        }

        //analytics event
        Analytics.logEvent("viewed_checkout", 0, null, this);
        //clear the pickup times on cart
        cart.pickup_time_min = 0;
        cart.pickup_time_max = 0;
        //go to next screen - checkout screen
        Intent checkoutIntent = new Intent(this, CheckoutActivity.class);
        startActivity(checkoutIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    //go to order details screen upon selecting option
    public final void goToOrderOptionsDetails() {
        Utilities.log("goto order options details in activity ");
        Intent detailsIntent = new Intent(this, OrderDetailsActivity.class);
        startActivity(detailsIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    //xml

    //compute the cart subtotal in cents
    public final int calculateCartSubtotal() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null) {
            return 0;
        }
        Cart cart = location.cart;
        if (cart == null) {
            return 0;
        }
        if (checkoutButton == null || checkoutCount == null) {
            // Without the checkout views there is nothing to show, so 0 is returned.
            return 0;
        }
        //compute user price
        int price = 0;
        for (int i = 0; i < cart.items.size(); i++) {
            CartItem cartItem = cart.items.get(i);
            //get base item price
            MenuItem2 currentMenuItem = cartItem.menu_item;
            if (currentMenuItem == null) {
                // A cart item without its menu item makes the whole subtotal 0, which hides the
                // subtotal label.
                return 0;
            }
            price += currentMenuItem.price_base;
            //check options
            for (int j = 0; j < cartItem.options.size(); j++) {
                CartItemOption cartItemOption = cartItem.options.get(j);
                MenuItemOption currentMenuItemOption = cartItemOption.menu_item_option;
                if (currentMenuItemOption == null) {
                    return 0;
                }
                // Selections beyond list_free are charged list_price_overage each. For example,
                // list_free 2, overage 50 and 4 selected values add (4 - 2) * 50 = 100.
                if (currentMenuItemOption.list_free > 0 || currentMenuItemOption.list_price_overage > 0) {
                    int count_values_is_selected = 0;
                    for (int k = 0; k < cartItemOption.values.size(); k++) {
                        CartOptionValue cartOptionValue = cartItemOption.values.get(k);
                        if (cartOptionValue.isSelected) {
                            count_values_is_selected++;
                        }
                    }
                    if (count_values_is_selected > currentMenuItemOption.list_free) {
                        price += (count_values_is_selected - currentMenuItemOption.list_free) * currentMenuItemOption.list_price_overage;
                    }
                }

                //option choices or values
                for (int k = 0; k < cartItemOption.values.size(); k++) {
                    CartOptionValue cartOptionValue = cartItemOption.values.get(k);
                    // A selected value with combo_itemid 0 adds its own price. A positive
                    // combo_itemid uses the price of the customized combo item instead.
                    if (cartOptionValue.isSelected && cartOptionValue.combo_itemid == 0) { //no combo, so standard price
                        price += cartOptionValue.menu_item_option_value.price;
                    } else if (cartOptionValue.isSelected && cartOptionValue.combo_itemid > 0) { //a combo item, so use customized price of the combo item.
                        price += CartItem.getPriceForCustomizedComboItem(cartOptionValue, cartOptionValue.combo_cart_order_item);
                    }
                }
            }
        }
        return price;
    }

    //clear the target time if the previous pickup time is no longer available
    public void clearStaleTargetTime() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null || location.cart == null) {
            return;
        }
        TimePickerDialog pickerDialog = new TimePickerDialog(this, location, false);
        // An empty target time means ASAP, so a pickup time that no longer exists falls back to
        // ASAP.
        if (!pickerDialog.doesPreviousPickupTimeExist(location)) {
            location.cart.setTargetTime(""); // no current time, asap is selected
            refreshPickupTime(location);
        }
    }

    //switch the order type if the current one is not offered by the location
    public void syncPickupType() {
        int pickupType = AppMediator.getInstance().getPickupType();
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        ApiUrls.PickupType pickup = ApiUrls.PickupType.pi_pickup;
        boolean refreshMenu = true;
        // The location flags are checked against the current type. The menu is refetched only when
        // the type is switched; keeping the type or showing an error leaves refreshMenu false.
        if (pickupType == pickup.ordinal()) {
            if (location.takeout == 1) {
                refreshMenu = false;
            } else if (location.takeout != 0) {
                Utilities.showErrorToast("An error occurred configuring takeout.");
                refreshMenu = false;
            } else if (location.delivery == 0) {
                Utilities.showErrorToast("Pickup and Delivery are disabled.");
                refreshMenu = false;
            } else if (location.delivery > 0) {
                pickupType = ApiUrls.PickupType.pi_delivery.ordinal();
                AppMediator.getInstance().setPickupType(pickupType);
                Utilities.showShortSuccessToast("Switched to Delivery.");
            } else {
                refreshMenu = false;
            }
        } else if (pickupType != ApiUrls.PickupType.pi_delivery.ordinal()) {
            refreshMenu = false;
        } else {
            if (location.delivery > 0) {
                refreshMenu = false;
            } else if (location.delivery != 0) {
                Utilities.showErrorToast("An error occurred configuring delivery.");
                refreshMenu = false;
            } else if (location.takeout == 0) {
                Utilities.showErrorToast("Pickup and Delivery are disabled.");
                refreshMenu = false;
            } else if (location.takeout == 1) {
                pickupType = pickup.ordinal();
                AppMediator.getInstance().setPickupType(pickupType);
                Utilities.showShortSuccessToast("Switched to Pickup.");
            } else {
                refreshMenu = false;
            }
        }
        if (refreshMenu) {
            new ServerApi(this).getMenuWithDefaultPayment(location);
        }
        // The label is always refreshed, whether or not the type changed.
        updateOrderTypeLabel(pickupType, false);
    }

    //reset the app
    public void goHome() {
        AppMediator.getInstance().returningHome = true;
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing HomeActivity in the
        // task, so going home leaves no order screens behind.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
    }

    //event user selects a date from the date dialog
    public void onDateSelected(int selectedItemIndex) {
        this.selectedDateIndex = selectedItemIndex;
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null) {
            return;
        }
        //check target date chosen for cart
        MenuDateSlot dateSlot = location.menu_date_slots.get(this.selectedDateIndex);
        if (dateSlot == null) {
            return;
        }
        dateText.setText(dateSlot.date_display);
        //set target date on cart
        location.cart.setTargetDate(dateSlot.date_local);
        //update menu
        new ServerApi(this).getMenuWithDefaultPayment(AppMediator.getInstance().getCurrentLocation());
        //update label for day select
        this.updateDateAccessibility();
    }

    //set the menu empty text
    public final void updateEmptyMenuText() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        String menuUnavailableString = "No menu items are available at the selected time.";

        // The location's own empty_menu_text wins only when it is non-empty.
        if (location != null && location.empty_menu_text != null && location.empty_menu_text.length() > 0) {
            menuUnavailableString = location.empty_menu_text;
        }

        menuUnavailableText.setText(menuUnavailableString);
    }

    //accessibility

    public final void setupAccessibility() {
        AccessibilityUtils.setTraversalAfter(searchButtonLayout, searchText);
        AccessibilityUtils.setTraversalAfter(searchText, searchEditText);
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {
            return;
        }
        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
        AccessibilityUtils.setContentDescription(searchButtonLayout, "Search button. Type your search query to filter the menu and only display items with your keywords");
        AccessibilityUtils.setContentDescription(searchEditText, "Type keywords to only show items containing those keywords in the list");
    }

    public void updateCheckoutAccessibility() {
        int size;
        if (AppMediator.getInstance().getCurrentLocation() != null && AppMediator.getInstance().getCurrentLocation().cart != null && AppMediator.getInstance().getCurrentLocation().cart.items != null) {
            size = AppMediator.getInstance().getCurrentLocation().cart.items.size();
        } else {
            size = 0;
        }
        // The item count is singular only for exactly 1. The subtotal is added only when its label
        // has text.
        String itemLabel = size == 1 ? "item" : "items";
        TextView subtotalView = checkoutSubtotal;
        String description = "Checkout button; You have " + size + " " + itemLabel + " in your cart. "
                + (subtotalView != null && Utilities.getTextViewText(subtotalView).length() > 0 ? "Your subtotal is " + Utilities.getTextViewText(checkoutSubtotal) : "");
        AccessibilityUtils.setContentDescription(checkoutButton, description);
    }

    public final void updateDateAccessibility() {
        String description;
        // Being clickable means the location schedules by date; it is turned off in
        // setupDateSelection when scheduling is disabled.
        if (dateSelectLayout.isClickable()) {
            description = "Select a " + Utilities.getTextViewText(pickupDeliveryText) + " date. Current selection is " + Utilities.getTextViewText(dateText);
        } else {
            description = Utilities.getTextViewText(dateText) + ". Date selection is disabled";
        }
        AccessibilityUtils.setContentDescription(dateText, description);
    }

    public final void updateTimeAccessibility() {
        String description;
        if (timeSelectLayout.isClickable()) {
            description = "Select a " + Utilities.getTextViewText(pickupDeliveryText) + " time. Current selection is " + Utilities.getTextViewText(timeText);
        } else {
            description = Utilities.getTextViewText(timeText) + ". Time selection is disabled";
        }
        AccessibilityUtils.setContentDescription(timeText, description);
    }

    //lifecycle

    //close search, go back to first tab, or leave the screen
    @Override
    public void onBackPressed() {
        if (isSearchVisible) {
            // toggleSearch returns on a null view, so a non-null layout is passed in.
            toggleSearch(mainMenuLayout);
            // Back press first closes an open search, then returns to the first tab, and only then
            // leaves the screen.
            return;
        }
        if (tabLayout != null && menuListView != null) {
            if (menuItems != null && menuItems.size() > 0 && tabLayout.getTabCount() > 0) {
                TabLayout.Tab firstTab = tabLayout.getTabAt(0);
                // selectedTabPosition is above 0 only after a tab other than the first was
                // selected. buildTabs resets it to -1.
                if (selectedTabPosition > 0) {
                    firstTab.select();
                    return;
                }
            }
        }
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    //new order intent
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_menu);

        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        // A locked app or a missing location sends the user home before any view or receiver is
        // set up.
        if (AppMediator.getInstance().isLockdownActive() || AppMediator.getInstance().getCurrentLocation() == null) {
            goHome();
            return;
        }
        isFirstResume = true;


        //go to checkout when items are added that should go to checkout
        LocalBroadcastManager.getInstance(this).registerReceiver(addingItemsReceiver, new IntentFilter("notification_adding_items_goes_to_checkout"));

        //log which location menu is being viewed
        Utilities.logMessage("Menu Screen: " + AppMediator.getInstance().getCurrentLocation().name);
        //verify cart on screen exist
        if (AppMediator.getInstance().getCurrentLocation().cart == null) {
            // Later code dereferences cart without checks: setupDateSelection,
            // getSelectedDateLocal and onResume's item count. Creating the cart here keeps those
            // paths from failing on a location that has no cart yet.
            AppMediator.getInstance().getCurrentLocation().cart = new Cart();
        }

        //view
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utilities.applyStatusBarFromSettings(this);
        getSupportActionBar().setTitle("");

        //set cafeteria name on toobar
        toolbarTitle = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTitle);
        toolbarTitle.setText(AppMediator.getInstance().getCurrentLocation().name.toUpperCase());
        toolbarImage = (ImageView) findViewById(R.id.toolbarImageView);

        pickupDeliveryLayout = (RelativeLayout) findViewById(R.id.pickupDeliveryRelativeLayout);
        pickupDeliveryText = (TextView) findViewById(R.id.pickupDeliveryTextView);
        pickupDeliveryImage = (ImageView) findViewById(R.id.pickupDeliveryImageView);
        dateTimeLayout = (LinearLayout) findViewById(R.id.dateTimeLinearLayout);
        mainMenuLayout = (RelativeLayout) findViewById(R.id.mainMenuRelativeLayout);

        //hide search box below tab bar
        searchFilterLayout = (RelativeLayout) findViewById(R.id.searchFilterRelativeLayout);
        searchFilterLayout.setVisibility(View.GONE);

        //search button & animation layout
        searchButtonLayout = (RelativeLayout) findViewById(R.id.searchButtonRelativeLayout);
        verticalLine = (LinearLayout) findViewById(R.id.verticalLineBesideSearchButton);
        searchImage = (ImageView) findViewById(R.id.searchImageView);
        ThemeColors.tintImage(searchImage, ThemeColors.getPrimaryColor());
        searchButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //toggle search for search filter
                toggleSearch(v);
            }
        });

        //searchEditText and searchText textview
        searchEditText = (EditText) findViewById(R.id.searchFilterEditText);
        searchText = (TextView) findViewById(R.id.textViewSearch);
        // Needs searchEditText and searchText, which are both assigned just above.
        this.setupSearchFocus();

        // use default font size
        Utilities.setTextSizeDefault(searchText);
        searchText.setVisibility(View.VISIBLE);
        searchText.bringToFront();

        dateSelectLayout = (RelativeLayout) findViewById(R.id.dateSelectRelativeLayout);
        dateSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
        dateText = (TextView) findViewById(R.id.dateSelectTextView);

        //disclosure indicator for date
        dateDisclosure = (ImageView) findViewById(R.id.dateSelectDisclosureImageView);

        timeSelectLayout = (RelativeLayout) findViewById(R.id.timeSelectRelativeLayout);
        timeSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNavigating) {
                    // One isNavigating flag guards this row, the checkout button, the header row,
                    // the order type row and list taps. Any of these taps blocks the others for
                    // 1000 ms.
                    isNavigating = true;
                    //pick up date time
                    onTimeSelectClick();
                    //set a timer for 1 sec and then reset isNavigating to false
                    v.postDelayed(() -> {
                        isNavigating = false;
                    }, 1000);
                }
            }
        });
        timeText = (TextView) findViewById(R.id.timeSelectTextView);

        //allow order button on footer
        checkoutButton = (LinearLayout) findViewById(R.id.checkoutButtonLinearLayout);
        //count of items in cart
        checkoutCount = (TextView) findViewById(R.id.checkoutButtonNumberTextView);
        checkoutSubtotal = (TextView) findViewById(R.id.checkoutButtonSubtotalTextView);
        checkoutButtonLabel = (TextView) findViewById(R.id.checkoutButtonTextView);

        checkoutCount.setVisibility(View.GONE);
        checkoutCount.setText("");
        checkoutSubtotal.setVisibility(View.GONE);
        checkoutSubtotal.setText("");
        checkoutButtonLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        checkoutButtonLabel.setTypeface(ThemeColors.buttonTypeface());
        checkoutButtonLabel.setTextColor(Color.WHITE);
        checkoutSubtotal.setTextColor(Color.WHITE);
        checkoutCount.setTextColor(Color.WHITE);
        //style checkout button
        EditTextStyler.styleButton(checkoutButton);
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        //pull from location for label on button
        String buttonTitle = "CHECKOUT";
        if (location != null && location.checkout_gotocheckout_button_title != null && location.checkout_gotocheckout_button_title.length() > 0) {
            buttonTitle = location.checkout_gotocheckout_button_title.toUpperCase();
        }
        checkoutButtonLabel.setText(buttonTitle);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNavigating) {
                    isNavigating = true;
                    goToCheckout();
                    //set a timer for 1 sec and then reset isNavigating to false
                    v.postDelayed(() -> {
                        isNavigating = false;
                    }, 1000);
                }
            }
        });


        //add nutrion or location information above tab bar
        nutritionText = (TextView) findViewById(R.id.nutritionTextView);

        //nutrition layout for tappable row
        nutritionLayout = (LinearLayout) findViewById(R.id.nutritionLinearLayout);
        nutritionDisclosure = (ImageView) findViewById(R.id.nutritionDisclosureImageView);
        nutritionDisclosure.setVisibility(View.GONE);

        if (AppMediator.getInstance().getCurrentLocation().header_text != null && AppMediator.getInstance().getCurrentLocation().header_text.length() > 0) {
            nutritionText.setText(AppMediator.getInstance().getCurrentLocation().header_text);
            nutritionText.setVisibility(View.VISIBLE);
            nutritionLayout.setVisibility(View.VISIBLE);

            //max 3 lines with ellipsis
            nutritionText.setMaxLines(3);
            nutritionText.setEllipsize(TextUtils.TruncateAt.END);

            //show disclosure indicator and make row tappable if text likely truncated
            if (nutritionText.getText().length() > 160) {
                nutritionDisclosure.setVisibility(View.VISIBLE);
                nutritionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isNavigating) {
                            isNavigating = true;
                            showHeaderTextDialog();
                            //set a timer for 1 sec and then reset isNavigating to false
                            v.postDelayed(() -> {
                                isNavigating = false;
                            }, 1000);
                        }
                    }
                });
            }
        } else if (FeatureFlags.hasFeatureWithKey("FEA_ORDER_SHOWNUTRITIONDISCLAIMER")) {
            nutritionText.setText("Adults & youth (ages 13 & older) need an average of 2,000 calories a day, and children (ages 4-12) need an average of 1,500 calories a day. However, individual needs vary.");
            nutritionText.setVisibility(View.VISIBLE);
            nutritionLayout.setVisibility(View.VISIBLE);
        } else {
            nutritionText.setVisibility(View.GONE);
            nutritionLayout.setVisibility(View.GONE);
        }

        //message on screen if no query results
        noItemsText = (TextView) findViewById(R.id.noItemsFoundTextView);
        noItemsText.setVisibility(View.GONE);
        //hide menu unavailalbe text view
        menuUnavailableText = (TextView) findViewById(R.id.menuUnavailableTextView);
        menuUnavailableText.setVisibility(View.GONE);
        //list view
        menuListView = (ListView) findViewById(R.id.mainMenuListView);
        //update menu list view data
        reloadMenu();
        menuAdapter = new MenuAdapter(this, menuItems);
        menuListView.setAdapter(menuAdapter);

        //slow down list scrolling
        menuListView.setFriction(ViewConfiguration.getScrollFriction() * 2);

        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (isNavigating) {
                    return;
                }
                isNavigating = true;
                hideKeyboard(view);
                // Adapter positions exclude list header views, so the header count is subtracted
                // before looking up the item.
                int adjustedPosition = position - menuListView.getHeaderViewsCount();
                // menuItems mixes MenuSection headers and MenuItem2 entries, and
                // onMenuItemSelected ignores anything that is not a MenuItem2.
                Object item = menuAdapter.getItem(adjustedPosition);
                onMenuItemSelected(item);
                //set a timer for 1 sec and then reset isNavigating to false
                view.postDelayed(() -> {
                    isNavigating = false;
                }, 1000);
            }
        });

        //order type can only be changed when both pickup and delivery are offered
        boolean isAllowedPickupDelivery = (location.takeout == 1 && location.delivery > 0);
        // The order type can be changed only when takeout is 1 and delivery is positive.
        if (isAllowedPickupDelivery) {
            pickupDeliveryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isNavigating) {
                        isNavigating = true;
                        showOrderTypeDialog();
                        //set a timer for 1 sec and then reset isNavigating to false
                        v.postDelayed(() -> {
                            isNavigating = false;
                        }, 1000);
                    }
                }
            });
        } else {
            //if pickup/delivery disabled, disable clickable
            pickupDeliveryLayout.setClickable(false);
        }

        pickupDeliveryText.setTextColor(ThemeColors.headerColor());
        ThemeColors.tintImage(pickupDeliveryImage, ThemeColors.headerColor());
        boolean isPickupOrDelivery = location.takeout == 1 || location.delivery > 0;
        if (isPickupOrDelivery) {
            //show layout by default which has the spinner
            pickupDeliveryLayout.setVisibility(View.VISIBLE);
        } else {
            //if no pickup or delivery, dont show the pickup/delivery button
            pickupDeliveryLayout.setVisibility(View.GONE);
        }
        //if only pickup, hide the order type button
        if (location.takeout == 1 && location.delivery == 0) {
            pickupDeliveryLayout.setVisibility(View.GONE);
        }

        dateText.setTextColor(ThemeColors.getPrimaryColor());
        //default label time to asap
        refreshPickupTime(AppMediator.getInstance().getCurrentLocation());

        //tablayout
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setBackgroundColor(Color.WHITE);
        //tablayout labels and listeners
        buildTabs(false);
        ThemeColors.styleTabLayout(tabLayout);
        //remove underline
        tabLayout.setSelectedTabIndicatorHeight(0);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);

        //date label
        setupDateSelection();

        //listeners for tab layer and listview menu
        setupTabListeners();

        //listeners, theme color for searchview
        setupSearchField();

        //setup swipe refresh
        setupSwipeRefresh();

        setupAccessibility();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addingItemsReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.log("onpause menu activity");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(menuUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(menuUpdateFailedReceiver); //cancels spinner
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationsUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(outdatedTargetTimeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(targetDateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pickupTypeReceiver);
        //ScreenTracker events
        ScreenTracker.complete(Analytics2.ORDER_MENU);
    }

    //check for changes in listeners
    @Override
    public void onResume() {
        super.onResume();

        //ScreenTracker events
        if (AppMediator.getInstance().getCurrentLocation() != null) {
            ScreenTracker.start(Analytics2.ORDER_MENU, Analytics2.AnalyticsEvent.tr_location.ordinal(), AppMediator.getInstance().getCurrentLocation().locationid, AppMediator.getInstance().getCurrentLocation().point_bonus);
        }
        //re register for broadcasts by unregistering and then registering again
        try {
            // The menu receivers are removed first so they are not registered twice. onPause
            // removes all six receivers registered below.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(menuUpdatedReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(menuUpdateFailedReceiver);
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.log("exception unregistering in order menu activty");
            }
            //register to mediator menu updated broadcast
            LocalBroadcastManager.getInstance(this).registerReceiver(menuUpdatedReceiver, new IntentFilter("notification_mediator_menu_updated"));
            //initialize menu update failed listener
            LocalBroadcastManager.getInstance(this).registerReceiver(menuUpdateFailedReceiver, new IntentFilter("getmenu_FAILED"));
            LocalBroadcastManager.getInstance(this).registerReceiver(locationsUpdatedReceiver, new IntentFilter("notification_mediator_locationscafeteria_updated"));
            //register for backend changing targettime
            LocalBroadcastManager.getInstance(this).registerReceiver(outdatedTargetTimeReceiver, new IntentFilter("notification_server_updated_outdated_target_time"));
            //register for backend changing target date
            LocalBroadcastManager.getInstance(this).registerReceiver(targetDateReceiver, new IntentFilter("notification_server_updated_outdated_target_date"));
            //listen for update to pick up type
            LocalBroadcastManager.getInstance(this).registerReceiver(pickupTypeReceiver, new IntentFilter("notification_list_selection_updated"));

            Location2 location = AppMediator.getInstance().getCurrentLocation();
            if (location == null) {
                goHome();
                return;
            }

            //view cart item quantity and calcuate cart subtotal
            int itemSize = location.cart.items.size();
            if (itemSize == 0) {
                checkoutCount.setText("");
                checkoutCount.setVisibility(View.GONE);
                checkoutSubtotal.setText("");
                checkoutSubtotal.setVisibility(View.GONE);
            } else {
                checkoutCount.setText(itemSize + "");
                checkoutCount.setVisibility(View.VISIBLE);
                int subTotalInPennies = calculateCartSubtotal();
                if (subTotalInPennies > 0) {
                    // The subtotal is in cents; for example 1250 is shown as "$12.50". A subtotal
                    // of 0, including the 0 returned when data is missing, hides the label.
                    checkoutSubtotal.setText("$" + String.format("%.2f", (double) subTotalInPennies / 100));
                    checkoutSubtotal.setVisibility(View.VISIBLE);
                } else {
                    checkoutSubtotal.setText("");
                    checkoutSubtotal.setVisibility(View.GONE);
                }
            }
            //update image of cafeteria on toolbar
            refreshToolbarImage();
            //if cafeteria allows per order
            if (location.allow_scheduling_orders == 1 && !location.hasFeatureWithKey("FEA_LOC_HIDE_PICKUP_TIME_ESTIMATE")) {
                timeSelectLayout.setVisibility(View.VISIBLE);
            } else if (location.hasFeatureWithKey("FEA_LOC_HIDE_PICKUP_TIME_ESTIMATE")) {
                //If FEA_LOC_HIDE_PICKUP_TIME_ESTIMATE is enabled hide the pick up time completely
                dateTimeLayout.setVisibility(View.GONE);
            } else {
                timeSelectLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

        // clear the target time if it is no longer available
        clearStaleTargetTime();

        //make sure accessibility changed on top layout
        updateCheckoutAccessibility();

        // This runs after the visibility block above, and its own one-slot check sets the time
        // row's visibility again.
        refreshPickupTime(AppMediator.getInstance().getCurrentLocation());

        //in case user has changed this since prev activity
        refreshSelectedDate();

        //make sure the order type is offered by the location
        syncPickupType();

        //reload menu when scheduling is enabled and this is not the first resume
        if (this.isSchedulingEnabled()) {
            if (!isFirstResume) {
                refreshMenu();
            }
        }

        // Re-apply any existing search filter
        reapplySearchFilter();

        isFirstResume = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    //return the selected target date, defaulting the cart to the selected date slot when no slot matches
    public String getSelectedDateLocal() {

        // targetDate is matched against the date slots through findDateDisplay, which also moves
        // selectedDateIndex to the matching slot.
        String targetDate = AppMediator.getInstance().targetDate;
        try {

            String dateLabel = findDateDisplay(targetDate);
            // When no slot matches, the cart takes the date of the slot at selectedDateIndex, and
            // targetDate is read again after that write.
            if (dateLabel.isEmpty() == true) {
                //cafeteria object
                Location2 location = AppMediator.getInstance().getCurrentLocation();
                // If the index is past the end of the slot list, the unmatched value is returned
                // unchanged.
                if (this.selectedDateIndex >= location.menu_date_slots.size()) {
                    return targetDate;
                }

                //check target date chosen for cart
                MenuDateSlot dateSlot = location.menu_date_slots.get(this.selectedDateIndex);

                //set target date on cart
                location.cart.setTargetDate(dateSlot.date_local);
                targetDate = AppMediator.getInstance().targetDate;

            }
        } catch (Exception e) {
            Utilities.logException(e);

        }
        return targetDate;
    }
}
