/*
 * Drives the home screen: a ListView of cafeterias, each followed by its shown locations, topped
 * by one of two header views. The campus header is used when the user has no current order, and
 * the order status header when one exists. onCreateView inflates both headers, wires their cells
 * and adds the one that fits. onResume compares that choice, held in campusHeaderShown, with the
 * order state: on a mismatch it asks the host to rebuild, otherwise it refreshes photos, texts and
 * banners in place. Local broadcasts registered in onResume and dropped in onPause trigger list
 * rebuilds, header refreshes and the countdown label. Most data comes from the AppMediator and
 * LocationRepository singletons, navigation goes out through OrderHomeListener, and every click
 * handler shares the single itemClickBlocked debounce flag.
 */
package garteto;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;

public class OrderHomeFragment extends Fragment {

    /**
     * Adapter over orderItems, created by refreshOrderList or updateHeaderForOrderState. The item
     * click listeners read it at tap time to map a tapped row back to its Cafeteria or Location2,
     * so it must be the adapter currently set on listView.
     */
    public OrderItemsAdapter listAdapter;

    public RelativeLayout campusInviteFriendRelativeLayout;
    /**
     * Debounce flag shared by every click handler in this fragment: the first tap sets it and
     * posts a reset one second later on the tapped view. Any second tap on any cell or list row
     * within that second is dropped, even on a different cell.
     */
    public boolean itemClickBlocked = false;
    /**
     * Cover images take the screen width, and their height is scaled by 405/1080. For a 1440 px
     * wide screen the height is 1440 / 1080 × 405 = 540 px. Because these are floats, the division
     * keeps its fraction before the cast to int.
     */
    public float coverAspectWidth = 1080, coverAspectHeight = 405;
    public ListView listView;
    /**
     * Flat row list built by refreshOrderList: each cafeteria entry is followed by the Location2
     * entries shown under it. Because the list mixes two types, openSelectedLocation checks
     * instanceof before acting on a row.
     */
    public ArrayList<Object> orderItems;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Both headers are inflated once in onCreateView and kept for the fragment's life, but only
     * one at a time is attached to listView as its header.
     */
    public LinearLayout statusHeaderView, campusHeaderView;

    public ImageView statusCoverImageView, statusIconImageView;

    public ImageView campusCoverImageView, profileIconImageView;

    public ImageView receivedImageView, preparingImageView, readyImageView;

    public LinearLayout statusIconBoxLinearLayout;

    public TextView greetingTextView, timeTextView, announcementTitleTextView, receivedTextView, preparingTextView, readyTextView, receiptTitleTextView, pickupInstructionsTextView;

    /**
     * Host activity, set in onAttach and cleared in onDetach. All navigation and header rebuild
     * requests go through it.
     */
    public OrderHomeListener listener;

    /**
     * The arguments are passed in swapped order, so sorting with this comparator orders from the
     * highest open priority to the lowest according to compareToOpenPriority, the reverse of its
     * natural order.
     */
    public static int compareLocationOpenPriority(Location2 o1, Location2 o2) {
        return o2.compareToOpenPriority(o1);
    }

    /**
     * Same reversal as for locations: cafeterias sort from highest open priority to lowest.
     */
    public static int compareCafeteriaOpenPriority(Cafeteria o1, Cafeteria o2) {
        return o2.compareToOpenPriority(o1);
    }


    /**
     * Reversed as well: cafeterias sort from highest display priority to lowest according to
     * compareToDisplayPriority.
     */
    public static int compareCafeteriaDisplayPriority(Cafeteria o1, Cafeteria o2) {
        return o2.compareToDisplayPriority(o1);
    }


    @Override
    public void onDetach() {
        // Drops the host reference taken in onAttach once the fragment leaves its activity.
        super.onDetach();
        listener = null;

    }

