package menu.quor.order.checkout;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import menu.quor.home.HomeActivity;
import menu.quor.more.paymentmethods.PaymentMethodsActivity;
import menu.quor.order.checkout.pointsbreakdown.CheckoutPointsActivity;
import menu.quor.order.details.OrderDetailsActivity;
import menu.quor.order.process.OrderProcessActivity;
import menu.quor.rewards.RewardsPunchCardDetailsActivity;

import garteto.AccessibilityUtils;
import garteto.Analytics;
import garteto.Analytics2;
import garteto.ApiUrls;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Cafeteria;
import garteto.Campus;
import garteto.Cart;
import garteto.CartItem;
import garteto.CheckoutItemAdapter;
import garteto.CheckoutSelectBox;
import garteto.CheckoutSelectChoice;
import garteto.ChoiceBoxDialog;
import garteto.MenuDateSlot;
import androidx.core.content.ContextCompat;
import garteto.EditTextStyler;
import garteto.FeatureFlags;
import garteto.ImageLoader;
import garteto.ImageOptions;
import garteto.ImageTransformation;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.Menu2;
import garteto.MenuItem2;
import androidx.core.app.NotificationManagerCompat;
import garteto.Order;
import garteto.OrderItem;
import garteto.PickupSpot;
import garteto.PunchCard;
import garteto.RoundedCorners;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.Tender;
import garteto.ThemeColors;
import garteto.TimePickerDialog;
import garteto.UserProfile;
import garteto.Utilities;

