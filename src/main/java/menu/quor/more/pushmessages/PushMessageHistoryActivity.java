/*
 * Shows the user's push-message history as reminders in a ListView. onCreate copies the reminders
 * the AppMediator already holds and gives them to a PushMessageAdapter. Each onResume registers a
 * receiver for the "getpushmessages" broadcast and asks ServerApi to fetch messages. When that
 * broadcast arrives, the list is rebuilt from the mediator and handed to the adapter, and the list
 * or the empty view is shown. The receiver is removed in onPause.
 */
package menu.quor.more.pushmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.PushMessageAdapter;
import garteto.Reminder;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.Utilities;

public class PushMessageHistoryActivity extends BaseActivity {

    public ListView messageList;
    /**
     * Holds the list shown by the adapter; each reload replaces it with a new instance rather than
     * changing it in place.
     */
    public ArrayList<Reminder> messages;
    public TextView titleView, emptyView;
    public PushMessageAdapter adapter;

    public void setupAccessibility(){
        if (!AccessibilityUtils.isAccessibilityEnabled(this.getApplicationContext())) return;
        AccessibilityUtils.requestAccessibilityFocus(titleView,this);
    }

    public final void loadMessages() {
        // Always builds a new list, so the adapter must be handed the new instance after each
        // reload; the receiver does this with setItems.
        messages = new ArrayList<>();
        messages.addAll(AppMediator.getInstance().getReminders());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushmessagehistory);

        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        titleView = findViewById(R.id.toolbarTextView);
        emptyView = findViewById(R.id.noMessagesTextView);

        ThemeColors.styleToolbarTitle(titleView);

        messageList = findViewById(R.id.list);
        // Doubling the scroll friction makes flings slow down and stop sooner.
        messageList.setFriction(ViewConfiguration.getScrollFriction() * 2);
        getLayoutInflater();

        titleView.setText("Notifications".toUpperCase());
        // Empty view starts hidden whatever the content is; its visibility changes only when the
        // broadcast arrives.
        emptyView.setVisibility(View.GONE);

        loadMessages();
        adapter = new PushMessageAdapter(this, messages);
        messageList.setAdapter(adapter);

        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        setupAccessibility();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any exception from unregistering is ignored here.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushMessagesReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Reloads from the mediator once the server fetch reports back. When the result is empty, the
     * list is hidden and the empty view shown; otherwise the list shows and the empty view is hidden.
     */
    public final BroadcastReceiver mPushMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mPushMessagesReceiver inbox message activity");
            // Returns without changes when no adapter has been created yet.
            if (adapter == null) return;
            refreshMessages();
            adapter.setItems(messages);
            adapter.notifyDataSetChanged();
            if (messageList != null) {
                // Zero reminders hide the list and show the empty view; three reminders show the
                // list and hide the empty view. The empty view is only updated when the list view
                // exists.
                messageList.setVisibility(messages.size() == 0 ? View.GONE : View.VISIBLE);
                if (emptyView != null) emptyView.setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    };

    private void refreshMessages(){
        loadMessages();
    }


    @Override
    public void onResume() {
        super.onResume();
        try{
            // Removes any earlier registration first, so the receiver is never registered more
            // than once.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushMessagesReceiver);

        }catch(Exception ee){
            Utilities.logException(ee);
            Utilities.log("exception unregistering in push history activity");
        }


        LocalBroadcastManager.getInstance(this).registerReceiver(mPushMessagesReceiver, new IntentFilter("getpushmessages"));

        ServerApi api = new ServerApi(PushMessageHistoryActivity.this);
        // A fetch starts on every resume; the receiver registered just above handles the reply.
        api.getPushMessages();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
