/*
 * Shows the receipt for one order. onCreate reads the current order and user from AppMediator and
 * finishes at once if either is missing or the order's campus differs from the profile's. It then
 * sets up the toolbar title, an optional QR code header, the email link and the rate button.
 * onResume calls buildReceiptRows, which turns the order, its Location2, Cafeteria and Campus into
 * a flat list of ReceiptRow objects for a ReceiptAdapter. Three local broadcast receivers are
 * registered in onCreate, removed in onPause and registered again in onResume; one of them swaps
 * in a fresher copy of the order and rebuilds the rows.
 */
package menu.quor.more.receipts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import menu.quor.more.rateorder.RateOrderActivity;

import garteto.Analytics2;
import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.BarcodeImageType;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Campus;
import garteto.Cafeteria;
import garteto.FeatureFlags;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.Order;
import garteto.OptionValue;
import garteto.OrderItem;
import garteto.OrderItemOption;
import garteto.QrCodeBuilder;
import garteto.QrErrorCorrectionLevel;
import garteto.ReceiptAdapter;
import garteto.ReceiptRow;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.Tender;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

/**
 * Public fields are view references or receipt state, filled in by onCreate and buildReceiptRows.
 */
public class ReceiptsIndividualActivity extends BaseActivity {

    /**
     * Rebuilt as a new list on each buildReceiptRows call, which ends by creating a ReceiptAdapter
     * over it.
     */
    public ArrayList<ReceiptRow> receiptRows;
    public LinearLayout headerLayout;
    public LinearLayout emailLayout;
    public ImageView qrCodeImageView;
    public Button rateButton;
    public ListView listView;
    public ReceiptAdapter receiptAdapter;
    public TextView toolbarTextView;

    /**
     * Pixel edge of the square QR bitmap on screens denser than DENSITY_XHIGH; barcodeSizeLow is
     * used at or below that density.
     */
    public int barcodeSizeHigh = 1000;
    public int barcodeSizeLow = 500;

