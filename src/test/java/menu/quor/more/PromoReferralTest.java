/*
 * Drives the promo entry screen through a refused code, an accepted code and a referral code
 * applied twice. It then checks the invite built by the referral screen. Balances are read from
 * the mediator's user and referral counts from the server's stored users. Each step therefore
 * relies on the previous one having reached the server.
 */
package menu.quor.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import garteto.AppMediator;
import garteto.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class PromoReferralTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aPromoCodeIsAppliedAndAWrongOneRefused() {
        ServerRule.signIn();
        final PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        promo.promoEditText.setText("NOPE1");
        promo.applyButton.performClick();
        // A refused code leaves the screen open and shows a toast. Waiting for that toast text is
        // how the test knows the reply has arrived.
        ServerRule.await(() -> "This promo code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(promo.isFinishing());

        // Moves the main looper's clock on by a second so delayed work queued by the last attempt
        // runs before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        promo.promoEditText.setText("NEWSTUDENT");
        promo.applyButton.performClick();
        ServerRule.await(promo::isFinishing);
        assertEquals("$5.00 of credit was added to your account.", ShadowToast.getTextOfLatestToast());
        // Balances are in cents. The accepted code added $5.00 and the result is 800, so the
        // signed-in user started at 300.
        assertEquals(800, AppMediator.getInstance().getUser().balance);

        // a friend's referral code of the same campus, taken once: the invite's $1.00, one referral for the friend
        JsonObject ada = server.server.db.getAsJsonArray("users").get(1).getAsJsonObject();
        ada.addProperty("campusid", 1);
        // The same code is applied on two fresh screens. The wait accepts either a finished screen
        // or the refusal toast, because the code may be taken only once.
        for (int time = 1; time <= 2; time++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            final PromoActivity referred = Robolectric.buildActivity(PromoActivity.class).setup().get();
            referred.promoEditText.setText("ADA22");
            referred.applyButton.performClick();
            ServerRule.await(() -> referred.isFinishing() || "This promo code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        }
        // 800 plus the invite's 100 cents gives 900, so the second attempt added nothing.
        assertEquals(900, AppMediator.getInstance().getUser().balance);
        assertEquals(1, ada.get("number_of_referrals").getAsInt());
    }

    @Test
    public void theReferralScreenBuildsTheInvite() {
        ServerRule.signIn();
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // The screen shows the signed-in user's own code and a $2.00 title. The shared text offers
        // the friend $1.00.
        assertEquals("SAM100", referral.codeTextView.getText().toString());
        assertEquals("EARN $2.00", referral.titleTextView.getText().toString());

        referral.shareButton.performClick();
        // Sharing starts a chooser. The actual share intent, which carries the message text, is
        // wrapped inside it under EXTRA_INTENT.
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The whole invite text is passed as the failure message, so it is printed if the phrase
        // is missing.
        assertTrue(text, text.contains("use promo SAM100 to earn $1.00 when you place your first order!"));
    }
}
