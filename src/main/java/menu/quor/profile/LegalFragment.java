/*
 * Lists the legal documents (terms, privacy policy, an optional rewards page and open-source
 * licenses) and opens each one when it is tapped. buildItems fills the list in a fixed order and
 * adds the rewards row only when the campus has loyalty V1 or V2. onActivityCreated then hands the
 * list to a LegalAdapter. onItemClick maps the tapped position back to a LegalLink by comparing it
 * with the enum ordinals. It then starts either the licenses activity or CustomWebViewActivity,
 * which loads the campus's own URL when one is set and the ApiUrls default otherwise. Taps are
 * ignored for one second after each accepted tap.
 */
package menu.quor.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.aramark.diningsidekick.R;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.ArrayList;
import java.util.List;

import menu.quor.home.customwebview.CustomWebViewActivity;

import garteto.ApiUrls;
import garteto.AppMediator;
import garteto.BaseFragment;
import garteto.Campus;
import garteto.LegalAdapter;
import garteto.LegalItem;
import garteto.ThemeColors;

public class LegalFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public LegalListener listener;
    public List<LegalItem> items;
    public LegalAdapter adapter;
    /**
     * Debounce flag for row taps. onItemClick sets it, and a runnable posted for 1000 ms clears
     * it.
     */
    public boolean clickPending = false;

    public LegalFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // items must exist before the adapter is built, because the adapter receives the list in
        // its constructor.
        this.buildItems();
        this.adapter = new LegalAdapter(getActivity(), items);
        setListAdapter(this.adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onPause() {super.onPause();}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_legal, container, false);

        ThemeColors.applyTheme(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that lacks LegalListener throws at once. So listener is set here
        // before onResume calls showTitle.
        if (context instanceof LegalListener) {
            listener = (LegalListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.showTitle("LEGAL");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // listener stays null from here until onAttach runs again with a new context.
        listener = null;
    }

    /**
     * The ordinals 0 to 3 double as row positions when all four rows are present. allLinks returns
     * a new array in the same order.
     */
    public enum LegalLink {
        e_terms, e_privacy, e_rewards, e_licenses;
        public static LegalLink[] allLinks() {
            return new LegalLink[] {e_terms, e_privacy, e_rewards, e_licenses};
        }
    }

    public final void buildItems(){
        items = new ArrayList<>();

        LegalItem termsItem = new LegalItem("Terms of Use", LegalLink.e_terms.ordinal());
        LegalItem privacyItem = new LegalItem("Privacy Policy", LegalLink.e_privacy.ordinal());
        String title = "Rewards";
        // The same contests check chooses the page title in openRewards, so the row label and the
        // page title match.
        if(Campus.isContestsEnabled()){
            title = "Contests & Rewards";
        }
        LegalItem rewardsItem = new LegalItem(title, LegalLink.e_rewards.ordinal());
        LegalItem licenseItem = new LegalItem("Acknowledgements", LegalLink.e_licenses.ordinal());

        items.add(termsItem);
        items.add(privacyItem);

        // Positions shift when this row is left out. With loyalty the rows are terms 0, privacy 1,
        // rewards 2 and licenses 3. Without it they are terms 0, privacy 1 and licenses 2.
        if(Campus.hasLoyaltyV1orV2())
            items.add(rewardsItem);
        items.add(licenseItem);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if(clickPending)
            return;

        clickPending = true;
        LegalItem item = items.get(position);

        // Dispatch goes by position and the loyalty check, not by the value stored in the item.
        // For example, position 2 opens rewards with loyalty and licenses without it.
        if(position == LegalLink.e_terms.ordinal())
            openTerms();
        else if(position == LegalLink.e_privacy.ordinal())
            openPrivacyPolicy();
        else if(position == LegalLink.e_rewards.ordinal() && Campus.hasLoyaltyV1orV2())
            openRewards();
        // Without loyalty the rewards row is absent, so its position holds the licenses row
        else if((position == LegalLink.e_licenses.ordinal())
            || (position == LegalLink.e_rewards.ordinal() && !Campus.hasLoyaltyV1orV2()))
            openLicenses();

        // The delay is posted on the tapped row's view. The flag is cleared whichever branch ran,
        // including when no branch matched.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickPending = false;
            }
        }, 1000);
    }

    public void openLicenses(){
        // Opens the Google Play Services open-source license list. Unlike the other links, it sets
        // no custom transition.
        Intent intent = new Intent(getActivity(), OssLicensesMenuActivity.class);
        startActivity(intent);
    }

    public void openTerms(){
        // The default is replaced only when a campus exists and its terms_url is non-null and
        // non-empty. A null or "" value keeps the ApiUrls address.
        String url = ApiUrls.termsUrl();

        Campus campus = AppMediator.getInstance().getCampus();
        if(campus != null && campus.terms_url != null && campus.terms_url.length() > 0)
            url = campus.terms_url;

        // The web view gets the URL and title, with showBackForward false and showHud true. The
        // same extras are used for the privacy and rewards pages.
        Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
        intent.putExtra("showBackForward", false);
        intent.putExtra("url", url);
        intent.putExtra("title", "Terms of Use");
        intent.putExtra("showHud", true);
        startActivity(intent);

        // Called right after startActivity so the slide animation applies to this launch.
        getActivity().overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openPrivacyPolicy(){
        // Same fallback rule as openTerms, applied to privacy_url.
        String url = ApiUrls.privacyUrl();

        Campus campus = AppMediator.getInstance().getCampus();
        if(campus != null && campus.privacy_url != null && campus.privacy_url.length() > 0)
            url = campus.privacy_url;

        Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
        intent.putExtra("showBackForward", false);
        intent.putExtra("url", url);
        intent.putExtra("title", "Privacy Policy");
        intent.putExtra("showHud", true);
        startActivity(intent);

        getActivity().overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openRewards(){
        String url = ApiUrls.rewardsUrl();

        // Same fallback rule as openTerms, applied to rewards_url.
        Campus campus = AppMediator.getInstance().getCampus();
        if(campus != null && campus.rewards_url != null && campus.rewards_url.length() > 0)
            url = campus.rewards_url;

        String title = "Rewards";
        if(Campus.isContestsEnabled())
            title = "Contests & Rewards";

        Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
        intent.putExtra("showBackForward", false);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("showHud", true);
        startActivity(intent);

        getActivity().overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface LegalListener {
        public void showTitle(String title);
    }
}
