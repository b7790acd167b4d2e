/*
 * Checks that the in-app browser screen takes its page settings from the launching intent. The
 * title is shown upper-cased, the given address is loaded into the web view, and the back/forward
 * bar appears only when the intent asks for it.
 */
package menu.quor.home.customwebview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.aramark.diningsidekick.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewActivityTest {

    /**
     * Builds the launch intent with the hud off and the back/forward flag set by the caller. Both
     * launches therefore share the same page and title and differ only in that flag.
     */
    Intent page(boolean showBackForward) {
        return new Intent(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class)
                .putExtra("url", "http://127.0.0.1/pages/nutrition").putExtra("title", "Nutrition Guide")
                .putExtra("showHud", false).putExtra("showBackForward", showBackForward);
    }

    @Test
    public void aLinkOpensInTheInAppBrowserWithItsTitle() {
        CustomWebViewActivity browser = Robolectric.buildActivity(CustomWebViewActivity.class, page(true)).setup().get();

        assertEquals("NUTRITION GUIDE", browser.titleTextView.getText().toString());
        WebView web = browser.findViewById(R.id.customWebview);
        assertEquals("http://127.0.0.1/pages/nutrition", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.backForwardRelativeLayout).getVisibility());

        // A separate activity is built with the flag false. The bar must be GONE rather than
        // merely hidden, so it takes no room in the layout.
        CustomWebViewActivity plain = Robolectric.buildActivity(CustomWebViewActivity.class, page(false)).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.backForwardRelativeLayout).getVisibility());
    }
}