public class CheckoutActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Text that resetAfterCartFailure puts on the pay button after a failed calculation;
     * onBackPressed compares the button text with this value, so the literal set there and this
     * constant have to stay identical.
     */
    public final String tryAgainLabel = "TRY AGAIN";
    /**
     * One flag shared by the pay button, the footer rows and onItemClick: each handler sets it,
     * does its work and posts a runnable that clears it 1000 ms later, so any second tap on any of
     * these within that second is ignored.
     */
    public boolean payInProgress = false;
    public int requestCount = 0;
    /**
     * The user, location, campus and cafeteria are re-read from AppMediator in onCreate, onResume,
     * refreshCheckoutView and loadLocationImage, so these fields hold the mediator's latest
     * objects rather than values fixed at start-up.
     */
    public UserProfile account;
    public Location2 location;
    /**
     * Assigned by reference from location.cart, so writes such as redeem_punchid, ct_id2 or
     * promo_code go straight into the cart that the next calculateCart call sends.
     */
    public Cart cart;
    public Campus campus;
    public Cafeteria cafeteria;
    /**
     * Rebuilt as a new list by every loadCartItems call; the adapter is handed the new list each
     * time it changes.
     */
    public List<CartItem> cartItems;
    /**
     * Created in onResume after the cart is loaded; cartUpdatedReceiver swaps its item list and
     * notifies it when fresh totals arrive.
     */
    public CheckoutItemAdapter cartAdapter;
    public Button payButton;
    public TextView toolbarText;
    public TextView cafeteriaText;
    public TextView subtotalText;
    public TextView serviceFeeText;
    public TextView serviceFeeTitleText;
    public TextView serviceFeeTaxText;
    public TextView serviceFeeTaxTitleText;
    public TextView taxText;
    public TextView totalText;
    public TextView mpdiscountText;
    public TextView mpDiscountTitle;
    public TextView creditText;
    public TextView creditTitle;
    public TextView paymentMethodText;
    public TextView tenderMethodText;
    public TextView tenderMethodDetails;
    public TextView secondaryTenderText;
    public TextView secondaryTenderDetails;
    public TextView cashEqSwipesTitle;
    public TextView cashEqSwipesDetails;
    public ImageView paymentMethodIcon;
    public ImageView tenderMethodIcon;
    public ImageView secondaryTenderIcon;
    public ImageView cashEqSwipesIcon;
    public TextView punchRewardText;
    public ImageView punchRewardIcon;
    public ImageView punchRewardIcon2;
    public ImageView punchRewardDisclosure;
    public ImageView punchRewardRemove;
    public RelativeLayout deliveryDropoffLayout;
    public TextView deliveryDropoffText;
    public TextView deliveryDropoffSubtext;
    public ImageView deliveryDropoffIcon;
    public TextView promoText;
    public ImageView promoIcon;
    public TextView campaignText;
    public TextView campaignDescription;
    public TextView upsellHeading;
    public TextView upsellItemName;
    public Button upsellAddButton;
    public ImageView upsellIcon;
    public TextView earnPunchText1;
    public TextView earnPunchText2;
    public TextView earnPunchText3;
    public TextView earnPunchText4;
    public ImageView earnPunchIcon1;
    public ImageView earnPunchIcon2;
    public ImageView earnPunchIcon3;
    public ImageView earnPunchIcon4;
    public TextView pointsText;
    public ImageView pointsIcon;
    public ImageView campaignIcon;
    public ImageView disclaimerIcon;
    public TextView disclaimerText;
    public RelativeLayout disclaimerLayout;
    public ImageView addCommentIcon;
    public TextView addCommentText;
    public TextView subtotalTitle;
    public TextView taxTitle;
    public LinearLayout pointsRewardsDivider;
    public LinearLayout footerLayout;
    public LinearLayout containerLayout;
    public RelativeLayout totalLayout;
    public RelativeLayout serviceFeeLayout;
    public RelativeLayout serviceFeeTaxLayout;
    public RelativeLayout subtotalLayout;
    public RelativeLayout taxLayout;
    public RelativeLayout paymentMethodLayout;
    public RelativeLayout tenderMethodLayout;
    public RelativeLayout addCommentLayout;
    public RelativeLayout secondaryTenderLayout;
    public RelativeLayout cashEqSwipesLayout;
    public RelativeLayout mpDiscountLayout;
    public RelativeLayout creditLayout;
    public RelativeLayout promoLayout;
    public RelativeLayout campaignLayout;
    public RelativeLayout upsellLayout;
    public RelativeLayout earnPunchLayout1;
    public RelativeLayout earnPunchLayout2;
    public RelativeLayout earnPunchLayout3;
    public RelativeLayout earnPunchLayout4;
    public RelativeLayout pointsLayout;
    public RelativeLayout punchRewardLayout;
    public RelativeLayout pickupDeliveryLayout;
    public RelativeLayout pickupHalfCircleLayout;
    public ImageView locationIcon;
    public LinearLayout choiceBoxesContainer;
    /**
     * One inflated row per checkout select box, each tagged with its boxid as a Long;
     * refreshChoiceBoxLabels walks this list and casts every tag back to Long.
     */
    public List<View> choiceBoxViews = new ArrayList<View>();

    public TextView pickupDeliveryText;
    public ImageView pickupDeliveryIcon;

    //scheduling orders
    public ListView itemList;
    public TextView pickupInText;
    public TextView pickupMinutesText;
    public ImageView pickupDisclosureIcon;
    public TextView locationText;

    public RelativeLayout dateSelectLayout;
    public TextView dateSelectText;
    /**
     * Index into location.menu_date_slots for the chosen date; onDateSelected and
     * findDateSlotDisplay move it, refreshDateRow resets it to 0, and isSelectedDateToday reads
     * it.
     */
    public int selectedDateIndex = 0;

    /**
     * Keeps the automatic tender prompt in cartUpdatedReceiver to one showing per screen; onCreate
     * resets it to false as its last step.
     */
    public boolean campusTenderSelected = false;

    /**
     * Taken from the "from_reorder" extra; when true, onBackPressed empties the cart before
     * leaving.
     */
    public boolean clearCartOnBack = false;

    /**
     * Reset to false in each onResume before being passed to the CheckoutItemAdapter constructor.
     */
    public boolean refreshSpecialCommentFlag = false;

    /**
     * Lets showPendingOrderWarning appear once; openOrderProcess sets it back to false so a later
     * pending order can warn again.
     */
    public boolean pendingOrderShown = false;

    /**
     * Tenders kept by loadTenders for the tender dialog; their list position is the index the
     * dialog's click handler uses.
     */
    public List<Tender> tenders = new ArrayList<Tender>();
    /**
     * Built by refreshSecondaryTenders: the non-swipe tenders plus one synthetic entry per saved
     * card, with ct_id -1 for card 1 and -2 for card 2.
     */
    public List<Tender> secondaryTenders = new ArrayList<Tender>();

    /**
     * loadTenders keeps only tenders whose qp_tender_type equals one of these two values.
     */
    public String campusTenderType = "Campus";
    public String alternateTenderType = "";

    /**
     * The last code sent for validation; the success receiver copies its upper-cased form into the
     * cart and the failure receiver clears it.
     */
    public String promoCode = "";

    // region Broadcast Receivers

    // notification_call_cart_api
    public final BroadcastReceiver cartCallReceiver = new BroadcastReceiver() {
        // Any "notification_call_cart_api" broadcast triggers a full recalculation through
        // reloadCart, which passes this activity to ServerApi.
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mCartCallAPI in checkout");
            reloadCart();
        }
    };

    // notification_list_selection_updated
    public final BroadcastReceiver listSelectionReceiver = new BroadcastReceiver() {
        // Handles "notification_list_selection_updated": the new order type arrives as a string
        // extra named "pickuptype" holding the type's number.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Location2 myLocation = AppMediator.getInstance().getCurrentLocation();

            if (action.equals("notification_list_selection_updated")) {
                Bundle extras = intent.getExtras();
                // Integer.parseInt throws NumberFormatException when the extra is not a plain
                // integer, and a missing extra makes it throw as well.
                int newOrderType = Integer.parseInt(extras.getString("pickuptype"));

                // The mediator is updated first so the display below and later calls to
                // isDeliveryOrder see the new type; passing false redraws the label without
                // recalculating the cart.
                AppMediator.getInstance().setPickupType(newOrderType);
                updateOrderTypeDisplay(newOrderType, false);
            }
        }
    };

    // notification_mediator_locationscafeteria_updated
    public final BroadcastReceiver locationsUpdatedReceiver = new BroadcastReceiver() {
        // The location's open or closed state decides how its icon is drawn, so a refreshed
        // location list only needs the icon reloaded.
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mLocationsUpdatedReceiver in checkout");

            loadLocationImage();
        }
    };

    // notification_server_updated_outdated_target_date
    public final BroadcastReceiver targetDateReceiver = new BroadcastReceiver() {
        // The server reports a corrected target date; it is written into the location's cart and
        // updateTargetDate then matches it to a date slot and redraws the date row.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Location2 myLocation = AppMediator.getInstance().getCurrentLocation();

            // Guards against a missing location or cart before the extra is read, since
            // setTargetDate is called on the cart.
            if(action.equals("notification_server_updated_outdated_target_date") && myLocation != null && myLocation.cart != null) {
                Bundle extras = intent.getExtras();
                String targetDateServer = extras.getString("target_date_server");
                myLocation.cart.setTargetDate(targetDateServer);

                updateTargetDate();
            }
        }
    };

    // validatepromocodeonetime
    public final BroadcastReceiver promoSuccessReceiver = new BroadcastReceiver() {
        // Fires on "validatepromocodeonetime" after applyPromoCode's server check succeeds; the
        // pending code becomes the cart's code and a recalculation applies its discount.
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mPromoSuccessReceiver in checkout");

            // promo is applied
            Utilities.showShortSuccessToast("Promo Applied");
            cart.promo_code = promoCode.toUpperCase();

            reloadCart();
        }
    };

    // validatepromocodeonetime_FAILED
    public final BroadcastReceiver promoFailedReceiver = new BroadcastReceiver() {
        // On a failed validation only the pending code is dropped; cart.promo_code is left as it
        // was, so a code applied earlier stays on the cart.
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mPromoFailedReceiver in checkout");
            promoCode = "";
        }
    };

    // calculatecart_FAILED
    public final BroadcastReceiver cartFailedReceiver = new BroadcastReceiver() {
        // A failed calculation redraws the screen with "TRY AGAIN" on the pay button, then checks
        // whether the failure reports an unfinished earlier payment.
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mCartFailedReceiver in checkout");

            resetAfterCartFailure();
            handleOrderProgressIntent(intent);
        }
    };

    // notification_server_updated_outdated_target_time
    public final BroadcastReceiver targetTimeReceiver = new BroadcastReceiver() {
        // The server moved the pickup time; the new time is stored in the cart, the view redrawn
        // and the user told with a toast showing the time formatted by formatTimeOfDay.
        @Override
        public void onReceive(Context context, Intent intent) {
            Location2 myLocation = AppMediator.getInstance().getCurrentLocation();
            String action = intent.getAction();

            if(action.equals("notification_server_updated_outdated_target_time") && myLocation != null && myLocation.cart != null) {
                Bundle extras = intent.getExtras();
                String targetTimeServer = extras.getString("target_time_server");
                myLocation.cart.setTargetTime(targetTimeServer);

                refreshPickupTime(myLocation);

                // show popup
                String readable = Utilities.formatTimeOfDay(targetTimeServer);
                String msg = "Your pickup time was updated to " + readable;
                Utilities.showErrorToast(msg);
            }
        }
    };

    // notification_mediator_user_updated
    public final BroadcastReceiver userUpdatedReceiver = new BroadcastReceiver() {
        // A refreshed user may carry a last order that is still open, so the pending-order check
        // runs again.
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mCheckoutUserUpdatedReceiver in checkout");

            checkPendingOrder();
        }
    };

    // calculatecart
    public final BroadcastReceiver cartUpdatedReceiver = new BroadcastReceiver() {
        // Main redraw path after a successful calculation: refreshCheckoutView first, since it can
        // leave the screen when the cart is gone or empty, then a new item list for the adapter
        // and the banner, tender, date and icon refreshes.
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mCartUpdatedReceiver in checkout");

            refreshCheckoutView();
            loadCartItems();
            // Without a cart both calls above have already left the screen.
            if (cart == null) {
                return;
            }

            // The adapter is given the list just built by loadCartItems, because that call
            // replaced cartItems with a new object.
            cartAdapter.setItems(cartItems);
            cartAdapter.notifyDataSetChanged();

            showBannerMessage();
            refreshTenderSection();
            updateTargetDate();
            loadLocationImage();

            // Prompt campus tender selection on first cart load if applicable
            Location2 location = AppMediator.getInstance().getCurrentLocation();
            // For a meal plan user whose default payment is the campus card
            // (payment_method_default 0) at a location with the always-show flag, the tender
            // dialog opens once by itself; setting the flag first stops later calculations from
            // reopening it.
            if (!campusTenderSelected && account != null && account.has_mealplancard == 1 &&
                account.payment_method_default == 0 && location.hasFeatureWithKey("FEA_LOC_ALWAYS_SHOW_CAMPUS_TENDER_SELECT")) {
                campusTenderSelected = true;
                showTenderDialog();
            }
        }
    };

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds every view and click handler and sets the starting visibility; cart data is drawn
        // later, when onResume requests a calculation and the result broadcast arrives.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout);

        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // Location, cafeteria, user and campus all come from the AppMediator singleton, which
        // every other screen in the order flow also reads.
        account = AppMediator.getInstance().getUser();
        campus = AppMediator.getInstance().getCampus();
        location = AppMediator.getInstance().getCurrentLocation();
        cafeteria = AppMediator.getInstance().getCurrentCafeteria();

        // Setup needs all three objects; when any is missing the method stops here and none of the
        // views below are bound.
        if(location == null || cafeteria == null || account == null) {
            return;
        }

        cart = location.cart;

        Utilities.logMessage("Checkout Screen: " + location.name);
        pickupHalfCircleLayout = (RelativeLayout) findViewById(R.id.pickupHalfCircleRelativeLayout);
        EditTextStyler.styleButton(pickupHalfCircleLayout);

        toolbarText = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarText);

        // Admins at a location testing free orders see a test title, virtual-queue locations a
        // short "CONFIRM", everyone else "CONFIRM ORDER".
        if (account.isUserAdmin() && location.isTestingWithFreeOrders()) {
            toolbarText.setText("Test Order (Beta User)".toUpperCase());
        } else if (location.isVirtualQueue()) {
            toolbarText.setText("CONFIRM");
        } else {
            toolbarText.setText("Confirm Order".toUpperCase());
        }

        containerLayout = (LinearLayout) findViewById(R.id.containerLinearLayout);
        pickupDeliveryLayout = (RelativeLayout) findViewById(R.id.pickupDeliveryRelativeLayout);
        pickupDeliveryText = (TextView) findViewById(R.id.pickupDeliveryTextView);
        pickupDeliveryIcon = (ImageView) findViewById(R.id.pickupDeliveryImageView);

        itemList = (ListView) findViewById(R.id.list);

        // Make scrolling a bit faster without being obnoxious
        itemList.setFriction(ViewConfiguration.getScrollFriction() * 2.0f);

        disclaimerLayout = (RelativeLayout) findViewById(R.id.disclaimerRelativeLayout);
        disclaimerText = (TextView) findViewById(R.id.disclaimerTextView);
        disclaimerIcon = (ImageView) findViewById(R.id.disclaimerIconImageView);
        // The disclaimer text always comes from the location, but the row is shown only when the
        // location demands a check-in before the order is processed.
        disclaimerText.setText(Location2.getCheckInRequiredText(location));

        //toggle if it shows
        if(location.userCheckinRequiredBeforeProcessingOrder()) {
            disclaimerLayout.setVisibility(View.VISIBLE);
        } else {
            disclaimerLayout.setVisibility(View.GONE);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated without a parent and later added to the list as a footer view, so
        // it scrolls below the cart items.
        footerLayout = (LinearLayout) inflater.inflate(R.layout.content_checkout_footer, null, false);

        subtotalTitle = (TextView) footerLayout.findViewById(R.id.subtotalTitle);
        subtotalText = (TextView) footerLayout.findViewById(R.id.subtotalTextView);

        serviceFeeText = (TextView) footerLayout.findViewById(R.id.servicefeeTextView);
        serviceFeeTitleText = (TextView) footerLayout.findViewById(R.id.serviceFeeTitleTextView);
        serviceFeeLayout = (RelativeLayout) footerLayout.findViewById(R.id.serviceFeeRelativeLayout);
        serviceFeeTaxLayout = (RelativeLayout) footerLayout.findViewById(R.id.serviceFeeTaxRelativeLayout);
        serviceFeeTaxTitleText = (TextView) footerLayout.findViewById(R.id.serviceFeeTaxTitleTextView);
        serviceFeeTaxText = (TextView) footerLayout.findViewById(R.id.servicefeeTaxTextView);

        taxTitle = (TextView) footerLayout.findViewById(R.id.taxTitle);
        taxText = (TextView) footerLayout.findViewById(R.id.taxTextView);
        totalText = (TextView) footerLayout.findViewById(R.id.totalTextView);
        mpdiscountText = (TextView) footerLayout.findViewById(R.id.mpdiscountTextView);
        mpDiscountTitle = (TextView) footerLayout.findViewById(R.id.mpdiscountTitleTextView);
        mpDiscountLayout = (RelativeLayout) footerLayout.findViewById(R.id.mpdiscountRelativeLayout);
        creditText = (TextView) footerLayout.findViewById(R.id.creditTextView);
        creditTitle = (TextView) footerLayout.findViewById(R.id.creditTitleTextView);
        creditLayout = (RelativeLayout) footerLayout.findViewById(R.id.creditRelativeLayout);

        paymentMethodText = (TextView) footerLayout.findViewById(R.id.paymentMethodTextView);
        tenderMethodText = (TextView) footerLayout.findViewById(R.id.tenderMethodTextView);
        tenderMethodDetails = (TextView) footerLayout.findViewById(R.id.tenderMethodDetailsTextView);

        punchRewardText = (TextView) footerLayout.findViewById(R.id.applyPunchCardRewardTextView);
        punchRewardIcon = (ImageView) footerLayout.findViewById(R.id.applyPunchCardRewardIconImageView);
        punchRewardIcon2 = (ImageView) footerLayout.findViewById(R.id.applyPunchCardRewardIconImageView2);

        punchRewardDisclosure = (ImageView) footerLayout.findViewById(R.id.applyPunchCardRewardDisclosureImageView);
        punchRewardRemove = (ImageView) footerLayout.findViewById(R.id.applyPunchCardRewardRemoveImageView);

        promoText = (TextView) footerLayout.findViewById(R.id.applyPromoTextView);
        promoIcon = (ImageView) footerLayout.findViewById(R.id.applyPromoIconImageView);

        campaignText = (TextView) footerLayout.findViewById(R.id.applyCampaignTextView);
        campaignDescription = (TextView) footerLayout.findViewById(R.id.applyCampaignDescriptionView);
        campaignIcon = (ImageView) footerLayout.findViewById(R.id.applyCampaignIconImageView);

        upsellHeading = (TextView) footerLayout.findViewById(R.id.upsellHeadingTextView);
        upsellItemName = (TextView) footerLayout.findViewById(R.id.upsellItemNameView);
        upsellIcon = (ImageView) footerLayout.findViewById(R.id.upsellIconImageView);
        upsellAddButton = (Button) footerLayout.findViewById(R.id.upsellAddButton);

        pointsRewardsDivider = (LinearLayout) footerLayout.findViewById(R.id.pointsRewardsDividerLinearLayout);
        earnPunchText1 = (TextView) footerLayout.findViewById(R.id.earnPunchTextView1);
        earnPunchText2 = (TextView) footerLayout.findViewById(R.id.earnPunchTextView2);
        earnPunchText3 = (TextView) footerLayout.findViewById(R.id.earnPunchTextView3);
        earnPunchText4 = (TextView) footerLayout.findViewById(R.id.earnPunchTextView4);

        earnPunchIcon1 = (ImageView) footerLayout.findViewById(R.id.earnPunchIconImageView1);
        earnPunchIcon2 = (ImageView) footerLayout.findViewById(R.id.earnPunchIconImageView2);
        earnPunchIcon3 = (ImageView) footerLayout.findViewById(R.id.earnPunchIconImageView3);
        earnPunchIcon4 = (ImageView) footerLayout.findViewById(R.id.earnPunchIconImageView4);

        pointsText = (TextView) footerLayout.findViewById(R.id.pointsTextView);
        pointsIcon = (ImageView) footerLayout.findViewById(R.id.pointsIconImageView);
        paymentMethodIcon = (ImageView) footerLayout.findViewById(R.id.paymentMethodIconImageView);
        tenderMethodIcon = (ImageView) footerLayout.findViewById(R.id.tenderMethodIconImageView);

        secondaryTenderText = (TextView) footerLayout.findViewById(R.id.secondaryTenderMethodTextView);
        secondaryTenderDetails = (TextView) footerLayout.findViewById(R.id.secondaryTenderMethodDetailsTextView);
        secondaryTenderIcon = (ImageView) footerLayout.findViewById(R.id.secondaryTenderMethodIconImageView);

        cashEqSwipesTitle = (TextView) footerLayout.findViewById(R.id.cashEqSwipesTextView);
        cashEqSwipesDetails = (TextView) footerLayout.findViewById(R.id.cashEqSwipesDetailsTextView);
        cashEqSwipesIcon = (ImageView) footerLayout.findViewById(R.id.cashEqSwipesIconImageView);

        addCommentText = (TextView) footerLayout.findViewById(R.id.addCommentTextView);
        addCommentIcon = (ImageView) footerLayout.findViewById(R.id.addCommentIconImageView);

        choiceBoxesContainer = (LinearLayout) footerLayout.findViewById(R.id.choiceBoxesContainer);

        // One row is inflated per checkout select box of the location; with no boxes the container
        // keeps its layout visibility.
        if(choiceBoxesContainer != null && this.location != null) {
            List<CheckoutSelectBox> boxes = this.location.checkout_select_boxes;

            if(boxes != null && boxes.size() > 0) {
                choiceBoxesContainer.setVisibility(View.VISIBLE);
                LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View rowView = null;

                for(int i=0; i<this.location.checkout_select_boxes.size(); i++) {
                    CheckoutSelectBox aBox = this.location.checkout_select_boxes.get(i);

                    rowView = mInflater.inflate(R.layout.content_checkout_choicebox, null);
                    if(rowView != null) {
                        TextView commentTextView = (TextView) rowView.findViewById(R.id.choiceBoxCommentTextView);

                        // The row label reflects the cart's current selections for this box; with
                        // no cart or no selections the layout's default text stays.
                        if(commentTextView != null && cart != null && cart.checkout_select_choices != null) {
                            commentTextView.setText(aBox.getCheckoutDisplayStringBasedOnSelections(cart.checkout_select_choices));
                        }

                        //icon
                        String url = aBox.getIconImageUrl();
                        ImageView iconImageView = (ImageView) rowView.findViewById(R.id.choiceBoxIconImageView);

                        // An empty icon URL falls back to the bundled list-select icon; the icon
                        // is styled in either case.
                        if(url.length() > 0 && iconImageView != null) {
                            ImageLoader.get().load(url)
                                    .centerCrop().fit()
                                    .into(iconImageView);
                        } else if(iconImageView != null) {
                            iconImageView.setImageResource(R.drawable.icon_listselect);
                        }

                        EditTextStyler.styleIcon(iconImageView);

                        // The box id travels on the row as a Long tag, and the click handler reads
                        // it back, so the dialog opened always matches the tapped row.
                        final long boxId = aBox.boxid;
                        rowView.setTag(boxId);

                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                long boxId = (Long) v.getTag();
                                showChoiceBoxDialog(boxId);
                            }
                        });

                        // Rows are kept both in choiceBoxViews and in the container so
                        // refreshChoiceBoxLabels can update their labels after a dialog closes.
                        choiceBoxViews.add(rowView);
                        choiceBoxesContainer.addView(rowView);
                    }
                }
            }
        }

        paymentMethodLayout = (RelativeLayout) footerLayout.findViewById(R.id.paymentMethodLayoutButton);
        tenderMethodLayout = (RelativeLayout) footerLayout.findViewById(R.id.tenderMethodLayoutButton);
        secondaryTenderLayout = (RelativeLayout) footerLayout.findViewById(R.id.secondaryTenderMethodLayoutButton);
        cashEqSwipesLayout = (RelativeLayout) footerLayout.findViewById(R.id.cashEqSwipesLayoutButton);

        punchRewardLayout = (RelativeLayout) footerLayout.findViewById(R.id.applyPunchCardRewardLayoutButton);

        promoLayout = (RelativeLayout) footerLayout.findViewById(R.id.applyPromoLayoutButton);
        campaignLayout = (RelativeLayout) footerLayout.findViewById(R.id.applyCampaignLayoutButton);

        upsellLayout = (RelativeLayout) footerLayout.findViewById(R.id.upsellLayoutButton);

        earnPunchLayout1 = (RelativeLayout) footerLayout.findViewById(R.id.earnPunchLayoutButton1);
        earnPunchLayout2 = (RelativeLayout) footerLayout.findViewById(R.id.earnPunchLayoutButton2);
        earnPunchLayout3 = (RelativeLayout) footerLayout.findViewById(R.id.earnPunchLayoutButton3);
        earnPunchLayout4 = (RelativeLayout) footerLayout.findViewById(R.id.earnPunchLayoutButton4);

        pointsLayout = (RelativeLayout) footerLayout.findViewById(R.id.pointsLayoutButton);
        addCommentLayout = (RelativeLayout) footerLayout.findViewById(R.id.addCommentLayoutButton);

        subtotalLayout = (RelativeLayout) footerLayout.findViewById(R.id.subtotalRelativeLayout);
        taxLayout = (RelativeLayout) footerLayout.findViewById(R.id.taxRelativeLayout);
        totalLayout = (RelativeLayout) footerLayout.findViewById(R.id.totalRelativeLayout);

        // The points row is hidden up front when points are off; refreshCheckoutView later sets
        // its visibility from the cart's points total.
        FeatureFlags.hideIfPointsDisabled(pointsLayout);

        // Passing false as isSelectable keeps the footer out of item clicks, so onItemClick
        // positions line up with indexes of the cart's item list.
        itemList.addFooterView(footerLayout, null, false);
        itemList.setOnItemClickListener(this);

        pickupMinutesText = (TextView) findViewById(R.id.pickupMinutesTextView);
        pickupInText = (TextView) findViewById(R.id.pickupInTextView);
        pickupDisclosureIcon = (ImageView) findViewById(R.id.pickupDisclosureImageView);
        locationText = (TextView) findViewById(R.id.locationTextView);
        cafeteriaText = (TextView) findViewById(R.id.cafeteriaTextView);
        locationIcon = ((ImageView) findViewById(R.id.locationImageView));


        dateSelectLayout = (RelativeLayout) findViewById(R.id.dateSelectRelativeLayout);


        // Tapping the date row opens the date slot list; the row itself is hidden by
        // refreshDateRow when scheduling is off.
        dateSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        dateSelectText = (TextView) findViewById(R.id.dateSelectTextView);
        ThemeColors.styleLayoutRipple(dateSelectLayout);

        deliveryDropoffLayout = (RelativeLayout) findViewById(R.id.deliveryDropoffRelativeLayout);
        // Tapping the delivery drop-off row opens the spot list; refreshCheckoutView shows this
        // row only for delivery orders.
        deliveryDropoffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickupSpotPicker();
            }
        });

        deliveryDropoffText = (TextView) findViewById(R.id.deliveryDropoffTextView);
        deliveryDropoffSubtext = (TextView) findViewById(R.id.deliveryDropoffSubtext);
        deliveryDropoffIcon = (ImageView) findViewById(R.id.deliveryDropoffIconImageView);
        ThemeColors.styleLayoutRipple(deliveryDropoffLayout);

        // The ripple is applied to all children of the content view first, then again on the
        // footer rows, which are not inside the content view until the footer is attached.
        ThemeColors.applyRippleToChildren((ViewGroup) findViewById(android.R.id.content));

        ThemeColors.styleLayoutRipple(disclaimerLayout);
        ThemeColors.styleLayoutRipple(mpDiscountLayout);
        ThemeColors.styleLayoutRipple(creditLayout);
        ThemeColors.styleLayoutRipple(pickupDeliveryLayout);
        ThemeColors.styleLayoutRipple(serviceFeeLayout);
        ThemeColors.styleLayoutRipple(serviceFeeTaxLayout);
        ThemeColors.styleLayoutRipple(paymentMethodLayout);
        ThemeColors.styleLayoutRipple(tenderMethodLayout);
        ThemeColors.styleLayoutRipple(secondaryTenderLayout);
        ThemeColors.styleLayoutRipple(cashEqSwipesLayout);
        ThemeColors.styleLayoutRipple(punchRewardLayout);
        ThemeColors.styleLayoutRipple(promoLayout);
        ThemeColors.styleLayoutRipple(campaignLayout);

        ThemeColors.styleLayoutRipple(earnPunchLayout1);
        ThemeColors.styleLayoutRipple(earnPunchLayout2);
        ThemeColors.styleLayoutRipple(earnPunchLayout3);
        ThemeColors.styleLayoutRipple(earnPunchLayout4);

        ThemeColors.styleLayoutRipple(pointsLayout);
        ThemeColors.styleLayoutRipple(pickupHalfCircleLayout);
        ThemeColors.styleLayoutRipple(footerLayout);

        payButton = (Button) findViewById(R.id.payButton);
        ThemeColors.styleButton(payButton);

        // The pay button starts submitCheckout, which validates and shows the confirmation dialog;
        // a second tap inside one second is ignored through payInProgress.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;
                submitCheckout();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        // The same one-second guard wraps every footer row below, so rapid taps cannot open two
        // screens or two dialogs at once.
        paymentMethodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;
                openPaymentMethods();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        tenderMethodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;
                // The tender dialog writes the selected tender into the mediator and the swipe
                // fields into the cart before recalculating.
                showTenderDialog();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        secondaryTenderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;
                showSecondaryTenderDialog();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        cashEqSwipesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;
                showCashEqDialog();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        punchRewardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;
                // When a reward is already applied, selectPunchReward removes it before offering
                // the list, so this row toggles the reward.
                selectPunchReward();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        promoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;

                showPromoDialog();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        pointsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;
                openPointsBreakdown();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        //upsell
        upsellAddButton.getBackground().setColorFilter(ThemeColors.getAccentColor(), PorterDuff.Mode.SRC_ATOP);
        // The add button's background and text take the theme's accent colour, drawn over the
        // background with SRC_ATOP.
        upsellAddButton.setTextColor(ThemeColors.getAccentColor());

        upsellAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUpsellItem();
            }
        });
        //end upsell
        earnPunchLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Earn rows pass 1-based positions; openPunchCardDetails subtracts one to index
                // the cart's earning punch cards.
                openPunchCardDetails(1);
            }
        });
        earnPunchLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPunchCardDetails(2);
            }
        });
        earnPunchLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPunchCardDetails(3);
            }
        });
        earnPunchLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPunchCardDetails(4);
            }
        });

        // The order-type picker opens only when the location offers both takeout (takeout == 1)
        // and delivery (delivery > 0); otherwise the row is not clickable.
        if (location.takeout == 1 && location.delivery > 0) {
            pickupDeliveryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (payInProgress) {
                        return;
                    }

                    payInProgress = true;
                    showOrderTypePicker();

                    v.postDelayed(new Runnable() {
                        public void run() {
                            payInProgress = false;
                        }
                    }, 1000);
                }
            });
        } else {
            pickupDeliveryLayout.setClickable(false);
        }

        pickupDeliveryText.setTextColor(ThemeColors.getIconColor());
        ThemeColors.tintImage(pickupDeliveryIcon, ThemeColors.getIconColor());

        // Together with the check below the row ends up: hidden for takeout only or for neither,
        // visible but not clickable for delivery only, and visible and clickable for both. For
        // example takeout 0 and delivery 2 shows the row without a picker.
        if (location.takeout == 1 || location.delivery > 0) {
            pickupDeliveryLayout.setVisibility(View.VISIBLE);
        } else {
            pickupDeliveryLayout.setVisibility(View.GONE);
        }

        //Hide if takeout, but no delivery
        if (location.takeout == 1 && location.delivery == 0) {
            pickupDeliveryLayout.setVisibility(View.GONE);
        }

        addCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;
                showCommentDialog();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        pickupHalfCircleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payInProgress) {
                    return;
                }

                payInProgress = true;
                showPickupTimePicker();

                v.postDelayed(new Runnable() {
                    public void run() {
                        payInProgress = false;
                    }
                }, 1000);
            }
        });

        Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();

        // The disclosure arrow appears only when scheduling is allowed, matching
        // showPickupTimePicker, which returns at once when allow_scheduling_orders is 0.
        if(currentLocation == null || currentLocation.allow_scheduling_orders == 0) {
            pickupDisclosureIcon.setVisibility(View.GONE);
        } else {
            pickupDisclosureIcon.setVisibility(View.VISIBLE);
        }

        loadLocationImage();

        promptNotificationsIfDisabled();

        // hide payment method
        if (!currentLocation.hasFeatureWithKey("FEA_LOC_CHECKOUT_FREE_ITEMS_NOPAYMENTDETAILS")) {
            // Free-item locations never show the payment row; elsewhere it is hidden only under
            // the hide flag when a meal plan user pays by campus card (payment_method_default 0).
            // refreshCheckoutView can change this again later.
            if (FeatureFlags.hasFeatureWithKey("FEA_CHECKOUT_HIDEPAYMENTMETHOD") &&
                    account != null && account.has_mealplancard == 1 && account.payment_method_default == 0) {
                paymentMethodLayout.setVisibility(View.GONE);
            } else {
                paymentMethodLayout.setVisibility(View.VISIBLE);
            }
        } else {
            paymentMethodLayout.setVisibility(View.GONE);
        }

        updatePickupTimeVisibility();

        //promo
        boolean hidePromo = FeatureFlags.hasFeatureWithKey("FEA_CHECKOUT_HIDEAPPLYPROMO")
                || currentLocation.hasFeatureWithKey("FEA_LOC_CHECKOUT_HIDEAPPLYPROMO");

        // Campaign, reward and earn rows start hidden; refreshCheckoutView shows them once the
        // server's totals arrive.
        promoLayout.setVisibility(hidePromo ? View.GONE : View.VISIBLE);
        campaignLayout.setVisibility(View.GONE);
        punchRewardLayout.setVisibility(View.GONE);

        earnPunchLayout1.setVisibility(View.GONE);
        earnPunchLayout2.setVisibility(View.GONE);
        earnPunchLayout3.setVisibility(View.GONE);
        earnPunchLayout4.setVisibility(View.GONE);

        // The date row is resolved before tenders are loaded; loadTenders may store the first
        // tender as the selection, which updateTenderVisibility then reads, so these two calls
        // keep this order.
        refreshDateRow();
        loadTenders();
        updateTenderVisibility();

        refreshIcons();
        refreshSpecialComment();

        applyAccessibilityLabels();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // getBoolean returns false when the extra is absent, so only screens that pass
            // from_reorder make back clear the cart.
            clearCartOnBack = bundle.getBoolean("from_reorder");
        }

        // Allows one automatic tender prompt after the first calculation of this screen.
        campusTenderSelected = false;
    }

    /**
     * Re-reads the mediator, re-registers receivers, rebuilds the list adapter and asks for a new
     * calculation whose broadcast then redraws the totals.
     */
    @Override
    public void onResume() {
        super.onResume();
        ScreenTracker.start(Analytics2.CHECKOUT_SCREEN);
        // Reset before the adapter is built below, since the adapter takes its value at
        // construction.
        refreshSpecialCommentFlag = false;

        account = AppMediator.getInstance().getUser();
        location = AppMediator.getInstance().getCurrentLocation();
        cafeteria = AppMediator.getInstance().getCurrentCafeteria();

        // Without a user nothing on this screen can be drawn, so no receiver is registered and no
        // calculation is requested.
        if(account == null) return;

        if(cafeteria != null && location != null) {
            cart = location.cart;
        }

        // Removing these first keeps each of them to a single registration when onResume runs
        // again; onPause removes all ten.
        try {
            // Unregister, then register here
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cartUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cartFailedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(promoSuccessReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(promoFailedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cartCallReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(targetTimeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(targetDateReceiver);
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.log("exception unregistering in order menu activty");
        }

        // Registration comes before the calculateCart call at the end of this method, so its
        // result broadcast is received.
        LocalBroadcastManager.getInstance(this).registerReceiver(cartUpdatedReceiver, new IntentFilter("calculatecart"));
        LocalBroadcastManager.getInstance(this).registerReceiver(cartFailedReceiver, new IntentFilter("calculatecart_FAILED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(promoSuccessReceiver, new IntentFilter("validatepromocodeonetime"));
        LocalBroadcastManager.getInstance(this).registerReceiver(promoFailedReceiver, new IntentFilter("validatepromocodeonetime_FAILED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(cartCallReceiver, new IntentFilter("notification_call_cart_api"));
        LocalBroadcastManager.getInstance(this).registerReceiver(locationsUpdatedReceiver, new IntentFilter("notification_mediator_locationscafeteria_updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(userUpdatedReceiver, new IntentFilter("notification_mediator_user_updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(targetTimeReceiver, new IntentFilter("notification_server_updated_outdated_target_time"));
        LocalBroadcastManager.getInstance(this).registerReceiver(targetDateReceiver, new IntentFilter("notification_server_updated_outdated_target_date"));
        LocalBroadcastManager.getInstance(this).registerReceiver(listSelectionReceiver, new IntentFilter("notification_list_selection_updated"));

        //the user just may have paid, lets snag the current user
        account = AppMediator.getInstance().getUser();
        // The user is read again because a payment screen opened from here may have changed the
        // saved payment methods.
        campus = AppMediator.getInstance().getCampus();

        location = AppMediator.getInstance().getCurrentLocation();
        cafeteria = AppMediator.getInstance().getCurrentCafeteria();

        // With no usable cart the receivers stay registered but no adapter is built and no
        // calculation is requested.
        if (location == null || cafeteria == null || account == null || location.cart == null || location.cart.items == null) {
            return;
        }

        cart = location.cart;

        // An empty cart leaves the screen straight away through onBackPressed.
        if(cart.items.size()==0) {
            onBackPressed();
            return;
        }

        // cartItems must be filled before the adapter is created, since the adapter is given that
        // list.
        loadCartItems();

        refreshCheckoutView();

        // A new adapter is created on every resume, so the list reflects items changed on the
        // item-details screen.
        cartAdapter = new CheckoutItemAdapter(this,cartItems, refreshSpecialCommentFlag);

        itemList.setAdapter(cartAdapter);
        cartAdapter.notifyDataSetChanged();

        try {
            Location2 localLocation = AppMediator.getInstance().getCurrentLocation();
            Cafeteria cafe = null;

            if (localLocation != null) {
                cafe = LocationRepository.getCafeteria(localLocation.cafeteriaid);
            }

            // The pay button is shown only when neither the location nor its cafeteria, looked up
            // by cafeteriaid, has ordering disabled; a cafeteria missing from the repository hides
            // it too. An exception leaves the button unchanged.
            if(localLocation.is_ordering_disabled != 1 && cafe != null && cafe.is_ordering_disabled != 1) {
                payButton.setClickable(true);
                payButton.setVisibility(View.VISIBLE);
            } else {
                payButton.setClickable(false);
                payButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }

        // Tender rows and lists are refreshed against the user re-read above, then a stored order
        // type that the location no longer offers is switched.
        updateTenderVisibility();
        refreshSecondaryTenders();
        refreshTenderSection();
        resolveOrderType();

        ServerApi asyncApi;
        // pendingSync decides whether this calculation is made with the activity as context or
        // with none; it is cleared here, so only one resume uses the activity.
        if(!AppMediator.getInstance().pendingSync) {
            asyncApi = new ServerApi(null);
        } else {
            asyncApi = new ServerApi(this);
            AppMediator.getInstance().pendingSync = false;
        }

        Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();
        asyncApi.calculateCart(currentLocation);
    }

    /**
     * Every receiver is removed, so broadcasts sent while another screen is on top are not seen;
     * the calculation in the next onResume covers that gap.
     */
    @Override
    public void onPause() {
        super.onPause();

        Utilities.log("onpause checkout activity");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(cartUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cartFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(promoSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(promoFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cartCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationsUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(targetTimeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(targetDateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listSelectionReceiver);

        ScreenTracker.complete(Analytics2.CHECKOUT_SCREEN);
    }

    /**
     * Nothing extra is saved; on recreation all data is read back from AppMediator.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Called whenever the order type selected changes
     */
    public void resolveOrderType() {

        // Worked cases: a stored pickup at a location with takeout 0 and delivery 2 switches to
        // delivery and recalculates; a stored delivery with delivery 0 and takeout 1 switches to
        // pickup; with both off only an error toast is shown.
        boolean update = false;
        // The order type is kept through getPickupType/setPickupType as a PickupType
        // ordinal.
        int orderType = AppMediator.getInstance().getPickupType();
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        //from pi
        if (orderType == ApiUrls.PickupType.pi_pickup.ordinal()) {
            // Takeout is on, so the stored pickup type stays as it is.
            if (location.takeout == 1) {

            } else if(location.takeout==0) {

                // Delivery values below zero fall through without a switch and without a message.
                if(location.delivery!=0) {
                    if(location.delivery>0) {
                        orderType = ApiUrls.PickupType.pi_delivery.ordinal();
                        AppMediator.getInstance().setPickupType(orderType);
                        update = true;

                        Utilities.showShortSuccessToast("Switched to Delivery.");
                    }
                } else {
                    Utilities.showErrorToast("Pickup and Delivery are disabled.");
                }

            } else {
                // Takeout values other than 0 or 1 are treated as a configuration error.
                Utilities.showErrorToast("An error occurred configuring takeout.");
            }

        } else if(orderType == ApiUrls.PickupType.pi_delivery.ordinal()) {
            // Delivery is on, so the stored delivery type stays as it is.
            if(location.delivery>0) {

            } else if(location.delivery==0) {
                if(location.takeout==0) {
                    Utilities.showErrorToast("Pickup and Delivery are disabled.");
                } else if(location.takeout==1) {
                    orderType = ApiUrls.PickupType.pi_pickup.ordinal();
                    AppMediator.getInstance().setPickupType(orderType);
                    update = true;

                    Utilities.showShortSuccessToast("Switched to Pickup.");
                }
            } else {
                // Negative delivery values are treated as a configuration error.
                Utilities.showErrorToast("An error occurred configuring delivery.");
            }
        }

        // The cart is recalculated only when the type was switched; the label below is redrawn in
        // every case, without a reload.
        if(update) {
            //update cart
            ServerApi api = new ServerApi(this);
            api.calculateCart(location);
        }

        //update display
        updateOrderTypeDisplay(orderType, false);
    }

    /**
     * User clicked an item in the cart [to edit it]
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are read from the mediator's cart rather than the adapter's copy, so the position
        // indexes the same list the server last returned.
        Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();

        if (currentLocation == null || currentLocation.cart == null || currentLocation.cart.items == null) {
            return;
        }

        List<CartItem> cartItems = currentLocation.cart.items;

        // Positions past the end of the cart are ignored.
        if (cartItems == null || position >= cartItems.size()) {
            return;
        }

        // Shares the payInProgress guard with the footer rows, so a row tap and an item tap within
        // one second cannot both open screens.
        if (payInProgress) return;
        payInProgress = true;

        CartItem selectedItem = cartItems.get(position);

        // Set the current item to the currently cart item for reference
        AppMediator.getInstance().setCurrentCartItem(selectedItem);
        AppMediator.getInstance().setCurrentItem(AppMediator.getInstance().getCurrentCartItem().menu_item);

        // A cart item without a linked menu item cannot be edited; the guard is cleared at once
        // here because no delayed reset is posted on this path.
        if (AppMediator.getInstance().getCurrentCartItem().menu_item == null) {
            Utilities.showErrorToast("Current cart item has no menu item object link");

            payInProgress = false;
            return;
        }

        CartItem cartItem = AppMediator.getInstance().getCurrentCartItem();

        Intent myIntent = new Intent(this, OrderDetailsActivity.class);
        // The "modifyingItem" extra opens the item screen in edit mode for the current cart item
        // set above.
        myIntent.putExtra("modifyingItem", true);
        startActivity(myIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // Allow the activity to have a pause clicked
        view.postDelayed(new Runnable() {
            public void run() {
                payInProgress = false;
            }
        }, 1000);
    }

    // region Event Handlers
    public void onDateSelected(int index) {
        // The index comes from showDatePicker's list, whose entries are built in slot order, so it
        // indexes menu_date_slots directly.
        selectedDateIndex = index;

        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (location != null) {
            MenuDateSlot currentSlot = location.menu_date_slots.get(selectedDateIndex);

            if (currentSlot != null) {
                dateSelectText.setText(currentSlot.date_display);
                // The slot's local date becomes the cart's target date and a recalculation
                // follows, since menus and times can differ by day.
                location.cart.setTargetDate(currentSlot.date_local);
                reloadCart();

                updateDateAccessibility();
            }
        }
    }

    public void updateDateAccessibility() {
        // Example: with the order type label "PICK UP" and the date label "Today" the description
        // reads "Select PICK UP date. Current selection is: Today"; with an empty type label the
        // type is left out.
        if(pickupDeliveryText != null && pickupDeliveryText.getText() != null
                && Utilities.getTextViewText(pickupDeliveryText).length() > 0) {
            AccessibilityUtils.setContentDescription(dateSelectText, "Select " + Utilities.getTextViewText(pickupDeliveryText) + " date. Current selection is: " + Utilities.getTextViewText(dateSelectText));
        } else {
            AccessibilityUtils.setContentDescription(dateSelectText, "Select date. Current selection is: " + Utilities.getTextViewText(dateSelectText));
        }
    }

    /**
     * Stores the picked index as the order type and redraws the label with a cart reload, since
     * totals can differ between pickup and delivery.
     */
    public void onOrderTypeSelected(int index, boolean shouldRefreshCart) {
        //update in mediator
        AppMediator.getInstance().setPickupType(index);

        updateOrderTypeDisplay(index, true);
    }

    /**
     * Lists each date slot's display text; nothing opens when the location has no slots.
     */
    public void showDatePicker() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (location == null || location.menu_date_slots == null || location.menu_date_slots.size() <= 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<MenuDateSlot> dateSlots = location.menu_date_slots;

        // Choice i is slot i, which onDateSelected relies on.
        final String[] choices = new String[dateSlots.size()];

        for (int i = 0; i < dateSlots.size(); i++) {
            choices[i] = dateSlots.get(i).date_display;
        }

        // The same custom title layout is reused by every picker on this screen, with only the
        // title text changed.
        View content = LayoutInflater.from(this).inflate(R.layout.content_checkout_tender_title, null);

        TextView titleTextView = (TextView) content.findViewById(R.id.titleTextView);

        titleTextView.setTypeface(ThemeColors.getTypeface());
        titleTextView.setTextColor(ThemeColors.getTextColor());
        titleTextView.setText("SELECT DATE");

        builder.setCustomTitle(content)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onDateSelected(which);
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Updates the selected date row from the cart's target date
     */
    public void updateTargetDate() {

        //do not display when scheduling is off
        if (!isSchedulingEnabled()) {
            return;
        }

        // Without date slots there is nothing to match the target date against, so the row is left
        // unchanged.
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (location == null || location.menu_date_slots == null || location.menu_date_slots.size() <= 0) {
            return;
        }

        // resolveTargetDate already writes the selected slot's date to the cart when the stored
        // date is not a known slot, so the empty branch below is a fallback to the slot at
        // selectedDateIndex.
        String resolvedDate = resolveTargetDate();
        String targetDate;
        String displayText;

        if (resolvedDate == null || resolvedDate.length() <= 0) {
            MenuDateSlot firstSlot = location.menu_date_slots.get(selectedDateIndex);
            targetDate = firstSlot.date_local;
            displayText = firstSlot.date_display;

            location.cart.setTargetDate(targetDate);
        } else {
            targetDate = resolvedDate;
            // findDateSlotDisplay also moves selectedDateIndex to the matched slot, keeping the
            // index and the label in step.
            displayText = findDateSlotDisplay(targetDate);

            location.cart.setTargetDate(targetDate);
        }

        dateSelectText.setText(displayText);

        updateDateAccessibility();
    }

    /**
     * Runs from onCreate; it returns at once when notifications are enabled, so the prompt appears
     * only while they are turned off.
     */
    public final void promptNotificationsIfDisabled() {
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) return;

        new AlertDialog.Builder(this)
                .setTitle("NOTIFICATIONS DISABLED")
                .setMessage("Please enable push notifications in Settings, so that we can notify you when your order is ready.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in the system settings, where
                        // notifications can be switched on.
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)
                        );
                        // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows the choice dialog for the given checkout select box
     *
     * @param aBoxId id from which we know what to show
     */
    public final void showChoiceBoxDialog(final long aBoxId) {

        // Boxes are looked up on the location held in the field, the same list the rows were built
        // from in onCreate.
        List<CheckoutSelectBox> boxList = this.location.checkout_select_boxes;

        if (boxList != null) {
            CheckoutSelectBox aBox = CheckoutSelectBox.getBoxFromID(aBoxId, boxList);

            if (aBox != null) {
                List<CheckoutSelectChoice> allChoices = aBox.checkout_select_choices;

                // A box without choices gets a toast naming it instead of an empty dialog.
                if (allChoices != null && allChoices.size() > 0) {
                    // Show the dialog
                    Dialog dialog = new ChoiceBoxDialog(aBox, this);
                    // When the dialog closes the row labels are rebuilt from the cart's
                    // selections, so changes made inside the dialog show at once.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshChoiceBoxLabels(aBoxId);
                        }
                    });

                    dialog.show();

                    // The dialog fills 90% of the screen height and 95% of its width; on a 2000 by
                    // 1080 pixel screen that is 1800 by 1026 pixels.
                    int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
                    int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);

                    // The size is set after show(), on the dialog's window.
                    dialog.getWindow().setLayout(dialogWidth, dialogHeight);
                } else {
                    Utilities.showErrorToast("No choices to select for " + aBox.getTitleForCheckoutScreen());
                }

            }
        }
    }

    /**
     * Performs necessary functions when a pickup spot is selected
     *
     * @param which Which pickup spot index
     */
    public void selectPickupSpot(int which) {
        // Works on the location held in the field; showPickupSpotPicker sorts that same list in
        // the mediator before building its labels, so the index maps to the spot the user saw.
        if (location == null) {
            return;
        }

        if (location.pickup_spots == null) {
            return;
        }

        // An index past the end of the spot list is ignored, as is a location without a cart.
        if (location.cart != null && which < location.pickup_spots.size()) {
            PickupSpot spot = location.pickup_spots.get(which);
            // The spot id is stored on the cart; the view is redrawn to show the spot name and the
            // cart recalculated, since delivery totals can depend on the spot.
            location.cart.pickupspotid = spot.pickupspotid;

            refreshCheckoutView();
            reloadCart();
        }
    }

    /**
     * Opens the details of one earning punch card; selected is 1-based, matching the four earn
     * rows.
     */
    public void openPunchCardDetails(int selected)
    {
        List<PunchCard> earningCards=cart.punch_cards_earning;
        if(earningCards==null) {
            return;
        }

        // Example: selected 3 with two earning cards returns here, while selected 2 with two cards
        // opens index 1.
        if(earningCards.size()<selected) {
            return;
        }

        // The chosen card is handed over through AppMediator.currentPunchCard, which the details
        // screen reads.
        PunchCard selectedCard=earningCards.get(selected-1);
        if(selectedCard ==null) {
            return;
        }
        //save the choice
        AppMediator.getInstance().currentPunchCard=selectedCard;
        //go to the correct actiivty
        Intent myIntent=new Intent(this, RewardsPunchCardDetailsActivity.class);
        startActivity(myIntent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Opens the item screen for the upsell suggestion returned with the cart.
     */
    public void openUpsellItem()
    {
        long itemId=cart.upsell_itemid;
        // An upsell id of 0 means the cart has no suggestion.
        if(itemId==0)
        {
            return;
        }

        if(location.menu==null) {
            return;
        }

        // The suggested id must exist in the location's menu; otherwise nothing opens.
        MenuItem2 selected=location.menu.getItemFromID(itemId);
        if(selected==null) {
            return;
        }

        //save the choice
        AppMediator.getInstance().setCurrentItem(selected);

        //go to the correct actiivty
        Utilities.log("goto order options in activity ");
        Intent myIntent = new Intent(this, OrderDetailsActivity.class);
        // The "isUpsellItem" extra tells the item screen the item came from the checkout
        // suggestion.
        myIntent.putExtra("isUpsellItem", true);
        startActivity(myIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Toggles the punch reward: an applied reward is removed first, then the list of redeemable
     * cards is offered if there is one.
     */
    public final void selectPunchReward() {

        // A positive redeem_punchid means a reward is applied; removeReward clears it and
        // recalculates.
        if(cart.redeem_punchid>0) {
            removeReward();
        }
        // With no redeemable cards the method ends here, so tapping an applied reward only removes
        // it.
        if(cart.punch_cards_redeemable.size()==0) {
            return;
        }

        //if we have values there, then show a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Choices follow the cart's redeemable list order, so the picked index maps back to that
        // list.
        final String[] choices = new String[cart.punch_cards_redeemable.size()];

        for (int i = 0; i < cart.punch_cards_redeemable.size(); i++) {
            choices[i] = cart.punch_cards_redeemable.get(i).name;
        }

        View content = LayoutInflater.from(this).inflate(R.layout.content_checkout_tender_title, null);

        TextView titleTextView = (TextView) content.findViewById(R.id.titleTextView);
        titleTextView.setTypeface(ThemeColors.getTypeface());
        titleTextView.setTextColor(ThemeColors.getTextColor());
        titleTextView.setText("SELECT REWARD");

        builder.setCustomTitle(content)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is read again when the choice is tapped, and an index past its
                        // current end falls back to the first card.
                        if (which >= cart.punch_cards_redeemable.size()) {
                            // Reset the selected option to the first element
                            which = 0;
                        }

                        PunchCard punchCard = cart.punch_cards_redeemable.get(which);

                        // Only the punch id is stored; the recalculation returns the reward's
                        // credit and the redeem_punch_card that refreshCheckoutView draws.
                        cart.redeem_punchid = punchCard.punchid;

                        reloadCart();

                        Utilities.showShortSuccessToast("Applying " + punchCard.name + " Reward");
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Lists the location's pickup spots under the delivery title; without spots a toast is shown
     * instead.
     */
    public void showPickupSpotPicker() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (location != null && location.pickup_spots != null && location.pickup_spots.size() > 0) {
            // Sorting happens before labels are built, so dialog positions match list positions in
            // the sorted list that selectPickupSpot reads.
            location.sortPickupSpotList();

            //if we have values there, then show a dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            List<PickupSpot> items = location.pickup_spots;
            final String[] choices = new String[items.size()];

            for (int i = 0; i < items.size(); i++) {
                choices[i] = items.get(i).name;
            }

            View content = LayoutInflater.from(this).inflate(R.layout.content_checkout_tender_title, null);

            TextView titleTextView = (TextView) content.findViewById(R.id.titleTextView);
            titleTextView.setTypeface(ThemeColors.getTypeface());
            titleTextView.setTextColor(ThemeColors.getTextColor());
            // The title uses the location's delivery name override in upper case, or "DELIVERY"
            // when there is none.
            titleTextView.setText(this.location.delivery_descriptive_name_override != null && this.location.delivery_descriptive_name_override.length() > 0 ? this.location.delivery_descriptive_name_override.toUpperCase() : "DELIVERY");

            builder.setCustomTitle(content)
                    .setItems(choices, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selectPickupSpot(which);
                        }
                    });

            builder.create();
            builder.show();
        } else {
            Utilities.showErrorToast("No pickup spots configured");
        }
    }

    /**
     * Builds the promo entry dialog; the code is applied by the Apply button or by the keyboard's
     * done or send action, and both paths call applyPromoCode.
     */
    public final void showPromoDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.content_checkout_input_dialog_promo, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);

        final TextView titleTextView = (TextView) content.findViewById(R.id.titleTextView);
        final EditText editText = (EditText) content.findViewById(R.id.edittext);

        titleTextView.setTypeface(ThemeColors.getTypeface());
        titleTextView.setTextColor(ThemeColors.getTextColor());
        titleTextView.setText("PROMO");

        editText.setTypeface(ThemeColors.getTypeface());
        editText.setTextColor(ThemeColors.getTextColor());
        // Input is forced to upper case and capped at 15 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(15)});

        EditTextStyler.styleEditText(editText);
        EditTextStyler.setCursorColor(editText, ThemeColors.getAccentColor());

        //show
        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The text goes to applyPromoCode unchanged, including an empty string, which
                // clears an applied code.
                String entered = editText.getText().toString();

                applyPromoCode(entered);
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        // The dialog's buttons exist only once it is shown, so they are tinted in the show
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeColors.getAccentColor());
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeColors.getSecondaryColor());
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and send both apply the code and close the dialog; any other keyboard
                // action is left to the default handling by returning false.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    Utilities.log("done promoEditText clicked");

                    String entered = editText.getText().toString();

                    applyPromoCode(entered);
                    dialog.dismiss();

                    return true;
                }

                return false;
            }
        });

        /// set the focus
        editText.setFocusable(true);
        editText.requestFocus();

        AccessibilityUtils.requestAccessibilityFocus(editText, this);

        // The soft keyboard opens together with the dialog, with focus already in the text field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Example: "AB" gives the length error, "SAVE10" is sent for validation, and an empty entry
     * clears a code already on the cart or does nothing when there is none.
     */
    public final void applyPromoCode(String entered) {
        //process the answer
        if (entered.length() > 3) {
            // Validation runs on the server with the cart subtotal; the answer arrives as the
            // validatepromocodeonetime or validatepromocodeonetime_FAILED broadcast.
            ServerApi api = new ServerApi(this);
            api.validatePromoCodeOneTime(entered, location, cart.subtotal);

            // Kept as pending until the success receiver copies it into the cart.
            promoCode = entered;
        } else if (entered.length() == 0) {
            // Clearing resets the code and its description on the cart and recalculates, so the
            // promo credit disappears.
            if (cart.promo_code.length() > 0) {
                promoCode = "";
                cart.promo_code = "";
                cart.code_description = "";

                Utilities.showShortSuccessToast("Promo Code Cleared");

                reloadCart();
            }
        } else {
            Utilities.showErrorToast("Promo must be at least 4 characters");
        }
    }

    /**
     * Offers a list of swipe counts for the selected cash-equivalent tender; any other tender ends
     * the method.
     */
    public final void showCashEqDialog() {
        //lets get the swipes text
        int tenderId = AppMediator.getInstance().getSelectedTenderId(AppMediator.getInstance().getCurrentLocation().locationid);
        Tender tender = AppMediator.getInstance().findTenderInMenu(AppMediator.getInstance().getCurrentLocation(), tenderId);

        if(tender==null ||!tender.isCashEQ()) {
            return;
        }

        int grandTotal=cart.grand_total;
        // Non-taxable tenders count swipes against the subtotal, taxable ones against the grand
        // total.
        int subTotal=(tender.istaxable ==0)?cart.subtotal:grandTotal;
        // Swipes round up: a 1250 cent subtotal with a 500 cent swipe value gives ceil(2.5) = 3,
        // so the list offers 1, 2 and 3.
        int totalNumSwipes = (int) (Math.ceil( ((double)subTotal)/((double)tender.cash_eq_value) ));

        // Cap the number of swipes when a maximum is configured
        int maxCashEqSwipes = tender.cash_eq_max_swipes;
        // With cash_eq_max_swipes 2 the same example offers only 1 and 2; a maximum of 0 leaves
        // the count uncapped.
        if(maxCashEqSwipes > 0 && totalNumSwipes > maxCashEqSwipes) {
            totalNumSwipes = maxCashEqSwipes;
        }

        // A total of zero gives a count of zero and an empty list.
        final String[] choices= new String[totalNumSwipes];

        for(int i=0;i<totalNumSwipes;i++) {
            choices[i]=(i+1) + "";
        }

        View content = LayoutInflater.from(this).inflate(R.layout.content_checkout_tender_title, null);

        TextView titleTextView = (TextView) content.findViewById(R.id.titleTextView);
        titleTextView.setTypeface(ThemeColors.getTypeface());
        titleTextView.setTextColor(ThemeColors.getTextColor());
        titleTextView.setText("NUMBER OF " + tender.name.toUpperCase());

        //if we have values there, then show a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(content);
        builder.setItems(choices, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Choices are the numbers 1 to n as strings; a parse failure falls back to one
                // swipe.
                String choice = choices[which];
                int answer=1;
                try {
                    answer=Integer.parseInt(choice);
                } catch (Exception ex) {
                    // Do nothing.
                }

                // Refresh cash eq secondary tender swipes here.
                if(secondaryTenders.size() > 0) {
                    // With swipes covering only part of the total a second tender pays the rest,
                    // so the first secondary tender is chosen when none is set.
                    if(cart.ct_id2 == 0) {
                        cart.ct_id2 = secondaryTenders.get(0).ct_id;
                    }
                }

                // The swipe count is stored on the mediator's cart, the tender rows redrawn, and a
                // recalculation is requested with no context.
                AppMediator.getInstance().getCurrentLocation().cart.cash_eq_swipes = answer;
                refreshTenderSection();

                refreshCartData();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Users whose account is disabled get a blocking dialog instead of the payment methods screen.
     */
    public final void openPaymentMethods() {

        UserProfile user = AppMediator.getInstance().getUser();

        if (user.is_disabled == 1) {
            showAccountDisabledDialog();
        } else {
            Intent myIntent = new Intent(this, PaymentMethodsActivity.class);
            // The "fromCheckout" extra tells the payment methods screen it was opened from
            // checkout.
            myIntent.putExtra("fromCheckout", true);
            startActivity(myIntent);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public final void openPointsBreakdown() {
        Intent myIntent = new Intent(this, CheckoutPointsActivity.class);
        startActivity(myIntent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    /**
     * Lists the loaded tenders for the campus card payment; the picked tender becomes the
     * mediator's selection for this location.
     */
    public final void showTenderDialog() {
        // Under this feature flag the tender list is rebuilt first, so the dialog reflects the
        // current filtering.
        if (FeatureFlags.hasFeatureWithKey("FEA_CBORD_FILTERTENDERS_BYPLAN")) {
            loadTenders(); // Call this if we use special tender filtering
        }

        //if we have values there, then show a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Choices follow the order of tenders, so the click index maps back to that list.
        final String[] choices= new String[tenders.size()];

        for(int i=0;i<tenders.size();i++) {
            choices[i]=tenders.get(i).name;
            int bonus = tenders.get(i).point_bonus;

            // A tender named X with point_bonus 10 is listed as "X (+10 pts)".
            if (bonus > 0) {
                choices[i] = tenders.get(i).name + " (+" + bonus + " pts)";
            }
        }

        View content = LayoutInflater.from(this).inflate(R.layout.content_checkout_tender_title, null);

        TextView titleTextView = (TextView) content.findViewById(R.id.titleTextView);
        titleTextView.setTypeface(ThemeColors.getTypeface());
        titleTextView.setTextColor(ThemeColors.getTextColor());
        titleTextView.setText("SELECT TENDER");

        builder.setCustomTitle(content);
        builder.setItems(choices, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // An index past the end of the list falls back to the first tender.
                if(which>=tenders.size()) {
                    // Reset the selected option to the first element
                    which=0;
                }

                // Hidden or unavailable tenders are ignored, so picking one changes nothing.
                Tender tender = tenders.get(which);

                // Do not allow selection of hidden or unavailable tenders
                if (tender != null &&
                        !(tender.is_hidden == 1 || tender.currently_available == 0)) {

                    //set the selected tender id within mediator
                    AppMediator.getInstance().setTenderSelection(tender.ct_id, AppMediator.getInstance().getCurrentLocation().locationid);

                    //update cart with tender id, and potentially other changes, like swipes
                    if (tender.isCashEQ()) {
                        // A cash-equivalent tender starts at one swipe with meal exchange cleared,
                        // and a secondary tender is defaulted to cover any remainder.
                        cart.cash_eq_swipes = 1;
                        cart.meal_ex_swipes = 0;

                        // Refresh cash eq secondary tender swipes here.
                        if(secondaryTenders.size() > 0) {
                            if(cart.ct_id2 == 0) {
                                cart.ct_id2 = secondaryTenders.get(0).ct_id;
                            }
                        }
                    } else if (tender.isMealExchange()) {
                        // A meal exchange tender starts at one exchange with cash swipes cleared,
                        // and a secondary tender is defaulted the same way.
                        cart.meal_ex_swipes = 1;
                        cart.cash_eq_swipes = 0;

                        if(secondaryTenders.size() > 0) {
                            if(cart.ct_id2 == 0) {
                                cart.ct_id2 = secondaryTenders.get(0).ct_id;
                            }
                        }
                    } else {
                        // Other tenders need no second tender and no cash swipes, so both are
                        // cleared.
                        cart.ct_id2 = 0;
                        cart.cash_eq_swipes = 0;
                    }

                    // The rows are redrawn from the new values and the totals recalculated with no
                    // context.
                    refreshTenderSection();
                    refreshCartData();
                }
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Shown when a disabled account tries to manage payment methods.
     */
    public final void showAccountDisabledDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("ACCOUNT DISABLED");
        alertDialog.setMessage("Please contact support.");

        alertDialog.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Not cancelable, so only the Ok button closes it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shows the secondary tender choice box
     */
    public final void showSecondaryTenderDialog() {
        // Lets the user choose which tender pays what swipes leave uncovered; nothing opens when
        // the secondary list is empty.
        if (secondaryTenders.size() == 0) {
            return;
        }

        //if we have values there, then show a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Choices follow secondaryTenders, including the synthetic card entries, so the index maps
        // back to that list.
        final String[] choices = new String[secondaryTenders.size()];

        for (int i = 0; i < secondaryTenders.size(); i++) {
            choices[i] = secondaryTenders.get(i).name;
            int bonus = secondaryTenders.get(i).point_bonus;

            if (bonus > 0) {
                choices[i] = secondaryTenders.get(i).name + " (+" + bonus + " pts)";
            }
        }

        View content = LayoutInflater.from(this).inflate(R.layout.content_checkout_tender_title, null);

        TextView titleTextView = (TextView) content.findViewById(R.id.titleTextView);
        titleTextView.setTypeface(ThemeColors.getTypeface());
        titleTextView.setTextColor(ThemeColors.getTextColor());
        titleTextView.setText("SELECT SECONDARY TENDER");

        builder.setCustomTitle(content);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The list is checked again at click time, and an index past its end falls back to
                // the first entry.
                if (secondaryTenders.size() == 0) {
                    return;
                }

                if (which >= secondaryTenders.size()) {
                    // Reset the selected option to the first element
                    which = 0;
                }

                Tender tender = secondaryTenders.get(which);

                if (tender == null) {
                    return;
                }

                // The chosen id, negative for a saved card, goes into cart.ct_id2;
                // refreshTenderSection turns negative ids back into card labels.
                AppMediator.getInstance().getCurrentLocation().cart.ct_id2 = tender.ct_id;
                refreshTenderSection();
                refreshCartData();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Offers pickup and delivery; the picked index is passed on unchanged as the order type.
     */
    public void showOrderTypePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The index of each label is the value stored as the order type, so "PICKUP" and
        // "DELIVERY" must stay in the order of the pi_pickup and pi_delivery ordinals.
        String[] choices = new String[]{"PICKUP", "DELIVERY"};

        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if(location != null) {
            // Only the delivery label can be renamed by the location's override.
            if(location.delivery_descriptive_name_override != null &&
                    location.delivery_descriptive_name_override.length()>0) {
                choices[1] = location.delivery_descriptive_name_override.toUpperCase();
            }
        }

        View content = LayoutInflater.from(this).inflate(R.layout.content_checkout_tender_title, null);

        TextView titleTextView = (TextView) content.findViewById(R.id.titleTextView);
        titleTextView.setTypeface(ThemeColors.getTypeface());
        titleTextView.setTextColor(ThemeColors.getTextColor());
        titleTextView.setText("SELECT A TYPE");

        builder.setCustomTitle(content);
        builder.setItems(choices, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                onOrderTypeSelected(which, true);
            }
        });

        builder.create();
        builder.show();

    }

    /**
     * Opens the time picker for the current location when it allows scheduling and has time slots.
     */
    public final void showPickupTimePicker() {

        final Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();

        if(currentLocation == null) {
            return;
        }

        // Locations that do not allow scheduling ignore the tap silently.
        if(currentLocation.allow_scheduling_orders == 0) {
            return;
        }

        if (currentLocation.menu_time_slots == null || currentLocation.menu_time_slots.size() == 0) {
            Utilities.showErrorToast("Setting your pick up time is currently unavailable");
            return;
        }

        // The picker is told whether the selected date is today, which the time picker takes as
        // its fourth argument.
        boolean isToday = isSelectedDateToday();
        TimePickerDialog dialog = new TimePickerDialog(this, currentLocation, true, isToday);

        dialog.show();

        // When the picker closes the whole checkout view is redrawn so the new time shows.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                refreshPickupTime(currentLocation);
            }
        });
    }

    public final void refreshPickupTime(Location2 currentLocation) {
        // Just refresh the whole view
        refreshCheckoutView();
    }

    /**
     * Edits the cart's special comment with instructions and a required or optional hint that
     * depend on the order type.
     */
    public void showCommentDialog() {
        final Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();

        if (currentLocation == null) {
            return;
        }

        String instructions = currentLocation.special_comment_instructions;
        int required = currentLocation.special_comment_required;

        // Delivery orders use the location's delivery instructions and delivery required flag
        // instead.
        if (isDeliveryOrder()) {
            // This is a delivery order, so use alternate instructions
            instructions = location.special_comment_instructions_delivery;
            required = location.special_comment_required_delivery;
        }

        String hintString = "Enter Text (Optional)";

        // Example: instructions "" with required 1 leave the instructions text blank and set the
        // hint to "Enter Text (Required)"; null instructions always show a blank text and the
        // optional hint.
        if (instructions != null && (instructions.length() > 0 || required == 1)) {
            if (instructions.length() <= 0) {
                instructions = "";
            }

            if (required == 1) {
                hintString = "Enter Text (Required)";
            }
        } else {
            instructions = "";
        }

        // A null comment is turned into an empty one here, which matters to submitCheckout: its
        // comment checks prompt only on an empty comment, not a null one.
        if(currentLocation.cart.special_comment == null) {
            currentLocation.cart.special_comment = "";
        }

        View content = LayoutInflater.from(this).inflate(R.layout.content_checkout_input_dialog_addcomment, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);

        final TextView instructionsTextView = (TextView) content.findViewById(R.id.textView);
        instructionsTextView.setText(instructions);
        instructionsTextView.setTypeface(ThemeColors.getTypeface());
        instructionsTextView.setTextColor(ThemeColors.getTextColor());

        final EditText edittext = (EditText) content.findViewById(R.id.edittext);
        edittext.setHint(hintString);
        edittext.setText(currentLocation.cart.special_comment);
        edittext.setTypeface(ThemeColors.getTypeface());
        edittext.setTextColor(ThemeColors.getTextColor());

        EditTextStyler.styleEditText(edittext);
        EditTextStyler.setCursorColor(edittext, ThemeColors.getAccentColor());

        // Add the buttons
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Done stores the field's text even when it is empty, so clearing the field
                // removes the comment.
                currentLocation.cart.special_comment = edittext.getText().toString();
                refreshSpecialComment();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        final AlertDialog dialog = builder.create();


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeColors.getAccentColor());
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeColors.getSecondaryColor());
            }
        });

        /// if they press done
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    Utilities.log("done addCommentEditText clicked");

                    // The keyboard action stores the text only when it is not empty; with an empty
                    // field the previous comment is kept.
                    if (edittext.getText().toString().length() > 0) {
                        currentLocation.cart.special_comment = edittext.getText().toString();
                        refreshSpecialComment();
                    }

                    dialog.dismiss();
                    return true;
                }

                return false;
            }
        });

        /// set the focus
        edittext.setFocusable(true);
        edittext.requestFocus();

        // The keyboard opens with the dialog, with focus already in the field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    // endregion

    // region Helper
    public final void resetAfterCartFailure() {
        // After a failed calculation the screen is redrawn with the uncalculated view and the pay
        // button reads "TRY AGAIN", which onBackPressed then looks for.
        refreshCheckoutView();
        payButton.setText("TRY AGAIN");
    }

    /**
     * Warns about an unfinished earlier order using the user's last_order.
     */
    public void checkPendingOrder() {
        UserProfile profile = AppMediator.getInstance().getUser();

        if (AppMediator.getInstance().getCurrentLocation() == null || profile == null) return;

        Order order = profile.last_order;

        // Orders already complete, or without a positive id, need no warning.
        if (order.iscomplete != 0 || order.orderid <= 0) return;

        String dateString = order.complete_datetime;

        // An open order is treated as pending only while it has no completion time.
        if (dateString == null || dateString.length() == 0) {
            showPendingOrderWarning(order);
        }
    }

    /**
     * Reads the failure's reason and details; only the reason "INPROGRESS" with an order id in the
     * details leads anywhere.
     */
    public final void handleOrderProgressIntent(Intent intent) {
        String reason = intent.getStringExtra("reason");
        String additionalDetails = intent.getStringExtra("additional_details");

        // Only continue while a previous payment is still in progress
        if (additionalDetails != null && additionalDetails.length() > 0
                && reason != null && reason.equalsIgnoreCase("INPROGRESS")) {
            // Example: details "1234" opens the dialog for order 1234, while details that do not
            // parse as a number leave the id at 0 and the method returns.
            int inProgressOrderId = 0;
            try {
                inProgressOrderId = Integer.parseInt(additionalDetails);
            } catch (Exception ex) {
                //Do nothing.
            }

            // Only after you get an order id, you can continue.
            if (inProgressOrderId == 0) {
                return;
            }

            showPreviousOrderDialog(inProgressOrderId);
        }
    }

    /**
     * Tells the user an earlier payment is still being processed and leads to its status screen.
     */
    public final void showPreviousOrderDialog(final int processingOrderId) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Processing Previous Order");
        alertDialog.setMessage("We have not finished processing the payment for your previous order.\n\nTap OK to view the status.");

        // Not cancelable, so the only way out is OK, which opens the processing screen for that
        // order.
        alertDialog
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openProcessingOrder(processingOrderId);

                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * The order id is passed under the "INPROGRESS" extra so the processing screen shows that
     * order instead of starting a new one.
     */
    public final void openProcessingOrder(int processingOrderId) {
        Intent myIntent = new Intent(this, OrderProcessActivity.class);
        myIntent.putExtra("INPROGRESS", processingOrderId);
        startActivity(myIntent);
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
    }

    /**
     * Final step after the confirmation dialog: a haptic tap, the processing screen, then the
     * submit call.
     */
    public final void openOrderProcess() {

        vibrate();

        // Cleared so a pending-order warning can show again after this order.
        pendingOrderShown = false;

        Intent myIntent = new Intent(this, OrderProcessActivity.class);
        startActivity(myIntent);
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);

        // The order is submitted with no context after the processing screen has been started,
        // using the location held in the field.
        ServerApi serverApi = new ServerApi(null);
        serverApi.submitOrder(CheckoutActivity.this.location);
    }

    /**
     * Shows at most once until openOrderProcess resets pendingOrderShown.
     */
    public void showPendingOrderWarning(Order order) {
        if (pendingOrderShown) return;
        pendingOrderShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.checkout_warning_dialog, null);
        builder.setView(dialogView);

        //Header
        TextView warningText = (TextView) dialogView.findViewById(R.id.warningTitleTextView);
        warningText.setText("PENDING ORDER #" + order.getOrderNumberString());

        //Change dialog typeface
        warningText.setTypeface(ThemeColors.getTypeface());

        //Set info text
        String dayString = Utilities.formatDayLabel(order.preferred_datetime);
        // The header shows the order number, and the info line reads "Pickup: <day> at <time>"
        // from the order's preferred time.
        String timeString = Utilities.formatCampusTime(order.preferred_datetime);
        String infoMessage = String.format("Pickup: %s at %s", dayString, timeString);
        TextView infoText = (TextView) dialogView.findViewById(R.id.infoTextView);
        infoText.setText(infoMessage);

        //Change dialog typeface
        infoText.setTypeface(ThemeColors.getTypeface());

        //Set Items text

        String itemsText = "";
        // At most five item names are shown, joined by bullets: an order of seven items shows the
        // first five as "A • B • C • D • E".
        for (int i = 0; i < order.items.size(); i++) {
            //Limit to 5
            if (i >= 5) {
                break;
            }
            OrderItem item = order.items.get(i);
            if (i > 0) {
                itemsText += " \u2022 "; //bullet point
            }
            itemsText += item.name;
        }
        TextView itemsList = (TextView) dialogView.findViewById(R.id.itemsTextView);
        itemsList.setText(itemsText);

        //Change dialog typeface
        itemsList.setTypeface(ThemeColors.getTypeface());

        //Confirm Text
        String confirmMessage = "You currently have a pending order." +
                "\nWould you like to place an additional order?";
        TextView confirmText = (TextView) dialogView.findViewById(R.id.confirmTextView);
        confirmText.setText(confirmMessage);

        //Change dialog typeface
        confirmText.setTypeface(ThemeColors.getLightTypeface());

        // CONTINUE keeps the current cart; BACK empties it and returns to the home screen.
        builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton("BACK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppMediator.getInstance().getCurrentLocation().cart.clearCart();
                goHome();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeColors.getHighlightColor());
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeColors.getTextColor());
            }
        });

        dialog.show();
    }

    /**
     * Redraws the whole checkout footer from the mediator's cart; it leaves the screen when the
     * cart is missing or empty, and otherwise draws either a local estimate or the server's totals
     * before the shared time, points, payment, promo, upsell and delivery rows.
     */
    public final void refreshCheckoutView() {

        // The fields are refreshed from the mediator on every redraw, so later code reads the
        // latest location, cart and user.
        location = AppMediator.getInstance().getCurrentLocation();
        cafeteria = AppMediator.getInstance().getCurrentCafeteria();
        cart = location.cart;

        account = AppMediator.getInstance().getUser();
        campus = AppMediator.getInstance().getCampus();

        // A missing cart sends the user home, while an empty one goes back one screen.
        if (cart == null || cart.items == null) {
            goHome();
            return;
        }

        if (cart.items.size() == 0) {
            onBackPressed();
            return;
        }

        locationText.setText(location.name);
        cafeteriaText.setText(AppMediator.getInstance().getCurrentCafeteria().getName());

        // Example: an 18-character name uses 16sp; 16 characters or fewer use 18sp and more than
        // 22 use 14sp.
        if(location.name.length() <= 16) {
            locationText.setTextSize(18f);
        } else if(location.name.length() <= 22) {
            locationText.setTextSize(16f);
        } else { //longer
            locationText.setTextSize(14f);
        }

        // Both pickup times at zero mark a cart the server has not yet calculated, so the subtotal
        // and account credit are estimated locally and the rest left blank.
        if (cart.pickup_time_max == 0 && cart.pickup_time_min == 0) {
            payButton.setText("Calculating...");
            Utilities.getButtonText(payButton).equals(tryAgainLabel);

            pickupInText.setText("");
            pickupMinutesText.setText("");
            //subtotal
            double finalSubTotalAmount = 0;
            double finalCreditAmount = 0;

            // The subtotal is summed from the items on the device because no server total exists
            // yet.
            cart.calculateSubtotalManually();

            // User does have a balance
            if (AppMediator.getInstance().getUser().balance > 0) {
                //User does not have enough to cover subtotal
                if (AppMediator.getInstance().getUser().balance < cart.subtotal) {
                    // Example: a 1200 cent subtotal with a 500 cent balance shows a subtotal of
                    // 12.00, a credit of 5.00 and a total of 7.00.
                    finalSubTotalAmount = Utilities.round(((double) cart.subtotal) / 100.00);
                    finalCreditAmount = Utilities.round((((double) AppMediator.getInstance().getUser().balance)) / 100.00);
                } else {
                    // User has credit that is either equal
                    // to subtotal or greater than subtotal.  Credit covers subtotal
                    finalCreditAmount = ((double) cart.subtotal) / 100.00;
                    // A balance of 1500 against the same subtotal covers it fully: credit equals
                    // subtotal and the total is 0, which leaves the total text blank.
                    finalSubTotalAmount = finalCreditAmount;
                }
            } else {
                finalSubTotalAmount = Utilities.round(((double) cart.subtotal) / 100.00);
            }

            // Fees, tax and discounts are unknown until the server answers, so they count as zero
            // and the total is subtotal minus credit.
            double finalDiscountAmount = 0;
            double finalServiceFeeAmount = 0;
            double finalServiceFeeTaxAmount = 0;
            double finalTaxAmount = 0;
            double finalTotalAmount = (finalSubTotalAmount - finalCreditAmount - finalDiscountAmount + finalServiceFeeAmount + finalTaxAmount + finalServiceFeeTaxAmount);

            finalTotalAmount = Utilities.round(finalTotalAmount);

            if (finalSubTotalAmount == 0) {
                subtotalText.setText("-");
            } else {
                subtotalText.setText(Utilities.formatCurrency(finalSubTotalAmount));
            }

            // Service fee rows stay hidden and tax shows "-" until real totals arrive.
            serviceFeeLayout.setVisibility(View.GONE);
            serviceFeeTaxLayout.setVisibility(View.GONE);
            serviceFeeTitleText.setVisibility(View.GONE);
            serviceFeeText.setVisibility(View.GONE);
            serviceFeeTaxTitleText.setVisibility(View.GONE);
            serviceFeeTaxText.setVisibility(View.GONE);

            taxText.setText("-");

            if (finalTotalAmount == 0) {
                totalText.setText("");
            } else {
                totalText.setText("Total " + Utilities.formatCurrency(finalTotalAmount));
            }

            // The meal plan discount row stays hidden until real totals arrive.
            mpDiscountTitle.setText("");
            mpdiscountText.setText("");
            mpDiscountLayout.setVisibility(View.GONE);
            mpdiscountText.setTextColor(ThemeColors.getTextColor());
            mpDiscountTitle.setTextColor(ThemeColors.getTextColor());

            //credit
            if (finalCreditAmount > 0) {
                // Only the account balance can be estimated here, so the credit row carries the
                // "Account Credit Applied" title.
                creditTitle.setText("Account Credit Applied");
                creditText.setText("(" + Utilities.formatCurrency(finalCreditAmount) + ")");
                creditLayout.setVisibility(View.VISIBLE);
            } else {
                creditTitle.setText("");
                creditText.setText("");
                creditLayout.setVisibility(View.GONE);
            }
            creditText.setTextColor(ThemeColors.getTextColor());
            creditTitle.setTextColor(ThemeColors.getTextColor());
            // The points row shows a placeholder until the server sends points_total.
            pointsText.setText("Calculating Points...");
        } else {
            // Server-calculated branch: totals, credits, rewards and the pay button text come from
            // the cart fields filled by the last calculation.
            Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();
            // The tender is the mediator's selection for this location and decides the swipe
            // wording of the pay button below.
            int tenderId = AppMediator.getInstance().getSelectedTenderId(currentLocation.locationid);
            Tender tender = AppMediator.getInstance().findTenderInMenu(currentLocation, tenderId);
            // The promo row can be hidden by a global or a location flag.
            boolean shouldHidePromoApply = FeatureFlags.hasFeatureWithKey("FEA_CHECKOUT_HIDEAPPLYPROMO")
                    || currentLocation.hasFeatureWithKey("FEA_LOC_CHECKOUT_HIDEAPPLYPROMO");


            //this may be a reward
            int credit = cart.credit_total;
            // Amounts here are in cents, and the credit row below shows this four-part sum.
            int promoCredit = cart.promo_credit_total;
            int campaignCredit = cart.campaign_credit_total;
            int punchCredit = cart.punchcard_credit_total;

            int totalCreditSum = (credit + promoCredit + campaignCredit + punchCredit);

            // A promo credit shows the promo row, otherwise a campaign credit shows the campaign
            // row; with neither, the promo row follows the hide flag.
            if (promoCredit > 0 && promoLayout != null) {
                //show it
                promoLayout.setVisibility(View.VISIBLE);
                campaignLayout.setVisibility(View.GONE);
            } else if (campaignCredit > 0 && campaignLayout != null) {
                promoLayout.setVisibility(View.GONE);
                campaignLayout.setVisibility(View.VISIBLE);
            } else {
                //hide it
                campaignLayout.setVisibility(View.GONE);
                promoLayout.setVisibility(shouldHidePromoApply ? View.GONE : View.VISIBLE);
            }

            //this is when they have an actual active reward
            if (cart.redeem_punchid > 0 && cart.redeem_punch_card != null) {
                // An applied reward shows its card image, its name and a remove icon, and hides
                // the promo and campaign rows.
                punchRewardIcon2.setVisibility(View.VISIBLE);
                punchRewardIcon.setVisibility(View.GONE);
                cart.redeem_punch_card.setEarningPunchImageView(punchRewardIcon2);
                punchRewardText.setText(cart.redeem_punch_card.name + " Reward");
                punchRewardDisclosure.setVisibility(View.GONE);
                punchRewardRemove.setVisibility(View.VISIBLE);
                punchRewardLayout.setVisibility(View.VISIBLE);
                promoLayout.setVisibility(View.GONE);
                campaignLayout.setVisibility(View.GONE);
            } else if (cart.punch_cards_redeemable != null && cart.punch_cards_redeemable.size() > 0) {
                //this one is possible, you have it available
                //you can tap it to redeem
                punchRewardIcon2.setVisibility(View.GONE);
                // Redeemable but unapplied rewards show a prompt with a disclosure arrow; tapping
                // the row opens selectPunchReward.
                punchRewardIcon.setVisibility(View.VISIBLE);
                punchRewardText.setText("You have an available reward...");
                punchRewardDisclosure.setVisibility(View.VISIBLE);
                punchRewardRemove.setVisibility(View.GONE);
                punchRewardLayout.setVisibility(View.VISIBLE);
            } else {
                // With neither an applied nor a redeemable reward the row is hidden.
                punchRewardDisclosure.setVisibility(View.GONE);
                punchRewardRemove.setVisibility(View.GONE);
                punchRewardLayout.setVisibility(View.GONE);
            }

            //always hide this, then set it on in a second
            pointsRewardsDivider.setVisibility(View.GONE);
            earnPunchLayout1.setVisibility(View.GONE);
            earnPunchLayout2.setVisibility(View.GONE);
            earnPunchLayout3.setVisibility(View.GONE);
            earnPunchLayout4.setVisibility(View.GONE);

            // Up to four earning cards fill the four fixed earn rows in list order; cards past the
            // fourth have no row.
            if (cart.punch_cards_earning != null && cart.punch_cards_earning.size() > 0) {
                pointsRewardsDivider.setVisibility(View.VISIBLE);
                // Need to make sure array has that index.
                PunchCard punchCard = cart.punch_cards_earning.get(0);
                punchCard.setEarningPunchImageView(earnPunchIcon1);
                // Example: a card earning 2 punches whose noun is "punches" reads "Earn 2
                // punches".
                earnPunchText1.setText(
                        "Earn "
                                + punchCard.cart_number_of_punches_earned
                                + " "
                                + punchCard.getTheNoun()
                );
                earnPunchLayout1.setVisibility(View.VISIBLE);
            }

            if (cart.punch_cards_earning != null && cart.punch_cards_earning.size() > 1) {
                // Need to make sure array has that index.
                PunchCard punchCard = cart.punch_cards_earning.get(1);
                punchCard.setEarningPunchImageView(earnPunchIcon2);
                earnPunchText2.setText(
                        "Earn "
                                + punchCard.cart_number_of_punches_earned
                                + " "
                                + punchCard.getTheNoun()
                );
                earnPunchLayout2.setVisibility(View.VISIBLE);
            }

            if (cart.punch_cards_earning != null && cart.punch_cards_earning.size() > 2) {
                // Need to make sure array has that index.
                PunchCard punchCard = cart.punch_cards_earning.get(2);
                punchCard.setEarningPunchImageView(earnPunchIcon3);
                earnPunchText3.setText(
                        "Earn "
                                + punchCard.cart_number_of_punches_earned
                                + " "
                                + punchCard.getTheNoun()
                );
                earnPunchLayout3.setVisibility(View.VISIBLE);
            }

            if (cart.punch_cards_earning != null && cart.punch_cards_earning.size() > 3) {
                // Need to make sure array has that index.
                PunchCard punchCard = cart.punch_cards_earning.get(3);
                punchCard.setEarningPunchImageView(earnPunchIcon4);
                earnPunchText4.setText(
                        "Earn "
                                + punchCard.cart_number_of_punches_earned
                                + " "
                                + punchCard.getTheNoun()
                );
                earnPunchLayout4.setVisibility(View.VISIBLE);
            }

            // Admins in test mode at a location testing free orders see "SUBMIT TEST" instead of
            // an amount.
            if(currentLocation.test_mode == 1 && account.isUserAdmin() && currentLocation.isTestingWithFreeOrders())  {
                payButton.setText("SUBMIT TEST");
            } else {
                // Campus card payment with a cash-equivalent tender names the swipes, for example
                // "Pay 2 X" for two swipes of a tender named X.
                if(account.payment_method_default == 0 && account.has_mealplancard==1 && tender != null && tender.isCashEQ()) {
                    String payText = "Pay " + cart.cash_eq_swipes + " " + tender.name;

                    if(cart.tender2_subtotal > 0) {
                        Tender secondaryTender = AppMediator.getInstance().findTenderInMenu(AppMediator.getInstance().getCurrentLocation(), cart.ct_id2);
                        // Whatever the swipes do not cover is added: a 1350 cent grand total with
                        // 1000 cents covered by swipes appends 350 cents formatted by formatCents.
                        int remainder = cart.grand_total - cart.cash_eq_total;

                        if(remainder > 0) {
                            payText += " + " + Utilities.formatCents(remainder);
                        }
                    }

                    payButton.setText(payText);
                } else if(account.payment_method_default == 0 && account.has_mealplancard==1 && tender != null && tender.isMealExchange()) {
                    // Meal exchange wording adds the second tender's share instead, taken from
                    // tender2_subtotal.
                    String payText = "Pay " + cart.meal_ex_swipes + " " + tender.name;

                    if(cart.tender2_subtotal > 0) {
                        Tender secondaryTender = AppMediator.getInstance().findTenderInMenu(AppMediator.getInstance().getCurrentLocation(), cart.ct_id2);
                        payText += " + " + Utilities.formatCents(cart.tender2_subtotal);
                    }

                    payButton.setText(payText);
                } else {
                    int finalTotalAmount = cart.grand_total;

                    // A negative grand total is treated as zero, and zero reads "Confirm".
                    if(finalTotalAmount < 0) {
                        finalTotalAmount = 0;
                    }

                    if (finalTotalAmount == 0) {
                        payButton.setText("Confirm");
                    } else {
                        payButton.setText("Pay " + Utilities.formatCents(finalTotalAmount));
                    }
                }
            }

            // A zero grand total reads "Confirm" whatever tender is chosen.
            if(cart.grand_total==0) {
                payButton.setText("Confirm");
            }

            // A location's own button title replaces every text chosen above, in upper case.
            String payButtonTitle = currentLocation.checkout_pay_button_title;
            if (payButtonTitle != null && payButtonTitle.length() > 0) {
                payButton.setText(currentLocation.checkout_pay_button_title.toUpperCase());
            }

            // The label before the time is "Pick up", "Arrive" for virtual queues, or "Ready"
            // under the flag or for delivery.
            String pickupText = "Pick up";

            if (currentLocation.isVirtualQueue()) {
                pickupText = "Arrive";
            }

            if (currentLocation.hasFeatureWithKey("FEA_LOC_CHECKOUT_REPLACE_PICKUP_WITH_READY") ||
                    AppMediator.getInstance().getPickupType() == ApiUrls.PickupType.pi_delivery.ordinal()) {
                pickupText = "Ready";
            }

            // Premade-only locations show "Now" when the server returns one minute for both the
            // minimum and the maximum time.
            if(currentLocation.hasFeatureWithKey("FEA_LOC_ALL_PREMADE_NO_PREPTIME") && cart.pickup_time_max == 1 && cart.pickup_time_min == 1) {
                pickupInText.setTextSize(12f);
                pickupInText.setText(pickupText);
                pickupMinutesText.setTextSize(18f);
                pickupMinutesText.setText("Now");
            } else {
                // Otherwise the estimate shows the maximum time, for example "Pick up in" above
                // "15 min".
                pickupInText.setTextSize(12f);
                pickupInText.setText(pickupText + " in");
                pickupMinutesText.setTextSize(18f);
                pickupMinutesText.setText(cart.pickup_time_max + " min");
            }

            // A zero subtotal or tax shows "-" instead of an amount.
            int finalSubTotalAmount = cart.subtotal;

            //subtotal
            if (finalSubTotalAmount > 0) {
                subtotalText.setText(Utilities.formatCents(finalSubTotalAmount));
            } else {
                subtotalText.setText("-");
            }

            int subTotalTax = cart.subtotal_tax;

            if (subTotalTax == 0) {
                taxText.setText("-");
            } else {
                taxText.setText(Utilities.formatCents(subTotalTax));
            }

            int finalTotalAmount = cart.grand_total;

            //total
            if (finalTotalAmount > 0) {
                // A positive total shows its amount; a zero total with a positive subtotal, such
                // as one covered by credit, shows "Total $0.00"; anything else leaves the text
                // blank.
                totalText.setText("Total " + Utilities.formatCents(cart.grand_total));
            } else if (finalTotalAmount == 0 && cart.subtotal > 0) {
                totalText.setText("Total $0.00");
            } else {
                totalText.setText("");
            }

            //discount
            if (cart.mealplan_discount > 0) {
                // The discount row's title depends on a feature flag; its amount is shown in
                // parentheses as a deduction.
                String discountText = FeatureFlags.hasFeatureWithKey("FEA_MPDISCOUNT_TXT_TO_DISCAPPLIED") ? "Discount Applied" : "Mealplan Discount";
                mpDiscountTitle.setText(discountText);
                mpdiscountText.setText("(" + Utilities.formatCents(cart.mealplan_discount) + ")");
                mpDiscountLayout.setVisibility(View.VISIBLE);
            } else {
                mpDiscountTitle.setText("");
                mpdiscountText.setText("");
                mpDiscountLayout.setVisibility(View.GONE);
            }

            mpdiscountText.setTextColor(ThemeColors.getTextColor());
            mpDiscountTitle.setTextColor(ThemeColors.getTextColor());

            //credit
            String creditLabel = (cart.punchcard_credit_total > 0) ? "Reward" : "Promo";
            // Example: 200 cents of account credit with 300 of promo credit gives "Credit & Promo
            // Applied" and (500 cents); a punch credit changes the word to "Reward".
            int promoCreditSum = cart.promo_credit_total + cart.campaign_credit_total + cart.punchcard_credit_total;

            // Each branch shows the full four-part sum; only the title changes with which kinds of
            // credit are present.
            if (promoCreditSum > 0 && cart.credit_total > 0) {
                creditTitle.setText("Credit & " + creditLabel + " Applied");
                creditText.setText("(" + Utilities.formatCents(totalCreditSum) + ")");
                creditLayout.setVisibility(View.VISIBLE);
            } else if (promoCreditSum > 0) {
                creditTitle.setText(creditLabel + " Applied");
                creditText.setText("(" + Utilities.formatCents(totalCreditSum) + ")");
                creditLayout.setVisibility(View.VISIBLE);
            }
            // User has a balance only
            else if (cart.credit_total > 0) {
                creditTitle.setText("Account Credit Applied");
                creditText.setText("(" + Utilities.formatCents(totalCreditSum) + ")");
                creditLayout.setVisibility(View.VISIBLE);
            } else {
                creditTitle.setText("");
                creditText.setText("");
                creditLayout.setVisibility(View.GONE);
            }

            creditTitle.setTextColor(ThemeColors.getTextColor());
            creditText.setTextColor(ThemeColors.getTextColor());

            //serviceFee
            if (cart.servicefee == 0) {
                // A zero fee hides both fee rows and clears their text.
                serviceFeeLayout.setVisibility(View.GONE);
                serviceFeeTaxLayout.setVisibility(View.GONE);
                serviceFeeTitleText.setText("");
                serviceFeeText.setText("");
                serviceFeeTitleText.setVisibility(View.GONE);
                serviceFeeText.setVisibility(View.GONE);
                serviceFeeTaxTitleText.setText("");
                serviceFeeTaxText.setText("");
                serviceFeeTaxTitleText.setVisibility(View.GONE);
                serviceFeeTaxText.setVisibility(View.GONE);
            }else if (cart.servicefee > 0) {
                // A positive fee shows both rows; its tax row reads "-" when the fee carries no
                // tax.
                serviceFeeLayout.setVisibility(View.VISIBLE);
                serviceFeeTaxLayout.setVisibility(View.VISIBLE);
                serviceFeeTitleText.setText("Service Fee");
                serviceFeeText.setText(Utilities.formatCents(cart.servicefee));
                serviceFeeTitleText.setVisibility(View.VISIBLE);
                serviceFeeText.setVisibility(View.VISIBLE);
                serviceFeeTaxTitleText.setText("Service Fee Tax");
                if(cart.servicefee_tax > 0) {
                    serviceFeeTaxText.setText(Utilities.formatCents(cart.servicefee_tax));
                } else {
                    serviceFeeTaxText.setText("-");
                }
                serviceFeeTaxTitleText.setVisibility(View.VISIBLE);
                serviceFeeTaxText.setVisibility(View.VISIBLE);
            }
        }

        //opting out of this when asap is allowed
        if (location.allow_asap_orders == 0) {
            // Locations that do not allow ASAP orders need a fixed time, so the first available
            // time is requested when the cart has none.
            TimePickerDialog picker = new TimePickerDialog(this, this.location, false);

            //Only choose the first available pickup time if no time has been chosen
            if (Utilities.formatTimeOfDay(location.cart.getTargetTime()).length() == 0) {
                picker.getFirstPickupTimeAvailable();
            }
        }

        //show the picked time
        if ((location.cart.getTargetTime() != null && location.cart.getTargetTime().length() > 0) ||
                isSchedulingEnabled()) {
            // A chosen target time, or any location with scheduling, switches the label to "...
            // at" with the formatted time, replacing the minutes shown above.
            String arriveText = "Pick up at";
            if (location != null && location.isVirtualQueue()) {
                arriveText = "Arrive at";
            } else if ((location != null && location.hasFeatureWithKey("FEA_LOC_CHECKOUT_REPLACE_PICKUP_WITH_READY"))
                    || AppMediator.getInstance().getPickupType() == ApiUrls.PickupType.pi_delivery.ordinal()) {
                arriveText = "Ready at";
            }

            pickupInText.setText(arriveText);
            pickupMinutesText.setText(Utilities.formatTimeOfDay(location.cart.getTargetTime()));
        }

        //show ASAP unless a later date is scheduled
        boolean shouldUseASAP = !(isSchedulingEnabled() && !isSelectedDateToday());

        // ASAP stays in use unless scheduling is on and a later date is chosen; for example
        // scheduling with tomorrow selected keeps the "at" text above.
        TimePickerDialog picker = new TimePickerDialog(this, this.location, true);
        // Without an earlier pickup time and with ASAP in use, the label returns to "... in" and
        // the server's maximum minutes.
        if (!picker.doesPreviousPickupTimeExist(location) && shouldUseASAP) {
            String asapArriveText = "Pick up in";
            String currentSelectedTime = "";

            if (location != null && location.isVirtualQueue()) {
                asapArriveText = "Arrive in";
            } else if (location != null && location.hasFeatureWithKey("FEA_LOC_CHECKOUT_REPLACE_PICKUP_WITH_READY")
                    || AppMediator.getInstance().getPickupType() == ApiUrls.PickupType.pi_delivery.ordinal()) {
                asapArriveText = "Ready in";
            }

            // A maximum of 0 leaves the minutes text empty.
            if (cart.pickup_time_max > 0) {
                currentSelectedTime = cart.pickup_time_max + " min";
            }

            pickupInText.setText(asapArriveText);
            pickupMinutesText.setText(currentSelectedTime);
        }

        updatePickupTimeVisibility();

        //points
        if (Campus.isPointsEnabled() && location.cart.points_total > 0) {
            // Points show only when the campus enables them and the cart earns some; admin test
            // orders read "No Points Earned".
            pointsLayout.setVisibility(View.VISIBLE);

            if(location.test_mode == 1 && account.isUserAdmin() && location.isTestingWithFreeOrders()) {
                pointsText.setText("No Points Earned");
            } else {
                pointsText.setText("Earn " + cart.points_total + " Points");
                pointsRewardsDivider.setVisibility(View.VISIBLE);
            }
        } else {
            pointsLayout.setVisibility(View.GONE);
        }

        // Icons are styled before the payment row, so the red filter set below for a missing
        // method is applied after the normal styling.
        refreshIcons();
        paymentMethodText.setTextColor(Utilities.resolveColor(R.color.textForeground));

        //payment method icon and text
        if (account.payment_method_default == 0 && account.has_mealplancard == 1) {
            // payment_method_default 0 with a meal plan card shows the campus meal plan name; 1
            // and 2 show saved card 1 or 2 as type and last four digits.
            paymentMethodIcon.setImageResource(R.drawable.icon_campusid_2x);
            paymentMethodText.setText("" + campus.mealplan_name);
        } else if (account.payment_method_default == 1 && account.has_creditcard_1 == 1) {
            paymentMethodIcon.setImageResource(Utilities.getCardIconResource(account.creditcard_1_type));
            paymentMethodText.setText(Utilities.getCardType(account.creditcard_1_type) + " ****" + account.creditcard_1_last4);
        } else if (account.payment_method_default == 2 && account.has_creditcard_2 == 1) {
            paymentMethodIcon.setImageResource(Utilities.getCardIconResource(account.creditcard_2_type));
            paymentMethodText.setText(Utilities.getCardType(account.creditcard_2_type) + " ****" + account.creditcard_2_last4);
        } else {
            // With no usable method for the default, the row asks the user to add one in red.
            paymentMethodText.setText("Add Payment Method");
            paymentMethodText.setTextColor(Utilities.resolveColor(R.color.buttonRedForeground));
            paymentMethodIcon.setImageResource(R.drawable.icon_creditcard_2x);
            paymentMethodIcon.setColorFilter(Utilities.resolveColor(R.color.buttonRedForeground), PorterDuff.Mode.SRC_ATOP);
        }

        //text
        promoText.setText(!cart.promo_code.equalsIgnoreCase("") ? (cart.promo_code + " - " + cart.code_description) : "Apply Promo");

        //campaign text
        if (!cart.campaign_title.equalsIgnoreCase("") && !cart.campaign_description.equalsIgnoreCase("")) {
            // This runs after the credit-based choice above and decides the campaign row alone: it
            // shows only when both the title and the description are not empty.
            campaignLayout.setVisibility(View.VISIBLE);
            campaignText.setText(cart.campaign_title);
            campaignDescription.setText(cart.campaign_description);
        } else {
            campaignLayout.setVisibility(View.GONE);
            campaignText.setText("");
            campaignDescription.setText("");
        }

        //upsell
        upsellLayout.setVisibility(View.GONE);

        // The upsell row stays hidden unless the cart names an item that exists in the location's
        // menu.
        if(cart.upsell_itemid>0){

            if(location.menu!=null) {
                MenuItem2 selected=location.menu.getItemFromID(cart.upsell_itemid);
                if(selected!=null){
                    upsellHeading.setText(cart.upsell_message);
                    upsellItemName.setText(selected.name);

                    AccessibilityUtils.setContentDescription(upsellHeading, "Upsell Message: " + Utilities.getTextViewText(upsellHeading));
                    AccessibilityUtils.setContentDescription(upsellItemName, "Upsell Item: " + Utilities.getTextViewText(upsellItemName));

                    //we must load the icon
                    String iconUrl = (selected.getIconImageUrl());
                    // The item's icon image is used when present, then its cover image, then the
                    // bundled food placeholder.
                    String coverUrl = (selected.getCoverImageUrl());

                    RoundedCorners rT = new RoundedCorners(25, 0);

                    if (iconUrl.length() > 0) {
                        ImageLoader.get().load(iconUrl)
                                .noFade()
                                .fit()
                                .transform(new RoundedCorners(20, 0, RoundedCorners.Corners.ALL))
                                .into(upsellIcon);
                    } else if (coverUrl.length() > 0) {
                        ImageLoader.get().load(coverUrl)
                                .noFade()
                                .fit()
                                .transform(new RoundedCorners(25, 0, RoundedCorners.Corners.ALL))
                                .into(upsellIcon);
                    } else {
                        Drawable placeholder = ContextCompat.getDrawable(this, R.drawable.food_placeholder);
                        upsellIcon.setImageDrawable(placeholder);
                    }

                    upsellLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        //end upsell

        if(location.userCheckinRequiredBeforeProcessingOrder()) {
            // The check-in disclaimer is re-evaluated on every redraw, since the location object
            // may have been replaced.
            disclaimerLayout.setVisibility(View.VISIBLE);
        } else {
            disclaimerLayout.setVisibility(View.GONE);
        }


        // Free-item locations hide every amount and payment row, overriding the choices made
        // above.
        if(location.hasFeatureWithKey("FEA_LOC_CHECKOUT_FREE_ITEMS_NOPAYMENTDETAILS")) {
            subtotalLayout.setVisibility(View.GONE);
            taxLayout.setVisibility(View.GONE);
            totalLayout.setVisibility(View.GONE);
            paymentMethodLayout.setVisibility(View.GONE);
            tenderMethodLayout.setVisibility(View.GONE);
            secondaryTenderLayout.setVisibility(View.GONE);
            cashEqSwipesLayout.setVisibility(View.GONE);
        }

        // Show the payment method when credit card payments are restricted
        Cafeteria paymentMethodCafeteria = LocationRepository.getCafeteria(location.cafeteriaid);

        // When credit card payments are restricted at the cafeteria, location or campus, the
        // payment row is shown for users without a meal plan card or whose default is a card;
        // since this runs after the free-items block it can show the row again there.
        if (paymentMethodCafeteria != null &&
                account != null &&
                account.has_mealplancard == 0 &&
                (paymentMethodCafeteria.creditcard_payments_allowed == 0 ||
                        location.creditcard_payments_allowed == 0 ||
                        campus.creditcard_payments_allowed == 0)
                ) {
            paymentMethodLayout.setVisibility(View.VISIBLE);
        } else if (paymentMethodCafeteria != null &&
                account != null &&
                account.payment_method_default > 0 &&
                (paymentMethodCafeteria.creditcard_payments_allowed == 0 ||
                        location.creditcard_payments_allowed == 0 ||
                        campus.creditcard_payments_allowed == 0)
                ) {
            paymentMethodLayout.setVisibility(View.VISIBLE);
        }

        // The drop-off row appears only for delivery orders at locations whose delivery value is
        // at least the delivery ordinal.
        if (location.delivery >= ApiUrls.PickupType.pi_delivery.ordinal() &&
                AppMediator.getInstance().getPickupType() == ApiUrls.PickupType.pi_delivery.ordinal()) {

            //Show Delivery Drop-Off
            location.sortPickupSpotList();
            // The spots are sorted so the label and the picker's indexes agree.
            deliveryDropoffLayout.setVisibility(View.VISIBLE);

            // getDeliveryLocationLabel also colours the text: highlight colour while no spot is
            // chosen, normal text colour once one is.
            String dropOffDescription = getDeliveryLocationLabel();
            deliveryDropoffText.setText(dropOffDescription);

            String pickupSpotDesc = getSelectedPickupSpotDescription();

            // The chosen spot's description shows under its name when it has one.
            if (pickupSpotDesc != null && pickupSpotDesc.length() > 0) {
                deliveryDropoffSubtext.setVisibility(View.VISIBLE);
                deliveryDropoffSubtext.setText(pickupSpotDesc);
            } else {
                deliveryDropoffSubtext.setVisibility(View.GONE);
            }
        } else {
            deliveryDropoffLayout.setVisibility(View.GONE);
        }

        refreshSpecialComment();

        // Accessibility labels are rebuilt last, after all the texts they read have been set.
        labelFooterAccessibility();
    }

    /**
     * Loads the location's icon, drawn plain when orders can be placed now and with an extra
     * ImageTransformation otherwise.
     */
    public final void loadLocationImage() {

        try {

            // Re-reads the user and location so a location-list broadcast can change the icon.
            account = AppMediator.getInstance().getUser();

            location = AppMediator.getInstance().getCurrentLocation();

            //just in case, make sure it doest crash
            if (account != null && location != null && !location.getIconImageUrl().equalsIgnoreCase("")) {
                // load the logo

                if (location.is_currently_takeout_open == 1 && location.test_mode == 0 || location.isTestingWithFreeOrders()
                        || (cart != null && !Utilities.isTodayDate(cart.getTargetDate()) && location.scheduling_orders_days_ahead > 0) ||
                        (location.is_currently_takeout_open == 1 && location.isTestingWithLivePayments() && account.isUserAdmin())) {

                    //open
                    String url = location.getIconImageUrl();

                    // Plain icon when the location is open and not in test mode, tests free
                    // orders, has a future date scheduled, or is open and testing live payments
                    // for an admin; && binds tighter than || in this test.
                    ImageLoader.get().load(url)
                            .transform(new ImageOptions(1, true))
                            .into(locationIcon);
                } else {
                    //closed
                    if (location != null) {
                        String url = location.getIconImageUrl();

                        // Any other case counts as closed and adds ImageTransformation before the
                        // same image options.
                        ImageLoader.get().load(url)
                                .transform(new ImageTransformation())
                                .transform(new ImageOptions(1,true))
                                .into(locationIcon);
                    }
                }
            }

        } catch (Exception ex) {
            // Failures only log the message, leaving the previous icon in place.
            String error = ex.getMessage();
            Utilities.log(error);
        }

    }

    /**
     * Sets the comment row from the order type's instructions and the cart's comment; when any
     * needed value is null the row is left as it was.
     */
    public final void refreshSpecialComment() {
        Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();

        if (currentLocation != null &&
                currentLocation.special_comment_instructions != null &&
                currentLocation.special_comment_instructions_delivery != null &&
                currentLocation.cart != null &&
                currentLocation.cart.special_comment != null &&
                addCommentText != null &&
                addCommentLayout != null) {
            String instructions = currentLocation.special_comment_instructions;
            int required = currentLocation.special_comment_required;

            // Delivery orders read the delivery instructions and delivery required flag.
            if (isDeliveryOrder()) {
                instructions = location.special_comment_instructions_delivery;
                required = location.special_comment_required_delivery;
            }

            // The row shows when there are instructions or a comment is required; otherwise it is
            // hidden even if the cart holds a comment.
            if (instructions != null && (instructions.length() > 0 || required == 1)) {
                // Required with empty instructions falls back to the label "Add Comment".
                if (instructions.length() <= 0) {
                    instructions = "Add Comment";
                }

                // An entered comment replaces the instructions as the row text.
                if (currentLocation.cart.special_comment != null &&
                        currentLocation.cart.special_comment.length() > 0) {
                    instructions = currentLocation.cart.special_comment;
                }

                addCommentText.setText(instructions);

                // Texts longer than 50 characters drop from 16sp to 14sp.
                if (instructions.length() > 50) {
                    addCommentText.setTextSize(14f);
                } else {
                    addCommentText.setTextSize(16f);
                }

                addCommentLayout.setVisibility(View.VISIBLE);
            } else {
                addCommentText.setText("");
                addCommentLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-applies theme styling to the footer icons; the remove icon gets the highlight colour
     * instead.
     */
    public final void refreshIcons() {
        EditTextStyler.styleIcon(disclaimerIcon);
        EditTextStyler.styleIcon(punchRewardIcon);
        punchRewardRemove.setColorFilter(ThemeColors.getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
        EditTextStyler.styleIcon(promoIcon);
        EditTextStyler.styleIcon(campaignIcon);
        EditTextStyler.styleIcon(pointsIcon);
        EditTextStyler.styleIcon(paymentMethodIcon);
        EditTextStyler.styleIcon(tenderMethodIcon);
        EditTextStyler.styleIcon(secondaryTenderIcon);
        EditTextStyler.styleIcon(cashEqSwipesIcon);
        EditTextStyler.styleIcon(addCommentIcon);
        EditTextStyler.styleIcon(deliveryDropoffIcon);
    }

    /**
     * Sets the order type label and icon; a type that is neither pickup nor delivery leaves the
     * icon and sets an empty label.
     */
    public void updateOrderTypeDisplay(int type, boolean shouldRefresh) {
        String orderType = "";
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        // Pickup always reads "Pick up", shown upper-cased as "PICK UP".
        if (type == ApiUrls.PickupType.pi_pickup.ordinal()) {
            pickupDeliveryIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logopickup_small));
            orderType = "Pick up";
        } else if (type == ApiUrls.PickupType.pi_delivery.ordinal()) {
            // Without an override the label reads DELIVERY, as in the order type picker.
            orderType = (location.delivery_descriptive_name_override != null && location.delivery_descriptive_name_override.length() > 0) ? location.delivery_descriptive_name_override : "Delivery";
            pickupDeliveryIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logodelivery_small));
        }

        pickupDeliveryText.setText(orderType.toUpperCase());

        // The spoken label reads, for example, "Order type: PICK UP".
        AccessibilityUtils.setContentDescription(pickupDeliveryText, "Order type: " + Utilities.getTextViewText(pickupDeliveryText));

        // With shouldRefresh the cart is recalculated, since totals can differ by type.
        if (shouldRefresh) {
            reloadCart();
        }
    }

    /**
     * Clears the applied punch reward and recalculates so the reward's credit is removed.
     */
    public void removeReward() {
        Utilities.showErrorToast("Reward Removed");
        cart.redeem_punchid = 0;
        reloadCart();
    }

    // endregion

    // region Calls
    public final void reloadCart() {
        // Recalculates the field location's cart with this activity passed to ServerApi; the
        // result comes back as a calculatecart or calculatecart_FAILED broadcast.
        ServerApi api = new ServerApi(this);
        api.calculateCart(location);
    }

    /**
     * Recalculates the mediator's current location with no context; the tender and swipe dialogs
     * use this one.
     */
    public final void refreshCartData() {
        ServerApi api = new ServerApi(null);
        api.calculateCart(AppMediator.getInstance().getCurrentLocation());
    }

    // endregion

    // region Data Loading
    public final void loadCartItems() {

        //convert to array
        cartItems = new ArrayList<CartItem>();
        // Copies the mediator's cart items into a new list for the adapter, after the cart sets
        // its meal exchange flag from its items.
        boolean earlyExit = false;

        // True when there is no location, cart or item list to copy.
        earlyExit = (AppMediator.getInstance().getCurrentLocation() == null || AppMediator.getInstance().getCurrentLocation().cart == null || AppMediator.getInstance().getCurrentLocation().cart.items == null);

        if (!earlyExit) {
            AppMediator.getInstance().getCurrentLocation().cart.setMealExchangeAppliedFlagFromItems();
        }

        // Missing or empty items leave the screen through onBackPressed, and cartItems stays an
        // empty list.
        if ((earlyExit) || AppMediator.getInstance().getCurrentLocation().cart.items.size() == 0) {
            onBackPressed();
            return;
        }

        List<CartItem> cartTemp = AppMediator.getInstance().getCurrentLocation().cart.items;

        for (int i = 0; i < cartTemp.size(); i++) {
            cartItems.add(cartTemp.get(i));
        }
    }

    /**
     * Rebuilds the tender list from the location's menu and selects the first kept tender when
     * none is stored for this location.
     */
    public final void loadTenders() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (location == null) {
            return;
        }

        // Without a menu the previous tender list is kept.
        Menu2 useMenu = location.menu;

        if (useMenu == null) {
            return;
        }

        List<Tender> tendersOrganized = new ArrayList<Tender>();

        //just assemble a cheaper list
        for (int i = 0; i < useMenu.tenders.size(); i++) {
            Tender aTender = useMenu.tenders.get(i);

            //restrict by location
            if ((aTender.locationid == this.location.locationid || aTender.locationid == 0) && aTender.is_hidden == 0 && aTender.currently_available == 1) {
                // A tender is kept when it belongs to this location or to location 0, is not
                // hidden, is currently available, and has one of the two allowed tender types.
                if (!aTender.qp_tender_type.equals(this.campusTenderType)
                        && !aTender.qp_tender_type.equals(this.alternateTenderType))
                    continue;
                tendersOrganized.add(aTender);

                int locationId = AppMediator.getInstance().getCurrentLocation().locationid;
                int tenderId = AppMediator.getInstance().getSelectedTenderId(locationId);

                // Only when no tender is stored yet does a kept tender become the selection, so a
                // user's earlier choice is not overwritten.
                if(tenderId == 0) {
                    AppMediator.getInstance().setTenderSelection(aTender.ct_id, AppMediator.getInstance().getCurrentLocation().locationid);
                }
            }
        }

        // The kept tenders are copied into a new list in menu order, and that order is what the
        // tender dialog shows.
        tenders = new ArrayList<Tender>();

        for (int i = 0; i < tendersOrganized.size(); i++) {
            tenders.add(tendersOrganized.get(i));
        }

        // Secondary tenders derive from tenders, so they are rebuilt after it.
        refreshSecondaryTenders();

        // Every tender row uses the same meal plan icon.
        tenderMethodIcon.setImageResource(R.drawable.icon_mealplan_2x);
        secondaryTenderIcon.setImageResource(R.drawable.icon_mealplan_2x);
        cashEqSwipesIcon.setImageResource(R.drawable.icon_mealplan_2x);

        refreshTenderSection();
        refreshIcons();
    }

    /**
     * Builds the secondary tender choices from tenders: every tender that is neither
     * cash-equivalent nor meal exchange, then the user's saved cards.
     */
    public final void refreshSecondaryTenders() {

        // With no tender list or location the old secondary list is kept.
        if(tenders == null || location == null) {
            return;
        }

        secondaryTenders = new ArrayList<Tender>();

        for(int i=0; i<tenders.size(); i++) {
            Tender aTender = tenders.get(i);

            if(aTender != null) {
                if(!aTender.isCashEqOrMealEx()) {
                    secondaryTenders.add(aTender);
                }
            }
        }

        // Either flag stops the saved cards from being added, leaving only real tenders.
        if(FeatureFlags.hasFeatureWithKey("FEA_DISABLE_SECONDARY_TENDER_CREDITCARD") ||
                location.hasFeatureWithKey("FEA_LOC_DISABLE_SECONDARY_TENDER_CREDITCARD")) {
            return;
        }

        UserProfile user = AppMediator.getInstance().getUser();

        if(user != null && user.has_creditcard_1 == 1) {
            Tender aTender = new Tender();
            aTender.name = Utilities.getCardType(user.creditcard_1_type) + " ****" + user.creditcard_1_last4;
            // Saved cards get negative ids, -1 for card 1 and -2 for card 2, so they cannot clash
            // with real tender ids; refreshTenderSection builds their labels back from these ids.
            aTender.ct_id = -1;
            aTender.locationid = AppMediator.getInstance().getCurrentLocation().locationid;
            aTender.campusid = user.campusid;

            secondaryTenders.add(aTender);
        }

        if(user != null && user.has_creditcard_2 == 1) {
            Tender aTender = new Tender();
            aTender.name = Utilities.getCardType(user.creditcard_2_type) + " ****" + user.creditcard_2_last4;
            aTender.ct_id = -2;
            aTender.locationid = AppMediator.getInstance().getCurrentLocation().locationid;
            aTender.campusid = user.campusid;

            secondaryTenders.add(aTender);
        }
    }

    /**
     * Draws the tender rows and keeps the cart's swipe and second-tender fields consistent with
     * the selected tender.
     */
    public final void refreshTenderSection() {

        // A card default (payment_method_default above 0) hides all tender rows and clears the
        // second tender share and cash swipes.
        if (AppMediator.getInstance().getUser().payment_method_default > 0) {
            tenderMethodLayout.setVisibility(View.GONE);
            cashEqSwipesLayout.setVisibility(View.GONE);
            secondaryTenderLayout.setVisibility(View.GONE);
            cart.tender2_subtotal = 0;
            cart.cash_eq_swipes = 0;

            return;
        } else if ((AppMediator.getInstance().getUser().payment_method_default == 0) && (AppMediator.getInstance().getUser().has_mealplancard == 0)) {
            // A campus card default without a meal plan card also hides the tender rows.
            tenderMethodLayout.setVisibility(View.GONE);
            cashEqSwipesLayout.setVisibility(View.GONE);
            secondaryTenderLayout.setVisibility(View.GONE);
            return;
        }

        int locationId = AppMediator.getInstance().getCurrentLocation().locationid;
        int tenderId = AppMediator.getInstance().getSelectedTenderId(locationId);

        Tender tender = null;

        // With no stored selection the first tender in the list is shown; an empty list leaves it
        // null.
        if(tenderId == 0) {
            // Tender not set, use first tender in list
            tender = ((tenders.size() > 0) ? tenders.get(0): null);
        } else {
            tender = AppMediator.getInstance().findTenderInMenu(AppMediator.getInstance().getCurrentLocation(), tenderId);
        }

        if (tender != null) {
            tenderMethodText.setText(tender.name);

            // Each swipe-based tender starts at one swipe when its count is zero; any other tender
            // clears swipes and the second tender.
            if (tender.isCashEQ() && cart.cash_eq_swipes == 0) {
                cart.cash_eq_swipes = 1;
                cart.meal_ex_swipes = 0;
            } else if (tender.isMealExchange() && cart.meal_ex_swipes == 0) {
                cart.cash_eq_swipes = 0;
                cart.meal_ex_swipes = 1;
            } else if(!tender.isCashEqOrMealEx()) {
                cart.cash_eq_swipes = 0;
                cart.meal_ex_swipes = 0;
                cart.ct_id2 = 0;
                cart.tender2_subtotal = 0;
            }

            // Amounts are in cents.
            int grandTotal = cart.grand_total;

            if (tender.isCashEQ() && cart.cash_eq_swipes > 0) {
                cashEqSwipesTitle.setText("Number of " + tender.name);
                cashEqSwipesDetails.setText("" + cart.cash_eq_swipes);

                int cashEqTotal = cart.cash_eq_total;
                int gTotal = cart.grand_total;

                // The amount shown for swipes is capped at the grand total: 1500 covered against a
                // 1200 total shows 1200.
                cashEqTotal = (cashEqTotal > gTotal) ? gTotal: cashEqTotal;

                String subText = cashEqTotal > 0 ? Utilities.formatCents(cashEqTotal) : "";

                tenderMethodDetails.setText(subText);
                tenderMethodDetails.setVisibility(View.VISIBLE);
                tenderMethodDetails.setTextColor(ThemeColors.getTextColor());

                // When one swipe's value already covers the grand total there is nothing left to
                // split, so the swipe and secondary rows hide: a value of 800 against a 650 total
                // hides them.
                int swipeRowsVisibility = tender.cash_eq_value >= cart.grand_total ? View.GONE : View.VISIBLE;
                cashEqSwipesLayout.setVisibility(swipeRowsVisibility);
                secondaryTenderLayout.setVisibility(swipeRowsVisibility);
            } else if(tender.isMealExchange()) {
                cashEqSwipesTitle.setText("Number of " + tender.name);
                cashEqSwipesDetails.setText("" + cart.meal_ex_swipes);

                // Meal exchange shows its covered amount in the meal exchange colour and hides the
                // swipe count row.
                String subText = cart.meal_ex_total > 0 ? Utilities.formatCents(cart.meal_ex_total) : "";

                tenderMethodDetails.setText(subText);
                tenderMethodDetails.setVisibility(View.VISIBLE);
                tenderMethodDetails.setTextColor(ThemeColors.getMealExchangeColor());

                cashEqSwipesLayout.setVisibility(View.GONE);
                secondaryTenderLayout.setVisibility(View.GONE);
            } else {
                // Other tenders clear and hide every swipe-related row.
                cashEqSwipesLayout.setVisibility(View.GONE);
                secondaryTenderLayout.setVisibility(View.GONE);
                cashEqSwipesTitle.setText("");
                cashEqSwipesDetails.setText("");

                tenderMethodDetails.setText("");
                tenderMethodDetails.setTextColor(ThemeColors.getTextColor());
                tenderMethodDetails.setVisibility(View.GONE);
            }

            // Default the secondary tender to the first one for cash eq and meal exchange tenders
            if (tender.isCashEqOrMealEx() && cart.ct_id2 == 0 && secondaryTenders.size() > 0) {
                // A swipe-based tender with no second tender defaults to the first secondary
                // choice.
                cart.ct_id2 = secondaryTenders.get(0).ct_id;
            }

            if (tender.isCashEqOrMealEx() && cart.ct_id2 != 0) {
                secondaryTenderLayout.setVisibility(View.VISIBLE);
                Tender secondaryTender = null;

                // Negative ids stand for the user's credit cards
                if(cart.ct_id2 > 0) {
                    // Positive ids are looked up in the menu; negative ids are rebuilt as
                    // saved-card tenders from the account.
                    secondaryTender = AppMediator.getInstance().findTenderInMenu(AppMediator.getInstance().getCurrentLocation(), cart.ct_id2);
                } else if(cart.ct_id2 < 0) {
                    secondaryTender = new Tender();
                    secondaryTender.ct_id = cart.ct_id2;
                    secondaryTender.locationid = AppMediator.getInstance().getCurrentLocation().locationid;
                    secondaryTender.campusid = account.campusid;

                    if(cart.ct_id2 == -1) {
                        secondaryTender.name = Utilities.getCardType(account.creditcard_1_type) + " ****" + account.creditcard_1_last4;
                    } else if(cart.ct_id2 == -2) {
                        secondaryTender.name = Utilities.getCardType(account.creditcard_2_type) + " ****" + account.creditcard_2_last4;
                    }
                }

                if (secondaryTender != null) {
                    secondaryTenderText.setText(secondaryTender.name);
                } else {
                    secondaryTenderText.setText("");
                }
            }

            // The second tender row stays visible only when the second tender pays a positive
            // share, overriding the visibility set earlier in this method.
            if (tender.isCashEqOrMealEx() && cart.tender2_subtotal > 0) {
                secondaryTenderDetails.setText(Utilities.formatCents(cart.tender2_subtotal));
                secondaryTenderDetails.setVisibility(View.VISIBLE);
                secondaryTenderLayout.setVisibility(View.VISIBLE);
            } else {
                secondaryTenderDetails.setText("");
                secondaryTenderDetails.setVisibility(View.GONE);
                secondaryTenderLayout.setVisibility(View.GONE);
            }

            refreshIcons();
        } else {
            // No tender could be resolved, so the row shows a generic label.
            tenderMethodText.setText("Tender Type");
        }
    }

    /**
     * Shows the date row for scheduling locations and labels it with the cart's resolved target
     * date.
     */
    public void refreshDateRow() {

        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (!isSchedulingEnabled()) {
            dateSelectLayout.setVisibility(View.GONE);
            return;
        }

        dateSelectLayout.setVisibility(View.VISIBLE);

        // The index starts at 0 and the label at today's label before the stored date is matched.
        selectedDateIndex = 0;
        String formattedDate = Utilities.getTodayLabel();

        if (location.menu_date_slots.size() > 0) {
            // resolveTargetDate falls back to the slot at selectedDateIndex when the stored date
            // is unknown, so the else branch below is a further fallback to the first slot.
            String resolvedDate = resolveTargetDate();

            if (resolvedDate != null && resolvedDate.length() > 0) {
                formattedDate = findDateSlotDisplay(resolvedDate);
            } else {
                String chosenDate;

                MenuDateSlot firstSlot = location.menu_date_slots.get(selectedDateIndex);
                formattedDate = firstSlot.date_display;
                chosenDate = firstSlot.date_local;

                // The first slot's date is written to the cart so the server calculates for the
                // date shown.
                location.cart.setTargetDate(chosenDate);
            }
        }

        dateSelectText.setText(formattedDate);
        updateDateAccessibility();
    }

    /**
     * Scheduling counts as on when the location accepts orders at least one day ahead.
     */
    public boolean isSchedulingEnabled() {
        Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();

        if (currentLocation != null && currentLocation.scheduling_orders_days_ahead > 0) {
            return true;
        }

        return false;
    }

    /**
     * Without scheduling every order counts as today.
     */
    public boolean isSelectedDateToday() {
        boolean isToday = true;

        if (isSchedulingEnabled()) {
            Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();
            // An index outside the slot list counts as not today; otherwise the slot's UTC date is
            // compared with today.
            isToday = selectedDateIndex < currentLocation.menu_date_slots.size() ? Utilities.isTodayString(currentLocation.menu_date_slots.get(selectedDateIndex).date_utc) : false;
        }

        return isToday;
    }

    /**
     * Shows the cart's banner message as a toast after each calculation when it is not empty.
     */
    public final void showBannerMessage() {

        if (AppMediator.getInstance().getCurrentLocation() != null &&
                AppMediator.getInstance().getCurrentLocation().cart != null &&
                !AppMediator.getInstance().getCurrentLocation().cart.banner_message.equalsIgnoreCase("")) {
            Utilities.showSuccessToast(AppMediator.getInstance().getCurrentLocation().cart.banner_message);
        }
    }

    /**
     * Sets which tender rows show from the payment setup and the selected tender.
     */
    public final void updateTenderVisibility() {

        // Free-item locations show no tender rows at all.
        if (AppMediator.getInstance().getCurrentLocation().hasFeatureWithKey("FEA_LOC_CHECKOUT_FREE_ITEMS_NOPAYMENTDETAILS")) {
            tenderMethodLayout.setVisibility(View.GONE);
            secondaryTenderLayout.setVisibility(View.GONE);
            cashEqSwipesLayout.setVisibility(View.GONE);
            return;
        }

        //only pay with meal plan
        if (AppMediator.getInstance().getUser().payment_method_default == 0 && AppMediator.getInstance().getUser().has_mealplancard == 1) {

            // Only campus card payments with a meal plan card show the tender row; the swipe and
            // secondary rows follow whether the selected tender is swipe-based.
            int tenderId = AppMediator.getInstance().getSelectedTenderId(AppMediator.getInstance().getCurrentLocation().locationid);

            Tender myTender = AppMediator.getInstance().findTenderInMenu(AppMediator.getInstance().getCurrentLocation(), tenderId);

            if (myTender != null && myTender.isCashEqOrMealEx()) {
                secondaryTenderLayout.setVisibility(View.VISIBLE);
                cashEqSwipesLayout.setVisibility(View.VISIBLE);
            } else {
                cashEqSwipesLayout.setVisibility(View.GONE);
                secondaryTenderLayout.setVisibility(View.GONE);
            }

            tenderMethodLayout.setVisibility(View.VISIBLE);

            // Hide the tender layout
            if (FeatureFlags.hasFeatureWithKey("FEA_CHECKOUT_HIDETENDERSELECT_IFONLYONE")) {
                // Under this flag a single tender leaves nothing to choose, so all tender rows
                // hide.
                if (tenders != null && tenders.size() == 1) {
                    tenderMethodLayout.setVisibility(View.GONE);
                    cashEqSwipesLayout.setVisibility(View.GONE);
                    secondaryTenderLayout.setVisibility(View.GONE);
                }
            }
        } else {
            tenderMethodLayout.setVisibility(View.GONE);
            secondaryTenderLayout.setVisibility(View.GONE);
            cashEqSwipesLayout.setVisibility(View.GONE);
        }
    }

    // endregion

    // region Accessibility
    public void applyAccessibilityLabels() {

        // Labels are set only when accessibility is on.
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {
            return;
        }
        //focus on the Action bar when the activity loads
        AccessibilityUtils.requestAccessibilityFocus(toolbarText, this);

        //set toolbar title
        Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();

        if (currentLocation != null && currentLocation.cart != null && currentLocation.cart.items != null) {
            int cartItemsSize = currentLocation.cart.items.size();
            // Example: one item gives "You have 1 item in your cart", three give "3 items".
            String toolbarLabel = "Confirm your order. You have "
                    + cartItemsSize
                    + " " + (cartItemsSize == 1 ? "item" : "items") + " in your cart";

            AccessibilityUtils.setContentDescription(toolbarText, toolbarLabel);
        }

        //hide
        AccessibilityUtils.hideFromAccessibility(pickupInText);
        // The footer and the amount texts are hidden from accessibility because each title's
        // description below already speaks its amount.
        AccessibilityUtils.hideFromAccessibility(footerLayout);

        AccessibilityUtils.setContentDescription(upsellAddButton, "Add this item to your order");

        //hide all these
        AccessibilityUtils.hideFromAccessibility(subtotalText);

        AccessibilityUtils.hideFromAccessibility(mpdiscountText);

        AccessibilityUtils.hideFromAccessibility(creditText);
        AccessibilityUtils.hideFromAccessibility(taxText);
        AccessibilityUtils.hideFromAccessibility(serviceFeeText);
        AccessibilityUtils.hideFromAccessibility(serviceFeeTaxText);
    }

    /**
     * Gives each total's title a spoken label that includes its amount, so screen readers read
     * title and value together.
     */
    public void labelFooterAccessibility() {

        AccessibilityUtils.setContentDescription(pickupMinutesText,
                "Your order will be ready for pickup in approximately " + " " + cart.pickup_time_max + " minutes.");
        // Example: the subtotal title reads "Subtotal $12.00" when those are the two visible
        // texts.
        AccessibilityUtils.setContentDescription(subtotalTitle, Utilities.getTextViewText(subtotalTitle) + " " + Utilities.getTextViewText(subtotalText));
        AccessibilityUtils.setContentDescription(mpDiscountTitle, Utilities.getTextViewText(mpDiscountTitle) + " " + Utilities.getTextViewText(mpdiscountText));
        AccessibilityUtils.setContentDescription(creditTitle, Utilities.getTextViewText(creditTitle) + " " + Utilities.getTextViewText(creditText));
        AccessibilityUtils.setContentDescription(taxTitle, Utilities.getTextViewText(taxTitle) + " " + Utilities.getTextViewText(taxText));
        AccessibilityUtils.setContentDescription(serviceFeeTitleText, Utilities.getTextViewText(serviceFeeTitleText) + " " + Utilities.getTextViewText(serviceFeeText));
        AccessibilityUtils.setContentDescription(serviceFeeTaxTitleText, Utilities.getTextViewText(serviceFeeTaxTitleText) + " " + Utilities.getTextViewText(serviceFeeTaxText));

        AccessibilityUtils.setContentDescription(totalText, Utilities.getTextViewText(totalText));

        //description
        if (deliveryDropoffLayout.getVisibility() == View.VISIBLE) {
            // The drop-off row is labelled only while visible, telling the user whether a spot is
            // chosen.
            String selectedCafeSpot = getDeliveryLocationLabel();
            String dropOffDescription = getSelectedPickupSpotDescription();

            // "drop off" is replaced by the location's delivery name override when it has one.
            String dropoffLabel = "drop off";

            if (location.delivery_descriptive_name_override != null && location.delivery_descriptive_name_override.length() > 0) {
                dropoffLabel = location.delivery_descriptive_name_override;
            }

            String labelDeliveryDropoff = "You have not yet selected a " + dropoffLabel + " location. Double tap to make a selection.";
            // With a chosen spot the label names it and its description.
            if (findSelectedPickupSpotIndex() >= 0) {
                labelDeliveryDropoff = "Currently selected " + dropoffLabel + " is " + selectedCafeSpot + " ; " + dropOffDescription;
            }

            //end description
            AccessibilityUtils.setContentDescription(deliveryDropoffLayout, labelDeliveryDropoff);
        }
    }

    /**
     * Returns the mediator's targetDate. If that does not match a slot, the slot at
     * selectedDateIndex is written to the cart, and targetDate is read again after that call.
     * Needs at least one date slot.
     */
    public String resolveTargetDate() {

        String storedDate = AppMediator.getInstance().targetDate;
        // A match also moves selectedDateIndex to that slot.
        String display = findDateSlotDisplay(storedDate);
        String resolvedDate = storedDate;

        // An empty display means the stored date matches no slot.
        if (display.isEmpty()) {
            Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();

            MenuDateSlot currentSlot = currentLocation.menu_date_slots.get(selectedDateIndex);
            currentLocation.cart.setTargetDate(currentSlot.date_local);

            resolvedDate = AppMediator.getInstance().targetDate;
        }

        return resolvedDate;
    }

    /**
     * Finds the display text of the first slot whose local date matches, ignoring case, and moves
     * selectedDateIndex to it.
     */
    public String findDateSlotDisplay(String targetDate) {
        String display = "";
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        // Without slots the empty string is returned and the index is left unchanged.
        if (location == null || location.menu_date_slots == null || location.menu_date_slots.size() == 0) {
            return display;
        }

        boolean found = false;

        for (int i = 0; i < location.menu_date_slots.size() && !found; i++) {
            MenuDateSlot current = location.menu_date_slots.get(i);

            // A null target date matches no slot, so it also yields the empty string.
            if (current.date_local.equalsIgnoreCase(targetDate)) {
                display = current.date_display;
                selectedDateIndex = i;
                found = true;
            }
        }

        return display;
    }

    /**
     * Hides the pickup-time circle under the one-slot flag when the location has one slot or none,
     * or always under the hide-estimate flag.
     */
    public void updatePickupTimeVisibility() {
        // Uses the location held in the field and does nothing until the circle view and time
        // slots exist.
        if (location != null && location.menu_time_slots != null && pickupHalfCircleLayout != null) {

            if ((location.hasFeatureWithKey("FEA_LOC_HIDE_TIME_IF_ONE_SLOT")
                    && location.menu_time_slots.size() <= 1) ||
                    location.hasFeatureWithKey("FEA_LOC_HIDE_PICKUP_TIME_ESTIMATE")) {
                pickupHalfCircleLayout.setVisibility(View.GONE);
            } else {
                pickupHalfCircleLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // endregion

    /**
     * Occurs when the back button is pressed
     */
    @Override
    public void onBackPressed() {

        // Screens opened for a reorder empty the cart on back.
        if(clearCartOnBack) {
            Location2 currentLocation = AppMediator.getInstance().getCurrentLocation();

            if(currentLocation != null && currentLocation.cart != null) {
                currentLocation.cart.clearCart();
            }
        }

        // The button text is read before leaving to see whether the last calculation failed.
        String buttonText = Utilities.getButtonText(payButton);

        // After a failed calculation, going back resends the cart through calculateCart without a
        // context.
        if ((buttonText).equals(tryAgainLabel)) {
            ServerApi api = new ServerApi(null);
            api.calculateCart(AppMediator.getInstance().getCurrentLocation());
        }

        // finish follows super.onBackPressed and the slide-right animation plays on the way out.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Haptic feedback on the main layout; any exception is ignored.
     */
    public final void vibrate() {

        try {
            RelativeLayout mainParentRelativeLayout = (RelativeLayout) findViewById(R.id.mainParentRelativeLayout);
            Utilities.performHapticFeedback(this, mainParentRelativeLayout);
        } catch (Exception ex) {
        }
    }

    /**
     * Gets the selected spot index from the location
     *
     * @return -1 if no location/spots available
     * index from list otherwise
     */
    public int findSelectedPickupSpotIndex() {
        // Returns the position of the spot whose id equals the cart's pickupspotid, stopping at
        // the first match, or -1 when none matches.
        if (location == null || location.pickup_spots == null) {
            return -1;
        }

        int foundIndex = -1;
        boolean foundSpot = false;

        for (int i = 0; i < location.pickup_spots.size() && !foundSpot; i++) {
            if (location.pickup_spots.get(i).pickupspotid == location.cart.pickupspotid) {
                foundSpot = true;
                foundIndex = i;
            }
        }

        return foundIndex;
    }

    /**
     * Gets a label for the text view for the picker and receipt
     *
     * @return The delivery string that should be shown
     */
    public String getDeliveryLocationLabel() {

        // Starts with a prompt such as "Select Location for Delivery", using the location's
        // override word when it has one.
        String dropOffDescription = "Select Location for Delivery";
        if (location.delivery_descriptive_name_override != null &&
                location.delivery_descriptive_name_override.length() > 0) {
            dropOffDescription = "Select Location for " + location.delivery_descriptive_name_override;
        }


        int index = findSelectedPickupSpotIndex();
        // A chosen spot replaces the prompt with its name.
        if (index >= 0) {
            dropOffDescription = location.pickup_spots.get(index).name;

            if (deliveryDropoffText != null) {
                deliveryDropoffText.setTextColor(ThemeColors.getTextColor());
            }
        } else {
            // No spot chosen: the prompt is drawn in the highlight colour.
            if (deliveryDropoffText != null) {
                deliveryDropoffText.setTextColor(ThemeColors.getHighlightColor());
            }
        }


        return dropOffDescription;
    }

    /**
     * Returns the chosen spot's description, or null when no spot is chosen.
     */
    public String getSelectedPickupSpotDescription() {
        int index = findSelectedPickupSpotIndex();
        String desc = null;

        if (index >= 0) {
            desc = location.pickup_spots.get(index).description;
        }

        return desc;
    }

    /**
     * Returns to the home screen and marks the return in the mediator.
     */
    public void goHome() {

        AppMediator.getInstance().returningHome = true;
        Intent myIntent = new Intent(getApplicationContext(), HomeActivity.class);

        //remove and replace
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_CLEAR_TOP clears the screens above an existing home screen in the back
        // stack.
        startActivity(myIntent);
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
    }


    /**
     * Runs the pay checks in order, each stopping with a message or a screen, then builds and
     * shows the confirmation dialog whose confirm button submits the order.
     */
    public final void submitCheckout() {

        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (location == null || location.cart == null) {
            return;
        }

        // The pay click is tracked before any check, so failed attempts are counted too.
        String eventName = Analytics2.CHECKOUT_PAY_CLICKED;
        String eventPayload = "";
        int trackType = Analytics2.AnalyticsEvent.tr_location.ordinal();

        int locationid = location.locationid;
        int reorderid = (int) location.cart.reorderid;
        int cartTotal = location.cart.grand_total;
        int timeMax = location.cart.pickup_time_max;

        ScreenTracker.add(eventName, trackType, locationid, eventPayload, reorderid, cartTotal, timeMax, 0);

        // A cart not yet calculated is recalculated instead of paid; the user taps again once
        // totals arrive.
        if (cart == null || (cart.pickup_time_min == 0 && cart.pickup_time_max == 0)) {
            ServerApi asyncApi = new ServerApi(null);
            asyncApi.calculateCart(location);

            return;
        }

        // User and campus are re-read since a payment screen may have changed them.
        account = AppMediator.getInstance().getUser();
        campus = AppMediator.getInstance().getCampus();

        //validate network is up
        if (!ServerApi.isNetworkAvailable()) {
            return;
        }

        //validate
        if (account == null) {
            return;
        }

        //validate
        if (!account.isPhoneVerified()) {
            // Both phone and email must be verified before ordering.
            Utilities.showShortSuccessToast("Please verify your phone number before ordering.");
            return;
        }

        //validate
        if (!account.isEmailVerified()) {
            Utilities.showShortSuccessToast("Please verify your email address before ordering.");
            return;
        }

        Location2 currentLocation=AppMediator.getInstance().getCurrentLocation();
        // Without a location a refresh of the campus locations is requested.
        if(currentLocation==null) {
            Utilities.showErrorToast("Not currently accepting mobile orders.");
            //just update the current location
            ServerApi api=new ServerApi(null);
            api.getCampusLocations();
            return;
        }

        //force pickup spotid selection
        if(currentLocation.delivery >= ApiUrls.PickupType.pi_delivery.ordinal() &&
                AppMediator.getInstance().getPickupType() == ApiUrls.PickupType.pi_delivery.ordinal() &&
                currentLocation.cart.pickupspotid == 0) {
            // Delivery orders need a drop-off spot, so the spot list opens instead.
            showPickupSpotPicker();
            return;
        }

        Cafeteria chosenCafeteria = LocationRepository.getCafeteria(currentLocation.cafeteriaid);
        int orderType = AppMediator.getInstance().getPickupType();

        // Order of checks: ordering disabled blocks everyone, admins testing free orders skip the
        // hours checks, test mode blocks other users, and hours are checked only for today or for
        // locations without scheduling.
        if (currentLocation.is_ordering_disabled == 1 || (chosenCafeteria == null || chosenCafeteria.is_ordering_disabled == 1)) {
            Utilities.showErrorToast("Mobile ordering is not allowed at this location.");
            return;
        } else if (currentLocation.isTestingWithFreeOrders() && account.isUserAdmin()) {
            // admins testing free orders skip the open hours checks
        } else if (currentLocation.test_mode == 1 && !account.isUserAdmin()) {
            // Each closed-state failure also requests fresh campus locations so the screen's data
            // can catch up.
            Utilities.showErrorToast(currentLocation.name + " is closed for training.");
            //just update the current location
            ServerApi api=new ServerApi(null);
            api.getCampusLocations();
            return;
        } else if((cart == null || Utilities.isTodayDate(cart.getTargetDate()) || this.location.scheduling_orders_days_ahead <= 0)){
            //takeout
            if (orderType == ApiUrls.PickupType.pi_pickup.ordinal()) {
                // Open and close both at "00:00:00" mean closed all day; locations whose delivery
                // value is 1 say pickup in particular is closed.
                if (currentLocation.takeout_open_time.equalsIgnoreCase("00:00:00") && currentLocation.takeout_close_time.equalsIgnoreCase("00:00:00")) {
                    String message = (currentLocation.delivery == 1)? "Pickup is Closed Today." : "Closed Today.";
                    Utilities.showErrorToast(message);

                    ServerApi api=new ServerApi(null);
                    api.getCampusLocations();
                    return;
                }

                // An hours status of -1 means closed for the rest of the day.
                if (currentLocation.takeout_status_hours == -1) {
                    String message = (currentLocation.delivery == 1)? "Pickup is Now Closed." : "Now Closed.";
                    Utilities.showErrorToast(message);

                    ServerApi api=new ServerApi(null);
                    api.getCampusLocations();
                    return;
                }

                // Checked-in locations that allow scheduling, with an hours status of 0 or 1,
                // accept the order even when not open right now.
                boolean isScheduledOpen = ((currentLocation.takeout_status_checkin == 1) && (currentLocation.allow_scheduling_orders == 1) &&
                        (currentLocation.takeout_status_hours == 0 || currentLocation.takeout_status_hours == 1));

                if (!isScheduledOpen) {
                    // Admins testing live payments get their own message when the location is
                    // closed.
                    if (currentLocation.is_currently_takeout_open == 0 && currentLocation.isTestingWithLivePayments() && account.isUserAdmin()) {
                        Utilities.showErrorToast("Not currently accepting beta orders.");

                        // Update cafeteria with getCampusLocations on failure
                        ServerApi api=new ServerApi(null);
                        api.getCampusLocations();
                        return;
                    }

                    //check if it is allowed to pay
                    if (currentLocation.is_currently_takeout_open == 0) {
                        Utilities.showErrorToast("Not currently accepting mobile orders.");

                        // Update cafeteria with getCampusLocations on failure
                        ServerApi api=new ServerApi(null);
                        api.getCampusLocations();
                        return;
                    }
                }
            } else if (orderType == ApiUrls.PickupType.pi_delivery.ordinal()) {
                // Delivery orders run the same checks against the delivery hours and statuses.
                if (currentLocation.delivery_open_time.equalsIgnoreCase("00:00:00") &&
                        currentLocation.delivery_close_time.equalsIgnoreCase("00:00:00")) {
                    Utilities.showErrorToast("Closed today.");

                    // Update cafeteria with getCampusLocations on failure
                    ServerApi api=new ServerApi(null);
                    api.getCampusLocations();
                    return;
                }

                if (currentLocation.delivery_status_hours == -1) {
                    Utilities.showErrorToast("Now closed.");

                    // Update cafeteria with getCampusLocations on failure
                    ServerApi api=new ServerApi(null);
                    api.getCampusLocations();
                    return;
                }

                boolean isScheduledOpen = ((currentLocation.delivery_status_checkin == 1) && (currentLocation.allow_scheduling_orders == 1) &&
                        (currentLocation.delivery_status_hours == 0 || currentLocation.delivery_status_hours == 1));

                if (!isScheduledOpen) {
                    if (currentLocation.is_currently_delivery_open == 0 && currentLocation.isTestingWithLivePayments() && account.isUserAdmin()) {
                        Utilities.showErrorToast("Not currently accepting beta orders.");

                        // Update cafeteria with getCampusLocations on failure
                        ServerApi api=new ServerApi(null);
                        api.getCampusLocations();

                        return;
                    }

                    //check if it is allowed to pay
                    if (currentLocation.is_currently_delivery_open == 0) {
                        Utilities.showErrorToast("Not currently accepting delivery orders.");

                        // Update cafeteria with getCampusLocations on failure
                        ServerApi api=new ServerApi(null);
                        api.getCampusLocations();

                        return;
                    }
                }
            }
        }

        // The campus minimum subtotal is enforced only outside test mode: a 500 cent minimum
        // blocks a 450 cent subtotal.
        if (currentLocation.test_mode == 0) {
            int minimumOrderAmount = campus.minimum_order_amount;

            if (minimumOrderAmount > 0 && cart.subtotal < minimumOrderAmount) {
                Utilities.showErrorToast("Sorry, the minimum subtotal amount is " + Utilities.formatCents(campus.minimum_order_amount) + ".  Please add another item to your cart.");
                return;
            }
        }

        // Users with no payment method at all are sent to add one, except at free-item locations.
        if (account.has_mealplancard == 0 && account.has_creditcard_1 == 0 && account.has_creditcard_2 == 0 &&
                !location.hasFeatureWithKey("FEA_LOC_CHECKOUT_FREE_ITEMS_NOPAYMENTDETAILS")) {
            Utilities.showShortSuccessToast("Please add a payment method before making a purchase.");
            openPaymentMethods();
            return;
        }


        //double check if any required boxes don't have selections
        if (location.checkout_select_boxes != null &&
                location.checkout_select_boxes.size() > 0 &&
                location.cart.checkout_select_choices != null) {

            // Each required box is validated against the cart's choices; the first error is shown
            // and that box's dialog opens.
            for (CheckoutSelectBox aBox : location.checkout_select_boxes) {
                if (aBox.is_required == 1) {
                    String error = aBox.validateBoxRules(location.cart.checkout_select_choices, true);

                    if (error.length() > 0) {
                        Utilities.showErrorToast(error);
                        showChoiceBoxDialog(aBox.boxid);

                        return;
                    }
                }
            }
        }

        // Comment rules are checked against special_comment_required here for every type but
        // delivery, and again per order type below; delivery has its own flag. A null
        // special_comment never triggers the prompt, only an empty one does.
        if(!isDeliveryOrder() && location.special_comment_required == 1 && location.cart.special_comment != null && location.cart.special_comment.length() == 0) {
            showCommentDialog();
            return;
        }

        // The checkout event is logged only once these checks have passed.
        Analytics.logEvent("clicked_checkout", AppMediator.getInstance().getCurrentLocation().cart.grand_total, null,  this);

        // Don't allow user to proceed if meal plan payments are not allowed
        if (account.payment_method_default == 0 &&
                (AppMediator.getInstance().getCurrentCafeteria().mealplan_payments_allowed == 0 ||
                        this.location.mealplan_payments_allowed == 0 ||
                        campus.mealplan_payments_allowed == 0)) {

            // Campus card payment is blocked when the cafeteria, the location or the campus
            // disallows meal plan payments.
            Utilities.showErrorToast("This location does not allow campus card payments.");
            return;
        }

        // Don't allow user to proceed if creditcard payment is not allowed
        if ((account.payment_method_default == 1 || account.payment_method_default == 2) &&
                (AppMediator.getInstance().getCurrentCafeteria().creditcard_payments_allowed == 0 ||
                        this.location.creditcard_payments_allowed == 0 ||
                        campus.creditcard_payments_allowed == 0)) {

            // Card payment (default 1 or 2) is blocked when any of the three disallows credit
            // cards.
            Utilities.showErrorToast("This location does not allow credit card payments.");
            return;

        }

        // Force entry of special comments when required
        if(isPickupOrder() && location.special_comment_required == 1 && location.cart.special_comment != null && location.cart.special_comment.length() == 0) {
            showCommentDialog();
            return;
        }

        // Force entry of special comments when required
        if(isDeliveryOrder() && location.special_comment_required_delivery == 1 && location.cart.special_comment != null && location.cart.special_comment.length() == 0) {
            showCommentDialog();
            return;
        }


        // The confirmation text starts as "<Pick up or Ready> in <minutes> minutes at <place>."
        // and is then replaced for hidden estimates, premade orders and chosen times.
        String titleText = "CONFIRM";

        String ready = "Pick up";

        if (location.hasFeatureWithKey("FEA_LOC_CHECKOUT_REPLACE_PICKUP_WITH_READY") ||
                location.isVirtualQueue() ||
                AppMediator.getInstance().getPickupType() == ApiUrls.PickupType.pi_delivery.ordinal()) {
            ready = "Ready";
        }

        // Holds the date part for future scheduled orders, for example " on Friday \n".
        String fullDateInfo = "";

        if (isSchedulingEnabled() && !Utilities.isTodayDate(cart.getTargetDate())) {
            //set the DAY ORDER
            String currentDisplay = MenuDateSlot.getDateSlotDisplayFromDateString(location, cart.getTargetDate());

            if (currentDisplay.equalsIgnoreCase("TODAY")) {
                fullDateInfo = "Today  \n";
            } else {
                // A display text that matches no slot adds no date part.
                fullDateInfo = currentDisplay.length() != 0 ? (" on " + currentDisplay + " \n") : "";
            }
        }

        String cafeLocation = chosenCafeteria.getName();

        //handle replace if delivery
        if (location.delivery >= ApiUrls.PickupType.pi_delivery.ordinal() &&
                AppMediator.getInstance().getPickupType() == ApiUrls.PickupType.pi_delivery.ordinal() &&
                location.cart.pickupspotid > 0) {
            // Delivery orders with a chosen spot name the spot as the place instead of the
            // cafeteria.
            cafeLocation = getDeliveryLocationLabel();
            if (cafeLocation.length() == 0) {
                cafeLocation = chosenCafeteria.getName();
            }
        }

        String confirmText = ready + " in " + location.cart.pickup_time_max + " minutes at " + cafeLocation + ".";


        // Hidden estimates drop the minutes: "Pick up at Cafe A."
        if (location.hasFeatureWithKey("FEA_LOC_HIDE_PICKUP_TIME_ESTIMATE") || (location.hasFeatureWithKey("FEA_LOC_HIDE_TIME_IF_ONE_SLOT") && location.menu_time_slots.size() <= 1)) {
            confirmText = ready + " at " + cafeLocation + ".";
        } else if (location.hasFeatureWithKey("FEA_LOC_ALL_PREMADE_NO_PREPTIME") && location.cart.pickup_time_max == 1 && location.cart.pickup_time_min == 1) {
            confirmText = ready + " now at " + cafeLocation + ".";
        } else if (location.cart != null && location.cart.getTargetTime() != null && location.cart.getTargetTime().length() > 0) {
            // A chosen time with a date part reads, for example, "Pick up on Friday \nat 12:30 PM
            // at Cafe A".
            String timeLocal = Utilities.formatTimeOfDay(location.cart.getTargetTime());
            confirmText = ready + fullDateInfo + (fullDateInfo.length() > 0 ? "at " : " at ") + timeLocal + " at " + cafeLocation;
        }

        // Append the tender name for payment method selected
        if (!location.hasFeatureWithKey("FEA_LOC_HIDE_TENDER_NAME_IN_PAYMENT_CONFIRM")) {
            // Unless hidden by the flag, the tender name or card type is appended as "Paying with
            // ...".
            int tenderId = AppMediator.getInstance().getSelectedTenderId(AppMediator.getInstance().getCurrentLocation().locationid);
            Tender selectedTender = AppMediator.getInstance().findTenderInMenu(AppMediator.getInstance().getCurrentLocation(), tenderId);

            String tenderName = "";

            if (account.payment_method_default == 0 && selectedTender != null) {
                tenderName = selectedTender.name;
            } else if ((account.payment_method_default == 1 || account.payment_method_default == 2) &&
                    location.cart.grand_total > 0) {
                // Card names appear only when there is an amount to charge.
                String ccType = account.creditcard_1_type;

                if (account.payment_method_default == 2) {
                    ccType = account.creditcard_2_type;
                }

                tenderName = Utilities.getCardType(ccType);
            }

            if (tenderName != null && tenderName.length() > 0) {
                confirmText += "\n\nPaying with " + tenderName + ".";
            }
        }


        // The confirm button reads "Pay", or "Confirm" for a zero total, unless the location sets
        // its own title.
        String btnOkText = "Pay";

        if (location.cart != null && location.cart.grand_total == 0) {
            btnOkText = "Confirm";
        }

        String btnCancelText = "Cancel";

        if (location.checkout_pay_button_title != null &&
                location.checkout_pay_button_title.length() > 0) {
            btnOkText = location.checkout_pay_button_title;
        }

        // The location's own confirm text replaces everything above, including the tender line.
        if (location.checkout_pay_confirm_text != null &&
                location.checkout_pay_confirm_text.length() > 0) {
            confirmText = location.checkout_pay_confirm_text;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleText).setMessage(confirmText);

        // Confirming tracks the event and starts openOrderProcess, which opens the processing
        // screen and submits the order.
        builder.setPositiveButton(btnOkText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String eventName = Analytics2.CHECKOUT_CONFIRMED;

                String eventPayload = "";
                int trackType = Analytics2.AnalyticsEvent.tr_location.ordinal();

                Location2 location = AppMediator.getInstance().getCurrentLocation();

                int locationid = location.locationid;
                int reorderid = (int) location.cart.reorderid;
                int cartTotal = location.cart.grand_total;
                int timeMax = location.cart.pickup_time_max;

                ScreenTracker.add(eventName, trackType, locationid, eventPayload, reorderid, cartTotal, timeMax, 0);

                openOrderProcess();
            }
        });

        // Cancelling only tracks the event and closes the dialog, leaving the cart as it is.
        builder.setNegativeButton(btnCancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String eventName = Analytics2.CHECKOUT_CANCELLED;
                String eventPayload = "";

                int trackType = Analytics2.AnalyticsEvent.tr_location.ordinal();

                Location2 location = AppMediator.getInstance().getCurrentLocation();

                int locationid = location.locationid;
                int reorderid = (int) location.cart.reorderid;
                int cartTotal = location.cart.grand_total;
                int timeMax = location.cart.pickup_time_max;

                ScreenTracker.add(eventName, trackType, locationid, eventPayload, reorderid, cartTotal, timeMax, 0);

                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        final AlertDialog dialog = builder.create();

        // Buttons are tinted once shown, since they exist only after show.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeColors.getAccentColor());
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeColors.getSecondaryColor());
            }
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    /**
     * The order type is compared with the delivery ordinal held in the mediator.
     */
    public boolean isDeliveryOrder() {
        return AppMediator.getInstance().getPickupType() == ApiUrls.PickupType.pi_delivery.ordinal();
    }

    /**
     * A type that is neither pickup nor delivery makes both checks false, and submitCheckout's
     * first comment check covers that case.
     */
    public boolean isPickupOrder() {
        return AppMediator.getInstance().getPickupType() == ApiUrls.PickupType.pi_pickup.ordinal();
    }

    /**
     * Rewrites the label of every choice-box row from the cart's selections, whatever box id is
     * passed.
     */
    public final void refreshChoiceBoxLabels(long aBoxId) {

        //Check if it is empty, then return
        if(this.choiceBoxViews == null) {
            return;
        }

        //Check through the views finding the one with the box

        for(int i=0; i<choiceBoxViews.size(); i++) {

            View rowView = choiceBoxViews.get(i);
            // Every row carries its box id as a Long tag set in onCreate.
            long boxId = (Long) rowView.getTag();
            CheckoutSelectBox aBox = CheckoutSelectBox.getBoxFromID(boxId, this.location.checkout_select_boxes);

            if(aBox != null) {
                TextView commentTextView = (TextView) rowView.findViewById(R.id.choiceBoxCommentTextView);

                if(commentTextView != null) {
                    // The label is rebuilt from the cart's current selections for that box.
                    commentTextView.setText(aBox.getCheckoutDisplayStringBasedOnSelections(cart.checkout_select_choices));
                }
            }
        }
    }
}
