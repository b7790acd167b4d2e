/*
 * Lists FAQ sections, each followed by its questions, in one flat list; it opens the pager screen
 * at a tapped question and can send a support email. onResume registers receivers for "getfaqs"
 * and "getfaqs_FAILED" and then asks the server API for FAQs. The success broadcast rebuilds the
 * list through populateList, and the failure broadcast shows the message it carries. The static
 * email helpers pick the recipient from the campus or the app bundle name and build the subject
 * and body from the mediator's user and campus; the FAQ pager screen uses them too. Screen
 * tracking starts on resume and completes on pause.
 */
package menu.quor.more.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import garteto.Analytics;
import garteto.Analytics2;
import garteto.AccessibilityUtils;
import garteto.AppConfig;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Campus;
import garteto.Faq;
import garteto.FaqListAdapter;
import garteto.FaqSection;
import garteto.FeatureFlags;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

import singletons.MyApplication;

public class SupportHomeActivity extends BaseActivity{

	public TextView toolbarTitle;
	public LinearLayout contactLayout;
	public ListView listView;
	public FaqListAdapter adapter;	
	/**
	 * Mixes FaqSection headers and Faq entries in display order; only Faq entries open anything
	 * when tapped.
	 */
	public ArrayList<Object> items ;

	public final BroadcastReceiver faqsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Utilities.log("received callback from mGetFaqsReceiver  activity");
        	populateList();
        }
    };
    /**
     * A missing or empty message shows no toast.
     */
    public final BroadcastReceiver faqsFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Utilities.log("received callback from mGetFaqsFailedReceiver  activity");
        	String message = intent.getStringExtra("message");
        	if (message!=null && !message.equalsIgnoreCase("")) {
	        	Utilities.showErrorToast(message);
        	}
        }
    };
      
    /**
     * Section header rows fail the type check and do nothing; a question passes its faqid, which
     * the pager screen reads to pick its starting page.
     */
    private void openFaq(Object item){
    	if(!(item instanceof Faq)) return;
    	Faq faq = (Faq) item;
    	Intent intent = new Intent(this, SupportFAQActivity.class);
	    intent.putExtra("faqid", faq.faqid);
	    startActivity(intent);
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);  
    }
    
    public void setupAccessibility(){
        if(AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())==false) return;
        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);  
        AccessibilityUtils.setContentDescription(toolbarTitle, "Support and Frequently Asked Questions");
        AccessibilityUtils.setContentDescription(contactLayout, "Send support a message");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_home);
        Utilities.applyStatusBarFromSettings(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);        
        setTitle("");
        toolbarTitle = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTitle);
        toolbarTitle.setText("Support".toUpperCase());
       
        contactLayout = (LinearLayout) findViewById(R.id.contactLinearLayout);
        contactLayout.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		sendSupportEmail();        		        		
        	}
        });

        ImageView contactImage = (ImageView) findViewById(R.id.contactIcon);
        contactImage.setColorFilter(ThemeColors.getAccentColor(), PorterDuff.Mode.SRC_ATOP);
           
        listView  = (ListView) findViewById(R.id.list);
        items = new ArrayList<Object>();    
    	// When the mediator has no sections yet, populateList returns before creating an adapter,
    	// and the list stays empty until the success broadcast arrives.
    	populateList(); 
    	
    	Analytics.logEvent("viewed_support", this);

    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		@Override
			public void onItemClick(AdapterView<?> listview, View v, int index, long id) 
    		{
 		 		// Subtracts header rows so the index lines up with the adapter's items; no headers
 		 		// are added here, so the index is unchanged.
 		 		index = index - listView.getHeaderViewsCount();
 		 		openFaq(adapter.getItem(index));  
		  	}
    	});
    	
    	setupAccessibility();

    	ThemeColors.applyTheme((ViewGroup)findViewById(android.R.id.content));    	
    }
    

    /**
     * Picks the fallback address by exact match on the bundle name; any name not listed gets the
     * last address.
     */
    public static String getDefaultSupportEmail() {
    	String bundleId = AppConfig.getAppBundleName();
		
		if (bundleId.equals("com.gethangry.bbsandbox") || bundleId.equals("com.blackboard.mobileorder")) {
			return "help@client-three.example";
		}
		else if (bundleId.equals("com.hangry.aramarksandbox") || bundleId.equals("com.aramark.diningsidekick")) {
			return "help@client-two.example";
		}
		else if (bundleId.equals("com.touchnet.orderahead") || bundleId.equals("com.hangry.touchnetsandbox")) {
			return "noreply@client-one.example";
		}

    	return "support@vendor.example";
    }
    
    /**
     * The body begins with five blank lines and a dashed divider so the user can type above the
     * info block. Campus, name, email and id lines are added only when both user and campus exist;
     * the device block always ends the body, and every line ends in CRLF.
     */
    public static String buildEmailBody() {
    	String emailBody = "";  
    	
    	String deviceAppInfo = "App: " + Utilities.getAppName(MyApplication.getAppContext()) + "\r\n";
		// The version line is fixed text, not read from the installed package.
		deviceAppInfo += "App Version: 1.3.0\r\n";
		deviceAppInfo += "OS Version: " + Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT + "\r\n";
		
		UserProfile user = AppMediator.getInstance().getUser();
		Campus campus = AppMediator.getInstance().getCampus();
		
		if ((user==null)||(campus==null)) {
			emailBody = "\r\n\r\n\r\n\r\n\r\n--------------------------------\r\n";
			emailBody += deviceAppInfo;
		}
		else {
			emailBody = "\r\n\r\n\r\n\r\n\r\n--------------------------------\r\n";
			emailBody += "Campus: " + AppMediator.getInstance().getCampus().name + "\r\n";
			emailBody += "Name: " + AppMediator.getInstance().getUser().first_name + " " + AppMediator.getInstance().getUser().last_name + "\r\n";
			emailBody += "Email: " + AppMediator.getInstance().getUser().email + "\r\n";
			emailBody += "Id: " + AppMediator.getInstance().getUser().userid + "\r\n";
			emailBody += deviceAppInfo ;
		}
		
		return emailBody;
    }
    
    /**
     * With a user, the subject carries the user id; without one, it carries the app name.
     */
    public static String buildEmailSubject() {    
		String emailSubject = "";  

    	UserProfile user = AppMediator.getInstance().getUser();
		
		if (user==null) {
			emailSubject = "App Support: " + Utilities.getAppName(MyApplication.getAppContext());
		}
		else {
			emailSubject = "App Support - id: " + user.userid;
		}
		
		return emailSubject;
	
    	
    }
	
	/**
	 * A campus address wins only when it is non-null and non-empty; otherwise the bundle-based
	 * default is used.
	 */
	public static String getSupportEmail() {
		Campus campus = AppMediator.getInstance().getCampus();
		
		if (campus!=null && campus.support_email!=null && campus.support_email.length()!=0) {
			return campus.support_email;
		}  
		else {
			return getDefaultSupportEmail();
		}
		
	}
	
	private void sendSupportEmail() {
		String subject = buildEmailSubject(); 
		String body = buildEmailBody();
		String supportEmail = SupportHomeActivity.getSupportEmail();
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		i.setType("message/rfc822");
		startActivity(Intent.createChooser(i,"Email Support"));
		
	}

    /**
     * Removes matching sections in place from the list the mediator returns, comparing names
     * without regard to case. The index advances only when nothing was removed: with matches at 1
     * and 2, removing 1 shifts the next match into 1, where it is checked again.
     */
    public void removeIgnoredSections(){
    	
		List<FaqSection> sections = AppMediator.getInstance().getFaqSections();
    	
    	if(Campus.isPointsDisabled()){
			for(int i = 0 ; i < sections.size(); ){
				FaqSection section = sections.get(i);
				if(section.section_name.equalsIgnoreCase(FeatureFlags.getIgnoredSectionName())){
			        sections.remove(i);
					continue;
				}
				i++;
			}
    	}
	
    }
    
    
    private void populateList(){   
		ArrayList<Object> all = new ArrayList<Object>();
	    // Checked before removeIgnoredSections, which would otherwise fail on a null list.
	    if(AppMediator.getInstance().getFaqSections() == null) return;	    
	    List<FaqSection> sections = AppMediator.getInstance().getFaqSections();

	    // The local list refers to the same object the removal works on, so removed sections are
	    // already gone when the loop runs.
	    removeIgnoredSections();
	    
	    Faq last = null;	  
	    for (FaqSection section : sections) {
	    	// Skip the ignored section while points are disabled
	    	if(Campus.isPointsDisabled() && section.section_name.equalsIgnoreCase(FeatureFlags.getIgnoredSectionName())) continue;
	    	all.add(section);

	    	Iterator<Faq> iterator = section.faqs.iterator();
	    	while(iterator.hasNext()) 
	    	{	    	 
	    		last = iterator.next();
	    		all.add(last);
	    		// Each question in a section is cleared and then the section's final question is
	    		// set back to true: for 3 questions the flags end as false, false, true.
	    		last.isLastInArrayList = false;
	    	}    	    	
	    	// last carries over between sections, so a section with no questions marks the
	    	// previous section's final question again, which is already true.
	    	if (last!=null) last.isLastInArrayList = true;
	    }	    
	    
	    items = all;



	    // The adapter is created once and then reused; later calls hand it the new list and
	    // refresh it.
	    if (adapter!=null) {    	
	    	adapter.setItems(items);	    
	    	adapter.notifyDataSetChanged();
	    }
	    else {
	    	 adapter = new FaqListAdapter(this, items);	    
		     listView.setAdapter(adapter);
	    }
    }
 

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    	this.overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);  
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onPause() {
        super.onPause();
         
        try {
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(faqsReceiver);
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(faqsFailedReceiver);
		} catch (Exception e) {
			// do nothing
		}
		// Pairs with ScreenTracker.start in onResume, so each visible stretch is tracked once.
		ScreenTracker.complete(Analytics2.SUPPORT_SCREEN);
    }
    
 
    @Override
    public void onResume() {
        super.onResume();
		ScreenTracker.start(Analytics2.SUPPORT_SCREEN);
        try {
        	// Unregistering first keeps repeated resumes from registering the receivers twice.
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(faqsReceiver);
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(faqsFailedReceiver);
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.log("exception unregistering in support home activity");
		}

        LocalBroadcastManager.getInstance(this).registerReceiver(faqsReceiver, new IntentFilter("getfaqs"));
        LocalBroadcastManager.getInstance(this).registerReceiver(faqsFailedReceiver, new IntentFilter("getfaqs_FAILED"));
        
        ServerApi sapi = null;
        
        boolean haveFaqSections = false;
        // Counts as cached only when the section list is non-null and non-empty; zero sections
        // takes the branch that passes this activity to ServerApi.
        if (AppMediator.getInstance().getFaqSections()!=null && AppMediator.getInstance().getFaqSections().size()!=0) {
        	haveFaqSections = true;
        }
        
        if (haveFaqSections) {
        	sapi = new ServerApi(null);
        }
        else {
        	sapi = new ServerApi(this);
        }
        
        // FAQs are requested on every resume, whether or not sections are cached.
        sapi.getFaqs();
    }
  
  
}
