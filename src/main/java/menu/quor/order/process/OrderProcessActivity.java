/*
 * Shows the progress, success or failure of an order after checkout, and chooses which of two
 * server flows to follow. On creation it builds the progress arc, records the user's last order
 * id, picks the legacy or staged flow from feature flags and registers the matching local
 * broadcast receivers. In the legacy flow, a process-order broadcast either shows success or,
 * after a delay, refreshes the user and compares the newest placed order id with the recorded one.
 * In the staged flow, a staged-order broadcast starts polling the order status with growing delays
 * until the server reports success or failure, or until the retry and failure limits are reached.
 * showSuccessState and showFailureState set the terminal flags orderPlaced and orderFailed, which
 * the done button, the back key and pause handling read to decide whether and how to leave.
 */
package menu.quor.order.process;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aramark.diningsidekick.R;
import com.hookedonplay.decoviewlib.DecoView;
import com.wang.avi.AVLoadingIndicatorView;

import menu.quor.home.HomeActivity;

import garteto.AccessibilityUtils;
import garteto.Analytics;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Cart;
import garteto.DecoSeries;
import garteto.FeatureFlags;
import garteto.Location2;
import garteto.MenuItem2;
import garteto.MenuItemOption;
import garteto.OptionValue;
import garteto.ProgressAnimation;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;
import garteto.Analytics2;

public class OrderProcessActivity extends BaseActivity   {

    /**
     * Set when the done button is tapped and cleared 1000 ms later by a runnable posted on the
     * button, so a second tap in that window is dropped instead of starting the exit twice.
     */
    public boolean clickGuard = false;

    public ImageView checkmarkImage;
    public Button doneButton;
    public TextView receivedText, notifiedText, pointsText, orderNumberText;
    public AVLoadingIndicatorView loadingIndicator;
    public DecoView decoView;
    /**
     * Holds the series built in setupProgressArc; showFailureState instead looks series up by
     * index and declares a local of the same name.
     */
    public DecoSeries progressSeries = null;
    /**
     * Indexes returned by decoView.addSeries in setupProgressArc; the progress animations target
     * progressSeriesIndex, and showFailureState uses both indexes to blank the arcs.
     */
    public int progressSeriesIndex = 0;
    public DecoSeries successSeries = null;
    public int backgroundSeriesIndex = 0;
    /**
     * Terminal flags: orderPlaced is set only by showSuccessState and orderFailed only by
     * showFailureState; while both are false, exitOrderFlow does nothing, so back and done keep
     * the user here.
     */
    public boolean orderPlaced = false;
    public boolean orderFailed = false;
    /**
     * Set in onPause; onResume uses it to run one more user refresh in the legacy flow, or one
     * more status check in the staged flow, after returning to the foreground.
     */
    public boolean paused = false;

    /**
     * Latest stage and message read by readStatusExtras from a staged or status-check broadcast,
     * or set directly by resumeInProgressOrder.
     */
    public String orderStatusStage;
    public String orderStatusMessage;
    /**
     * Sentinel stored in displayMessage when status polling gives up; updateStatusText swaps it
     * for a payment card error sentence.
     */
    public final String errorCodeCard = "CODE_CARD";
    /**
     * message, reason and status are filled only by processOrderFailedReceiver; showFailureState
     * first shows message as the notified text when it is non-empty.
     */
    public String message = null;
    public String reason = null;
    public String status = null;
    /**
     * What updateStatusText reads in the failed state; a null or empty displayMessage selects the
     * generic try-again text.
     */
    public String displayMessage = null;
    public String displayReason = null;
    public float arcLineWidth = 34.0f;


    /**
     * Stage names compared case-insensitively with orderStatusStage; only initStatusCodes assigns
     * them, and it runs only when the staged flow's receivers are registered.
     */
    public String statusVerified;
    public String statusPaymentSingle;
    public String statusPaymentSplit1;
    public String statusPaymentSplit2;
    public String statusRefunding;
    public String statusFinalizing;
    public String statusFailed;
    public String statusSuccess;

    /**
     * User's last_orderid captured in onCreate. In the legacy flow an order counts as placed only
     * when last_order_placed.orderid is strictly greater: 412 after 411 is success, while 411
     * again is failure.
     */
    public long previousOrderId = 0;

