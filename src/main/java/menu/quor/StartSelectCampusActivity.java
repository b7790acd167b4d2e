/*
 * Sends an already signed-in user straight to the home screen. Otherwise it shows the campus list,
 * first from AppMediator's cached campuses and again when the server's getcampuses broadcast
 * arrives. A tapped row's position indexes AppMediator's campus list directly, so the shown names
 * must always come from that same list.
 */
package menu.quor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import menu.quor.home.HomeActivity;

import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.Campus;
import garteto.ServerApi;
import garteto.Utilities;

/**
 * The launcher when nobody is signed in: lists the campuses from the server, stores the one tapped
 * with AppMediator and goes on to sign-in. With a stored user the start goes on to the home screen,
 * as DeepLinkActivity's routing does.
 */
public class StartSelectCampusActivity extends BaseActivity {

    public ListView campusListView;

    public final BroadcastReceiver campusesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCampuses();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored user skips this screen. The new, cleared task removes it from the back stack,
        // and the return stops the layout from being built.
        if (AppMediator.getInstance().getUser() != null) {
            Intent homeIntent = new Intent(this, HomeActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
            finish();
            return;
        }

        setContentView(R.layout.activity_start_select_campus);
        Utilities.applyStatusBarFromSettings(this);

        campusListView = findViewById(R.id.campusListView);
        campusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is read against the list as it stands now. showCampuses rebuilds
                // the adapter from that list on every update, so rows and campuses stay aligned.
                selectCampus(AppMediator.getInstance().getCampuses().get(position));
            }
        });
        showCampuses();

        // The server request is sent after the cached list is already on screen; its reply arrives
        // by broadcast.
        new ServerApi(this).getCampuses();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is active only while the screen is resumed, so a reply that arrives while
        // paused is not shown.
        LocalBroadcastManager.getInstance(this).registerReceiver(campusesReceiver, new IntentFilter("getcampuses"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(campusesReceiver);
    }

    public void showCampuses() {
        List<String> names = new ArrayList<String>();
        for (Campus campus : AppMediator.getInstance().getCampuses()) {
            names.add(campus.name);
        }
        campusListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    public void selectCampus(Campus campus) {
        AppMediator.getInstance().setCampus(campus);
        // The campus is stored before sign-in starts, because WelcomeActivity reads it in
        // onCreate. This screen is not finished, so it stays on the back stack.
        startActivity(new Intent(this, WelcomeActivity.class));
    }
}
