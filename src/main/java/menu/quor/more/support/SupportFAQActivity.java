/*
 * Pages through the mediator's FAQ list one question per page, with a row of dots, previous and
 * next buttons, and a toolbar title taken from the question's section. onCreate reads an optional
 * "faqid" extra to find the starting question and builds the pager and dots; onResume moves the
 * pager to that question and sets the button states. While resumed, the "getfaqs" broadcast makes
 * the adapter recount pages and rebuild the dots. onPageSelected keeps the dots, title, currentFaq
 * and buttons in step with the page shown, however the page was reached. A contact row opens an
 * email chooser, with a one-second lock against repeated taps.
 */
package menu.quor.more.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import menu.quor.home.viewpagerhelp.ViewPagerCustomDuration;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import garteto.EditTextStyler;
import garteto.Faq;
import garteto.FaqSection;
import garteto.LocationRepository;
import androidx.fragment.app.FragmentStatePagerAdapter;
import garteto.ThemeColors;
import androidx.viewpager.widget.ViewPager;
import garteto.Utilities;

public class SupportFAQActivity extends BaseActivity implements FaqFragment.FaqFragmentListener, ViewPager.OnPageChangeListener{

	public TextView toolbarTitle;
	public FaqPagerAdapter adapter;
	public ViewPagerCustomDuration pager;

	/**
	 * Stays 0 when there are no extras, and getLong also returns 0 when extras exist without a
	 * "faqid" key.
	 */
	public long faqId = 0;

	public FaqSection section = null;	
	/**
	 * Set from the extra in onCreate and updated on every page change; onResume uses it to restore
	 * the pager position.
	 */
	public Faq currentFaq = null;
	public int scrollState= 0;
	/**
	 * Starts at -1 so the first onPageScrolled call always counts as a change and requests
	 * accessibility focus.
	 */
	public int lastPosition = -1;

    /**
     * Must equal dotViews.length; onPageSelected loops up to this count over that array.
     */
    public int dotCount;
    public LinearLayout dotsLayout;
    public LinearLayout contactLayout;
    public ImageView[] dotViews;

	public Button nextButton;
	public Button prevButton;

	public boolean itemClickLocked = false;

