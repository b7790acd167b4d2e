/*
 * Pages through the shared inbox message list held by AppMediator, one InboxMessageFragment per
 * message, with a row of position dots and the current message title in the toolbar. onCreate
 * reads the starting inboxid from the extras and builds the adapter and dots, and onResume moves
 * the pager to that message's position. Selecting a page sets the title, marks the message opened
 * on the server and locally, highlights its dot and starts screen tracking for it. A local
 * "notification_mediator_messages_updated" broadcast reloads the pages and dots, or closes the
 * screen once the list is empty. Leaving by back sends that same broadcast.
 */
package menu.quor.home.inboxfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import garteto.Analytics;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import garteto.EditTextStyler;
import garteto.InboxMessage;
import garteto.ScreenTracker;
import garteto.ServerApi;
import androidx.fragment.app.FragmentStatePagerAdapter;
import garteto.ThemeColors;
import garteto.Utilities;
import androidx.viewpager.widget.ViewPager;

import singletons.MyApplication;

public class HomeInboxMessageActivity extends BaseActivity
        implements
        InboxMessageFragment.InboxMessageFragmentListener,
        ViewPager.OnPageChangeListener {

    public boolean fromHome = true;

    public TextView titleTextView;

    public ViewPagerCustomDuration viewPager;
    public MessagePagerAdapter pagerAdapter;

    public LinearLayout dotsContainer, dotsCountLayout;
    /**
     * One dot per page, rebuilt by buildDots; dotCount holds the array length at build time, and
     * onPageSelected checks it before indexing.
     */
    public ImageView[] dots;
    public int dotCount;

    /**
     * Registered in onCreate and unregistered in onDestroy, so updates are applied only while this
     * activity exists.
     */
    public final BroadcastReceiver messageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Utilities.logMessage("received callback from mInboxMessageReceiver inbox message activity - " + AppMediator.getInstance().getMessages().size());

                    // if no more messages, leave
                    if (AppMediator.getInstance().getMessages().size() == 0) {
                        finish();

                        // override default exit animation
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    } else if (pagerAdapter != null) {
                        // The reload rebuilds the fragment list from the current messages, and the
                        // dots are then rebuilt to match the new page count.
                        pagerAdapter.reloadFragments();

                        rebuildDots(HomeInboxMessageActivity.this);
                    }
                }
            };


    /**
     * Id of the message to open first; 0 when the extras or a new intent carry none.
     */
    public long inboxId = 0;
    public InboxMessage currentMessage = null;

    public HomeInboxMessageActivity() {
    }

    public static void rebuildDots(HomeInboxMessageActivity activity) {
        activity.buildDots();
    }

    /**
     * Only when accessibility services are on, this moves accessibility focus to the toolbar
     * title.
     */
    public void focusTitleForAccessibility() {
        if (AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {

            AccessibilityUtils.requestAccessibilityFocus(titleTextView, this);

            return;
        }
    }

    /**
     * A null title shows as empty; others are upper-cased, so "Weekly Specials" becomes "WEEKLY
     * SPECIALS".
     */
    public void setTitle(String title) {
        if (title == null) title = "";

        title = title.toUpperCase();

        titleTextView.setText(title);
    }

    public void setInitialTitle(String title) {
        if (title == null) return;

        setTitle(title);
    }

    /**
     * Ignores a missing dot array and out-of-range positions, and sets the selected image on one
     * dot only; resetting the other dots is left to the caller.
     */
    public final void highlightDot(int position) {
        if ((dots == null) || (position >= dots.length)) return;

        dots[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_selecteditem_dot_bucket3));
        EditTextStyler.markSelected(dots[position]);
    }

    /**
     * Builds one dot per page from the adapter count. With 3 messages there are three unselected
     * dots with 24-pixel side margins, and then the first is highlighted. With no adapter or zero
     * pages, the old dots stay as they were.
     */
    public final void buildDots() {
        if (pagerAdapter == null) return;

        dotCount = pagerAdapter.getCount();

        if (dotCount == 0) return;

        if (dotsCountLayout != null) {
            dotsCountLayout.removeAllViews();
        }

        Utilities.log("dots count = " + dotCount);

        dots = new ImageView[dotCount];

        for (int i = 0; i < dotCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_nonselecteditem_dot_bucket));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(24, 0, 24, 0);

            dotsCountLayout.addView(dots[i], params);
        }

        highlightDot(0);
    }

    /**
     * Finishes first, then broadcasts so that screens listening for message changes can refresh
     * after messages were marked opened here; a failure to send is ignored.
     */
    @Override
    public void onBackPressed() {
        finish();

        // override default exit animation
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        // notify listeners that the messages were updated
        try {
            Intent i = new Intent("notification_mediator_messages_updated");
            LocalBroadcastManager broadCastHelper = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
            broadCastHelper.sendBroadcast(i);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_message);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Utilities.applyStatusBarFromSettings(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");

        titleTextView = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(titleTextView);
        titleTextView.setText("");

        setIntent(getIntent());

        Utilities.logMessage("Inbox Message Activity OnCreate | " + AppMediator.getInstance().getMessages().size());

        LocalBroadcastManager broadCastHelper = LocalBroadcastManager.getInstance(this);
        // listen for updates of the inbox messages
        broadCastHelper.registerReceiver(messageReceiver, new IntentFilter("notification_mediator_messages_updated"));

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            fromHome = extras.getBoolean("fromHome");
            inboxId = extras.getLong("inboxid");
            // The title shown before any page is selected comes from the message found by inboxid;
            // an unknown id leaves it empty.
            currentMessage = InboxMessage.getInboxMessageFromArray(inboxId);
            String messageTitle = "";
            if (currentMessage != null) {
                messageTitle = (currentMessage.title != null ? currentMessage.title : "");
            }
            setInitialTitle(messageTitle);

            // the first message is marked as opened right away
            if (InboxMessage.isFirstMessageInArray(inboxId)) {
                // The pager opens on position 0 without raising onPageSelected, so the first
                // message is not marked through that path and is marked here instead.
                ServerApi api = new ServerApi(null);
                api.markMessageOpened(currentMessage.inboxid);
                currentMessage.is_opened = 1;
            }
        }

        dotsContainer = (LinearLayout) findViewById(R.id.dotsLinearContainer);
        dotsCountLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);

        // hide the dots when there are more than 10 messages
        dotsContainer.setVisibility((AppMediator.getInstance().getMessages().size() > 10 ? View.INVISIBLE : View.VISIBLE));

        // Setup view pager
        pagerAdapter = new MessagePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPagerCustomDuration) findViewById(R.id.pager);

        viewPager.setScrollDurationFactor(1.3);

        // Keeps two pages on each side of the current one alive, so nearby messages are not
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // Built after the adapter is set, so the dot count matches the page count.
        buildDots();

        Analytics.logEvent("viewed_message", this);

        focusTitleForAccessibility();

        // apply theme to content
        ThemeColors.applyTheme((ViewGroup) findViewById( android.R.id.content ));
    }

    @Override
    public void onDestroy() {
        // The unregister is wrapped so that a failure is only logged and super.onDestroy still
        // runs.
        try {
            LocalBroadcastManager broadCastHelper = LocalBroadcastManager.getInstance(this);
            broadCastHelper.unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            Utilities.log(e.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Utilities.log("Inbox Message activity, on new intent");
        setIntent(intent);
        // onResume then moves the pager, and with it the title, to the new message.
        inboxId = intent.getLongExtra("inboxid", 0);
        // A missing inboxid extra gives 0, and an unknown id leaves currentMessage null, so
        // onResume then keeps the current page.
        currentMessage = InboxMessage.getInboxMessageFromArray(inboxId);
    }

    @Override
    public void onPause() {
        super.onPause();

        ScreenTracker.complete(Analytics2.INBOX_MESSAGE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The long id is narrowed to int for the tracker, which keeps only its low 32 bits.
        ScreenTracker.start(Analytics2.INBOX_MESSAGE, (int)inboxId);

        Utilities.logMessage("inbox msg onResume | " + AppMediator.getInstance().getMessages().size());

        // find the page of the current message
        int messagePosition = (currentMessage != null ? InboxMessage.getPositionInArray(currentMessage) : -1);

        // -1 means there is no current message or it is not in the list, and the pager stays where
        // it is. A failure while moving the pager is logged and does not end the activity.
        if (messagePosition > -1) {
            try {
                viewPager.setCurrentItem(messagePosition);
            } catch (Exception e) {
                Utilities.logException(e);

                Utilities.log( "view pager crashed setting position of message");
            }
        }

        // Makes the pager re-read the message count in case the shared list changed while paused.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Pages come straight from AppMediator's message list, so its size and order define the pages;
     * getItem creates a fragment per position and records it in fragments.
     */
    public class MessagePagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<InboxMessageFragment> fragments = new ArrayList<InboxMessageFragment>();

        /**
         * Set whenever getItem builds a page and consumed by the next getCount call.
         */
        public boolean needsRefresh = false;

        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The flag is cleared before notifying because notifyDataSetChanged makes the pager
            // call getCount again; clearing it first stops that call from notifying once more.
            if (needsRefresh) {
                needsRefresh = false;
                notifyDataSetChanged();
            }
            // A null or empty list yields 0 pages.
            return ((AppMediator.getInstance().getMessages() != null) && (AppMediator.getInstance().getMessages().size() != 0) ? AppMediator.getInstance().getMessages().size() : 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            List<InboxMessage> messageList = AppMediator.getInstance().getMessages();

            // error check in case when the list is empty it doesn't crash
            if ((messageList != null) && (position < messageList.size())) {
                needsRefresh = true;
                InboxMessageFragment fragment = InboxMessageFragment.newInstance(AppMediator.getInstance().getMessages().get(position).inboxid);
                fragments.add(fragment);
                return fragment;
            } else {
                // Out-of-range positions get a fragment for id 0, which loads no body when no
                // message has that id.
                return InboxMessageFragment.newInstance(0);
            }
        }

        /**
         * Replaces the recorded fragments with fresh ones for every current message and asks the
         * pager to refresh its pages.
         */
        public void reloadFragments() {
            fragments.clear();
            for (InboxMessage message : AppMediator.getInstance().getMessages()) {
                fragments.add(InboxMessageFragment.newInstance(message.inboxid));
            }
            notifyDataSetChanged();
        }
    }

    // ViewPagerListener implementation
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Ignores the event when dots are missing, when the position has no dot, or when the dots
        // array no longer matches dotCount.
        if ((dots == null) || (position >= dots.length)) return;
        if (dots.length != dotCount) return;

        for (int i = 0; i < dotCount; i++) {
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pager_nonselecteditem_dot_bucket));
            dots[i].clearColorFilter();
        }

        // Each selection marks the message opened again, even one opened before, and restarts
        // screen tracking with that message's id. Example: moving to position 2 of 5 shows the
        // third message's title and highlights the third dot.
        if ((AppMediator.getInstance().getMessages() != null) && (AppMediator.getInstance().getMessages().size() != 0) && (position < AppMediator.getInstance().getMessages().size())) {
            InboxMessage message = AppMediator.getInstance().getMessages().get(position);

            if (message != null) {
                String title = (message.title != null ? message.title : "");
                Utilities.log("onPageSelected - " + title);
                setTitle(title);

                ServerApi api = new ServerApi(null);
                api.markMessageOpened(message.inboxid);

                message.is_opened = 1;
            }

            Utilities.log("page changed to " + (position + 1));

            highlightDot(position);

            if (message != null) {
                ScreenTracker.start(Analytics2.INBOX_MESSAGE, (int)message.inboxid);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