    /**
     * Counts processorderstatuscheck_FAILED broadcasts; once it reaches maxStatusFailures,
     * retryOrderStatus stops scheduling further checks.
     */
    public int statusCheckFailures;
    /**
     * True between a getUser request made here and the next user-updated broadcast, so
     * userUpdatedReceiver ignores user updates triggered elsewhere.
     */
    public boolean awaitingUserUpdate = false;
    /**
     * Order id passed to processOrderStatusCheck; it is 0 when the broadcast carries no
     * order_status_orderid extra.
     */
    public int orderId;
    /**
     * Chosen once in checkLegacyFeatures before receivers are registered. registerReceivers and
     * unregisterReceivers both branch on it, so it must not change between them, or the wrong set
     * would be unregistered.
     */
    public boolean legacyApi = false;
    /**
     * Number of status checks requested so far. It is incremented before each schedule, so the
     * first check waits 2^1 = 2 seconds.
     */
    public int retryCount;

    /**
     * Used as the base of the power in computeRetryDelay: the delay in seconds is this value
     * raised to retryCount.
     */
    public final int initialRetryExponent = 2; //1=2, 2=4, 3=8, 4=16, etc.
    /**
     * Upper bound in seconds for any single status-check delay.
     */
    public final int maxRetryDelaySeconds = 15;
    /**
     * retryOrderStatus schedules checks while retryCount is 1 to 10; the call that makes it 11
     * shows the failure state instead.
     */
    public final int maxStatusRetries = 10;
    public final int maxStatusFailures = 3;

    public final int headerTextSize = 32;
    public final int subtitleTextSize = 20;


    /**
     * Leaves the screen according to the terminal state. After success it empties and saves the
     * current location's cart, clears pendingSync and restarts home in a fresh task, so back
     * cannot return here. After failure it sets pendingSync and calls BaseActivity's back handling
     * directly, bypassing this class's onBackPressed. With neither flag set it does nothing.
     */
    public final void exitOrderFlow()
    {
        if (orderPlaced) {
            Location2 location = AppMediator.getInstance().getCurrentLocation();
            if (location != null && location.cart != null) {
                location.cart.clearCart();
                AppMediator.getInstance().saveLocations();
            }

            AppMediator.getInstance().pendingSync = false;
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        }
        else if (orderFailed) {
            AppMediator.getInstance().pendingSync = true;
            super.onBackPressed();

        }
    }

    /**
     * Worked values: retryCount 1 gives ceil(2^1) = 2 s and 3 gives 8 s, while 4 gives 16, which
     * is capped to 15 s; every higher count also stays at 15 s.
     */
    public final int computeRetryDelay()
    {
        int delaySeconds = (int)(Math.ceil(Math.pow(initialRetryExponent, retryCount)));

        // Cap the maximum delay
        return (delaySeconds > maxRetryDelaySeconds) ? maxRetryDelaySeconds : delaySeconds;
    }

    /**
     * Assigns the stage names and resets retryCount to 0. registerReceivers calls it in the staged
     * flow, during onCreate and before any in-progress order is resumed.
     */
    public final void initStatusCodes()
    {
        statusVerified = "verified";
        statusPaymentSingle = "payment_single";
        statusPaymentSplit1 = "payment_split_1";
        statusPaymentSplit2 = "payment_split_2";
        statusRefunding = "payment_refunding";
        statusFinalizing = "finalizing";
        statusFailed = "failed";
        statusSuccess = "success";
        retryCount = 0;
    }

    /**
     * Counts one attempt, then either schedules the next status check or gives up. It gives up
     * when retryCount passes 10 or statusCheckFailures has reached 3, and stores the card-error
     * sentinel so updateStatusText shows the payment card message.
     */
    public final void retryOrderStatus()
    {
        retryCount++;

        if (retryCount <= maxStatusRetries && statusCheckFailures < maxStatusFailures)
        {
            scheduleStatusCheck();
        }
        else
        {
            displayMessage = errorCodeCard;
            displayReason = "FAILURE";
            showFailureState();
        }
    }