    /**
     * The page count comes from the mediator's FAQ list, so after new FAQs arrive the dots are
     * rebuilt to the new count.
     */
    public final BroadcastReceiver faqsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (adapter!=null) {
        		adapter.notifyDataSetChanged();
        		buildDots();
        	}
        }
    };

	/**
	 * Builds one dot per page: with 5 FAQs there are 5 dots, each with 24-pixel left and right
	 * margins. Old dots are removed first so a rebuild does not append a second row.
	 */
	private void buildDots() {
		dotCount = adapter.getCount();        
		dotViews = new ImageView[dotCount];

		if (dotsLayout!=null) {
			dotsLayout.removeAllViews();
		}

		for (int i = 0; i < dotCount; i++) {
			dotViews[i] = new ImageView(this);        
			dotViews[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_nonselecteditem_dot_bucket));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(24, 0, 24, 0);
			dotsLayout.addView(dotViews[i], params);	
		}
		// Highlights the dot of the page shown. onPageSelected moves the highlight later.
		highlightDot(pager.getCurrentItem());
	}

    @Override
    public void onPageScrollStateChanged(int state) {
    	scrollState = state;
    }

    @Override
    public void onPageSelected(int position) {
        // Every dot is reset to the unselected image and its color filter cleared, because
        // highlightDot marks only the new dot and would otherwise leave the old one marked.
        for (int i = 0; i < dotCount; i++) {
            dotViews[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_nonselecteditem_dot_bucket));
            dotViews[i].clearColorFilter();
        }
      
        List<Faq> faqs = AppMediator.getInstance().getFaqs();
        // The page position indexes the same mediator list that getCount and getItem use, so page
        // n shows FAQ n.
        Faq faq = faqs.get(position);
        if(faq != null) {
        	// This local shadows the section field, so the field keeps the section found in
        	// onCreate; a null section leaves the title unchanged.
        	FaqSection section = LocationRepository.getFaqSectionById(faq.sectionid);
        	
        	if(section != null) {
				setToolbarTitle(section.section_name);
			}
        	currentFaq = faq;    
        }

        Utilities.log("page changed to " + (position+1));
        
        highlightDot(position);    
        // A swipe moves the page too, so the buttons follow the page shown.
        updateNavButtons();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// This callback fires many times during one scroll; comparing with lastPosition limits
		// focus requests to the moments the reported position changes.
		if(lastPosition != position) {
			focusForAccessibility(adapter.getCurrentFragment().questionTextView);
		}
		
		lastPosition = position;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_faq);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);        
        Utilities.applyStatusBarFromSettings(this);
        // The up arrow is off, so leaving the screen goes through onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");    

        toolbarTitle = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTitle);
        toolbarTitle.setText("");
        ThemeColors.applyTheme((ViewGroup)findViewById(android.R.id.content));
        contactLayout = (LinearLayout) findViewById(R.id.contactLinearLayout);
        contactLayout.setOnClickListener(new View.OnClickListener() {				
        	@Override
        	public void onClick(View v) {
        		if (!itemClickLocked) {
    				itemClickLocked = true;
    				sendSupportEmail();
    				v.postDelayed(new Runnable() {
    					public void run() {
    						itemClickLocked=false;
    					}
    				}, 1000L);				
    			}         		        		
        	}
        });
        ImageView contactImage = (ImageView) findViewById(R.id.contactIcon);
        contactImage.setColorFilter(ThemeColors.getAccentColor(), PorterDuff.Mode.SRC_ATOP);

        prevButton = (Button) findViewById(R.id.prevButton);
        nextButton = (Button) findViewById(R.id.nextButton);

        ThemeColors.styleButton(prevButton);
        ThemeColors.styleButton(nextButton);
        EditTextStyler.tintButton(prevButton, ThemeColors.getPrimaryColor());
        EditTextStyler.tintButton(nextButton, ThemeColors.getSecondaryColor());

        prevButton.setOnClickListener(new View.OnClickListener() {				
              	  @Override
	              	  public void onClick(View v) {
	            		  goToPreviousPage();
	            	  }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {				
              	  @Override
              	  public void onClick(View v) {
            		  goToNextPage();
            	  }
        });

         setIntent(getIntent());
         Bundle extras = getIntent().getExtras();         


         if (extras!=null) {
        	 // Looks the question up by id; when no FAQ matches, currentFaq stays null and
        	 // onResume leaves the pager on its first page.
        	 faqId = extras.getLong("faqid");         

        	 currentFaq = LocationRepository.getFaqById(faqId);

        	 if(currentFaq != null) {

        		 section = LocationRepository.getFaqSectionById(currentFaq.sectionid);

        		 if(section != null) setSectionTitle(section.section_name);
        	 }

        	 
         }

			dotsLayout = (LinearLayout) this.findViewById(R.id.viewPagerCountDots);	        
			adapter = new FaqPagerAdapter(this.getSupportFragmentManager());
        	pager = (ViewPagerCustomDuration) findViewById(R.id.pager);
        	pager.setScrollDurationFactor(1.3);
        	// Keeps two pages on each side of the current one alive, so neighbouring questions are
        	// ready when the pager slides.
        	pager.setOffscreenPageLimit(2);
        	pager.setAdapter(adapter);
        	// The activity itself receives page changes, which drive the dots, title and buttons.
        	pager.addOnPageChangeListener(this);
		
			// Must follow the pager setup, since buildDots reads the pager's current item to
			// highlight a dot.
			buildDots();   
			
			SupportFAQActivity.this.applyButtonLabels();
	        
    }
    
    /**
     * Labels are set only when accessibility is on, so screen readers say "Previous" and "Next"
     * instead of the button text.
     */
    public void applyButtonLabels(){
        if(AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())==false) return;	  
        AccessibilityUtils.setContentDescription(contactLayout, "Send support a message");
        AccessibilityUtils.setContentDescription(prevButton, "Previous");
        AccessibilityUtils.setContentDescription(nextButton, "Next ");
    }   
    
    public void setToolbarTitle(String title) {
        // Upper-cases with the device's default locale.
        toolbarTitle.setText(title.toUpperCase());
    }
      
    public void focusForAccessibility(TextView textView){
	    if(AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())==false) return;	
	    if(textView != null){
	    	AccessibilityUtils.requestAccessibilityFocus(textView, this);
	    }
	}
    
    /**
     * Uses the same recipient, subject and body builders as the support home screen, so mail sent
     * from either screen looks the same. The message/rfc822 type limits the chooser to apps that
     * handle email.
     */
    private void sendSupportEmail() {
		String supportEmail = SupportHomeActivity.getSupportEmail();
		String subject = SupportHomeActivity.buildEmailSubject(); 
		String body = SupportHomeActivity.buildEmailBody();
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		i.setType("message/rfc822");
		startActivity(Intent.createChooser(i,"Email Support"));
	}




    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utilities.log("FAQ activity, on new intent");
        setIntent(intent);
    }

    private void goToNextPage() {
         // Moves only while a later page exists: with 4 FAQs on page 3 the pager stays put and the
         // button is simply refreshed.
         if (pager.getCurrentItem() < AppMediator.getInstance().getFaqs().size()-1){
             pager.setCurrentItem(pager.getCurrentItem()+1, true);
         }
         updateNavButtons();
    }

    private void goToPreviousPage(){
        if (pager.getCurrentItem() > 0){
            pager.setCurrentItem(pager.getCurrentItem()-1, true);
        }
        updateNavButtons();
    }    
	
     /**
      * With 4 FAQs, page 0 disables Previous and page 3 disables Next. With an empty list the
      * upper bound is -1, so both buttons are disabled.
      */
     private void updateNavButtons() {			
			boolean enablePrev = pager.getCurrentItem()>0; 
			prevButton.setEnabled(enablePrev);
			boolean enableNext = pager.getCurrentItem()<(AppMediator.getInstance().getFaqs().size()-1);
			nextButton.setEnabled(enableNext);
		}

	public void setSectionTitle(String sectionTitle) {
		if(sectionTitle != null){
			setToolbarTitle(sectionTitle);
		}
	}
	
     /**
      * Positions at or beyond the dot count are ignored, which covers a page count that grew
      * before the dots were rebuilt.
      */
     private void highlightDot(int position) {		
			if(dotViews!=null && position < dotViews.length){
			  dotViews[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_selecteditem_dot_bucket3));
			  EditTextStyler.markSelected(dotViews[position]);
			}
	}

	
    /**
     * The base class creates pages through getItem and may destroy and recreate them as the user
     * pages. The count is read live from the mediator, so it changes as soon as the mediator's
     * list does.
     */
    public class FaqPagerAdapter extends FragmentStatePagerAdapter {
  	    public ArrayList<FaqFragment> fragments;
  	    public FaqFragment currentFragment;
  	    
        public FaqPagerAdapter(FragmentManager fm) {
        	  super(fm);
              fragments = new ArrayList<FaqFragment>();
         }
       
       
        @Override
        public int getCount() { 
      	    return AppMediator.getInstance().getFaqs().size();
        }
       
        @Override        
        public CharSequence getPageTitle(int position) {
             return "";
        } 
        
        /**
         * Records the fragment of the page being shown, so onPageScrolled can move accessibility
         * focus to its question text.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
          if (getCurrentFragment() != object) {
            currentFragment = ((FaqFragment) object);
          }
          super.setPrimaryItem(container, position, object);
        }
        
        
        @Override
        public Fragment getItem(int position) {        
      	  List<Faq> faqs = AppMediator.getInstance().getFaqs();
          Faq faq = faqs.get(position);
          	
       	  // Each page is built from the FAQ id alone.
       	  FaqFragment fragment = FaqFragment.newInstance(faq.faqid);
       	  fragments.add(fragment);
          return fragment;
        }
      
      public FaqFragment getCurrentFragment() {
  	      return currentFragment;
  	  }    
      
    }

   
 
 
    @Override
    public void onResume() {
        super.onResume();
        
        try {
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(faqsReceiver);
		} catch (Exception e) {
			// do nothing
		}
        LocalBroadcastManager.getInstance(this).registerReceiver(faqsReceiver, new IntentFilter("getfaqs"));
        
        // -1 means no current question or no match, and then the pager is not moved.
        int position = -1;
        if (currentFaq!=null) position = Faq.getFAQPositionInArray(currentFaq.faqid);
        if (position > -1) {  
        	// setCurrentItem is wrapped so that a failure while jumping is logged instead of
        	// closing the screen.
        	try {
        		pager.setCurrentItem(position);
            } catch (Exception e) {
            	Utilities.logException(e);
            	Utilities.log("view pager crashed setting position of faq");
            } 
        }
        
        // Runs even when no position was set, so the buttons match the page shown on every resume.
        updateNavButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
         
        try {
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(faqsReceiver);
		} catch (Exception e) {
			// do nothing
		}             
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Finishes without calling the superclass, then plays a slide that reverses the support list's
     * opening animation.
     */
    @Override public void onBackPressed() {
        finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }



   }
