/*
 * Lets the user rate the current order's food and service, with two steps hosted in
 * fragment_container: RateOrderFragment, then RateOrderDoneFragment. Both ratings live in fields
 * here. The first fragment writes them through the change callbacks, the thank-you step reads them
 * through the getters, and onSaveInstanceState keeps them across a restore. When the "rateorder"
 * broadcast arrives (registered in onResume), the screen switches to thank-you and stamps the
 * ratings and the current time onto the mediator's current order. rateApp opens the app's store
 * listing and then finishes the activity.
 */
package menu.quor.more.rateorder;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aramark.diningsidekick.R;

import garteto.AccessibilityUtils;
import garteto.Analytics;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.LocationRepository;
import garteto.Order;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

public class RateOrderActivity extends BaseActivity 
	implements RateOrderFragment.OnFragmentInteractionListener,
		RateOrderDoneFragment.OnRateOrderInteractionListener {

	public TextView titleView;
	
	/**
	 * Both ratings stay 0 until the rating fragment reports a change or a restore reads them from
	 * the saved state.
	 */
	public int serviceRating = 0; 
	public int foodRating = 0;
	
	/**
	 * Set when the fragment is created in onCreate, or when it is found again in the container on
	 * a restore; star clicks go to it.
	 */
	public RateOrderFragment orderFragment = null;
	
	public void setupAccessibility(){
		if(!AccessibilityUtils.isAccessibilityEnabled(this.getApplicationContext())) return;
		if(titleView == null) return;
		AccessibilityUtils.requestAccessibilityFocus(titleView, this);
		String newTitle = Utilities.getTextViewText(titleView);
		newTitle = newTitle + "; Rate your ordering experience and meal satisfaction between 1 and 5 stars below.";
		AccessibilityUtils.setContentDescription(titleView, newTitle);
	}

	/**
	 * Replaces the rating fragment and adds the change to the back stack under "DONE". It passes
	 * an empty argument bundle.
	 */
	public void showThankYou(){

		AccessibilityUtils.setContentDescription(titleView, "Thank You");

		Fragment newFragment = new RateOrderDoneFragment();
        Bundle args = new Bundle();
        newFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, newFragment);
        transaction.addToBackStack("DONE");
        transaction.commit();
	}
	
	@Override
	public void showTitle(String title){
		titleView.setText(title.toUpperCase());
	}
	
	@Override
	public void foodStarClicked(View view){
		// Clicks are forwarded to the rating fragment, the one created here or the one restored.
		if (orderFragment == null || view == null) return;
		orderFragment.foodStarClicked(view);
	}
	@Override
	public void serviceStarClicked(View view){
		if (orderFragment == null || view == null) return;
		orderFragment.serviceStarClicked(view);
	}
	
	@Override
	public void rateApp(){
		Analytics.logEvent("ratedapp", RateOrderActivity.this);
		ServerApi api = new ServerApi(null);
		
		try {
			Intent goToMarket = buildMarketIntent("market://details");
			startActivity(goToMarket);
			api.rateApp();
		} catch (ActivityNotFoundException anfe) {
			// no store app installed, fall back to the web page
			try{
				Utilities.logException(anfe);
				Intent goToMarket = buildMarketIntent("http://play.google.com/store/apps/details");
				startActivity(goToMarket);		
				api.rateApp();
			} catch(Exception e) { 
				Utilities.logMessage("Activity Not Found - there was an error launching play store to rate the app : " + e.getMessage());
				Utilities.showErrorToast("There was an error launching the Play Store to rate the app.");
			}
		} catch (Exception ee) {
			Utilities.logMessage("Exception - There was an error launching play store to rate the app : "+ ee.getMessage());
			Utilities.showErrorToast("There was an error launching the Play Store to rate the app.");
		}

		finish();
	}

	public final Intent buildMarketIntent(String host) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW,
				Uri.parse(String.format("%s?id=%s", host, getPackageName())));
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return goToMarket;
	}

	@Override
	public int getFoodRating(){
		return foodRating;
	}
	
	@Override
	public int getServiceRating(){
		return serviceRating;
	}
	
	@Override
	public void onFoodRatingChanged(int rating){
		foodRating = rating;
	}
	
	@Override
	public void onServiceRatingChanged(int rating){
		serviceRating = rating;
	}
	
	/**
	 * Shows thank-you and then writes the ratings to the current order. The rating time set here
	 * makes a later fresh onCreate for that order finish at once.
	 */
	public final BroadcastReceiver ratingReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Utilities.log("received callback from rateorder");
			showThankYou();
			Order order = AppMediator.getInstance().getCurrentOrder();
			if (order != null){
				order.rating_food = foodRating;
				order.rating_service = serviceRating;
				order.rating_datetime = Utilities.getNowTimestamp();
			}
	    }
	};


	
	@Override
	public void onBackPressed(){
		// Finishes only when the platform fragment manager reports no back-stack entries;
		// otherwise the press is consumed with no action.
		if(this.getFragmentManager().getBackStackEntryCount() <= 0){
	        finish();
	        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_order);

		Utilities.applyStatusBarFromSettings(this);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");
        
        titleView = findViewById(R.id.toolbarTextView);
				
		ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

		ThemeColors.styleToolbarTitle(titleView);
		
		UserProfile user = AppMediator.getInstance().getUser();
		Order order = AppMediator.getInstance().getCurrentOrder();
		
		// Closes at once when there is no user or order, when the order id is 0, or when the order
		// already has a rating time, except on a restore (its own thank-you step stays).
		if (user == null || order == null || order.orderid == 0 || (savedInstanceState == null && !order.rating_datetime.equalsIgnoreCase(""))){
			finish();
			return;
		}
		
		// Makes the order's location the mediator's current location, looked up by the order's
		// location id.
		AppMediator.getInstance().setCurrentLocation(LocationRepository.getLocation(order.locationid));

		// For example, "RATE ORDER #" plus the order number, or "RATE RESERVATION #" plus the
		// number for a virtual-queue order; showTitle upper-cases the result.
		String fullTitle = "RATE ORDER" + " #" + order.getOrderNumberString();
		if (order.isVirtualQueue())
			fullTitle = "RATE RESERVATION" + " #" + order.getOrderNumberString();

		showTitle(fullTitle);
		
        // Fragments are added only when the layout has the container.
        if (findViewById(R.id.fragment_container) != null) {
         // However, if we're being restored from a previous state,
        // then we only take back the ratings and the restored fragment and return, or else
        // we could end up with overlapping fragments.
	        if (savedInstanceState != null) {
	            serviceRating = savedInstanceState.getInt("serviceRating");
	            foodRating = savedInstanceState.getInt("foodRating");
	            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	            if (restored instanceof RateOrderFragment) orderFragment = (RateOrderFragment) restored;
	            return;
	        }
	        // Create the star rating fragment
	        orderFragment = new RateOrderFragment();
			
	        // Intent extras become the rating fragment's arguments.
	        orderFragment.setArguments(this.getIntent().getExtras());
	        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, orderFragment).commit();
        }
        
        // Reached only on a fresh start, because the restore branch returns before it.
        setupAccessibility();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ratingReceiver);
		ScreenTracker.complete(Analytics2.RATE_ORDER);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration pairs with unregistration in onPause, so the thank-you switch happens only
		// while resumed.
		LocalBroadcastManager.getInstance(this).registerReceiver(ratingReceiver, new IntentFilter("rateorder"));

        AppMediator.getInstance().getUser();
        Order order = AppMediator.getInstance().getCurrentOrder();
		// The current order is read again here; the order id is cast to int for tracking.
		ScreenTracker.start(Analytics2.RATE_ORDER, Analytics2.AnalyticsEvent.tr_location.ordinal(), order.locationid, (int) order.orderid);
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The thank-you step reads both ratings again when it is restored.
        savedInstanceState.putInt("serviceRating", serviceRating);
        savedInstanceState.putInt("foodRating", foodRating);
    }

    

}