    @Override
    public void onPause() {
        // Unregisters all six receivers that onResume registered, including the two onCreateView
        // registers earlier. It also stops the order updates that onResume may have started, so a
        // paused fragment neither receives broadcasts nor keeps order polling running.
        Utilities.log("OrderFrag - onPause ");
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationsUpdatedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pullRefreshFailedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(systemTimeReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(noOpReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(userUpdatedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gpsUpdatedReceiver);
        LocationRepository.stopOrderUpdates();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Utilities.log("OrderFrag - setUserVisibleHint ");
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming hidden does nothing here; only a change to visible can lead to work.
        if (isVisibleToUser) {
            // onResume is invoked directly when the fragment becomes visible and isResumed() holds.
            // Everything it does must tolerate running more than once.
            if (isResumed()) {
                this.onResume();
            }

        }
    }

    @Override
    public void onResume() {
        // Runs on each normal resume and also from setUserVisibleHint. It registers the receivers
        // again, then keeps the header and order polling in step with the user's order state.
        super.onResume();

        Utilities.log("OrderFrag - onResume ");
        try {
            // Unregistering first keeps the registration count at one when onResume runs more than
            // once, and it also clears the two registrations made in onCreateView.
            // LocalBroadcastManager adds a new entry for each registration, so a receiver
            // registered twice would get each broadcast twice. The catch swallows any failure
            // raised while doing this.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationsUpdatedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pullRefreshFailedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(systemTimeReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(noOpReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(userUpdatedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gpsUpdatedReceiver);
        }
        catch (Exception e) {
            // ignore
        }
        // Each IntentFilter action must match the action string its sender broadcasts. Changing
        // either side silences that receiver without any error.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                locationsUpdatedReceiver,
                new IntentFilter("notification_mediator_locationscafeteria_updated")
        );
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                pullRefreshFailedReceiver,
                new IntentFilter("getcampuslocations_FAILED")
        );
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                systemTimeReceiver,
                new IntentFilter("notification_mediator_system_time_updated")
        );

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                noOpReceiver,
                new IntentFilter("notification_image_upload_success")
        );

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                userUpdatedReceiver,
                new IntentFilter("notification_mediator_user_updated")
        );

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                gpsUpdatedReceiver,
                new IntentFilter("notification_gps_updated")
        );

        // A pull-to-refresh spinner still running when the fragment resumes is stopped, so it does
        // not wait on a refresh result that may have arrived while the receivers were
        // unregistered.
        if (swipeRefreshLayout != null) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        // The header and list work below needs a host activity for image sizing and adapters, so
        // without one the method stops after registration.
        if (getActivity() == null) {
            Utilities.logMessage("home order frag resume - getactivity = null");
            return;
        }

        // With a current order, order updates run and the status header must be in place. Without
        // one, updates stop and the campus header must be in place. When the wrong header is
        // shown, the host is asked to rebuild through onHeaderRefreshNeeded and nothing below runs
        // on this resume.
        if (AppMediator.getInstance().getUser() != null && AppMediator.getInstance().getUser().hasCurrentOrder())
        {

            LocationRepository.startOrderUpdates();

            if (campusHeaderShown) {
                //header should actually be status
                listener.onHeaderRefreshNeeded();
                return;
            }
        }
        else
        {
            LocationRepository.stopOrderUpdates();

            if (!campusHeaderShown) {
                //header should actually be campus
                listener.onHeaderRefreshNeeded();
                return;
            }
        }

        // Reached only when the header in place matches the order state. Its images, texts and
        // both banners are then refreshed in place.
        loadHeaderPhotos();
        updateHeaderText();
        updateCheckinBanner();
        updateOrderQueueBanner();

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * True while campusHeaderView is the list header and false while statusHeaderView is. It is
     * assigned only where a header is added, in onCreateView and updateHeaderForOrderState, and
     * onResume reads it to detect a mismatch.
     */
    public boolean campusHeaderShown;
    /**
     * Swaps the list header when it no longer matches the order state. It removes the old header,
     * adds the right one, refreshes its content, and rebuilds the list and its adapter so the new
     * header row sits above the locations.
     */
    public void updateHeaderForOrderState() {

        Utilities.log("checkIfHeaderViewShouldBeChangedcalled");
        // Without a user there is no order state to compare, so the current header stays.
        if (AppMediator.getInstance().getUser() == null) return;

        // Returns early when the header already matches: a current order while the status header
        // shows (campusHeaderShown false), or no order while the campus header shows. Only a
        // mismatch goes on to the swap.
        if (AppMediator.getInstance().getUser().hasCurrentOrder() && !campusHeaderShown)
            return;
        else if (!AppMediator.getInstance().getUser().hasCurrentOrder() && campusHeaderShown) {
            return;
        }

        // listView is null until onCreateView has run, and there is nothing to swap before that.
        if (listView == null) {
            return;
        }

        boolean hasCurrentOrder = AppMediator.getInstance().getUser().hasCurrentOrder();

        // Remove header so we can then add it again
        try {
            // The header removed is the one that no longer fits: the campus header when an order
            // exists, the status header when none does. The catch ignores a failed removal, for
            // example of a view that is not attached.
            if (hasCurrentOrder)
            {
                listView.removeHeaderView(campusHeaderView);
                Utilities.log("removed campusLinearLayout view");
            }
            else
            {
                listView.removeHeaderView(statusHeaderView);
                Utilities.log("removed statusLinearLayout view");
            }
        } catch (Exception ex) {

        }

        // Clearing the adapter before adding the header keeps addHeaderView usable on platform
        // versions that accept headers only while no adapter is set. The adapter is set again
        // further down.
        listView.setAdapter(null);

        // The flag is set from the same order check, so the next call sees a match and returns
        // early at the top.
        if (!AppMediator.getInstance().getUser().hasCurrentOrder()) {
            listView.addHeaderView(campusHeaderView, null, false);
            campusHeaderShown = true;
            Utilities.log("added campusLinearLayout view");
        } else {
            listView.addHeaderView(statusHeaderView, null, false);
            campusHeaderShown = false;
            Utilities.log("added statusLinearLayout view");
        }

        // set background of header based on state
        loadHeaderPhotos();
        // Set text header text
        updateHeaderText();
        // A null cafeteria list means no location data has loaded yet. The rows are rebuilt only
        // when data is present, and orderItems otherwise keeps its previous value.
        if (AppMediator.getInstance().getGroupedCafeterias() != null) {
            refreshOrderList();
        }
        // A detached fragment has no activity to build the adapter with, so the method stops here,
        // leaving the list with no adapter set.
        if (this.getActivity() == null) return;

        // A new adapter over orderItems replaces the one refreshOrderList may have just set. It is
        // attached after the header so the header row comes first.
        listAdapter = new OrderItemsAdapter(getActivity(), orderItems);
        listView.setAdapter(listAdapter);

        // The click listener is attached again here. It reads listAdapter when a tap happens, so
        // it always maps positions through the adapter set just above.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long id) {
                if (itemClickBlocked)
                    return;
                itemClickBlocked = true;


                // Tapped positions count header rows first, so with the single header, position 1
                // maps to adapter item 0. The header was added as not selectable (third argument
                // false), so it does not reach this listener.
                Object item = listAdapter
                        .getItem(position - listView.getHeaderViewsCount());

                openSelectedLocation(item);

                // The reset is posted on the tapped row view, so taps stay blocked for 1000 ms
                // after this one.
                arg1.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                itemClickBlocked = false;

                            }
                        }, 1000);
            }
        });

    }

    /**
     * Shows the check-in cell in the status header only when the current order has
     * requires_checkin equal to 1, its location is found, and that location lacks the
     * FEA_LOC_USER_CHECKIN_REQUIRED_HIDE_BUTTON feature. Every other case clears the title and
     * hides the cell.
     */
    public void updateCheckinBanner() {

        UserProfile user = AppMediator.getInstance().getUser();
        if (user == null) return;
        // The banner views stay null until onCreateView has run, so calls arriving before that do
        // nothing.
        if (statusOrderCheckinRelativeLayout == null) return;
        if (statusOrderCheckinTitleTextView == null) return;

        boolean displayInfo = false;

        if(user.hasCurrentOrder())
        {
            Order o = user.last_order;
            if (o.requires_checkin == 1) {
                Location2 loc = LocationRepository.getLocation(o.locationid);
                // When the order's location is not in the repository, the method returns before
                // touching the views, so the cell keeps whatever text and visibility it had.
                if (loc == null)
                    return;
                if (!loc.hasFeatureWithKey("FEA_LOC_USER_CHECKIN_REQUIRED_HIDE_BUTTON"))
                    displayInfo = true;
            }
        }

        if (!displayInfo)
        {
            statusOrderCheckinTitleTextView.setText("");
            statusOrderCheckinRelativeLayout.setVisibility(View.GONE);
            return;
        }

        statusOrderCheckinTitleTextView.setText("Check In To Start Order");
        statusOrderCheckinRelativeLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Keeps the order queue cells in both headers in step with pending_orders_count. A cell is
     * visible when the count is above zero, and its label is always rewritten, for example 3 gives
     * "Order Queue (3)", even while it is hidden. Each header's cell is skipped while its views
     * are still null.
     */
    public void updateOrderQueueBanner() {

        UserProfile user = AppMediator.getInstance().getUser();
        if (user == null) return;
        boolean shouldDisplay = user.pending_orders_count > 0;

       if (statusOrderQueueRelativeLayout != null && statusOrderQueueTitleTextView != null) {
           if (shouldDisplay && user.pending_orders_count >= 1)
               statusOrderQueueRelativeLayout.setVisibility(View.VISIBLE);
           else
               statusOrderQueueRelativeLayout.setVisibility(View.GONE);
           statusOrderQueueTitleTextView.setText("Order Queue (" + user.pending_orders_count + ")");
       }

       if (campusOrderQueueRelativeLayout != null && campusOrderQueueTitleTextView != null) {
           if (shouldDisplay)
               campusOrderQueueRelativeLayout.setVisibility(View.VISIBLE);
           else
               campusOrderQueueRelativeLayout.setVisibility(View.GONE);
           campusOrderQueueTitleTextView.setText("Order Queue (" + user.pending_orders_count + ")");
       }

    }

    /**
     * Passes the check-in request straight to the host. It is called from the status header's
     * check-in cell.
     */
    public final void openCheckin() {
        listener.onCheckinRequested();
    }

    /**
     * Acts only on Location2 rows; a cafeteria row, or any other object, does nothing. The
     * location is looked up again in LocationRepository by its id rather than taken from the row.
     */
    public final void openSelectedLocation(Object item) {
        if (item == null)
            return;

        try {

            if (item instanceof  Location2)
            {
                Location2 l = (Location2)item;
                // If the repository has no location for that id, the current location is set to
                // null and the method returns before touching the cafeteria or telling the host.
                AppMediator.getInstance().setCurrentLocation(LocationRepository.getLocation(l.locationid));
                if (AppMediator.getInstance().getCurrentLocation() == null)
                    return;

                // The current cafeteria comes from the location's cafeteriaid, so the pair set in
                // AppMediator always belongs together.
                AppMediator.getInstance().setCurrentCafeteria(LocationRepository.getCafeteria(
                        AppMediator.getInstance().getCurrentLocation().cafeteriaid));

                // Opening a location from this list sets its cart's reorderid back to 0L when a
                // cart exists.
                if (AppMediator.getInstance().getCurrentLocation().cart != null) {
                    AppMediator.getInstance().getCurrentLocation().cart.reorderid = 0L;
                }

                listener.onLocationSelected();
            }

        }
        catch (Exception ex) {
            // Any exception from the steps above is logged under the "Crash" tag, and the host is
            // not told about the selection.
            Log.d ("Crash", ex.getMessage());
        }

    }

    public final void openInvite() {
        listener.onInviteRequested();
    }

    /**
     * Asks the host for the rating screen only when the last order's rating_datetime is an empty
     * string. Any other text there means it was already rated and shows a toast instead. A missing
     * user, last order or rating_datetime returns silently.
     */
    public final void rateLastOrderIfUnrated()
    {
        if (AppMediator.getInstance().getUser() == null || AppMediator.getInstance().getUser().last_order == null
                || AppMediator.getInstance().getUser().last_order.rating_datetime == null) {
            return;
        }

        if (AppMediator.getInstance().getUser().last_order.rating_datetime.equalsIgnoreCase("")) {
            listener.onRatingRequested();
        }
        else {
            Utilities.showErrorToast("already rated order");
        }
    }

    /**
     * The last order is stored as the current order in AppMediator before the host is notified, so
     * it is already set when onReceiptRequested runs.
     */
    public final void openReceipt() {
        AppMediator.getInstance().setCurrentOrder(AppMediator.getInstance().getUser().last_order);
        listener.onReceiptRequested();
    }

    public TextView campusMapTitleTextView;

    /**
     * The view fields from here down are looked up in onCreateView. The campus, inviteFriend and
     * campusMap ones come from campusHeaderView; the status and receipt ones come from
     * statusHeaderView.
     */
    public RelativeLayout campusMapRelativeLayout;

    public RelativeLayout receiptRelativeLayout, campusOrderQueueRelativeLayout;

    public TextView campusOrderQueueTitleTextView;

    public RelativeLayout campusRatingRelativeLayout;

    public TextView campusRatingTitleTextView;

    public TextView inviteFriendTitleTextView;

    public TextView statusRatingTitleTextView;

    public RelativeLayout statusRatingRelativeLayout, statusOrderQueueRelativeLayout;

    public TextView statusOrderQueueTitleTextView;

    public RelativeLayout statusOrderCheckinRelativeLayout;

    public TextView statusOrderCheckinTitleTextView;

    /**
     * Resets the cell background of the three stage labels, then, only when accessibility is
     * enabled, adds spoken descriptions and a highlight for the stage tagged selected by
     * selectPreparationStage. It is called at the end of applyTakeoutStatus, applyDeliveryStatus,
     * updateHeaderText and updateCountdown, so styles follow every stage or label change.
     */
    public final void applyStageStyles() {
        try {
            // The stage labels belong to the status header and are null before onCreateView has
            // run.
            if (receivedTextView == null || preparingTextView == null || readyTextView == null)
                return;
            receivedTextView.setBackgroundColor(ThemeColors.getCellBackgroundColor());
            preparingTextView.setBackgroundColor(ThemeColors.getCellBackgroundColor());
            readyTextView.setBackgroundColor(ThemeColors.getCellBackgroundColor());

            // Without accessibility the method ends after the background reset, and no highlight
            // or descriptions are added.
            if (!AccessibilityUtils.isAccessibilityEnabled()) return;



            AccessibilityUtils.prepareText(receivedTextView);
            AccessibilityUtils.prepareText(preparingTextView);
            AccessibilityUtils.prepareText(readyTextView);
            AccessibilityUtils.prepareContainer(statusIconBoxLinearLayout);
            // At most one label carries StageTag.selected. For example, with stage 2 selected,
            // stage 1 reads as complete, stage 2 as current and stage 3 as not yet reached. With
            // none selected, none of the three stage descriptions change.
            if (receivedTextView.getTag() == StageTag.selected) {
                AccessibilityUtils.setContentDescription(receivedTextView, "You are currently on preparation stage 1. The status is " + Utilities.getTextViewText(receivedTextView));
                AccessibilityUtils.setContentDescription(preparingTextView, "You have not yet reached preparation stage 2 with status: " + Utilities.getTextViewText(preparingTextView));
                AccessibilityUtils.setContentDescription(readyTextView, "You have not yet reached preparation stage 3 with status: " + Utilities.getTextViewText(readyTextView));

                receivedTextView.setTextColor(AccessibilityUtils.getHighlightColors().getTextColor());
                // setBackgroundResource swaps in bg_rounded, and the cast on the next line
                // recolors it to the highlight color. A drawable of another type would throw
                // there, and the catch below would log it.
                receivedTextView.setBackgroundResource(R.drawable.bg_rounded);
                ((GradientDrawable) receivedTextView.getBackground()).setColor(AccessibilityUtils.getHighlightColors().getBackgroundColor());
            }

            else if (preparingTextView.getTag() == StageTag.selected) {
                AccessibilityUtils.setContentDescription(receivedTextView, "Preparation stage 1 with status " + Utilities.getTextViewText(receivedTextView) + " is complete");
                AccessibilityUtils.setContentDescription(preparingTextView, "You are currently on preparation stage 2. The status is " + Utilities.getTextViewText(preparingTextView));
                AccessibilityUtils.setContentDescription(readyTextView, "You have not yet reached preparation stage 3 with status: " + Utilities.getTextViewText(readyTextView));

                preparingTextView.setTextColor(AccessibilityUtils.getHighlightColors().getTextColor());
                preparingTextView.setBackgroundResource(R.drawable.bg_rounded);
                ((GradientDrawable) preparingTextView.getBackground()).setColor(AccessibilityUtils.getHighlightColors().getBackgroundColor());
            }
            else if (readyTextView.getTag() == StageTag.selected) {
                AccessibilityUtils.setContentDescription(receivedTextView, "Preparation stage 1 with status " + Utilities.getTextViewText(receivedTextView) + " is complete");
                AccessibilityUtils.setContentDescription(preparingTextView, "Preparation stage 2 with status " + Utilities.getTextViewText(preparingTextView) + " is complete");
                AccessibilityUtils.setContentDescription(readyTextView, "You are currently on preparation stage 3. The status is " + Utilities.getTextViewText(readyTextView));
                readyTextView.setBackgroundColor(AccessibilityUtils.getHighlightColors().getBackgroundColor());
                readyTextView.setTextColor(AccessibilityUtils.getHighlightColors().getTextColor());
                readyTextView.setBackgroundResource(R.drawable.bg_rounded);
                ((GradientDrawable) readyTextView.getBackground()).setColor(AccessibilityUtils.getHighlightColors().getBackgroundColor());
            }

            // The time and instruction labels get a description only while they show visible text,
            // so an empty or hidden label is not read out.
            AccessibilityUtils.prepareContainer(statusHeaderView);

            if (Utilities.hasVisibleText(timeTextView)) {
                AccessibilityUtils.setContentDescription(timeTextView, "The current order status is: " + Utilities.getTextViewText(timeTextView));
            }

            if (Utilities.hasVisibleText(pickupInstructionsTextView)) {
                AccessibilityUtils.setContentDescription(pickupInstructionsTextView, "Additional information: " + Utilities.getTextViewText(pickupInstructionsTextView));
            }

        }
        catch (Exception ex) {
            // Any failure while styling is logged and ignored, so a styling problem never
            // interrupts the caller's header update.
            Utilities.logException(ex);
        }


    }

    /**
     * With a current order, this loads the cafeteria cover and the location icon into the status
     * header. Otherwise it loads the campus cover and profile image and sets the greeting in the
     * campus header. The whole body is in a catch that ignores every exception, so any failure
     * simply ends the method.
     */
    public void loadHeaderPhotos() {
        try {
            Utilities.log("OrderFrag - setHeaderPhotos");

            if (AppMediator.getInstance().getUser() != null && AppMediator.getInstance().getUser().hasCurrentOrder()) {
                Utilities.log("OrderFrag - setHeaderPhotos - hascurrentorder");
                // The order's location and cafeteria are both needed; if either is missing from
                // the repository, no image in the status header changes.
                if (AppMediator.getInstance().getUser().last_order == null) return;
                Location2 location = LocationRepository.getLocation(AppMediator.getInstance().getUser().last_order.locationid);

                Cafeteria cafeteria = LocationRepository.getCafeteria(AppMediator.getInstance().getUser().last_order.cafeteriaid);
                if (location == null || cafeteria == null) {
                    return;
                }

                // Both cover branches size the request to the screen width and the 1080:405 ratio,
                // for example 1080 px wide gives 405 px tall, and centerCrop fills that box.
                int coverImageWidth = Utilities.getScreenWidth(getActivity());
                int coverImageHeight = (int) ((coverImageWidth / coverAspectWidth) * coverAspectHeight);


                // An empty cover URL skips the load, leaving whatever image the view already
                // holds. The same rule applies to the icon URL below.
                if (!cafeteria.getCoverImageUrl().equalsIgnoreCase("")) {
                    ImageLoader.get()
                            .load(cafeteria.getCoverImageUrl())
                            .centerCrop()
                            .resize(coverImageWidth, coverImageHeight)
                            .into(statusCoverImageView);
                }

                if (!location.getIconImageUrl().equalsIgnoreCase("")) {
                    ImageLoader.get()
                            .load(location.getIconImageUrl())
                            .fit()
                            .transform(new ImageOptions(1, false))
                            .into(statusIconImageView);
                }

            } else {
                Utilities.log("OrderFrag - setHeaderPhotos - no currentorder");
                UserProfile user = AppMediator.getInstance().getUser();
                if (user == null) {
                    return;
                }
                Campus campus = AppMediator.getInstance().getCampus();

                int coverImageWidth = Utilities.getScreenWidth(getActivity());
                int coverImageHeight = (int) ((coverImageWidth / coverAspectWidth) * coverAspectHeight);

                if (!campus.cover_picture_url.equalsIgnoreCase("")) {
                    ImageLoader.get()
                            .load(campus.getCoverImageUrl())
                            .resize(coverImageWidth, coverImageHeight)
                            .centerCrop()
                            .into(campusCoverImageView);
                }
                // The profile image is reloaded on each campus-header refresh, not only when
                // userUpdatedReceiver fires.
                loadProfileImage();

                // greetingTextView is normally set in onCreateView. It is looked up again from the
                // campus header only if it is still null.
                if (greetingTextView == null)
                    greetingTextView = (TextView) campusHeaderView.findViewById(R.id.greetingTextView);
                // The greeting reads as Utilities.getGreeting(), a comma, the first name and an
                // exclamation mark.
                greetingTextView.setText(Utilities.getGreeting() + ", " + user.first_name + "!");

                // First names of up to 16 characters get 22 sp text and longer ones 19 sp, so a
                // long name is more likely to fit on the header line.
                if (user.first_name.length() <= 16) {
                    greetingTextView.setTextSize(22);
                } else {
                    greetingTextView.setTextSize(19);
                }
                // The descriptions are rebuilt from the texts just set, so they must come after
                // the greeting and announcement are updated.
                AccessibilityUtils.setContentDescription(greetingTextView, "The current greeting:" + Utilities.getTextViewText(greetingTextView) + "; header");
                AccessibilityUtils.setContentDescription(announcementTitleTextView, "The current announcement: " + Utilities.getTextViewText(announcementTitleTextView));
                AccessibilityUtils.setContentDescription(campusCoverImageView, "The cover image for this campus");

                AccessibilityUtils.prepareContainer(campusHeaderView);

            }
        } catch (Exception ex) {
            // ignored
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fills in the header texts for the current state. Without a current order it sets the campus
     * header's announcement, invite, rating and map cells. With one it sets the status header's
     * stage labels, receipt title, instructions and rating cell. Exceptions end the work early but
     * are only logged, and applyStageStyles runs after the catch in every case.
     */
    public void updateHeaderText() {
        Utilities.log("OrderFrag - setheadertext");

        try {
            // No user or no current order selects the campus branch, but a null user returns
            // immediately, so only a signed-in user without an order gets campus texts.
            if (AppMediator.getInstance().getUser() == null || !AppMediator.getInstance().getUser().hasCurrentOrder()) {
                UserProfile user = AppMediator.getInstance().getUser();
                if (user == null) return;


                // Set announcement text
                if (announcementTitleTextView != null
                        && user.announcement_message != null
                        && user.announcement_message.length() > 0) {
                    announcementTitleTextView.setVisibility(View.VISIBLE);
                    announcementTitleTextView.setText(user.announcement_message);
                } else {
                    announcementTitleTextView.setText("");
                    announcementTitleTextView.setVisibility(View.GONE);
                }

                // A referral message from the user profile wins. Otherwise the campus's referral
                // credit, then its referral points, can extend the default "Invite a Friend"
                // label; with neither, the default stays.
                String inviteFriend = "Invite a Friend";
                if (inviteFriendTitleTextView != null) {
                    if (user.announcement_message_referral != null && !user.announcement_message_referral.isEmpty()) {
                        inviteFriendTitleTextView.setText(user.announcement_message_referral);
                    } else {
                        Campus campus = AppMediator.getInstance().getCampus();

                        if (campus != null) {
                            campus = AppMediator.getInstance().getCampus();
                            // Points add the campus referrer_points and the invite challenge
                            // points, for example 100 + 50 gives "Invite a Friend & Earn 150
                            // Points". The points offer applies only when credit did not apply,
                            // referrer_number_of_orders is at most 1 and points are enabled.
                            long referralPoints = campus.referrer_points + Challenge.getInviteFriendChallengePoints();
                            long referralCredit = campus.referrer_credit;

                            if (referralCredit > 0 && campus.referrer_number_of_orders <= 1) {
                                // Credit is in cents and printed with no decimals. 500 gives "$5",
                                // and 250 gives 2.5, which prints as "$3" because Java's %f rounds
                                // half up.
                                inviteFriend = "Invite a Friend & Earn $" + String.format("%.0f", ((double) campus.referrer_credit / 100));
                            } else {
                                if (referralPoints > 0 && campus.referrer_number_of_orders <= 1 && Campus.isPointsEnabled()) {
                                    inviteFriend = "Invite a Friend & Earn " + referralPoints + " Points";
                                }
                            }
                        }
                        inviteFriendTitleTextView.setText(inviteFriend);
                    }
                }
                // The rating cell appears only for a last order whose rating_datetime is an empty
                // string (not null), that is complete, not refunded, and has asap equal to 1. Any
                // other last order hides the cell.
                if (user.last_order != null && user.last_order.rating_datetime != null && user.last_order.rating_datetime.length() == 0 && user.last_order.iscomplete == 1 && user.last_order.isrefunded == 0 && user.last_order.asap == 1
                        && campusRatingRelativeLayout != null && campusRatingTitleTextView != null) {
                    // The singular is used only for a bonus of exactly 1, so 0 or 5 read as
                    // "Points". A bonus of 0 never shows a suffix anyway, because of the check
                    // below.
                    String points = " Point";
                    if (user.points_rateorder_bonus != 1)
                        points = " Points";

                    // Get rating text (dependent on order type)
                    String ratingText = "Rate Reservation";
                    // Virtual queue orders are labelled as reservations, and every other order as
                    // an order.
                    if (!user.last_order.isVirtualQueue()) {
                        ratingText = "Rate Order";
                    }
                    if (!Campus.isPointsDisabled() && user.points_rateorder_bonus != 0) {
                        campusRatingTitleTextView.setText(ratingText + " & Earn " + user.points_rateorder_bonus + points);
                    } else {
                        campusRatingTitleTextView.setText(ratingText);
                    }

                    campusRatingRelativeLayout.setVisibility(View.VISIBLE);

                    // && binds tighter than ||, so the cell is hidden when the location has the
                    // FEA_LOC_DISABLE_RATE_ORDER feature or when the global FEA_DISABLE_RATE_ORDER
                    // flag is set, even if the location is unknown.
                    Location2 location= LocationRepository.getLocation(user.last_order.locationid);
                    if (location != null && location.hasFeatureWithKey("FEA_LOC_DISABLE_RATE_ORDER") || FeatureFlags.hasFeatureWithKey("FEA_DISABLE_RATE_ORDER")) {
                        campusRatingRelativeLayout.setVisibility(View.GONE);
                    }
                } else if (campusRatingRelativeLayout != null) {
                    campusRatingRelativeLayout.setVisibility(View.GONE);
                }

                // The map cell's title is fixed text; whether the cell shows at all is decided in
                // onCreateView by the FEA_HOME_SHOWMAPS flag.
                if (campusMapTitleTextView != null) {

                    campusMapTitleTextView.setText("Find Restaurants on the Map");
                }
            } else {
                // Status branch: the user and last_order are both known to be present here,
                // because hasCurrentOrder held above.
                UserProfile user = AppMediator.getInstance().getUser();
                Order order = user.last_order;
                // orderLocation may be null. Both status methods accept a null location and fall
                // back to their default icons and texts.
                Location2 orderLocation = LocationRepository.getLocation(order.locationid);

                // An order that is neither takeout nor delivery leaves the stage icons, labels and
                // tags as they were.
                if (order.isTakeout()) {
                    applyTakeoutStatus(orderLocation, user);
                }
                else if (order.isDelivery()) {
                    applyDeliveryStatus(orderLocation, user);
                }

                // Virtual queue orders show "Reservation #<number>", and others show "Order
                // #<number> Receipt".
                if (receiptTitleTextView != null) {
                    if (order.isVirtualQueue())
                        receiptTitleTextView.setText("Reservation #" + AppMediator.getInstance().getUser().last_order.getOrderNumberString());
                    else
                        receiptTitleTextView.setText("Order #" + AppMediator.getInstance().getUser().last_order.getOrderNumberString() + " Receipt");
                }

                // The instruction text is chosen in order: the check-in warning for takeout orders
                // that need check-in, then the location's pickup instructions for takeout, then
                // its delivery instructions for delivery. The generic scan message stays when none
                // applies.
                String instructions = "Scan your receipt at the designated pick up area.";

                // The order's location is filled in from the repository when missing. The
                // instruction choice below reads order.location; while it is unknown, the generic
                // scan message stays.
                if (order.location == null) {
                    Location2 loc = LocationRepository.getLocation(order.locationid);
                    if (loc != null)
                        order.location = loc;

                }


                // The check-in warning outranks the location's own pickup instructions for takeout
                // orders.
                if (order.requires_checkin == 1 && order.isTakeout()) {
                    instructions =  "\"Check In\" soon or your order will be cancelled.";
                }
                else if (order.isTakeout() && order.location != null && order.location.pickup_instructions != null && order.location.pickup_instructions.length() > 0)
                    instructions = order.location.pickup_instructions;
                else {
                    boolean delivery = order.isDelivery();
                    String deliveryInstructions = order.location != null ? order.location.delivery_instructions : null;
                    if (delivery && deliveryInstructions != null && deliveryInstructions.length() > 0)
                        instructions = order.location.delivery_instructions;
                }


                if (pickupInstructionsTextView != null)
                    pickupInstructionsTextView.setText(instructions);

                // The rating label and its plural follow the same rules as the campus header's
                // rating cell above.
                String ratingText = "Rate Reservation";
                String points = " Point";
                if (user.points_rateorder_bonus != 1)
                    points = " Points";

                if (!order.isVirtualQueue()) {
                    ratingText = "Rate Order";
                }
                // The eligibility check matches the campus branch: an unrated, complete,
                // unrefunded asap order.
                if (user.last_order != null &&
                        user.last_order.rating_datetime != null &&
                        user.last_order.rating_datetime.length() == 0 &&
                        user.last_order.iscomplete == 1 &&
                        user.last_order.isrefunded == 0 && user.last_order.asap == 1) {
                    if (statusRatingTitleTextView != null) {
                        if (!Campus.isPointsDisabled() && user.points_rateorder_bonus != 0) {
                            statusRatingTitleTextView.setText(ratingText + " & Earn " + user.points_rateorder_bonus + points);
                        } else {
                            statusRatingTitleTextView.setText(ratingText);
                        }

                        statusRatingRelativeLayout.setVisibility(View.VISIBLE);
                        // As in the campus branch, the location feature only applies when
                        // orderLocation is found, while the global flag hides the cell on its own.
                        if (orderLocation != null && orderLocation.hasFeatureWithKey("FEA_LOC_DISABLE_RATE_ORDER") || FeatureFlags.hasFeatureWithKey("FEA_DISABLE_RATE_ORDER")) {
                            statusRatingRelativeLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (statusRatingTitleTextView != null) {
                        statusRatingRelativeLayout.setVisibility(View.GONE);
                    }
                }

                // Once pickup_datetime holds any text, the instructions are hidden; an empty
                // string keeps them visible.
                if (!user.last_order.pickup_datetime.equalsIgnoreCase("")) {

                    if (pickupInstructionsTextView != null)
                        pickupInstructionsTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (pickupInstructionsTextView != null)
                        pickupInstructionsTextView.setVisibility(View.VISIBLE);
                }

            }
        } catch (Exception ex) {
            // A failure in either branch is only logged, under the "Crash " tag, and the stage
            // styling below still runs.
            Log.d ("Crash ", "set header text crash - " + ex.getMessage());
        }

        // Placed after the catch so the accessibility styles follow whatever texts and tags were
        // set, even after a partial update.
        applyStageStyles();
    }


    /**
     * Applies the icon tint to the fixed icons of both headers through EditTextStyler. The
     * check-in icon and its disclosure chevron instead get the accent color with SRC_ATOP, which
     * recolors their drawn pixels while keeping their shape. The chevron is also dimmed to 30%
     * opacity.
     */
    public final void tintHeaderIcons() {

        ImageView receiptIconImageView = (ImageView) statusHeaderView.findViewById(R.id.receiptIconImageView);
        ImageView statusRatingIconImageView = (ImageView) statusHeaderView.findViewById(R.id.statusRatingIconImageView);

        EditTextStyler.styleIcon(receiptIconImageView);
        EditTextStyler.styleIcon(statusRatingIconImageView);

        ImageView inviteFriendIconImageView = (ImageView) campusHeaderView.findViewById(R.id.inviteFriendIconImageView);
        ImageView campusRatingIconImageView = (ImageView) campusHeaderView.findViewById(R.id.campusRatingIconImageView);
        ImageView campusMapIconImageView = (ImageView) campusHeaderView.findViewById(R.id.campusMapIconImageView);
        ImageView statusOrderCheckinIconImageView = (ImageView) statusHeaderView.findViewById(R.id.statusOrderCheckinIconImageView);
        ImageView statusOrderCheckinCellDisclosure = (ImageView) statusHeaderView.findViewById(R.id.statusOrderCheckinCellDisclosure);

        ImageView statusOrderQueueIconImageView = (ImageView) statusHeaderView.findViewById(R.id.statusOrderQueueIconImageView);
        ImageView campusOrderQueueIconImageView = (ImageView) campusHeaderView.findViewById(R.id.campusOrderQueueIconImageView);

        EditTextStyler.styleIcon(inviteFriendIconImageView);
        EditTextStyler.styleIcon(campusRatingIconImageView);
        EditTextStyler.styleIcon(campusMapIconImageView);
        EditTextStyler.styleIcon(statusOrderQueueIconImageView);
        EditTextStyler.styleIcon(campusOrderQueueIconImageView);

        // The check-in views may be absent from the status layout, so both are tinted only when
        // both are found.
        if (statusOrderCheckinIconImageView != null && statusOrderCheckinCellDisclosure != null) {
            statusOrderCheckinIconImageView.setColorFilter(ThemeColors.getAccentColor(), PorterDuff.Mode.SRC_ATOP);
            statusOrderCheckinCellDisclosure.setColorFilter(ThemeColors.getAccentColor(), PorterDuff.Mode.SRC_ATOP);
            statusOrderCheckinCellDisclosure.setAlpha(0.3f);
        }
    }

    /**
     * Marks which stage label applyStageStyles treats as current. All three are reset to
     * not_selected first, so at most one is ever selected. A null stage, the only value matching
     * none of the three branches, returns with none selected.
     */
    public final void selectPreparationStage(PreparationStage stage) {

        receivedTextView.setTag(StageTag.not_selected);
        preparingTextView.setTag(StageTag.not_selected);
        readyTextView.setTag(StageTag.not_selected);

        TextView selectedTextView = null;
        if (stage == PreparationStage.state1) {
            selectedTextView = receivedTextView;
        }
        else if (stage == PreparationStage.state2) {
            selectedTextView = preparingTextView;
        }
        else if (stage == PreparationStage.state3) {
            selectedTextView = readyTextView;
        }
        else {
            return;
        }

        if (selectedTextView != null) {
            selectedTextView.setTag(StageTag.selected);
        }

    }

    @Override
    public void onAttach(Context context) {
        // Fails fast if the host activity does not implement OrderHomeListener, since every
        // navigation call in this fragment goes through it.
        super.onAttach(context);

        if (context instanceof OrderHomeListener) {
            listener = (OrderHomeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Fills one custom link cell with the link's label and icon, tints both with the link color,
     * wires its click to openCustomLink, and makes it visible. It returns without changes when the
     * link or any view is null. onCreateView calls it twice per link, once for each header.
     */
    public final void bindCustomLinkCell(final CustomLink link, RelativeLayout layout, TextView titleTextView, ImageView iconImageView, boolean customStatusCell)
    {
        if (link == null || layout == null || titleTextView == null || iconImageView == null)
            return;

        // Status-header copies pass customStatusCell true. A link with home_show_on_status 0 is
        // then skipped, so it shows only in the campus header, and the status cell keeps its
        // inflated visibility.
        if (customStatusCell && link.home_show_on_status == 0)
            return;

        titleTextView.setText(link.label);


        ImageRequest imageRequest = null;

        // A link with an icon URL loads it with the default link icon as placeholder; one without
        // an icon URL loads the default icon directly.
        if (!link.getIconUrl().equalsIgnoreCase(""))
            imageRequest = ImageLoader.get().load(link.getIconUrl()).placeholder(R.drawable.icon_default_link);

        else
            imageRequest = ImageLoader.get().load(R.drawable.icon_default_link);


        imageRequest.into(iconImageView);
        // The icon is tinted right after the load is started, with the link color, the same color
        // used for the title below.
        ThemeColors.tintImage(iconImageView, ThemeColors.getLinkColor());
        ThemeColors.styleToolbarTitle(titleTextView);
        ThemeColors.tintText(titleTextView, ThemeColors.getLinkColor());


        // The link click shares the fragment-wide one-second debounce.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickBlocked)
                    return;
                itemClickBlocked = true;

                openCustomLink(link);

                v.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                itemClickBlocked = false;

                            }
                        }, 1000);
            }
        });

        ThemeColors.applyTheme(layout);
        // Visibility is set last, so a cell is shown only after it is fully bound; cells with no
        // link never reach this line.
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the three stage icons and labels from the location's delivery fields, then highlights
     * one stage according to the user's delivery status. The active stage is tinted with the
     * primary color and the others with the inactive color, and the stage is tagged for
     * applyStageStyles. A status matching none of the branches leaves tints and tags as they were.
     */
    public void applyDeliveryStatus(Location2 location, UserProfile user) {

        // Each icon falls back to its built-in drawable through getIconResource when the location
        // gives none. The texts are used as given, so a missing one leaves its label with that
        // null value.
        if (location != null) {
            String text1 = location.status_delivery_text_1;
            String text2 = location.status_delivery_text_2a;
            String text3 = location.status_delivery_text_3;

            String icon1 = location.status_delivery_icon_1;
            String icon2 = location.status_delivery_icon_2a;
            String icon3 = location.status_delivery_icon_3;
            Utilities.log("status_takeout_text_1 " + text1);
            receivedImageView.setImageResource(ThemeColors.getIconResource(icon1, R.drawable.status_received));
            preparingImageView.setImageResource(ThemeColors.getIconResource(icon2, R.drawable.status_preparing));
            readyImageView.setImageResource(ThemeColors.getIconResource(icon3, R.drawable.status_ready));

            if (location.status_delivery_icon_1 != null) {
                receivedImageView.setImageResource(ThemeColors.getIconResource(location.status_delivery_icon_1, R.drawable.status_received));
            }
            if (location.status_delivery_icon_2a != null) {
                preparingImageView.setImageResource(ThemeColors.getIconResource(location.status_delivery_icon_2a, R.drawable.status_preparing));
            }
            if (location.status_delivery_icon_3 != null) {
                readyImageView.setImageResource(ThemeColors.getIconResource(location.status_delivery_icon_3, R.drawable.status_ready));
            }
            if (location.status_delivery_text_1 != null) text1 = location.status_delivery_text_1;
            if (location.status_delivery_text_2a != null) text2 = location.status_delivery_text_2a;
            if (location.status_delivery_text_3 != null) text3 = location.status_delivery_text_3;

            receivedTextView.setText(text1);
            preparingTextView.setText(text2);
            readyTextView.setText(text3);
        } else {
            // An unknown location has no stage icons or texts, so each stage below takes its default.
            location = new Location2();
        }

        Order lastOrder = user.last_order;
        int userStatus = user.getCurrentDeliveryOrderStatus();

        // Delivered: the third stage is active, and the timer label shows "DELIVERED" unless the
        // location sets both a third-stage icon and a non-empty third-stage text, which then
        // replaces it.
        if (userStatus == ApiUrls.DeliveryOrderStatus.os_3_delivered.ordinal()) {

            ThemeColors.tintText(receivedTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(receivedImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(preparingTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getPrimaryColor());

            // Set status text

            timeTextView.setText("DELIVERED");

            // Clearing before starting restarts the grow animation from its beginning each time
            // this branch runs, rather than leaving a previous run in place.
            readyImageView.clearAnimation();

            if (location.status_delivery_icon_3 != null && location.status_delivery_text_3 != null && location.status_delivery_text_3.length() > 0)
                timeTextView.setText(location.status_delivery_text_3);

            // In the delivered state, the middle label and icon show the in-transit stage (2c),
            // the last middle state the order passed through, with "Delivering" as the fallback
            // text.
            if (location.status_delivery_text_2c != null && location.status_delivery_text_2c.length() > 0 )
                preparingTextView.setText(location.status_delivery_text_2c);
            else {
                preparingTextView.setText("Delivering");
            }

            if ( location.status_delivery_icon_2c != null)
                preparingImageView.setImageResource(ThemeColors.getIconResource(location.status_delivery_icon_2c, R.drawable.status_delivering));


            Animation set = AnimationUtils.loadAnimation(getActivity(), R.anim.orderreadygrow);
            readyImageView.startAnimation(set);

            selectPreparationStage(PreparationStage.state3);

        } else if (userStatus == ApiUrls.DeliveryOrderStatus.os_2c_complete_delivery_in_progress.ordinal()) {
            ThemeColors.tintText(receivedTextView, ThemeColors.getInactiveColor() );
            ThemeColors.tintImage(receivedImageView, ThemeColors.getInactiveColor() );

            ThemeColors.tintText(preparingTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getPrimaryColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getInactiveColor());


            preparingImageView.setImageResource(ThemeColors.getIconResource(location.status_delivery_icon_2c, R.drawable.status_delivering));
            if ( location.status_delivery_text_2c != null && location.status_delivery_text_2c.length() > 0) {
                preparingTextView.setText(location.status_delivery_text_2c);
            }
            else {
                preparingTextView.setText("Delivering");
            }

            selectPreparationStage(PreparationStage.state2);
        } else if (userStatus == ApiUrls.DeliveryOrderStatus.os_2b_complete_not_started_delivery.ordinal()) {

            ThemeColors.tintText(receivedTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(receivedImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(preparingTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getPrimaryColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getInactiveColor());

            preparingImageView.setImageResource(ThemeColors.getIconResource(location.status_delivery_icon_2b, R.drawable.status_packaging));
            if ( location.status_delivery_text_2b != null && location.status_delivery_text_2b.length() > 0)
            {
                preparingTextView.setText(location.status_delivery_text_2b);
            }
            else
            {
                preparingTextView.setText("Packaging");
            }

            selectPreparationStage(PreparationStage.state2);
        }
        else if (userStatus == ApiUrls.DeliveryOrderStatus.os_2a_printed.ordinal()) {
            ThemeColors.tintText(receivedTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(receivedImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(preparingTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getPrimaryColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getInactiveColor());


            preparingImageView.setImageResource(ThemeColors.getIconResource(location.status_delivery_icon_2a, R.drawable.status_preparing));
            if ( location.status_delivery_text_2a != null && location.status_delivery_text_2a.length() > 0)
            {
                preparingTextView.setText(location.status_delivery_text_2a);
            }
            else {
                preparingTextView.setText("Preparing");
            }

            selectPreparationStage(PreparationStage.state2);


        } else if (userStatus == ApiUrls.DeliveryOrderStatus.os_1_received.ordinal()) {
            ThemeColors.tintText(receivedTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(receivedImageView, ThemeColors.getPrimaryColor());

            ThemeColors.tintText(preparingTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getInactiveColor());

            selectPreparationStage(PreparationStage.state1);

        }

        // Applied after the tags are set, so the accessibility highlight matches the stage chosen
        // here.
        applyStageStyles();
    }

    /**
     * Rebuilds orderItems from AppMediator's grouped cafeterias in up to three passes. It first
     * sorts by distance when a GPS position exists, then by open state when
     * FEA_HOME_SORTBYOPENTYPE is set, then by display priority when FEA_HOME_SORTBYPRIORITY is
     * set. Each pass stores its result back in AppMediator. It then flattens the cafeterias into
     * rows and hands them to the adapter. Several early returns leave both the rows and the
     * adapter untouched.
     */
    public void refreshOrderList() {

        Utilities.log("OrderFrag - setupListView ");

        try {

            // Latitude and longitude are read from PushManager, and any exception while reading or
            // sorting is swallowed by the catch below.
            double latitude = PushManager.getInstance().getLatitude();
            double longitude = PushManager.getInstance().getLongitude();
            // A coordinate of exactly 0 means no position yet and skips the distance sort. Both
            // coordinates must be nonzero.
            if (latitude != 0 && longitude != 0) {

                List<Cafeteria> list = AppMediator.getInstance().getGroupedCafeterias();
                if (list == null)
                    return;

                // When both coordinates are known, the list is reordered by
                // Cafeteria.sortCafeteriasByGPS and stored back, so the later passes start from
                // that order.
                List<Cafeteria> sorted = Cafeteria.sortCafeteriasByGPS(list, latitude, longitude);
                // This return leaves the whole method, so a null or empty sort result means no
                // rows are rebuilt on this call.
                if (sorted == null || sorted.size() == 0)
                    return;

                AppMediator.getInstance().setGroupedCafeterias(sorted);
            }

        } catch (Exception ex) {
            // latitude longitude might not be available, ignore
        }

        // Open-type sort: each location is classified first, then locations within each cafeteria
        // and the cafeterias themselves are sorted by that classification, highest first.
        if (FeatureFlags.hasFeatureWithKey("FEA_HOME_SORTBYOPENTYPE")) {
            UserProfile user = AppMediator.getInstance().getUser();
            // A missing user or cafeteria list returns from the whole method, skipping the rebuild
            // below.
            if (user == null)
                return;

            List<Cafeteria> list = AppMediator.getInstance().getGroupedCafeterias();
            if (list == null)
                return;



            for (int i = 0; i < list.size(); i++) {
                Cafeteria caf = list.get(i);
                for (int k = 0; k < caf.grouped_locations.size(); k++) {
                    Location2 loc = caf.grouped_locations.get(k);
                    // Test-mode locations show as test mode to admins and as closed for training
                    // to everyone else. Otherwise is_currently_takeout_open 1 means open and 0
                    // means closed.
                    ApiUrls.OpenPriority openPriority = null;
                    if (loc.test_mode == 1 && user.isUserAdmin()) {
                        openPriority = ApiUrls.OpenPriority.ofp_test_mode;
                    }
                    else {
                        if (loc.test_mode == 1 && !user.isUserAdmin()) {
                            openPriority = ApiUrls.OpenPriority.ofp_closed_for_training;
                        } else if (loc.is_currently_takeout_open == 1) {
                            openPriority = ApiUrls.OpenPriority.ofp_open;
                        } else if (loc.is_currently_takeout_open == 0) {
                            openPriority = ApiUrls.OpenPriority.ofp_closed;
                        }
                        else {
                            // Any other value of is_currently_takeout_open skips the location, so
                            // neither it nor its cafeteria gets a new priority from it and both
                            // keep whatever they had.
                            continue;
                        }
                    }
                    // Every classified location passes its priority to its cafeteria as well, so
                    // the cafeteria receives one value per location, in list order. What it keeps
                    // is decided by setOpenPriority.
                    caf.setOpenPriority(openPriority);
                    loc.setOpenPriority(openPriority);
                }
            }

            List<Cafeteria> sortedCafeterias = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Cafeteria caf = list.get(i);
                sortedCafeterias.add(caf);
                // The locations are copied into a new list and sorted there; grouped_locations is
                // then pointed at the sorted copy.
                List<Location2> sortedlocations = new ArrayList<>();
                for (int k = 0; k < caf.grouped_locations.size(); k++) {
                    sortedlocations.add(caf.grouped_locations.get(k));
                }
                // The comparator swaps its arguments, so locations order from highest open
                // priority to lowest.
                Collections.sort(sortedlocations, (o1, o2) -> compareLocationOpenPriority(o1, o2));
                if (sortedlocations.size() > 0) {
                    for (int t = 0; t < sortedlocations.size(); t++) {
                        Location2 l = sortedlocations.get(t);
                    }
                    // A cafeteria with no locations keeps its existing list.
                    caf.grouped_locations = sortedlocations;
                }
            }

            // Cafeterias are sorted on a copy, then the copy is stored in AppMediator as the new
            // grouped list.
            Collections.sort(sortedCafeterias, (o1, o2) -> compareCafeteriaOpenPriority(o1, o2));
            AppMediator.getInstance().setGroupedCafeterias(sortedCafeterias);

        }

        // This sort runs after the open-type sort. Collections.sort is stable, so with both flags
        // set, cafeterias of equal display priority keep their open-priority order.
        if (FeatureFlags.hasFeatureWithKey("FEA_HOME_SORTBYPRIORITY")) {
            List<Cafeteria> sortedCafeterias = new ArrayList<>();
            for (int i = 0; i < AppMediator.getInstance().getGroupedCafeterias().size(); i++) {
                sortedCafeterias.add(AppMediator.getInstance().getGroupedCafeterias().get(i));
            }
            Collections.sort(sortedCafeterias, (o1, o2) -> compareCafeteriaDisplayPriority(o1, o2));
            AppMediator.getInstance().setGroupedCafeterias(sortedCafeterias);
        }

        // Rows are built in list order: a cafeteria, then its shown locations. For example,
        // cafeteria A with locations x (hidden), y and z yields A, y, z, with z flagged as last.
        ArrayList<Object> items = new ArrayList<Object>();

        for (int i = 0; i < AppMediator.getInstance().getGroupedCafeterias().size(); i++) {
            // get the cafeteria object
            Cafeteria cafeteria = AppMediator.getInstance().getGroupedCafeterias().get(i);

            // Any nonzero is_hidden on the grouped cafeteria drops it with all its locations.
            if (cafeteria.is_hidden != 0) continue;
            Cafeteria cafeteriaBeingRead;

            // add cafeteria to listview
            items.add(cafeteria);

            Location2 beingReadLocation = null;

            // Even among the visible locations, a location is also dropped when it has is_hidden
            // 1, or when the cafeteria the repository returns for its cafeteriaid is missing or
            // hidden.
            List<Location2> visibleLocations = Location2.getVisibleLocationsFromList(cafeteria.grouped_locations);

            boolean brandAdded = false;
            for (int k = 0; k < visibleLocations.size(); k++) {

                beingReadLocation = visibleLocations.get(k);

                cafeteriaBeingRead = null;

                if (beingReadLocation != null) {
                    cafeteriaBeingRead = LocationRepository.getCafeteria(beingReadLocation.cafeteriaid);
                }
                // if cafeteria hidden, cant show location
                if (beingReadLocation == null ||
                        beingReadLocation.is_hidden == 1 ||
                        cafeteriaBeingRead == null ||
                        cafeteriaBeingRead.is_hidden == 1) {
                    continue;
                }


                // The flag is cleared on every added location because these objects are reused
                // across rebuilds; only the final one in the group is set true below.
                beingReadLocation.isLastInArrayList = false;
                brandAdded = true;
                items.add(beingReadLocation);

            }

            // A cafeteria whose locations were all dropped is removed again, so no cafeteria row
            // appears without at least one location under it.
            if (!brandAdded) {
                items.remove(cafeteria);
            }

            // The last location added in this group is flagged. Earlier ones were reset to false as
            // they were added.
            if (brandAdded) {
                ((Location2) items.get(items.size() - 1)).isLastInArrayList = true;
            }
        }

        // Add all the items within the ArrayList object
        this.orderItems = items;

        // If 'listAdapter' is not null we have already initialized
        // the list adapter and can just update the underlying data
        if (listAdapter != null) {

            // An existing adapter gets the new rows and a change notification, keeping the adapter
            // that the click listener reads.
            listAdapter.setItems(this.orderItems);

            listAdapter.notifyDataSetChanged();
        } else {
            // On the first build a new adapter is created and set on listView once the list
            // exists.
            listAdapter = new OrderItemsAdapter(getActivity(), orderItems);
            if (listView != null) {
                listView.setAdapter(listAdapter);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Takeout version of the stage display: icons and labels come from the location's takeout
     * fields, then the user's takeout status picks the active stage, tints it with the primary
     * color, dims the others and tags it for applyStageStyles. A status matching none of the
     * branches leaves tints and tags as they were.
     */
    public void applyTakeoutStatus(Location2 location, UserProfile user) {

        String text3;
        if (location != null) {
            String text1 = location.status_takeout_text_1;
            String text2 = location.status_takeout_text_2;
            text3 = location.status_takeout_text_3;

            String icon1 = location.status_takeout_icon_1;
            String icon2 = location.status_takeout_icon_2;
            String icon3 = location.status_takeout_icon_3;
            Utilities.log("status_takeout_text_1 " + text1);
            receivedImageView.setImageResource(ThemeColors.getIconResource(icon1, R.drawable.status_received));
            preparingImageView.setImageResource(ThemeColors.getIconResource(icon2, R.drawable.status_preparing));
            readyImageView.setImageResource(ThemeColors.getIconResource(icon3, R.drawable.status_ready));

            if (location.status_takeout_icon_1 != null) {
                receivedImageView.setImageResource(ThemeColors.getIconResource(location.status_takeout_icon_1, R.drawable.status_received));
            }
            if (location.status_takeout_icon_2 != null) {
                preparingImageView.setImageResource(ThemeColors.getIconResource(location.status_takeout_icon_2, R.drawable.status_preparing));
            }
            if (location.status_takeout_icon_3 != null) {
                readyImageView.setImageResource(ThemeColors.getIconResource(location.status_takeout_icon_3, R.drawable.status_ready));
            }
            if (location.status_takeout_text_1 != null) text1 = location.status_takeout_text_1;
            if (location.status_takeout_text_2 != null) text2 = location.status_takeout_text_2;
            if (location.status_takeout_text_3 != null) text3 = location.status_takeout_text_3;

            receivedTextView.setText(text1);
            preparingTextView.setText(text2);
            readyTextView.setText(text3);
        } else {
            // With no location, text3 is "Ready"; the stage labels and icons keep their current
            // values.
            text3 = "Ready";
        }

        // Received and check-in required map to stage 1, printed maps to stage 2, and complete and
        // picked up map to stage 3.
        int userStatus = user.getCurrentTakeoutOrderStatus();

        // Picked up: stage 3 is active, the timer label shows the picked_up string resource, and
        // the grow animation started in the complete state is cleared.
        if (userStatus == ApiUrls.TakeoutOrderStatus.os_3_pickedup.ordinal()) {

            ThemeColors.tintText(receivedTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(receivedImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(preparingTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getPrimaryColor());

            // Set status text

            timeTextView.setText(R.string.picked_up);

            readyImageView.clearAnimation();

            selectPreparationStage(PreparationStage.state3);

        } else if (userStatus == ApiUrls.TakeoutOrderStatus.os_2_complete.ordinal()) {

            // Complete: stage 3 is active and its icon plays the grow animation. The timer label
            // shows the third-stage text in upper case for virtual queue locations, or for
            // locations with the FEA_LOC_STATUS_COMPLETE_USE_STAGETEXT feature; otherwise it shows
            // the pick_up string resource.
            ThemeColors.tintText(receivedTextView, ThemeColors.getInactiveColor() );
            ThemeColors.tintImage(receivedImageView, ThemeColors.getInactiveColor() );

            ThemeColors.tintText(preparingTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getPrimaryColor());


            // Set status text to show picked up message
            if (location != null && (location.isVirtualQueue() || location.hasFeatureWithKey("FEA_LOC_STATUS_COMPLETE_USE_STAGETEXT")))
                timeTextView.setText(text3.toUpperCase());
            else
                timeTextView.setText(R.string.pick_up);

            Animation set = AnimationUtils.loadAnimation(getActivity(), R.anim.orderreadygrow);
            readyImageView.startAnimation(set);

            selectPreparationStage(PreparationStage.state3);

        } else if (userStatus == ApiUrls.TakeoutOrderStatus.os_1_printed.ordinal()) {

            // Printed: only the middle stage is active; the timer label is left to
            // updateCountdown.
            ThemeColors.tintText(receivedTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(receivedImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(preparingTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getPrimaryColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getInactiveColor());

            selectPreparationStage(PreparationStage.state2);

        } else if (userStatus == ApiUrls.TakeoutOrderStatus.os_0_received.ordinal()) {
            // Received: only the first stage is active; updateCountdown sets the timer label for
            // this status.
            ThemeColors.tintText(receivedTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(receivedImageView, ThemeColors.getPrimaryColor());

            ThemeColors.tintText(preparingTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getInactiveColor());

            selectPreparationStage(PreparationStage.state1);

        } else if (userStatus == ApiUrls.TakeoutOrderStatus.os_4_checkin.ordinal()) {

            // Check-in required shares the first stage's look with received, but the timer label
            // is fixed to "CHECK IN REQUIRED".
            ThemeColors.tintText(receivedTextView, ThemeColors.getPrimaryColor());
            ThemeColors.tintImage(receivedImageView, ThemeColors.getPrimaryColor());

            ThemeColors.tintText(preparingTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(preparingImageView, ThemeColors.getInactiveColor());

            ThemeColors.tintText(readyTextView, ThemeColors.getInactiveColor());
            ThemeColors.tintImage(readyImageView, ThemeColors.getInactiveColor());

            timeTextView.setText("CHECK IN REQUIRED");

            selectPreparationStage(PreparationStage.state1);
        }

        // Applied after tagging so the accessibility highlight follows the stage just chosen.
        applyStageStyles();
    }

    /**
     * Registered for the image upload success action in onResume and unregistered in onPause; its
     * onReceive does nothing.
     */
    public final BroadcastReceiver noOpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Each system time broadcast recomputes the countdown label, so the minutes shown advance with
     * these broadcasts.
     */
    public final BroadcastReceiver systemTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCountdown();
        }
    };

    /**
     * A user update refreshes the profile image and both banners. It does not rebuild the header
     * texts or swap headers; that waits for the next onResume.
     */
    public final BroadcastReceiver userUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadProfileImage();
            updateCheckinBanner();
            updateOrderQueueBanner();
        }
    };

    /**
     * After location or cafeteria data changes, the rows, header photos and header texts are all
     * rebuilt, and any pull-to-refresh spinner is stopped.
     */
    public final BroadcastReceiver locationsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Utilities.log("received callback from mLocationsUpdatedReceiver home frag");
            // When location / cafeteria data is refreshed, we may need to update our list
            refreshOrderList();

            // Refresh header photos
            loadHeaderPhotos();

            // Update the header text
            updateHeaderText();

            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // The refreshing flag is set on AppMediator after the spinner is stopped.
            AppMediator.getInstance().setRefreshing(true);

        }
    };

    /**
     * A failed campus locations request only stops the spinner; the list keeps its previous rows.
     */
    public final BroadcastReceiver pullRefreshFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Utilities.log("received callback from failed pull refresh home frag");
            // When location / cafeteria data pull to refresh fails
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

        }
    };

    /**
     * A GPS update rebuilds only the list, so the distance order follows the new position while
     * the header stays as is.
     */
    public final BroadcastReceiver gpsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Utilities.log("received callback from mGPSUpdatedReceiver home frag");
            // When the GPS position is updated, we may need to update our list
            refreshOrderList();


        }
    };

    /**
     * Inflates the fragment layout and both headers, looks up every header view, wires the click
     * handlers, and adds the header that matches the order state. It then runs the first photo,
     * text and list pass, sets up pull-to-refresh, applies feature flags and theme, and binds up
     * to four custom links into both headers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These two receivers are registered while the view is built. onResume unregisters and
        // registers them again, so each ends up registered once.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                locationsUpdatedReceiver,
                new IntentFilter("notification_mediator_locationscafeteria_updated")
        );
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                pullRefreshFailedReceiver,
                new IntentFilter("getcampuslocations_FAILED")
        );

        // Inflate the layout for this fragment
        View finalView = inflater.inflate(R.layout.fragment_home_order, container, false);

        ThemeColors.applyTheme(
                finalView
        );

        listView = (ListView) finalView.findViewById(R.id.list);
        // Double the scroll friction of the list
        listView.setFriction(ViewConfiguration.getScrollFriction() * 2);

        // Inflating with listView as parent but without attaching gives the header layout
        // parameters suited to the list. The header is attached later through addHeaderView.
        campusHeaderView = (LinearLayout) inflater.inflate(
                R.layout.fragment_home_order_campus, listView, false);


        campusCoverImageView = (ImageView) campusHeaderView.findViewById(R.id.campusCoverImageView);
        profileIconImageView = (ImageView) campusHeaderView.findViewById(R.id.profileIconImageView);
        // The profile icon starts hidden; loadProfileImage still loads an image into it on every
        // campus header refresh.
        profileIconImageView.setVisibility(View.GONE);
        greetingTextView = (TextView) campusHeaderView.findViewById(R.id.greetingTextView);
        announcementTitleTextView = (TextView) campusHeaderView.findViewById(R.id.announcementTitleTextView);


        campusRatingTitleTextView = (TextView) campusHeaderView.findViewById(R.id.campusRatingTitleTextView);
        campusRatingRelativeLayout = (RelativeLayout) campusHeaderView.findViewById(R.id.campusRatingRelativeLayout);


        campusInviteFriendRelativeLayout = (RelativeLayout) campusHeaderView.findViewById(R.id.campusInviteFriendRelativeLayout);
        inviteFriendTitleTextView = (TextView) campusHeaderView.findViewById(R.id.inviteFriendTitleTextView);


        campusMapTitleTextView = (TextView) campusHeaderView.findViewById(R.id.campusMapTitleTextView);
        campusMapRelativeLayout = (RelativeLayout) campusHeaderView.findViewById(R.id.campusMapRelativeLayout);

        campusOrderQueueRelativeLayout = (RelativeLayout) campusHeaderView.findViewById(R.id.campusOrderQueueRelativeLayout);
        campusOrderQueueTitleTextView = (TextView) campusHeaderView.findViewById(R.id.campusOrderQueueTitleTextView);


        // Every header cell below follows the same pattern: ignore the tap while itemClickBlocked
        // is set, set it, run the action, and clear it 1000 ms later through the tapped view.
        campusRatingRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickBlocked)
                    return;
                itemClickBlocked = true;

                rateLastOrderIfUnrated();

                v.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                itemClickBlocked = false;

                            }
                        }, 1000);
            }
        });

        if (campusInviteFriendRelativeLayout != null) {
            campusInviteFriendRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickBlocked)
                        return;
                    itemClickBlocked = true;

                    openInvite();

                    v.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    itemClickBlocked = false;

                                }
                            }, 1000);
                }
            });
        }

        if (campusMapRelativeLayout != null) {
            campusMapRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickBlocked)
                        return;
                    itemClickBlocked = true;

                    openMap();

                    v.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    itemClickBlocked = false;

                                }
                            }, 1000);
                }
            });
        }

        if (campusOrderQueueRelativeLayout != null) {
            campusOrderQueueRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickBlocked)
                        return;
                    itemClickBlocked = true;

                    openOrderQueue();

                    v.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    itemClickBlocked = false;

                                }
                            }, 1000);
                }
            });
        }


        statusHeaderView = (LinearLayout) inflater.inflate(
                R.layout.fragment_home_order_status, listView, false);

        statusCoverImageView = (ImageView) statusHeaderView.findViewById(R.id.statusCoverImageView);
        statusIconBoxLinearLayout = (LinearLayout) statusHeaderView.findViewById(R.id.statusIconBoxLinearLayout);
        timeTextView = (TextView) statusHeaderView.findViewById(R.id.timeTextView);
        receivedImageView = (ImageView) statusHeaderView.findViewById(R.id.receivedImageView);
        receivedTextView = (TextView) statusHeaderView.findViewById(R.id.receivedTextView);
        preparingImageView = (ImageView) statusHeaderView.findViewById(R.id.preparingImageView);
        preparingTextView = (TextView) statusHeaderView.findViewById(R.id.preparingTextView);
        readyImageView = (ImageView) statusHeaderView.findViewById(R.id.readyImageView);
        readyTextView = (TextView) statusHeaderView.findViewById(R.id.readyTextView);
        statusIconImageView = (ImageView) statusHeaderView.findViewById(R.id.statusIconImageView);

        receiptRelativeLayout = (RelativeLayout) statusHeaderView.findViewById(R.id.receiptRelativeLayout);
        receiptTitleTextView = (TextView) statusHeaderView.findViewById(R.id.receiptTitleTextView);
        pickupInstructionsTextView = (TextView) statusHeaderView.findViewById(R.id.pickupInstructionsTitleTextView);
        statusRatingRelativeLayout = (RelativeLayout) statusHeaderView.findViewById(R.id.statusRatingRelativeLayout);
        statusRatingTitleTextView = (TextView) statusHeaderView.findViewById(R.id.statusRatingTitleTextView);
        statusOrderQueueRelativeLayout = (RelativeLayout) statusHeaderView.findViewById(R.id.statusOrderQueueRelativeLayout);
        statusOrderQueueTitleTextView = (TextView) statusHeaderView.findViewById(R.id.statusOrderQueueTitleTextView);
        statusOrderCheckinRelativeLayout = (RelativeLayout) statusHeaderView.findViewById(R.id.statusOrderCheckinRelativeLayout);
        statusOrderCheckinTitleTextView = (TextView) statusHeaderView.findViewById(R.id.statusOrderCheckinTitleTextView);

        // Tapping the stage box and tapping the receipt cell both open the receipt.
        statusIconBoxLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickBlocked)
                    return;
                itemClickBlocked = true;

                openReceipt();

                v.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                itemClickBlocked = false;

                            }
                        }, 1000);
            }
        });

        receiptRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickBlocked)
                    return;
                itemClickBlocked = true;

                openReceipt();

                v.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                itemClickBlocked = false;

                            }
                        }, 1000);
            }
        });

        statusRatingRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickBlocked)
                    return;
                itemClickBlocked = true;

                rateLastOrderIfUnrated();

                v.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                itemClickBlocked = false;

                            }
                        }, 1000);
            }
        });

        if (statusOrderQueueRelativeLayout != null) {
            statusOrderQueueRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickBlocked)
                        return;
                    itemClickBlocked = true;

                    openOrderQueue();

                    v.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    itemClickBlocked = false;

                                }
                            }, 1000);
                }
            });
        }

        if (statusOrderCheckinRelativeLayout != null) {
            statusOrderCheckinRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickBlocked)
                        return;
                    itemClickBlocked = true;

                    openCheckin();

                    v.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    itemClickBlocked = false;

                                }
                            }, 1000);
                }
            });
        }


        // The initial header comes from the same order check used later, and campusHeaderShown
        // records it so onResume and updateHeaderForOrderState can detect a change.
        if (AppMediator.getInstance().getUser() != null && AppMediator.getInstance().getUser().hasCurrentOrder()) {

            listView.addHeaderView(statusHeaderView, null, false);
            campusHeaderShown = false;
        }
        else {
            listView.addHeaderView(campusHeaderView, null, false);
            campusHeaderShown = true;
        }

        // The first photo and text pass runs while the header is attached but before the adapter
        // is set.
        loadHeaderPhotos();

        updateHeaderText();

        // The list is built only when cafeteria data is already loaded; otherwise
        // locationsUpdatedReceiver builds it when the data arrives.
        if (AppMediator.getInstance().getGroupedCafeterias() != null) {
            refreshOrderList();
        }

        swipeRefreshLayout = (SwipeRefreshLayout) finalView.findViewById(R.id.swiperefresh);
        // The same primary color is passed three times, so the spinner does not cycle through
        // colors.
        swipeRefreshLayout.setColorSchemeColors(ThemeColors.getPrimaryColor(), ThemeColors.getPrimaryColor(), ThemeColors.getPrimaryColor());

        // Pull-to-refresh starts a campus locations request. The spinner is stopped by
        // locationsUpdatedReceiver or pullRefreshFailedReceiver when their broadcasts arrive, or
        // by onResume.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new ServerApi(null).getCampusLocations();
            }
        });

        // This listener maps a tapped position past the header rows to an adapter item, like the
        // one updateHeaderForOrderState sets after a header swap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long id) {
                if (itemClickBlocked)
                    return;
                itemClickBlocked = true;

                Object item = listAdapter
                        .getItem(position - listView.getHeaderViewsCount());

                openSelectedLocation(item);


                arg1.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                itemClickBlocked = false;

                            }
                        }, 1000);
            }
        });

        tintHeaderIcons();

        // The map cell shows only with FEA_HOME_SHOWMAPS, while the invite cell shows unless
        // FEA_HOME_HIDEINVITEFRIEND is set.
        if (FeatureFlags.hasFeatureWithKey("FEA_HOME_SHOWMAPS")) {
            campusMapRelativeLayout.setVisibility(View.VISIBLE);
        }
        else {
            campusMapRelativeLayout.setVisibility(View.GONE);
        }

        if (FeatureFlags.hasFeatureWithKey("FEA_HOME_HIDEINVITEFRIEND")) {
            campusInviteFriendRelativeLayout.setVisibility(View.GONE);
        }
        else {
            campusInviteFriendRelativeLayout.setVisibility(View.VISIBLE);
        }

        // The header cells are themed one by one after their contents and visibility are set.
        ThemeColors.applyTheme(receiptRelativeLayout);
        ThemeColors.applyTheme(campusHeaderView);
        ThemeColors.applyTheme(campusInviteFriendRelativeLayout);
        ThemeColors.applyTheme(campusRatingRelativeLayout);
        ThemeColors.applyTheme(campusMapRelativeLayout);
        ThemeColors.applyTheme(campusOrderQueueRelativeLayout);
        ThemeColors.applyTheme(statusHeaderView);
        ThemeColors.applyTheme(statusRatingRelativeLayout);
        ThemeColors.applyTheme(statusIconBoxLinearLayout);
        ThemeColors.applyTheme(statusOrderQueueRelativeLayout);
        ThemeColors.applyTheme(statusOrderCheckinRelativeLayout);

        // The check-in title uses the accent color, matching the tint tintHeaderIcons gives its
        // icon and chevron.
        if (statusOrderCheckinTitleTextView != null)
            statusOrderCheckinTitleTextView.setTextColor(ThemeColors.getAccentColor());


        // Up to four custom links are bound by list position, each into the matching numbered cell
        // of both headers. Cells beyond the list's size are not touched.
        List<CustomLink> links = AppMediator.getInstance().getCampus().getHomeCustomLinks();
        if (links != null && links.size() > 0) {
            bindCustomLinkCell(
                    links.get(0),
                    (RelativeLayout)campusHeaderView.findViewById(R.id.campusCustomCellRelativeLayout1),
                    (TextView)campusHeaderView.findViewById(R.id.campusCustomCellTitleTextView1),
                    (ImageView)campusHeaderView.findViewById(R.id.campusCustomCellIconImageView1),
                    false
            );

            bindCustomLinkCell(
                    links.get(0),
                    (RelativeLayout)statusHeaderView.findViewById(R.id.statusCustomCellRelativeLayout1),
                    (TextView)statusHeaderView.findViewById(R.id.statusCustomCellTitleTextView1),
                    (ImageView)statusHeaderView.findViewById(R.id.statusCustomCellIconImageView1),
                    true
            );
        }

        if (links != null && links.size() > 1) {
            bindCustomLinkCell(
                    links.get(1),
                    (RelativeLayout)campusHeaderView.findViewById(R.id.campusCustomCellRelativeLayout2),
                    (TextView)campusHeaderView.findViewById(R.id.campusCustomCellTitleTextView2),
                    (ImageView)campusHeaderView.findViewById(R.id.campusCustomCellIconImageView2),
                    false
            );

            bindCustomLinkCell(
                    links.get(1),
                    (RelativeLayout)statusHeaderView.findViewById(R.id.statusCustomCellRelativeLayout2),
                    (TextView)statusHeaderView.findViewById(R.id.statusCustomCellTitleTextView2),
                    (ImageView)statusHeaderView.findViewById(R.id.statusCustomCellIconImageView2),
                    true
            );
        }

        if (links != null && links.size() > 2) {
            bindCustomLinkCell(
                    links.get(2),
                    (RelativeLayout)campusHeaderView.findViewById(R.id.campusCustomCellRelativeLayout3),
                    (TextView)campusHeaderView.findViewById(R.id.campusCustomCellTitleTextView3),
                    (ImageView)campusHeaderView.findViewById(R.id.campusCustomCellIconImageView3),
                    false
            );

            bindCustomLinkCell(
                    links.get(2),
                    (RelativeLayout)statusHeaderView.findViewById(R.id.statusCustomCellRelativeLayout3),
                    (TextView)statusHeaderView.findViewById(R.id.statusCustomCellTitleTextView3),
                    (ImageView)statusHeaderView.findViewById(R.id.statusCustomCellIconImageView3),
                    true
            );
        }

        if (links != null && links.size() > 3) {
            bindCustomLinkCell(
                    links.get(3),
                    (RelativeLayout)campusHeaderView.findViewById(R.id.campusCustomCellRelativeLayout4),
                    (TextView)campusHeaderView.findViewById(R.id.campusCustomCellTitleTextView4),
                    (ImageView)campusHeaderView.findViewById(R.id.campusCustomCellIconImageView4),
                    false
            );

            bindCustomLinkCell(
                    links.get(3),
                    (RelativeLayout)statusHeaderView.findViewById(R.id.statusCustomCellRelativeLayout4),
                    (TextView)statusHeaderView.findViewById(R.id.statusCustomCellTitleTextView4),
                    (ImageView)statusHeaderView.findViewById(R.id.statusCustomCellIconImageView4),
                    true
            );
        }

        return finalView;
    }

    /**
     * Rewrites the timer label of the status header for an active takeout or delivery order from
     * the minutes between the adjusted ready time and now. It is driven by systemTimeReceiver. It
     * returns without changes when there is no user, no label, no last order, or an orderid of 0.
     */
    public void updateCountdown() {

        if (AppMediator.getInstance().getUser() == null) return;
        if (timeTextView == null) return;
        if (AppMediator.getInstance().getUser().last_order == null) return;
        if (AppMediator.getInstance().getUser().last_order.orderid == 0) return;

        Order lastOrder = AppMediator.getInstance().getUser().last_order;

        Location2 loc = LocationRepository.getLocation(lastOrder.locationid);

        if (lastOrder.isTakeout()) {
            int statusID = AppMediator.getInstance().getUser().getCurrentTakeoutOrderStatus();

            // Takeout statuses ordered after os_1_printed in TakeoutOrderStatus return here,
            // leaving the label that applyTakeoutStatus set for them.
            if (statusID > ApiUrls.TakeoutOrderStatus.os_1_printed.ordinal())
                return;
            boolean useCountdown = true;
            // A location with the FEA_LOC_STATUS_DISABLE_COUNTDOWN feature shows stage texts
            // instead of minutes once the ready time has not yet passed.
            if (loc != null && loc.hasFeatureWithKey("FEA_LOC_STATUS_DISABLE_COUNTDOWN")) {
                useCountdown = false;
            }

            // An empty preferred_datetime leaves no ready time to count toward, so the label stays
            // unchanged.
            if (lastOrder.preferred_datetime.equalsIgnoreCase("")) return;

            // The ready time is preferred_datetime shifted by kitchen_adjustment_minutes in either
            // direction. For example, 12:30 with +5 becomes 12:35 and with -10 becomes 12:20.
            DateTime asapEnds = Utilities.parseDateTime(lastOrder.preferred_datetime);
            if (lastOrder.kitchen_adjustment_minutes > 0) {
                asapEnds = asapEnds.plusMinutes(lastOrder.kitchen_adjustment_minutes);
            } else if (lastOrder.kitchen_adjustment_minutes < 0) {
                asapEnds = asapEnds.minusMinutes(Math.abs(lastOrder.kitchen_adjustment_minutes));
            }

            int minutesUntil = 0;
            // Joda-Time's default zone is set to UTC for the whole process before DateTime.now()
            // is read here.
            DateTimeZone.setDefault(DateTimeZone.UTC);
            // minutesBetween(ready, now) is negative while the ready time is ahead and counts
            // whole minutes only. For example, a ready time of 12:35 read at 12:20 gives -15,
            // shown as "15 mins"; from 12:35 on, the value is zero or positive.
            Minutes diffTime = (Minutes.minutesBetween(asapEnds, DateTime.now()));
            minutesUntil = diffTime.getMinutes();

            // A takeout order that still requires check-in shows the check-in label whatever the
            // time.
            if (lastOrder.requires_checkin == 1) {
                timeTextView.setText("CHECK IN REQUIRED");
            } else if (minutesUntil >= 0 && useCountdown) {

                // Once the ready time is reached, virtual queue orders default to "TIME IS UP" and
                // other orders to "ALMOST READY". A non-empty almost-ready text from the location
                // replaces either, in upper case.
                if (lastOrder.isVirtualQueue()) {
                    String mins = "TIME IS UP";
                    if (loc != null && loc.status_takeout_almostready_text != null && loc.status_takeout_almostready_text.length() != 0) {
                        mins =  loc.status_takeout_almostready_text;
                        mins = mins.toUpperCase();
                    }
                    timeTextView.setText(mins);
                }
                else {
                    String mins = "ALMOST READY";
                    if (loc != null && loc.status_takeout_almostready_text != null && loc.status_takeout_almostready_text.length() != 0) {
                        mins =  loc.status_takeout_almostready_text;
                        mins = mins.toUpperCase();
                    }
                    timeTextView.setText(mins);
                }

            }
            else {
                if (useCountdown) {
                    // Negating the negative difference turns -15 into "15 mins".
                    timeTextView.setText((minutesUntil * -1) + " mins");
                } else {
                    // With the countdown disabled, the stage label of the current takeout status
                    // is shown instead: stage 1 text for received, stage 2 text for anything else.
                    // A stage text the location leaves unset shows an empty label, as the stage does.
                    if (statusID == ApiUrls.TakeoutOrderStatus.os_0_received.ordinal()) {
                        timeTextView.setText(Objects.toString(loc.status_takeout_text_1, "").toUpperCase());
                    } else {
                        timeTextView.setText(Objects.toString(loc.status_takeout_text_2, "").toUpperCase());
                    }
                }
            }
        }
        else if (lastOrder.isDelivery()) {
            int statusID = AppMediator.getInstance().getUser().getCurrentDeliveryOrderStatus();

            // Delivery statuses ordered after os_2c_complete_delivery_in_progress return here,
            // leaving the label applyDeliveryStatus set.
            if (statusID > ApiUrls.DeliveryOrderStatus.os_2c_complete_delivery_in_progress.ordinal())
                return;
            boolean useCountdown = true;
            if (loc != null && loc.hasFeatureWithKey("FEA_LOC_STATUS_DISABLE_COUNTDOWN")) {
                useCountdown = false;
            }

            if (lastOrder.preferred_datetime.equalsIgnoreCase("")) return;

            DateTime asapEnds = Utilities.parseDateTime(lastOrder.preferred_datetime);
            if (lastOrder.kitchen_adjustment_minutes > 0) {
                asapEnds = asapEnds.plusMinutes(lastOrder.kitchen_adjustment_minutes);
            } else if (lastOrder.kitchen_adjustment_minutes < 0) {
                asapEnds = asapEnds.minusMinutes(Math.abs(lastOrder.kitchen_adjustment_minutes));
            }

            int minutesUntil = 0;
            DateTimeZone.setDefault(DateTimeZone.UTC);
            Minutes diffTime = (Minutes.minutesBetween(asapEnds, DateTime.now()));
            minutesUntil = diffTime.getMinutes();

            // The almost-ready label is prepared before the time check; a non-empty location text
            // replaces it in upper case.
            String mins = "ALMOST READY";

            if (loc != null && loc.status_delivery_almostready_text != null && loc.status_delivery_almostready_text.length() != 0) {
                mins = loc.status_delivery_almostready_text.toUpperCase();
            }

            if (minutesUntil >= 0 && useCountdown) {
                timeTextView.setText(mins);
            }
            else {
                if (useCountdown) {
                    mins = "mins";

                    // Same display as takeout, with the word kept in mins, so -15 shows "15 mins".
                    timeTextView.setText((minutesUntil * -1) + " " + mins);
                } else {
                    // Each delivery status maps to its own stage text. An unmatched status clears
                    // the label, and so does a stage text the location leaves unset.
                    if (statusID == ApiUrls.DeliveryOrderStatus.os_1_received.ordinal()) {
                        timeTextView.setText(Objects.toString(loc.status_delivery_text_1, "").toUpperCase());
                    } else if (statusID == ApiUrls.DeliveryOrderStatus.os_2a_printed.ordinal()) {
                        timeTextView.setText(Objects.toString(loc.status_delivery_text_2a, "").toUpperCase());
                    } else if (statusID == ApiUrls.DeliveryOrderStatus.os_2b_complete_not_started_delivery.ordinal()) {
                        timeTextView.setText(Objects.toString(loc.status_delivery_text_2b, "").toUpperCase());
                    } else if (statusID == ApiUrls.DeliveryOrderStatus.os_2c_complete_delivery_in_progress.ordinal()) {
                        timeTextView.setText(Objects.toString(loc.status_delivery_text_2c, "").toUpperCase());
                    } else if (statusID == ApiUrls.DeliveryOrderStatus.os_3_delivered.ordinal()) {
                        timeTextView.setText(loc.status_delivery_text_3.toUpperCase());
                    } else {
                        timeTextView.setText("");
                    }
                }
            }
        }
        // Applied after each label change so the spoken description of the timer label stays
        // current.
        applyStageStyles();
    }


    @Override
    public void onDestroy() {

        super.onDestroy();


    }

    /**
     * Loads the user's profile image, or the profile placeholder when the URL is null or empty,
     * into the campus header's profile icon. Both cases apply the same ImageOptions transform.
     * Without a user, nothing loads.
     */
    public void loadProfileImage() {
        UserProfile user = AppMediator.getInstance().getUser();

        if (user == null) {
            return;
        }

        Campus campus = AppMediator.getInstance().getCampus();

        // Load the profile image
        ImageRequest request;
        ImageOptions options;
        // The null check must come first, since the length and equalsIgnoreCase checks call
        // methods on the URL.
        if (user.getProfileImageUrl()!= null && user.getProfileImageUrl().length() > 0 && !user.getProfileImageUrl().equalsIgnoreCase("")) {
            request = ImageLoader.get()
                    .load(user.getProfileImageUrl())
                    .placeholder(R.drawable.profile_placeholder)
                    .fit();
            options = new ImageOptions(4, true);
        } else {
            // Default image
            request = ImageLoader.get()
                    .load(R.drawable.profile_placeholder)
                    .fit().placeholder(R.drawable.empty_square_placeholder);
            options = new ImageOptions(4, true);
        }


        request.transform(options).into(profileIconImageView);
    }


    /**
     * Contract the host activity must implement; onAttach throws when it does not. Each method
     * stands for one navigation or refresh request the fragment raises.
     */
    public interface OrderHomeListener {
        void onHeaderRefreshNeeded();
        void onLocationSelected();
        void onReceiptRequested();
        void onRatingRequested();
        void onCheckinRequested();
        void onOrderQueueRequested();
        void onCampusMapRequested();
        void onInviteRequested();
        void onCustomLinkRequested(CustomLink link);
    }

    /**
     * Stored as the view tag of each stage label; selectPreparationStage sets it and
     * applyStageStyles compares it by identity.
     */
    public enum StageTag {
        not_selected, selected
    }

    /**
     * The three progress stages of the status header, from first (received) to third (ready,
     * picked up or delivered).
     */
    public enum PreparationStage {
        state1, state2, state3
    }

    /**
     * The link's label is logged before the host is asked to open it.
     */
    public final void openCustomLink(CustomLink link) {
        Utilities.log("showCustomURL: " + link.label);
        listener.onCustomLinkRequested(link);


    }

    /**
     * Called from the campus map cell, whose visibility follows the FEA_HOME_SHOWMAPS flag.
     */
    public final void openMap() {
        listener.onCampusMapRequested();

    }

    /**
     * Shared by the order queue cells of both headers.
     */
    public final void openOrderQueue() {
        listener.onOrderQueueRequested();

    }
}
