/*
 * Loads one url in a JavaScript-enabled WebView, with optional back/forward buttons and an
 * optional "Loading..." progress dialog. The url and both switches travel through the fragment
 * arguments built by newInstance and are read back in onCreate before onCreateView uses them. A
 * WebViewClient drives the dialog and the buttons: onPageStarted shows the dialog, and
 * onPageFinished updates which buttons are enabled and dismisses it. The host activity must
 * implement FragmentInteractionListener, or attaching throws.
 */
package menu.quor.home.customwebview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import garteto.ThemeColors;
import garteto.Utilities;

public class CustomWebViewFragment extends Fragment {

    public WebView webView;
    public Button backButton, forwardButton;
    public RelativeLayout backForwardLayout;
    public ProgressDialog progressDialog = null;

    private static final String ARG_PARAM_URL = "ARG_PARAM_URL";

    private static final String ARG_PARAM_SHOW_HUD = "ARG_PARAM_SHOW_HUD";
    private static final String ARG_PARAM_SHOW_BACKFORWARD = "ARG_PARAM_SHOW_BACKFORWARD";

    public String url;

    /**
     * Static reader used from the anonymous WebViewClient, which reaches the field through the
     * enclosing fragment instance.
     */
    public static boolean isShowHud(CustomWebViewFragment fragment) {
        return fragment.showHud;
    }

    public boolean showHud;
    public boolean showBackForward;

    public FragmentInteractionListener listener;

    public CustomWebViewFragment() {
        // Required empty public constructor
    }


    /**
     * Arguments survive fragment recreation, unlike constructor parameters, so the values go into
     * a Bundle.
     */
    public static CustomWebViewFragment newInstance(String url, boolean showHud, boolean showBackForward) {
        CustomWebViewFragment fragment = new CustomWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_URL, url);
        args.putBoolean(ARG_PARAM_SHOW_HUD, showHud);
        args.putBoolean(ARG_PARAM_SHOW_BACKFORWARD, showBackForward);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Dismissing on pause and nulling the field lets the next onPageStarted create a fresh dialog
     * after the fragment resumes.
     */
    @Override
    public void onPause() {
        super.onPause();

        if ((progressDialog != null) && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            // Thrown during attach, so a host that does not implement the interface fails at once
            // rather than later.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            url     = getArguments().getString(ARG_PARAM_URL);
            showHud = getArguments().getBoolean(ARG_PARAM_SHOW_HUD);
            showBackForward = getArguments().getBoolean(ARG_PARAM_SHOW_BACKFORWARD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_webview, container, false);

        // A null or empty url returns the inflated layout untouched: no theme, no WebView setup
        // and no buttons wired.
        if ( ((url == null) || (url.length() == 0))) return(view);


        // set background color and layout to mode
        ThemeColors.applyTheme(view);

        webView = (WebView) view.findViewById(R.id.customWebview);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        // look for the back and forward
        backForwardLayout = (RelativeLayout) view.findViewById(R.id.backForwardRelativeLayout);
        backButton        = (Button) view.findViewById(R.id.backButton);
        forwardButton     = (Button) view.findViewById(R.id.forwardButton);

        backForwardLayout.setBackgroundColor(Color.WHITE);
        backButton.setTextColor(ThemeColors.getAccentColor());
        forwardButton.setTextColor(ThemeColors.getAccentColor());

        // When hidden, the buttons still exist, so onPageFinished can set their enabled state
        // without a null check.
        if (showBackForward) {
            backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public
                        void onClick(View v) {
                            if (webView.canGoBack() == true) {
                                webView.goBack();
                            }
                        }
                    });
            forwardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public
                        void onClick(View v) {
                            if (webView.canGoForward() == true) {
                                webView.goForward();
                            }
                        }
                    });
        } else {
            // hide back and forward views
            backForwardLayout.setVisibility(View.GONE);
        }


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Utilities.log("WebViewClient onPageFinished");

                Activity activity = getActivity();
                // Page callbacks can arrive after the host starts closing; in that case the
                // buttons and dialog are left alone.
                if ((activity == null) || activity.isFinishing() || activity.isDestroyed()) return;

                // Buttons follow the WebView history after each load: on the first page back is
                // disabled, and after one followed link back becomes enabled.
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());

                // Dismissal leaves progressDialog non-null, so later navigations show no new
                // dialog until onPause resets the field.
                if (isShowHud(CustomWebViewFragment.this)) {
                    if ((progressDialog != null) && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Utilities.log("WebViewClient onPageStarted");

                // Creates the dialog only when none is held and showHud is set; it is cancellable,
                // so the user can close it while the page keeps loading.
                if ((progressDialog == null) && isShowHud(CustomWebViewFragment.this)) {
                    Activity activity = getActivity();
                    if ((activity == null) || activity.isFinishing() || activity.isDestroyed()) return;

                    progressDialog = ProgressDialog.show(activity, null, "Loading...");
                    Utilities.setDialogSpinnerColor(activity, progressDialog);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                }
            }
        });

        if ((url != null) && (!url.equalsIgnoreCase("")) ) {
            webView.loadUrl(url);
        }

        return view;
    }

    public interface FragmentInteractionListener {
    }

}