    /**
     * Moves the screen to the failed state: hides the success elements, colours the header and
     * indicator with the alert colour, makes both existing arc series transparent with zero width
     * and adds a full alert-coloured ring. Setting orderFailed first stops startProgressAnimation
     * from restarting the arc and lets back and done leave through exitOrderFlow.
     */
    public final void showFailureState()
    {
        orderFailed = true;

        orderNumberText.setAlpha(0);
        pointsText.setAlpha(0);
        doneButton.setAlpha(0);
        checkmarkImage.setAlpha(0);
        receivedText.setText("ORDER FAILED");
        receivedText.setTextColor(ThemeColors.getAlertColor());
        loadingIndicator.setIndicatorColor(ThemeColors.getAlertColor());
        ThemeColors.tintImage(checkmarkImage, ThemeColors.getAlertColor());
        // When orderPlaced is false, updateStatusText below overwrites this text with the
        // description built from displayMessage.
        notifiedText.setText( (message != null && !message.equalsIgnoreCase("")) ? message : "Sorry, there was an error\nprocessing your order.");
        doneButton.setText("BACK TO CHECKOUT");
        ThemeColors.tintButton(doneButton, ThemeColors.getAlertColor());

        // Reset view for failure state
        doneButton.setVisibility(View.VISIBLE);
        checkmarkImage.setVisibility(View.VISIBLE);


        updateStatusText();

        // The chart is reset before the series are blanked; the indexes come from
        // setupProgressArc, and a null lookup is skipped.
        decoView.executeReset();
        DecoSeries progressSeries = decoView.getChartSeries(progressSeriesIndex);
        DecoSeries backgroundSeries = decoView.getChartSeries(backgroundSeriesIndex);

        if( progressSeries != null){
            progressSeries.setLineWidth(0f);
            progressSeries.setColor(Utilities.resolveColor(R.color.appTransparent));
        }

        if( backgroundSeries != null){
            backgroundSeries.setLineWidth(0f);
            backgroundSeries.setColor(Utilities.resolveColor(R.color.appTransparent));
        }

        final int ANIMATION_TIME = 1000;

        //Add a failed series
        DecoSeries failureSeries = new DecoSeries.Builder(ThemeColors.getAlertColor())
                .setRange(0, 100, 100)
                .setLineWidth(30)
                .setDuration(ANIMATION_TIME)
                .setInitialVisibility(false)
                .setRoundedEdges(false)
                .build();

        // The failure ring is built full (100 of 100) with a fixed width of 30, not the
        // density-scaled arc width.
        decoView.addSeries(failureSeries);

        // Fade out the loading indicator
        loadingIndicator.animate()
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                });


        // The fail icon fades in over one second. Only then does the done button start its
        // one-second fade, after a further 1.5 s delay, so the button appears about 3.5 s after
        // failure.
        checkmarkImage.setImageResource(R.drawable.failx);
        checkmarkImage.animate()
                .alpha(1.0f)
                .setDuration(ANIMATION_TIME)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        doneButton.animate()
                        .alpha(1.0f)
                        .setDuration(ANIMATION_TIME)
                        .setStartDelay(ANIMATION_TIME + 500)
                        .setListener(null);
                    }
                });


        AccessibilityUtils.setContentDescription(doneButton, "Done. There was an error processing your order. It has not been placed. This will take you back to the checkout screen. Please contact support if you require assistance placing your order.");
    }


    /**
     * Legacy-flow failure after the user refresh; it logs and then shows the same failed state.
     */
    public final void showLegacyRetryFailure()
    {
        Utilities.log("order failed retry legacy");
        showFailureState();
    }

    /**
     * Reads stage, message and order id from a staged or status-check broadcast; missing strings
     * become null, and a missing order id becomes 0.
     */
    public final void readStatusExtras(Intent data)
    {
        orderStatusStage = data.getStringExtra("order_status_stage");
        orderStatusMessage = data.getStringExtra("order_status_message");
        orderId = data.getIntExtra("order_status_orderid", 0);
    }

    /**
     * Resumes polling for an order whose id arrived in the INPROGRESS extra, ignoring ids of 0 or
     * below. It sets the stage to the verified name and enters retryOrderStatus, so the first
     * check is sent after 2 seconds.
     */
    public final void resumeInProgressOrder(int inProgressOrderId){
        if (inProgressOrderId > 0){
            orderStatusStage = statusVerified;
            orderStatusMessage = "Please wait...";
            orderId = inProgressOrderId;
            retryOrderStatus();
        }
    }

    /**
     * After 5 seconds it records that a user update is expected, requests the user and hides the
     * loading indicator; userUpdatedReceiver finishes the legacy flow when the update arrives.
     */
    public final void scheduleUserUpdateRequest()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                awaitingUserUpdate = true;
                new ServerApi(null).getUser();
                loadingIndicator.setVisibility(View.GONE);
            }
        }, 5000);
    }

    /**
     * Posts one status check for orderId on the main looper. The delay is computeRetryDelay
     * seconds, taken at the moment of scheduling; each result comes back through the status-check
     * receivers, which may call retryOrderStatus again.
     */
    public final void scheduleStatusCheck()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                new ServerApi(null).processOrderStatusCheck(orderId);
            }
        }, computeRetryDelay()*1000);
    }

    /**
     * Second stage of the arc: animates progress to 100 over 10 seconds once the first 5-second
     * stage to 50 ends, unless the order has already failed.
     */
    public final void startProgressAnimation()
    {
        if (orderFailed) return;

        final int ANIMATION_TIME = 1000*10; //10s

        ProgressAnimation seriesItem = new ProgressAnimation.Builder(100.0f)
                .setIndex(progressSeriesIndex)
                .setDuration(ANIMATION_TIME)
                .setListener((new ProgressAnimation.Listener() {
                    @Override
                    public void onStart(ProgressAnimation progressAnimation) {
                    }

                    @Override
                    public void onEnd(ProgressAnimation progressAnimation) {
                    }
                }))
                .build();

        decoView.addEvent(seriesItem);
    }


    /**
     * Back leaves only once a terminal state is reached; exitOrderFlow then chooses home or
     * checkout.
     */
    @Override
    public void onBackPressed() {

        if (orderPlaced || orderFailed) {
            exitOrderFlow();
        }

        // Back is ignored while the order is still processing

    }



    /**
     * Order matters here. Views must be bound before setupProgressArc and the state methods use
     * them, and previousOrderId must be captured before any user refresh. checkLegacyFeatures must
     * also register receivers and initialise stage names before an in-progress order is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_process);
        Utilities.applyStatusBarFromSettings(this);
        ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
        ThemeColors.applyTheme(rootView);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.pacmanLoadingView);
        loadingIndicator.setIndicatorColor(ThemeColors.getPrimaryColor());
        orderNumberText = (TextView) findViewById(R.id.orderNumberTextView);
        pointsText = (TextView) findViewById(R.id.pointsTextView);
        receivedText = (TextView) findViewById(R.id.receivedTextView);
        notifiedText = (TextView) findViewById(R.id.notifiedTextView);
        doneButton = (Button) findViewById(R.id.doneButton);
        checkmarkImage = (ImageView) findViewById(R.id.checkmarkImageView);
        decoView = (DecoView) findViewById(R.id.dynamicArcView);

        receivedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, headerTextSize);
        orderNumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSize);
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickGuard) return;
                clickGuard = true;

                exitOrderFlow();

                v.postDelayed(new Runnable() {
                    @Override public void run() {
                        clickGuard = false;
                    }
                }, 1000);


            }
        });


        pointsText.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
        checkmarkImage.setVisibility(View.GONE);

        // Initial processing state
        receivedText.setTextColor(ThemeColors.getSecondaryColor());
        orderNumberText.setText("Please do not exit the app.");
        // Virtual-queue locations speak of a reservation instead of an order, matching the wording
        // in updateStatusText.
        receivedText.setText(AppMediator.getInstance().getCurrentLocation().isVirtualQueue() ? "Processing Reservation" : "Processing Order");
        notifiedText.setText("Please Wait...");

        ThemeColors.styleButton(doneButton);
        ThemeColors.tintImage(checkmarkImage, ThemeColors.getPrimaryColor());
        receivedText.setTypeface(ThemeColors.getTitleTypeface());
        pointsText.setTextColor(ThemeColors.getPrimaryColor());
        orderNumberText.setTypeface(ThemeColors.getTitleTypeface());

        setupProgressArc();

        previousOrderId = 0;
        // Without a user the baseline stays 0, so any placed order id above 0 counts as new in the
        // legacy check.
        if (AppMediator.getInstance().getUser() != null) {
            previousOrderId =
                    AppMediator.getInstance().getUser().last_orderid;
        }

        checkLegacyFeatures();



        // Any exception while reading the extras is logged and creation continues; INPROGRESS
        // defaults to 0, which resumeInProgressOrder ignores.
        try {
            if (getIntent() != null) {
                Intent intent = this.getIntent();
                if(intent!=null){
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int inProgressOrderId = extras.getInt("INPROGRESS", 0);
                        resumeInProgressOrder(inProgressOrderId);
                    }
                }
            }
        } catch (Exception e) {
            Utilities.log("crashed getting in-progress order id. " + e.getMessage());
        }

        focusStatusTitle();

    }

    /*
    * Move accessibility focus to the status title when accessibility is enabled
    * */
    public void focusStatusTitle() {

        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())){
            return;
        }

        AccessibilityUtils.requestAccessibilityFocus(receivedText, this);

    }

    /**
     * Unregisters the receivers chosen by legacyApi, along with the two user receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceivers();
    }

    /**
     * Marks the pause for onResume. Once the order is placed, it also empties and saves the cart
     * if it still has items, so leaving the app after success does not keep the ordered items.
     */
    @Override
    public void onPause() {
        Utilities.log("Process Order Activity - On pause");
        paused = true;

        if (orderPlaced) {
            Location2 location = AppMediator.getInstance().getCurrentLocation();
            if (location != null && location.cart != null && location.cart.items.size()>0) {
                location.cart.clearCart();
                AppMediator.getInstance().saveLocations();
            }
        }

        super.onPause();
        ScreenTracker.complete(Analytics2.ORDER_PROCESS);
    }

    /**
     * After a pause, the legacy flow asks for the user again to settle the outcome. The staged
     * flow issues one extra check only when polling has stopped, for example with retryCount at 11
     * or three failures; that check waits 15 s because 2^11 exceeds the cap. In that branch paused
     * stays true, so each later resume repeats the check.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utilities.log("Process Order Activity - On resume");
        ScreenTracker.start(Analytics2.ORDER_PROCESS);

        if (paused) {

            if (legacyApi){
                paused = false;
                awaitingUserUpdate = true;
                new ServerApi(null).getUser();

            }
            else if (retryCount >= maxStatusRetries || statusCheckFailures >= maxStatusFailures) {
                scheduleStatusCheck();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    /**
     * Registers either the two legacy receivers, or the four staged-flow receivers plus the stage
     * names. In both cases it also registers the user update and user failure receivers.
     */
    public final void registerReceivers() {
        if(legacyApi){
            LocalBroadcastManager.getInstance(this).registerReceiver(processOrderSuccessReceiver, new IntentFilter("processorder"));
            LocalBroadcastManager.getInstance(this).registerReceiver(processOrderFailedReceiver, new IntentFilter("processorder_FAILED"));
        }
        else {
            LocalBroadcastManager.getInstance(this).registerReceiver(orderStagedReceiver, new IntentFilter("processorderstaged"));
            LocalBroadcastManager.getInstance(this).registerReceiver(orderStagedFailureReceiver, new IntentFilter("processorderstaged_FAILED"));
            LocalBroadcastManager.getInstance(this).registerReceiver(orderStatusSuccessReceiver, new IntentFilter("processorderstatuscheck"));
            LocalBroadcastManager.getInstance(this).registerReceiver(orderStatusFailureReceiver, new IntentFilter("processorderstatuscheck_FAILED"));
            initStatusCodes();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(userUpdatedReceiver, new IntentFilter("notification_mediator_user_updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(userFailedReceiver, new IntentFilter("getuser_FAILED"));
    }

    public final void unregisterReceivers() {
        if(legacyApi){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(processOrderSuccessReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(processOrderFailedReceiver);
        }
        else {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStagedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStagedFailureReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStatusSuccessReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStatusFailureReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userUpdatedReceiver);
    }

    /**
     * Legacy failure broadcast: a status of error is final. Any other status may still have placed
     * the order, so the screen waits and confirms through a user refresh.
     */
    public final BroadcastReceiver processOrderFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mProcessOrderFailed in process order");
            message = intent.getStringExtra("message");
            reason = intent.getStringExtra("reason");
            status = intent.getStringExtra("status");
            displayMessage = message;
            displayReason = reason;


            if (status != null && status.equalsIgnoreCase("error")) {
                showFailureState();
            } else {
                scheduleUserUpdateRequest();
                notifiedText.setText("Please Wait..." + "we are confirming receipt of your order.");
            }
        }
    };

    /**
     * Acts only in the legacy flow, and only on the first update after this screen requested one;
     * the flag is cleared before deciding, so later updates are ignored.
     */
    public final BroadcastReceiver userUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mUpdateUserSuccess in checkout");
            if (!legacyApi) {
                return;
            }
            if (!awaitingUserUpdate) {
                return;
            }
            awaitingUserUpdate = false;
            UserProfile user = AppMediator.getInstance().getUser();
            if (user != null && user.last_order_placed != null) {
                if (user.last_order_placed.orderid > previousOrderId) {
                    Utilities.log("succcess - previousOrderId=" + previousOrderId + " | last_order_placed=" + user.last_order_placed.orderid);
                    showSuccessState();
                } else {
                    Utilities.log("failure - previousOrderId=" + previousOrderId + " | last_order_placed=" + user.last_order_placed.orderid);
                    showLegacyRetryFailure();
                }
            } else {
                Utilities.log("failure - previousOrderId=" + previousOrderId);
                showLegacyRetryFailure();
            }
        }
    };

    /**
     * Any user fetch failure, in either flow, moves the screen to the failed state;
     * showSuccessState unregisters this receiver, so a later failure cannot override success.
     */
    public final BroadcastReceiver userFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mUpdateUserFailure in checkout");
            showFailureState();
        }
    };

    /**
     * Legacy success broadcast shows success immediately, without checking the user's order ids.
     */
    public final BroadcastReceiver processOrderSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mProcessOrderSuccess in checkout");
            showSuccessState();
        }
    };

    /**
     * Staged order accepted: store its id and stage, then begin polling.
     */
    public final BroadcastReceiver orderStagedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("mOrderProcessedStaged");
            readStatusExtras(intent);
            retryOrderStatus();
        }
    };

    /**
     * The local message and reason shadow the fields, so the field message keeps its previous
     * value; an empty message is replaced by a default before it reaches displayMessage.
     */
    public final BroadcastReceiver orderStagedFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("mOrderProcessedStagedFailure");
            String message = intent.getStringExtra("message");
            String reason = intent.getStringExtra("reason");

            if (message == null || message.length() == 0) {
                message = "There was an error processing your order.";
            }

            displayMessage = message;
            displayReason = reason;
            showFailureState();
        }
    };

    /**
     * Ends on the success or failed stage names. Any other stage shows the server's message and
     * schedules the next check, which counts against maxStatusRetries.
     */
    public final BroadcastReceiver orderStatusSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("mOrderStatusCheckSuccess");
            readStatusExtras(intent);

            if (orderStatusStage.equalsIgnoreCase(statusSuccess)) {
                showSuccessState();
            } else if (orderStatusStage.equalsIgnoreCase(statusFailed)) {
                displayMessage = orderStatusMessage;
                displayReason = orderStatusStage;
                showFailureState();
            } else {
                notifiedText.setText(orderStatusMessage);
                retryOrderStatus();
            }
        }
    };

    /**
     * Failure of a status-check request: it counts the failure and retries, so three such failures
     * end polling.
     */
    public final BroadcastReceiver orderStatusFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("mOrderStatusCheckFailure");
            statusCheckFailures++;
            retryOrderStatus();
        }
    };

    /**
     * Builds the two arc series and starts the first animation. The grey background series is
     * full, while the progress series starts at 0 and animates to 50 in 5 seconds. Its end
     * listener chains startProgressAnimation, so the arc reaches 100 after 15 seconds in total
     * unless the order fails first.
     */
    public final void setupProgressArc(){

        // arcLineWidth is in density-scaled units, for example 34 at scale 2 gives 68.
        float lineWidth = arcLineWidth;
        float densityScale = Utilities.getDensityScale(this);

        lineWidth = lineWidth*densityScale;

        decoView.configureAngles(360, 270);

        DecoSeries backgroundSeries = new DecoSeries.Builder(Color.parseColor("#FFE2E2E2"))
                .setRange(0, 100, 100)
                .setLineWidth(lineWidth)
                .setDuration(1000)
                .setInitialVisibility(false)
                .setRoundedEdges(false)
                .build();
        backgroundSeriesIndex = decoView.addSeries(backgroundSeries);

        progressSeries = new DecoSeries.Builder(ThemeColors.getPrimaryColor())
                .setRange(0, 100, 0)
                .setLineWidth(lineWidth)
                .setDuration(1000)
                .setInitialVisibility(false)
                .setRoundedEdges(false)
                .build();
        progressSeriesIndex = decoView.addSeries(progressSeries);

        ProgressAnimation seriesItem = new ProgressAnimation.Builder(50.0f)
                .setIndex(progressSeriesIndex)
                .setDuration(5000) // 5 secs
                .setListener((new ProgressAnimation.Listener() {
                    @Override
                    public void onStart(ProgressAnimation progressAnimation) {
                    }

                    @Override
                    public void onEnd(ProgressAnimation progressAnimation) {
                        startProgressAnimation();
                    }
                }))
                .build();

        decoView.addEvent(seriesItem);

    }

    /**
     * Picks the notified text for the current state; success is checked before failure, and with
     * neither flag set description stays null and the text is left unchanged.
     */
    public final void updateStatusText() {

        String description = null;
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (orderPlaced) {
            receivedText.setText(location.isVirtualQueue() ? "RESERVATION CONFIRMED" : "ORDER RECEIVED");
            // For a placed order the first matching rule wins: check-in required, then immediate
            // completion (empty text), then the location's confirmation text, then virtual-queue
            // wording, then the default.
            if (location.userCheckinRequiredBeforeProcessingOrder()) {
                description = Location2.getCheckInRequiredText(location);
            } else if (location.markOrdersCompleteRightAway()) {
                description = "";
            } else if (location.checkout_confirmed_text != null && location.checkout_confirmed_text.length() > 0) {
                description = location.checkout_confirmed_text;
            } else if (location.isVirtualQueue()) {
                description = "Please arrive at your scheduled time.";
            } else {
                description = "You will be notified when\nyour order is ready!";
            }
        } else if (orderFailed) {
            // A displayMessage equal to CODE_CARD, stored when polling gives up, maps to the card
            // error sentence; any other non-empty message is shown as is.
            if (displayMessage != null && displayMessage.length() > 0) {
                if (displayMessage.equalsIgnoreCase(errorCodeCard)) {
                    description = "We couldn't process your transaction because of a payment card error.";
                } else {
                    description = displayMessage;
                }
            } else {
                description = "We couldn't process your transaction. Please try again.\n\nIf the problem persists, contact support.";
            }
        }

        if (description != null){
            notifiedText.setText(description);
        }

    }

    /**
     * Either the app-wide flag or the location's legacy flag selects the legacy flow; receivers
     * are registered right after, so they match legacyApi.
     */
    public final void checkLegacyFeatures() {
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (FeatureFlags.hasFeatureWithKey("FEA_PROCESSORDER_LEGACY_APICALL") ||
                location.hasFeatureWithKey("FEA_LOC_PROCESSORDER_LEGACY_APICALL")) {
            legacyApi = true;
        }
        registerReceivers();
    }

    /**
     * Moves the screen to the success state. It logs each cart item, stops listening to user
     * broadcasts and sets orderPlaced. It then fills the order number and points from the user's
     * last placed order and replaces the arc with a full ring.
     */
    public final void showSuccessState()
    {
        float lineWidth = arcLineWidth;
        float densityScale = Utilities.getDensityScale(this);

        lineWidth = lineWidth*densityScale;

        vibrate();

        Analytics.init(this);

        // Items are read from the current location's cart before that cart is replaced by an empty
        // one at the end of this method.
        for (int i = 0; i < AppMediator.getInstance().getCurrentLocation().cart.items.size(); i++) {
            MenuItem2 menuitem = AppMediator.getInstance().getCurrentLocation().cart.items.get(i).menu_item;
            Analytics.logEvent("ordered_item", 0, menuitem, OrderProcessActivity.this);

            for (MenuItemOption option: menuitem.options) {
                for (OptionValue value: option.values) {
                }
            }
        }

        // Dropping the user receivers keeps a late user update or getuser failure from switching
        // this screen to failure after success.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userUpdatedReceiver);

        orderPlaced = true;

        // Views not yet fully shown start from alpha 0, so the fades below run from transparent;
        // views already at 1 stay visible.
        if (orderNumberText.getAlpha() != 1)
            orderNumberText.setAlpha(0);
        if (pointsText.getAlpha() != 1)
            pointsText.setAlpha(0);
        if (doneButton.getAlpha() != 1)
            doneButton.setAlpha(0);
        if (checkmarkImage.getAlpha() != 1)
            checkmarkImage.setAlpha(0);

        UserProfile user = AppMediator.getInstance().getUser();
        String pointsTextValue = "";
        if (user != null && user.last_order_placed != null) {
            orderNumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, headerTextSize);
            orderNumberText.setText("#" + user.last_order_placed.getOrderNumberString());
            AccessibilityUtils.setContentDescription(orderNumberText, "Your order number is " + user.last_order_placed.getOrderNumberString());
            // Points combine base and bonus, for example 10 + 5 gives "You earned 15 Points"; a
            // total of 0 or less leaves the text empty.
            int points = user.last_order_placed.points_base + user.last_order_placed.points_bonus;
            if (points > 0) {
                pointsTextValue = "You earned " + points + " Points";
            }
        }
        else {
            orderNumberText.setText("");
        }
        pointsText.setText(pointsTextValue);
        orderNumberText.setVisibility(View.VISIBLE);
        pointsText.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        checkmarkImage.setVisibility(View.VISIBLE);


        FeatureFlags.hideIfPointsDisabled(pointsText);

        receivedText.setTextColor(ThemeColors.getPrimaryColor());

        updateStatusText();

        final int ANIMATION_TIME = 750;

        // Animation for checkmark circle chart reveal
        loadingIndicator.animate()
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                });

        orderNumberText.animate()
                .alpha(1.0f)
                .setDuration(ANIMATION_TIME)
                .setListener(null);

        pointsText.animate()
                .alpha(1.0f)
                .setDuration(ANIMATION_TIME)
                .setListener(null);


        // The done button fades in only after the checkmark has finished, with a further 750 ms
        // delay.
        checkmarkImage.animate()
                .alpha(1.0f)
                .setDuration(ANIMATION_TIME)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        doneButton.animate()
                            .alpha(1.0f)
                            .setDuration(ANIMATION_TIME)
                            .setStartDelay(ANIMATION_TIME)
                            .setListener(null);
                    }
                });


        //Add a success series
        decoView.executeReset();
        successSeries = new DecoSeries.Builder(ThemeColors.getPrimaryColor())
                .setRange(0, 100, 100)
                .setLineWidth(lineWidth)
                .setDuration(1000)
                .setInitialVisibility(false)
                .setRoundedEdges(false)
                .build();
        decoView.addSeries(successSeries);

        //Clear the Cart
        AppMediator.getInstance().getCurrentLocation().cart = new Cart();

        AccessibilityUtils.setContentDescription(doneButton, "Done. Your order has been received. This will take you back to the Home screen.");
    }

    /**
     * Triggers haptic feedback on the root layout; any exception is caught and ignored, so the
     * success display continues.
     */
    public final void vibrate()
    {
        try {
            RelativeLayout mainParentRelativeLayout= (RelativeLayout)findViewById(R.id.mainParentRelativeLayout);
            Utilities.performHapticFeedback(this, mainParentRelativeLayout);
        }
        catch (Exception exception) {
        }
    }
}