    /**
     * Listens for the "emailorderreceipt" action and only confirms with a toast; the intent's
     * extras are not read.
     */
    public final BroadcastReceiver emailSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mSendEmailReceiptListener  activity");
            Utilities.showShortSuccessToast("This receipt has been emailed to you.");
        }
    };

    public final BroadcastReceiver emailFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mSendEmailReceiptFailedListener  activity");
            String errorMessage = intent.getStringExtra("message");
            // An absent or empty "message" extra produces no toast at all.
            if (errorMessage != null && !errorMessage.equalsIgnoreCase("")) Utilities.showErrorToast(errorMessage);
        }
    };

    /**
     * Shared by the email link and the rate button. A tap on either sets it, and a runnable posted
     * on the tapped view clears it one second later, so tapping email and then rate within that
     * second ignores the rate tap.
     */
    public boolean actionInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_receipts_individual);

        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        toolbarTextView = findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTextView);

        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        // Everything below needs both objects; finish plus return stops setup before any view is
        // bound or receiver registered.
        if(AppMediator.getInstance().getCurrentOrder() == null || AppMediator.getInstance().getUser() == null) {
            finish();
            return;
        }

        Order currentOrder = AppMediator.getInstance().getCurrentOrder();
        UserProfile profile = AppMediator.getInstance().getUser();

        // Receipts are shown only when the order's campus matches the signed-in profile's campus.
        if(currentOrder.campusid != profile.campusid) {
            Utilities.showErrorToast("Sorry, only receipts for the current campus can be shown.");
            finish();
            return;
        }

        emailLayout = findViewById(R.id.emailReceiptLinearLayout);
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(actionInProgress) return;

                actionInProgress = true;
                triggerEmailReceipt();
                // The flag is cleared on a timer, not when the email request finishes.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionInProgress = false;
                    }
                }, 1000);
            }
        });

        ImageView emailIcon = findViewById(R.id.emailReceiptIcon);
        emailIcon.setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        listView = findViewById(R.id.list);
        // Doubling the platform scroll friction makes flings on the receipt list stop sooner.
        listView.setFriction(ViewConfiguration.getScrollFriction() * 2.0F);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated against listView for layout params but not attached; it is added as a list
        // header further down.
        headerLayout = (LinearLayout) inflater.inflate(R.layout.content_receipts_individual_header, listView, false);

        qrCodeImageView = headerLayout.findViewById(R.id.qrcodeImageView);

        // Titles the toolbar and decides whether the QR code is shown, reading the order from
        // AppMediator on each access.
        if(AppMediator.getInstance().getUser() != null && AppMediator.getInstance().getCurrentOrder() != null) {
            Location2 location = LocationRepository.getLocation(AppMediator.getInstance().getCurrentOrder().locationid);
            boolean shouldHideReceiptBarcode = false;

            // Test status wins over refund status, and a refunded order with swipe_refund_owed 1
            // reads as contact-for-refund instead of refunded; buildReceiptRows uses the same
            // order of checks.
            String statusSuffix = "";
            if(AppMediator.getInstance().getCurrentOrder().test_order == 1) {
                statusSuffix = " (Test)";
            }
            else if(AppMediator.getInstance().getCurrentOrder().isrefunded == 1 && AppMediator.getInstance().getCurrentOrder().swipe_refund_owed == 1) {
                statusSuffix = " (Contact For Refund)";
            }
            else if(AppMediator.getInstance().getCurrentOrder().isrefunded == 1) {
                statusSuffix = " (Refunded)";
            }

            // FEA_LOC_HIDE_RECEIPT_BARCODE hides the code outright, and
            // FEA_LOC_HIDE_RECEIPT_BARCODE_WHEN_COMPLETE hides it once iscomplete is 1. An unknown
            // location leaves the flag false, but the code is still hidden below.
            if(location != null) {
                if(location.hasFeatureWithKey("FEA_LOC_HIDE_RECEIPT_BARCODE") ||
                        (location.hasFeatureWithKey("FEA_LOC_HIDE_RECEIPT_BARCODE_WHEN_COMPLETE") && currentOrder.iscomplete == 1)) {
                    shouldHideReceiptBarcode = true;
                }
            }


            // Example: order number string "123" on a refunded order gives "#123 (Refunded)",
            // shown as "#123 (REFUNDED)". Without a location, or with the barcode hidden, the
            // title is "RECEIPT" plus the suffix, with no order number.
            if(location != null && !shouldHideReceiptBarcode) {
                String orderNumberString = AppMediator.getInstance().getCurrentOrder().getOrderNumberString();
                String headerText = "#" + orderNumberString + statusSuffix;
                toolbarTextView.setText(headerText.toUpperCase());
                // The description is built from the uppercased text read back from the view.
                AccessibilityUtils.setContentDescription(toolbarTextView, "Receipt for order " + Utilities.getTextViewText(toolbarTextView));
            }
            else {
                String headerText = "RECEIPT" + statusSuffix;
                toolbarTextView.setText(headerText.toUpperCase());
            }

            // Read here but used only when the QR code is drawn.
            final String barcodeToken = AppMediator.getInstance().getCurrentOrder().barcode_token;

            // Same condition as the title choice, so the order number appears in the toolbar
            // exactly when the QR code is shown.
            if(location != null && !shouldHideReceiptBarcode) {
                int barcodeSize = barcodeSizeHigh;
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int displaydensity = displayMetrics.densityDpi;
                // DENSITY_XHIGH is 320 dpi. A 320 dpi screen gets a 500 by 500 bitmap, and a 480
                // dpi screen gets 1000 by 1000.
                if(displaydensity <= DisplayMetrics.DENSITY_XHIGH) {
                    barcodeSize = barcodeSizeLow;
                }

                // Encodes the order's barcode_token as a square bitmap with error correction level
                // M.
                Bitmap bitmap = QrCodeBuilder.fromText(barcodeToken).format(BarcodeImageType.GIF).size(barcodeSize, barcodeSize).errorCorrection(QrErrorCorrectionLevel.M).toBitmap();
                qrCodeImageView.setImageBitmap(bitmap);
                qrCodeImageView.setVisibility(View.VISIBLE);

                AccessibilityUtils.setContentDescription(qrCodeImageView, "You receipt QR Code. Scan where applicable");
            }
            else {
                // GONE rather than INVISIBLE, so the header reserves no space for the code.
                qrCodeImageView.setVisibility(View.GONE);
            }
        }


        // Passing false for isSelectable keeps the header out of item selection; the adapter
        // itself is attached later by buildReceiptRows, run from onResume.
        listView.addHeaderView(headerLayout, null, false);

        rateButton = findViewById(R.id.rateButton);
        ThemeColors.styleButton(rateButton);

        // With points on and a positive rate-order bonus, the label names the bonus; for example,
        // 25 gives "RATE & EARN 25 POINTS". Otherwise it reads "RATE RESERVATION" for virtual
        // queue orders and "RATE ORDER" for the rest.
        if (Campus.isPointsEnabled() && profile.points_rateorder_bonus > 0) {
            rateButton.setText("RATE & EARN " + profile.points_rateorder_bonus + " POINTS");
        }
        else {
            String buttonText = "RATE ORDER";
            if(currentOrder.isVirtualQueue()) buttonText = "RATE RESERVATION";
            rateButton.setText(buttonText);
        }

        // The button shows only for a complete, unrefunded order with asap 1 and a non-null but
        // empty rating_datetime; a location feature or a global feature flag can still hide it
        // afterwards.
        if(currentOrder.rating_datetime != null && currentOrder.rating_datetime.length() == 0 && currentOrder.iscomplete == 1 && currentOrder.isrefunded == 0 && currentOrder.asap == 1) {
            rateButton.setVisibility(View.VISIBLE);

            Location2 location = LocationRepository.getLocation(currentOrder.locationid);

            if((location != null && location.hasFeatureWithKey("FEA_LOC_DISABLE_RATE_ORDER")) || FeatureFlags.hasFeatureWithKey("FEA_DISABLE_RATE_ORDER")) {
                rateButton.setVisibility(View.GONE);
            }
        }
        else {
            rateButton.setVisibility(View.GONE);
        }

        // Same one-second guard as the email link, using the same flag.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(actionInProgress) return;

                actionInProgress = true;
                triggerRateOrder();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionInProgress = false;
                    }
                }, 1000);
            }
        });

        // These are registered here and again in onResume, which unregisters first so that each
        // receiver stays registered once; onPause removes all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUserUpdatedReceiver, new IntentFilter("notification_mediator_user_updated"));

        LocalBroadcastManager.getInstance(this).registerReceiver(emailSentReceiver, new IntentFilter("emailorderreceipt"));
        LocalBroadcastManager.getInstance(this).registerReceiver(emailFailedReceiver, new IntentFilter("emailorderreceipt_FAILED"));

        // An order with no items triggers a user refresh, with ServerApi given null here. If that
        // leads to a user-updated broadcast while this screen is registered, mUserUpdatedReceiver
        // can swap in a fuller copy of the same order and rebuild the rows.
        if(currentOrder.items.size() == 0) {
            Utilities.log("items array is empty, calling get user");
            ServerApi api = new ServerApi(null);
            api.getUser();
        }

        setupAccessibility();
    }

    /**
     * Does nothing unless a screen reader is on; then it moves focus to the toolbar title and
     * labels the email row.
     */
    public void setupAccessibility() {
        Context context = getApplicationContext();
        boolean screenReaderOn = AccessibilityUtils.isAccessibilityEnabled(context);
        if (!screenReaderOn) return;

        AccessibilityUtils.requestAccessibilityFocus(toolbarTextView, this);

        AccessibilityUtils.setContentDescription(emailLayout, "Email me a copy of this receipt");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverse slide, mirroring the forward slide used by openRateOrder.
        overridePendingTransition(R.anim.slide_in_left , R.anim.slide_out_right);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the screen-tracking session that onResume opens when an order is set.
        ScreenTracker.complete(Analytics2.receipt_individual);

        // Unregister failures are swallowed here, while onResume logs them.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUserUpdatedReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(emailFailedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(emailSentReceiver);

        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Order order = AppMediator.getInstance().getCurrentOrder();
        if (order != null) {
            // Tags the session with the order's location id and its order id cast to int.
            ScreenTracker.start(Analytics2.receipt_individual,
                    Analytics2.AnalyticsEvent.tr_location.ordinal(),
                    order.locationid,
                    (int)order.orderid);
        }

        // Hides the rate button whenever the current order carries a rating time by the time the
        // screen resumes.
        if(order != null && rateButton != null && order.rating_datetime.length() > 0) {
            rateButton.setVisibility(View.GONE);
        }

        // Rows are rebuilt on every resume, so changes made elsewhere to the current order show up
        // when the user returns.
        buildReceiptRows();

        // Unregistering first keeps the onCreate registrations and these from doubling up on the
        // first resume after creation.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUserUpdatedReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(emailFailedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(emailSentReceiver);

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.log("exception unregistering in receipt");
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mUserUpdatedReceiver, new IntentFilter("notification_mediator_user_updated"));

        LocalBroadcastManager.getInstance(this).registerReceiver(emailSentReceiver, new IntentFilter("emailorderreceipt"));
        LocalBroadcastManager.getInstance(this).registerReceiver(emailFailedReceiver, new IntentFilter("emailorderreceipt_FAILED"));

        Utilities.log("receipts individual order on resume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reacts only when the profile's last_order has the same orderid as the order on screen,
     * storing that last_order as the current order and rebuilding the rows. A missing profile,
     * current order or last order ends the callback with no change.
     */
    public final BroadcastReceiver mUserUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mUserUpdatedReceiver individual receipt");

            UserProfile profile = AppMediator.getInstance().getUser();
            if (profile == null) return;

            Order currentOrder = AppMediator.getInstance().getCurrentOrder();
            if (currentOrder == null) return;

            Order lastOrder = profile.last_order;
            if (lastOrder == null) return;

            if(currentOrder.orderid == lastOrder.orderid) {
                AppMediator.getInstance().setCurrentOrder(profile.last_order);
                refreshReceiptRows();
            }
        }
    };

    /**
     * Starts RateOrderActivity with no extras and a forward slide.
     */
    public final void openRateOrder() {
        Intent intent = new Intent(this, RateOrderActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Asks the server to email the receipt for the current order id. The outcome reaches the user
     * through emailSentReceiver or emailFailedReceiver if the matching broadcast arrives.
     */
    public final void sendEmailReceipt() {
        Order order = AppMediator.getInstance().getCurrentOrder();
        if(order == null) return;

        ServerApi api = new ServerApi(this);
        api.emailOrderReceipt(order.orderid);
    }

    private void refreshReceiptRows() {
        buildReceiptRows();
    }

    /**
     * Builds the receipt top to bottom: status and times, place, items and options, money rows,
     * tenders, comments, reference numbers, points and rating, then a blank row. An early return
     * leaves receiptRows empty and skips setAdapter, so the list keeps whatever it showed before.
     */
    public final void buildReceiptRows() {
        receiptRows = new ArrayList<>();

        if(AppMediator.getInstance().getCurrentOrder() == null || AppMediator.getInstance().getUser() == null) return;

        Order order = AppMediator.getInstance().getCurrentOrder();

        Location2 location = LocationRepository.getLocation(order.locationid);
        Cafeteria cafeteria = LocationRepository.getCafeteria(order.cafeteriaid);
        Campus campus = AppMediator.getInstance().getCampus();

        if(location == null || cafeteria == null || campus == null) return;

        // Set for locations that check out free items without payment details, or for a virtual
        // queue order with a zero subtotal. Subtotal, tax and total rows then appear only when
        // their own amount is nonzero.
        boolean skipPayment = false;
        if (location.hasFeatureWithKey("FEA_LOC_CHECKOUT_FREE_ITEMS_NOPAYMENTDETAILS") || (order.isVirtualQueue() && order.location_subtotal == 0 )) {
            skipPayment = true;
        }

        String statusSuffix = "";
        if(order.test_order == 1) {
            statusSuffix = " (Test)";
        }
        else if(order.isrefunded == 1 && AppMediator.getInstance().getCurrentOrder().swipe_refund_owed == 1) {
            statusSuffix = " (Contact For Refund)";
        }
        else if(order.isrefunded == 1) {
            statusSuffix = " (Refunded)";
        }

        // Same suffix rules as the toolbar title, shown as the first, emphasized row.
        ReceiptRow orderNumberRow = new ReceiptRow("#" + order.getOrderNumberString() + statusSuffix, 0, true, 0, true);
        orderNumberRow.setEmphasized(true);
        receiptRows.add(orderNumberRow);

        // Refund rows need both isrefunded 1 and a non-empty refunded_datetime.
        if(order.isrefunded == 1 && order.refunded_datetime.equalsIgnoreCase("") == false) {
            String refundedDateTime = "Refunded: " + Utilities.formatDateTimeDisplay(order.refunded_datetime);
            ReceiptRow refundedDateTimeRow = new ReceiptRow(refundedDateTime, 0, false, 0, true);
            receiptRows.add(refundedDateTimeRow);

            // The status starts as the campus contact text or a fixed fallback, and it is kept
            // only when swipe_refund_owed is 1. Otherwise the order's refunded_text is used, or an
            // empty string, which still adds a row.
            String refundedStatus = campus.refund_owed_contact_text;
            if(refundedStatus == null || refundedStatus.length() == 0) {
                refundedStatus = "Contact Campus Card Office for swipe refund.";
            }

            if(order.swipe_refund_owed != 1) {
                if (order.refunded_text != null && order.refunded_text.length() > 0) {
                    refundedStatus = order.refunded_text;
                }
                else {
                    refundedStatus = "";
                }
            }

            ReceiptRow refundedOwedRow = new ReceiptRow(refundedStatus, 0, true, 0, true);
            receiptRows.add(refundedOwedRow);
        }

        // With future_day 0, the day label is shown once and the times below it are bare;
        // otherwise every time carries its own day label.
        if(order.future_day == 0) {
            String timeFormatted = Utilities.formatDayOfWeekLabel(order.preferred_datetime, true);
            ReceiptRow row1 = new ReceiptRow(timeFormatted, 0, false, 0, true);
            receiptRows.add(row1);

            // Virtual queue orders get no "Ordered" line in either branch.
            if (!order.isVirtualQueue()) {
                String orderedTime = Utilities.formatCampusTime(order.order_datetime);
                ReceiptRow row2 = new ReceiptRow("Ordered: " + orderedTime, 0, false, 0, true);
                receiptRows.add(row2);
            }

            if(location.hasFeatureWithKey("FEA_LOC_RECEIPT_HIDE_TARGETTIME") == false) {
                String targetTime = Utilities.formatCampusTime(order.preferred_datetime);
                ReceiptRow row3 = new ReceiptRow("Target: " + targetTime, 0, false, 0, true);
                receiptRows.add(row3);
            }

            if(order.iscomplete == 1 && order.complete_datetime.length() > 0) {
                String completedTime = Utilities.formatCampusTime(order.complete_datetime);
                ReceiptRow rowCompleted = new ReceiptRow("Completed: " + completedTime, 0, false, 0, true);
                receiptRows.add(rowCompleted);
            }
        }
        else {
            if(!order.isVirtualQueue()) {
                String dateTimeOrdered = Utilities.formatDayOfWeekLabel(order.order_datetime, false) + ", " + Utilities.formatCampusTime(order.order_datetime);
                ReceiptRow row2 = new ReceiptRow("Ordered: " + dateTimeOrdered, 0, false, 0, true);
                receiptRows.add(row2);
            }

            String formattedDateTimeTarget = null;

            // FEA_LOC_HIDE_TIME_IF_ONE_SLOT shows the target day with no time and takes precedence
            // over FEA_LOC_RECEIPT_HIDE_TARGETTIME, which drops the target line entirely.
            if(location.hasFeatureWithKey("FEA_LOC_HIDE_TIME_IF_ONE_SLOT")) {
                formattedDateTimeTarget = Utilities.formatDayOfWeekLabel(order.preferred_datetime, false);

                ReceiptRow row3 = new ReceiptRow("Target: " + formattedDateTimeTarget, 0, false, 0, true);
                receiptRows.add(row3);
            }
            else if(location.hasFeatureWithKey("FEA_LOC_RECEIPT_HIDE_TARGETTIME") == false) {
                formattedDateTimeTarget = Utilities.formatDayOfWeekLabel(order.preferred_datetime, false) + ", " + Utilities.formatCampusTime(order.preferred_datetime);

                ReceiptRow row3 = new ReceiptRow("Target: " + formattedDateTimeTarget, 0, false, 0, true);
                receiptRows.add(row3);
            }

            if(order.iscomplete == 1 && order.complete_datetime.length() > 0) {
                String dateTimeCompleted = Utilities.formatDayOfWeekLabel(order.complete_datetime, false) + ", " + Utilities.formatCampusTime(order.complete_datetime);
                ReceiptRow rowCompleted = new ReceiptRow("Completed: " + dateTimeCompleted, 0, false, 0, true);
                receiptRows.add(rowCompleted);
            }
        }

        ReceiptRow row4 = new ReceiptRow(location.name, 0, false, 0, true);
        receiptRows.add(row4);

        ReceiptRow row5 = new ReceiptRow(cafeteria.getName(), 0, false, 0, true);
        receiptRows.add(row5);

        // A pickup spot line needs retrieval_type 1, a nonzero pickupspotid and a non-empty name,
        // and is prefixed with the location's delivery_descriptive_name_override. Otherwise the
        // cafeteria's first address line is shown if it is not empty.
        if(order.retrieval_type == 1 && order.pickupspotid != 0 && order.pickupspot_name != null && order.pickupspot_name.length() > 0) {
            String pickupSpot = location.delivery_descriptive_name_override + ": "+order.pickupspot_name;
            ReceiptRow row6 = new ReceiptRow(pickupSpot, 0, false, 0, true);
            receiptRows.add(row6);
        }
        else if(cafeteria.address1.length() > 0) {
            String address = cafeteria.address1;
            ReceiptRow row6 = new ReceiptRow(address, 0, false, 0, true);
            receiptRows.add(row6);
        }

        if (location.phone_number != null && location.phone_number.length() > 0) {
            String phoneNumber = location.phone_number;
            ReceiptRow row7 = new ReceiptRow(phoneNumber, 0, false, 0, true);
            receiptRows.add(row7);
        }

        ReceiptRow rowCampusName = new ReceiptRow(campus.name, 0, false, 0, true);
        receiptRows.add(rowCampusName);

        // Blank row of type 1 closing the header block before the items.
        ReceiptRow row8 = new ReceiptRow("", 0, false, 1, true);
        receiptRows.add(row8);

        // Only top-level items (combo_itemid 0) are numbered, and their rows are bold.
        // Combo components are indented and unnumbered. For example, burger, fries (combo), drink
        // become "1. burger", "     fries", "2. drink". Option values tied to a combo are skipped.
        int itemIndex = 0;
        for (int i = 0; i < order.items.size(); i++) {
            OrderItem item = order.items.get(i);

            boolean bold = false;

            String prefix = "";
            if(item.combo_itemid == 0) {
                itemIndex++;
                prefix = ""+itemIndex + ". ";
                bold = true;
            }
            else {
                prefix = "     ";
            }

            String itemString = prefix + item.name;

            // Each item row carries only price_base; each option value gets its own row, indented
            // eight spaces and carrying its own price.
            ReceiptRow rowItem = new ReceiptRow(itemString, item.price_base, bold, 0, false);

            receiptRows.add(rowItem);

            for (OrderItemOption option : item.options) {
                for (OptionValue value : option.values) {
                    String optionString = "        " + value.name;

                    if(value.combo_itemid == 0) {

                        ReceiptRow rowOption = new ReceiptRow(optionString, value.price, false, 0, false);
                        receiptRows.add(rowOption);
                    }
                }
            }
        }

            // Example: with skipPayment and a subtotal of 0, no Subtotal row appears, while a
            // nonzero subtotal is listed even then.
            if (!skipPayment || order.location_subtotal != 0) {
                ReceiptRow row9 = new ReceiptRow("Subtotal", order.location_subtotal, false, 2, false);
                receiptRows.add(row9);
            }

            // The discount, credit and reward rows pass 0 as the amount and show the value as
            // parenthesized subtext; for example, a discount of 150 becomes "(" plus
            // formatCents(150) plus ")".
            if (order.mealplan_discount_amount > 0) {
                String discountText = "Mealplan Discount";
                if (FeatureFlags.hasFeatureWithKey("FEA_MPDISCOUNT_TXT_TO_DISCAPPLIED"))
                    discountText = "Discount Applied";

                ReceiptRow rowMealplanDiscount = new ReceiptRow(discountText, 0, false, 0, false);
                rowMealplanDiscount.setSubtext("(" + Utilities.formatCents(order.mealplan_discount_amount) + ")");
                receiptRows.add(rowMealplanDiscount);
            }

            // Account, promo and campaign credits are summed into one row, and the same sum is
            // subtracted from the total below.
            int totalCreditAmount = order.account_credit_total + order.promo_credit_total + order.campaign_credit_total;
            if (totalCreditAmount > 0) {
                ReceiptRow rowCredit = new ReceiptRow("Credit / Promo", 0, false, 0, false);
                rowCredit.setSubtext("(" + Utilities.formatCents(totalCreditAmount) + ")");
                receiptRows.add(rowCredit);
            }

            if (order.punchcard_credit_total > 0) {
                ReceiptRow rowPunchCard = new ReceiptRow("Reward Redemption", 0, false, 0, false);
                rowPunchCard.setSubtext("(" + Utilities.formatCents(order.punchcard_credit_total) + ")");
                receiptRows.add(rowPunchCard);
            }

            String taxLabel = "Tax";

            // The chosen label is reused for the tax number row near the end, for example "HST Tax
            // #".
            if (FeatureFlags.hasFeatureWithKey("FEA_RECEIPT_TAXLABEL_HST"))
                taxLabel = "HST Tax";

            if (!skipPayment || order.location_subtotal_tax != 0) {
                ReceiptRow row11 = new ReceiptRow(taxLabel, order.location_subtotal_tax, false, 1, false);
                // A zero tax gets an explicit "$0.00" subtext; the service fee tax, delivery fee
                // tax and zero total rows do the same.
                if (order.location_subtotal_tax == 0)
                    row11.subtext = "$0.00";
                receiptRows.add(row11);
            }

            // Fee and fee tax rows appear as a pair only when the fee is positive.
            if (order.hangry_takeout_fee > 0) {

                ReceiptRow row12_1 = new ReceiptRow("Service Fee", order.hangry_takeout_fee, false, 0, false);
                receiptRows.add(row12_1);

                ReceiptRow row12 = new ReceiptRow("Service Fee Tax", order.hangry_takeout_tax, false, 1, false);
                if (order.hangry_takeout_tax == 0)
                    row12.subtext = "$0.00";
                receiptRows.add(row12);
            }

            if (order.location_delivery_fee > 0) {
                ReceiptRow row13 = new ReceiptRow("Delivery Fee", order.location_delivery_fee, false, 0, false);
                receiptRows.add(row13);

                ReceiptRow row14 = new ReceiptRow("Delivery Fee Tax", order.location_delivery_tax, false, 1, false);
                if (order.location_delivery_tax == 0)
                    row14.subtext = "$0.00";
                receiptRows.add(row14);
            }

            if (!skipPayment || order.total != 0) {
                // TOTAL subtracts every credit and discount from order.total. For example, a total
                // of 1250 with credits of 200, a meal plan discount of 100 and a reward of 50
                // shows 900.
                int amount = order.total - totalCreditAmount - order.mealplan_discount_amount - order.punchcard_credit_total;
                ReceiptRow row15 = null;
                if (amount == 0) {
                    row15 = new ReceiptRow("TOTAL", amount, true, 1, false);
                    row15.setSubtext("$0.00");
                } else {
                    row15 = new ReceiptRow("TOTAL", amount, true, 1, false);
                }
                receiptRows.add(row15);
            }

            // A card row appears here only without a secondary tender total. With one, the card
            // shows up only in the secondary tender section, and only when secondary_tenderid is
            // negative.
            if (order.creditcard_total > 0 && order.secondary_tender_total == 0) {
                String cardName = Utilities.getCardType(order.creditcard_type) + " ****" + order.creditcard_last4;
                ReceiptRow row16 = new ReceiptRow(cardName, order.creditcard_total, false, 1, false);
                receiptRows.add(row16);
            }

            ReceiptRow row17;

            // With a campus_tenderid, rows need the tender to be found and either a positive
            // mealplan_total or skipPayment. Cash-equivalent counts take priority over meal
            // exchange counts, so only one "Used" subtext is shown. Without a campus_tenderid, a
            // single meal plan row is added unless skipPayment is set.
            if (order.mealplan_total > 0 || skipPayment || order.mealplan_casheq_count > 0 || order.mealplan_mealex_count > 0) {
                if (order.campus_tenderid > 0) {
                    Tender tender = AppMediator.getInstance().findTender(order.campus_tenderid);
                    String tenderName = "";
                    if (tender != null) tenderName = tender.name;

                    boolean shouldAddToReceipts = order.mealplan_total > 0 || skipPayment;

                    if (tender != null && shouldAddToReceipts) {
                        if (order.mealplan_casheq_count > 0 || order.mealplan_mealex_count > 0) {

                            if (order.mealplan_casheq_count > 0) {
                                // no divider when a secondary tender row follows
                                int type = 1;
                                if (order.secondary_tender_total > 0 && order.secondary_tenderid > 0) type = 0;

                                String title = "" + campus.mealplan_name;

                                row17 = new ReceiptRow(title, 0, false, 0, false);
                                receiptRows.add(row17);

                                row17 = new ReceiptRow(tenderName, order.mealplan_total, false, type, false);
                                // Example: count 3 and total 1200 give "3 Used - " plus
                                // formatCents(1200); a total of 0 leaves just "3 Used".
                                row17.setSubtext(order.mealplan_casheq_count + " Used - " + Utilities.formatCents(order.mealplan_casheq_total));
                                if (order.mealplan_casheq_total == 0) {
                                    row17.setSubtext(order.mealplan_casheq_count + " Used");
                                }
                                receiptRows.add(row17);

                            } else if (order.mealplan_mealex_count > 0) {
                                int type = 1;
                                if (order.secondary_tender_total > 0 && order.secondary_tenderid > 0) type = 0;

                                String title = "" + campus.mealplan_name;

                                row17 = new ReceiptRow(title, 0, false, 0, false);
                                receiptRows.add(row17);

                                row17 = new ReceiptRow(tenderName, order.mealplan_total, false, type, false);
                                row17.setSubtext(order.mealplan_mealex_count + " Used - " + Utilities.formatCents(order.mealplan_mealex_total));
                                if (order.mealplan_mealex_total == 0) row17.setSubtext(order.mealplan_mealex_count + " Used");
                                receiptRows.add(row17);
                            }
                        }
                        else {
                            // With no swipe counts, a meal plan name row is followed by the tender
                            // name with the meal plan amount.
                            String mealplanName = "" + campus.mealplan_name;
                            row17 = new ReceiptRow(mealplanName, 0, false, 0, false);
                            receiptRows.add(row17);

                            row17 = new ReceiptRow(tenderName, order.mealplan_total, false, 1, false);
                            receiptRows.add(row17);
                        }
                    }
                } else {
                    if (skipPayment == false) {
                        String mealplanName = "" + campus.mealplan_name;
                        row17 = new ReceiptRow(mealplanName, order.mealplan_total, false, 1, false);
                        receiptRows.add(row17);
                    }
                }
            }
            // A negative secondary_tenderid means the card. A positive one is looked up, falling
            // back to the meal plan name plus " Tender" when not found, and zero adds nothing.
            if (order.secondary_tender_total > 0) {
                ReceiptRow row18 = null;
                if (order.secondary_tenderid < 0) {
                    String cardName = Utilities.getCardType(order.creditcard_type) + " ****" + order.creditcard_last4;
                    row18 = new ReceiptRow(cardName, order.secondary_tender_total, false, 1, false);
                    receiptRows.add(row18);
                } else if (order.secondary_tenderid > 0) {
                    Tender tender = AppMediator.getInstance().findTender(order.secondary_tenderid);

                    String tenderName = "" + campus.mealplan_name + " Tender";
                    if (tender != null) tenderName = tender.name;

                    row18 = new ReceiptRow(tenderName, order.secondary_tender_total, false, 1, false);
                    receiptRows.add(row18);
                }
            }

            // Each choice gets its own row. The last one takes type 1 only when no free-text
            // comment follows, since the comment row below carries type 1 itself.
            if (order.special_comment_choices != null && order.special_comment_choices.length() > 0) {
                boolean emptyCommentLine = order.special_comment.length() == 0;

                List<String> list = Order.getChoiceStringsArrayFromOrderObj(order.special_comment_choices);

                for (int i = 0; i < list.size(); i++) {
                    String choiceString = list.get(i);

                    int type = 0;

                    if (i == list.size() - 1 && emptyCommentLine == true)
                        type = 1;

                    ReceiptRow rowComment = new ReceiptRow(choiceString, 0, false, type, false);
                    receiptRows.add(rowComment);
                }
            }

            if (order.special_comment.length() > 0) {
                String commentString = "Comment: " + order.special_comment;

                ReceiptRow rowComment = new ReceiptRow(commentString, 0, true, 1, false);
                receiptRows.add(rowComment);
            }

            String taxNumberTitle = taxLabel + " #";
            ReceiptRow rowTaxNumber = new ReceiptRow(taxNumberTitle, 0, false, 0, false);
            String taxNumberValue = "";
            if (location.tax_number != null) taxNumberValue = location.tax_number;
            rowTaxNumber.setSubtext(taxNumberValue);

            boolean shouldShowTaxNumber = false;
            // The tax number needs a non-empty value and either a positive tax or an order that is
            // not skipPayment; a skipPayment order with zero tax hides it.
            if (taxNumberValue.length() > 0 && (order.location_subtotal_tax > 0 || !skipPayment)) shouldShowTaxNumber = true;

            if (shouldShowTaxNumber) {
                receiptRows.add(rowTaxNumber);
            }

            // The transaction number is always listed and uses orderid.
            ReceiptRow paymentRow = new ReceiptRow("Transaction #", 0, false, 0, false);
            paymentRow.setSubtext("" + order.orderid);
            receiptRows.add(paymentRow);

            if (order.pos_ticket_number_string != null && order.pos_ticket_number_string.length() > 0) {
                paymentRow = new ReceiptRow("POS Ticket #", 0, false, 0, false);
                paymentRow.setSubtext(order.pos_ticket_number_string);
                receiptRows.add(paymentRow);
            }

            ReceiptRow emptyRow = new ReceiptRow("", 0, false, 0, false);
            receiptRows.add(emptyRow);

            // Base and bonus points are summed; the line is skipped for refunded orders, when
            // points are off, or when the sum is not positive.
            int pointsEarned = order.points_base + order.points_bonus;

            if(order.isrefunded == 0 && Campus.isPointsEnabled() && pointsEarned > 0) {
                String pointsRowString = "You earned " + pointsEarned + " Points";
                ReceiptRow receiptRow = new ReceiptRow(pointsRowString, 0, true, 0, true);
                receiptRows.add(receiptRow);
            }

            // The rating line appears once rating_datetime is non-empty, with product and service
            // scores out of 5.
            if(order.rating_datetime.length() > 0) {
                ReceiptRow ratingRow = new ReceiptRow("Rating: Product (" + order.rating_food + "/5), Service ("+order.rating_service+"/5)",
                        0,
                        false,
                        0, true);
                receiptRows.add(ratingRow);
            }

            receiptRows.add(new ReceiptRow("", 0, false, 0, false));

        // A new adapter is created on every build rather than the old one being updated.
        receiptAdapter = new ReceiptAdapter(this, receiptRows);
        listView.setAdapter(receiptAdapter);
    }

    /**
     * Thin wrapper called from the email click listener after the actionInProgress guard.
     */
    private void triggerEmailReceipt() {
        sendEmailReceipt();
    }

    /**
     * Thin wrapper called from the rate button listener after the same guard.
     */
    private void triggerRateOrder() {
        openRateOrder();
    }
}
