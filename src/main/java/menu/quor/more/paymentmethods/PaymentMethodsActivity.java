/*
 * Shows the user's payment methods as a list of slot numbers: 0 for the meal plan, 1 and 2 for the
 * cards. A tap sets that method as the default on the server. loadMethods rebuilds the slot list
 * from the user's has_ flags; it runs in onResume and whenever the user-updated broadcast arrives,
 * so a changed default appears once the user is updated. Row text comes from methodName and the
 * Default marker from payment_method_default, both read from AppMediator when each row is bound.
 */
package menu.quor.more.paymentmethods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import menu.quor.more.paymentmethodsadd.AddMealplanDirectAuthActivity;

import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.Campus;
import garteto.RowListAdapter;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

/**
 * The user's payment methods: the campus meal plan (slot 0) and the saved cards (slots 1 and 2),
 * the default one marked. Tapping one makes it the default on the server; the button adds the
 * meal plan account. The list follows the user whenever it is updated.
 */
public class PaymentMethodsActivity extends BaseActivity {

    public TextView toolbarTitle;
    public ListView list;
    public Button addMealplanButton;
    /**
     * Shared with the adapter by reference, so loadMethods edits this list in place and then
     * notifies the adapter rather than replacing the list.
     */
    public ArrayList<Integer> methods = new ArrayList<>();
    public RowListAdapter<Integer> adapter;
    /**
     * Set from the fromCheckout intent extra; it only chooses the back animation.
     */
    public boolean fromCheckout = false;

    public final BroadcastReceiver userUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMethods();
        }
    };

    public final void loadMethods() {
        methods.clear();
        UserProfile user = AppMediator.getInstance().getUser();
        if (user == null) return;
        // Slots are added in the order 0, 1, 2, one for each flag equal to 1. A user with two
        // saved cards and no meal plan gets [1, 2].
        if (user.has_mealplancard == 1) methods.add(0);
        if (user.has_creditcard_1 == 1) methods.add(1);
        if (user.has_creditcard_2 == 1) methods.add(2);
        adapter.notifyDataSetChanged();
        // The add button shows only while no meal plan card is on file.
        addMealplanButton.setVisibility(user.has_mealplancard == 1 ? View.GONE : View.VISIBLE);
    }

    public final String methodName(int slot) {
        UserProfile user = AppMediator.getInstance().getUser();
        // A card row shows the card type followed by the masked last four digits, for example a
        // type name then ****1234.
        if (slot == 1) return Utilities.getCardType(user.creditcard_1_type) + " ****" + user.creditcard_1_last4;
        if (slot == 2) return Utilities.getCardType(user.creditcard_2_type) + " ****" + user.creditcard_2_last4;
        // Any other slot, 0 included, is the meal plan. It takes the campus's mealplan_name, or
        // Meal Plan when there is no campus.
        Campus campus = AppMediator.getInstance().getCampus();
        return campus != null ? campus.mealplan_name : "Meal Plan";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);
        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        toolbarTitle = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTitle);
        toolbarTitle.setText("Payment Methods".toUpperCase());

        fromCheckout = getIntent().getBooleanExtra("fromCheckout", false);

        list = (ListView) findViewById(R.id.list);
        adapter = new RowListAdapter<Integer>(this, methods) {
            @Override
            public void bindRow(Integer slot, TextView title, TextView details, TextView amount, View divider) {
                title.setText(methodName(slot));
                details.setText("");
                // Compares the default slot with this row's slot, so only the row holding the
                // default gets the label.
                amount.setText(AppMediator.getInstance().getUser().payment_method_default == slot ? "Default" : "");
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View v, int index, long id) {
                // Sends the slot, not the row index: with the list [1, 2], tapping row 0 sends 1.
                // The list refreshes when the user-updated broadcast follows.
                new ServerApi(PaymentMethodsActivity.this).changeDefaultPaymentMethod(methods.get(index));
            }
        });

        addMealplanButton = (Button) findViewById(R.id.addMealplanButton);
        // The button label uses the meal plan name from methodName(0).
        addMealplanButton.setText("Add " + methodName(0));
        ThemeColors.styleButton(addMealplanButton);
        addMealplanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PaymentMethodsActivity.this, AddMealplanDirectAuthActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(userUpdatedReceiver, new IntentFilter("notification_mediator_user_updated"));
        // Reloading on resume picks up changes made while the receiver was off, such as a meal
        // plan added on the add screen.
        loadMethods();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userUpdatedReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When opened from checkout the screen slides back out; otherwise it fades.
        if (fromCheckout) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
        }
    }
}
