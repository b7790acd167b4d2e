/*
 * Displays the HTML body of one inbox message in a WebView. newInstance stores the message id in
 * the arguments. onCreateView reads it back, looks the message up in the shared inbox list, sets
 * JavaScript and a WebViewClient, and then loads the body. The host must implement
 * InboxMessageFragmentListener, or attaching throws.
 */
package menu.quor.home.inboxfragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import garteto.FeatureFlags;
import garteto.InboxMessage;
import garteto.ThemeColors;
import garteto.Utilities;

public class InboxMessageFragment extends Fragment {
    public long inboxId = 0;
    public View rootView;
    public WebView webView;
    public InboxMessage message;
    public InboxMessageFragmentListener listener;

    public static InboxMessageFragment newInstance(long _inboxId) {
        InboxMessageFragment fragment = new InboxMessageFragment();
        Bundle args = new Bundle();
        args.putLong("message_inboxid", _inboxId);
        fragment.setArguments(args);
        return fragment;
    }

    public InboxMessageFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        if (message != null) {
            Utilities.log("HomeInboxMessageFragment on resume = " + message.title);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InboxMessageFragmentListener) {
            listener = (InboxMessageFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null)
        {
            Utilities.log("homeinboxmessagefragment - arguments null");
        }
    }



    /**
     * JavaScript is on when the feature flag is set or the message has javascript_enabled equal to
     * 1. With the flag off, 1 enables it and 0 leaves it disabled; a null message falls back to
     * the flag alone.
     */
    public void applyJavaScriptSetting(InboxMessage message) {
        boolean useJavascript = FeatureFlags.hasFeatureWithKey("FEA_MESSAGES_ALLOW_JAVASCRIPT");

        if (message != null && message.javascript_enabled == 1) {
            useJavascript = true;
        }

        // Has no effect before onCreateView has found the WebView.
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(useJavascript);
        }
    }
    public void prepareWebView(InboxMessage message) {
        applyJavaScriptSetting(message);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inbox_message, container, false);

        Bundle args = getArguments();
        // newInstance always sets this key; the id selects which message of the shared list this
        // page shows.
        inboxId = args.getLong("message_inboxid");
        message = InboxMessage.getInboxMessageFromArray(inboxId);
        webView = (WebView) rootView.findViewById(R.id.messageWebview);

        prepareWebView(message);

        if (message != null) {
            // Encoding the body as Base64 lets loadData take raw HTML without percent-escaping
            // characters such as '#' or '%'.
            webView.loadData(Base64.encodeToString(message.body.getBytes(), Base64.DEFAULT), "text/html", "base64");
        } else {
            Utilities.log("inboxMessage is null in Homeinboxmessagefragment");
        }

        // set background color and layout to mode
        ThemeColors.applyTheme(rootView);

        return rootView;
    }

    public interface InboxMessageFragmentListener {
    }

}
