/*
 * Shows the user's past orders in a list and opens a detail screen for a tapped order. onCreate
 * copies the orders the mediator already holds into the list and adapter, then asks the server API
 * for past orders. While the activity is resumed, the local broadcast
 * "notification_mediator_pastorders_updated" makes loadReceipts rebuild the list and switch
 * between the list and the empty-state text. A tapped row becomes the mediator's current order
 * before the detail activity starts, and a one-second lock drops repeated taps.
 */
package menu.quor.more.receipts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Order;
import garteto.ReceiptsAdapter;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

public class ReceiptsAllActivity extends BaseActivity{

	public TextView toolbarTitle;
	public TextView emptyView;
	/**
	 * Replaced by a new list on every loadReceipts call; the click listener indexes into it, so it
	 * must stay the same list the adapter shows.
	 */
	public ArrayList<Order> receipts;
	public ReceiptsAdapter adapter;
	
	public ListView receiptsList;

    /**
     * Registered in onResume and removed in onPause, so it only fires while the activity is in the
     * foreground.
     */
    public final BroadcastReceiver pastOrdersUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Utilities.log("received callback fromm PastOrdersUpdated receipts all");
        	loadReceipts();
        }
    };

    /**
     * Set by a row tap and cleared one second later by a runnable posted on the tapped view; taps
     * in that window are ignored, so a double tap starts the detail screen once.
     */
    public boolean itemClickLocked = false;

    
    /* TALKBACK */
    
    public void setupAccessibility(){
        if(AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())==false) return;	
        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
    }
    
    private void showReceipt(Order order) {
    	// The order is stored before any check, so it stays current even when the user is missing
    	// or the campus differs.
    	AppMediator.getInstance().setCurrentOrder(order);
		UserProfile user = AppMediator.getInstance().getUser();
		if (user==null) return;
		
    	// Compares the order's campus id with the user's: an order from campus 3 while the user is
    	// on campus 5 shows the toast and stays on this screen.
    	if (order.campusid != user.campusid) {				
    		Utilities.showErrorToast("Sorry, only receipts for the current campus can be shown.");
    		return;
    	}
    	
		// The intent carries no extras.
		Intent intent = new Intent(this, ReceiptsIndividualActivity.class);				
		this.startActivity(intent);
    	this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);		
	}
        
    /**
     * Copies the mediator's orders one by one into a fresh list, so the adapter's list is a
     * separate object from the one the mediator returns; a null result gives an empty list and the
     * empty-state view.
     */
    private void loadReceipts() {
    	receipts = new ArrayList<Order>();
    	
    	List<Order> allReceipts = AppMediator.getInstance().getOrders();
    	if (allReceipts!=null) {
	    	for (Order o : allReceipts) {
	    		receipts.add(o);
	    	}
    	}
    	
    	// In onCreate the adapter does not exist yet on the first call, so only later,
    	// broadcast-driven calls push items into it.
    	if (adapter!=null) {
    		adapter.setItems(receipts);
    		adapter.notifyDataSetChanged();
    	}
    	
    	if (receipts.size()==0) {
    		receiptsList.setVisibility(View.GONE);
	      	emptyView.setVisibility(View.VISIBLE); 
    	}
    	else {
    		receiptsList.setVisibility(View.VISIBLE);
	      	emptyView.setVisibility(View.GONE);    		
    	}
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    	this.overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);  
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipts_all);

		Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);      
        setTitle("");
        toolbarTitle = (TextView) findViewById(R.id.toolbarTextView);
        
        ThemeColors.styleToolbarTitle(toolbarTitle);
        toolbarTitle.setText("Receipts".toUpperCase());
     
        emptyView = (TextView) findViewById(R.id.noPastOrdersTextView);
        receiptsList = (ListView) findViewById(R.id.list);

  
  
        // Doubling the platform scroll friction makes flings stop sooner.
        receiptsList.setFriction (ViewConfiguration.getScrollFriction () * 2);
        receiptsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		@Override
			public void onItemClick(AdapterView<?> listview, View v, int index, long id) 
    		{
				if (!itemClickLocked) {
					itemClickLocked = true;
					// No header views are added to this list, so the row index maps straight onto
					// the receipts list.
					showReceipt(receipts.get(index));  
					v.postDelayed(new Runnable() {
						 public void run() {
							 itemClickLocked=false;
						 }
					 }, 1000L);
				}  		  		
		  	}
    	});
                
    	// loadReceipts must run before the adapter is built, because it creates the receipts list
    	// the adapter receives; reversed, the adapter would get null.
    	loadReceipts();
    	adapter = new ReceiptsAdapter(ReceiptsAllActivity.this, receipts); 
    	receiptsList.setAdapter(adapter);           
    
        UserProfile user = AppMediator.getInstance().getUser();
        // Without a user the method returns here, skipping the server fetch, accessibility focus
        // and theme.
        if (user==null) {
			return;
		}
		
        ServerApi sapi = new ServerApi(null);
        sapi.getPastOrders();
              	     	
    	setupAccessibility();    	
    	ThemeColors.applyTheme((ViewGroup)findViewById(android.R.id.content));        
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pastOrdersUpdatedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        try {
        	// Unregistering first keeps a second registration from stacking; a failure is logged
        	// and registration still goes ahead.
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(pastOrdersUpdatedReceiver);
        } catch (Exception e) {
        	Utilities.logException(e);
        	Utilities.log("exception unregistering in home reorder frag");
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(pastOrdersUpdatedReceiver, new IntentFilter("notification_mediator_pastorders_updated"));
    }
    


   }
