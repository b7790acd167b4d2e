/*
 * Screen where the user types a promo or referral code and submits it. onCreate wires up the
 * views, the keyboard send action, the label's focus colouring, the input filters and an optional
 * prefilled code from the launching intent. A submission passes through isPromoInputValid and then
 * ServerApi.applyPromoRegistration. The activity closes only when promoReceiver, registered
 * between onResume and onPause, gets a broadcast carrying a promo_message extra. It shows that
 * message as a success toast and logs analytics before finishing with a fade transition.
 */
package menu.quor.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import garteto.AccessibilityUtils;
import garteto.Analytics;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.EditTextStyler;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.Utilities;

public class PromoActivity extends BaseActivity {

    public TextView promoLabel;
    public EditText promoEditText;
    public Button applyButton;
    /**
     * Holds the last submitted code and is set only in submitPromo, after validation has passed.
     */
    public String promoCode = "";
    public TextView toolbarTitle;

    /**
     * Debounce flag for the apply button, true from a tap until the delayed reset one second
     * later.
     */
    public boolean submitting = false;

    //report successful promo via callback on promo fragment
    public final BroadcastReceiver promoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the message extra is ignored, so the screen stays open.
            String message = intent.getStringExtra("promo_message");
            if (message == null) return;

            Utilities.showShortSuccessToast(message);

            PromoActivity.this.trackPromoAdded();

            Utilities.log("received callback from apply promo in promo fragment");
            PromoActivity.this.finishWithTransition();
        }
    };

    public void setupAccessibility() {

        // The label is linked to the field every time, but the focus request below happens only
        // when accessibility is on.
        AccessibilityUtils.linkLabel(promoLabel, promoEditText);

        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) return;

        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
    }

    public final void submitPromo() {

        // Validation shows its own error toast, so an invalid entry returns here without sending a
        // request.
        if (!isPromoInputValid()) return;

        // The text read here is the same text just validated, already upper-cased and capped by
        // the filters set in onCreate.
        promoCode = promoEditText.getText().toString();

        ServerApi api = new ServerApi(PromoActivity.this);
        api.applyPromoRegistration(promoCode);
    }

    public final void setupFocusListener() {
        promoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    promoLabel.setTextColor(ThemeColors.getPrimaryColor());
                } else {
                    promoLabel.setTextColor(ThemeColors.getTextColor());
                }

            }
        });

        // The listener above is already set, so clearing and then requesting focus makes it fire
        // with hasFocus true and the label starts in the primary colour.
        promoEditText.clearFocus();
        promoEditText.setFocusable(true);
        promoEditText.requestFocus();
    }

    public final void setupEditorAction() {

        promoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action submits; other actions return false so default handling
                // runs. This path calls submitPromo without the submitting debounce used by the
                // apply button.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Utilities.log("done promo clicked");
                    PromoActivity.this.submitPromo();
                    return true;
                }
                return false;
            }
        });
    }

    public final void trackPromoAdded() {

        Analytics.logEvent("added_promo", this);

    }

    public final boolean isPromoInputValid() {

        String invalidMessage;
        invalidMessage = "Enter a promo code or referral code.";

        if (promoEditText.getText().toString().equalsIgnoreCase("")) {
            Utilities.showErrorToast(invalidMessage);
            return false;
        } else {
            invalidMessage = "Promo code must be at least 4 characters";

            // The accepted length is 4 to 15 inclusive: "AB12" (4) passes and "ABC" (3) fails. The
            // LengthFilter(15) set in onCreate already stops typing past 15, and both bounds show
            // the same message.
            if ((promoEditText.length() < 4) | (promoEditText.length() > 15)) {
                Utilities.showErrorToast(invalidMessage);
                return false;
            } else {
                return true;
            }
        }
    }

    public final void finishWithTransition() {
        finish();
        // The transition is overridden right after finish so the close uses the fade animations,
        // matching onBackPressed.
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
    }

    public String prefilledPromo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);

        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        toolbarTitle = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTitle);
        toolbarTitle.setText("Apply Promo".toUpperCase());

        //apply header styling, color, etc.
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        promoEditText = (EditText) findViewById(R.id.promoEditText);
        // setupEditorAction needs promoEditText assigned first, and setupFocusListener below needs
        // both promoLabel and promoEditText.
        this.setupEditorAction();

        applyButton = (Button) findViewById(R.id.promoButton);

        promoLabel = (TextView) findViewById(R.id.promoLabel);
        Utilities.setTextSizeDefault(promoLabel);

        this.setupFocusListener();

        EditTextStyler.styleEditText(promoEditText);
        EditTextStyler.setUnderlineColor(promoEditText, ThemeColors.getPrimaryColor());

        ThemeColors.styleButton(applyButton);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while submitting is true are dropped, and the flag clears one second after
                // the tap whether or not the request has finished. For example, a double tap 300
                // ms apart sends one request.
                if (submitting) return;
                submitting = true;

                PromoActivity.this.submitPromo();

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitting = false;
                    }
                }, 1000);
            }
        });

        // A prefilled_promo extra from the launching intent fills the field, and prefilledPromo
        // stays empty without it.
        prefilledPromo = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String prefilled = extras.getString("prefilled_promo");
            if (prefilled != null) {
                prefilledPromo = prefilled;
                promoEditText.setText(prefilled);
            }
        }

        // AllCaps upper-cases input and LengthFilter(15) stops input past 15 characters, the same
        // upper bound that isPromoInputValid checks.
        promoEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(15)});

        setupAccessibility();

        AccessibilityUtils.setupActivity(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and removed in onPause. The receiver acts on any broadcast
        // with this action.
        LocalBroadcastManager.getInstance(this).registerReceiver(promoReceiver, new IntentFilter("applypromoregistration"));

        // Keyboard
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it open.
        inputManager.showSoftInput(promoEditText, InputMethodManager.SHOW_IMPLICIT);

        // With accessibility on, focus stays on the toolbar title set in setupAccessibility instead
        // of moving to the field.
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {
            promoEditText.clearFocus();
            promoEditText.setFocusable(true);
            promoEditText.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so a promo result broadcast
        // while the screen is paused is not acted on.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(promoReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
