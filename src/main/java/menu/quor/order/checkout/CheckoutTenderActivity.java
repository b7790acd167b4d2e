/*
 * Lists the tender types passed in the "tenderTypes" string-list extra. onCreate reads the extra,
 * sets up the toolbar and title, then calls loadTenders. loadTenders wraps each type string in a
 * TenderItem and points filteredTenders at the same list object as tenders, so the TenderAdapter
 * shows every tender. The title gets accessibility focus only when accessibility services are on,
 * and pressing back plays a slide-right exit animation.
 */
package menu.quor.order.checkout;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import garteto.TenderAdapter;
import garteto.TenderItem;
import garteto.BaseActivity;
import garteto.Utilities;
import garteto.ThemeColors;
import garteto.AccessibilityUtils;

public class CheckoutTenderActivity extends BaseActivity
{
    public ListView listView;
    public ArrayList<TenderItem> tenders;
    public ArrayList<TenderItem> filteredTenders;
    public TenderAdapter adapter;
    public List<String> tenderTypes;
    public TextView titleTextView;

    // accessibility
    public void setupTitle()
    {
        // With accessibility off, the title keeps its normal focus and description.
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {
            return;
        }

        AccessibilityUtils.requestAccessibilityFocus(this.titleTextView, this);
        AccessibilityUtils.setContentDescription(this.titleTextView, " TITLE HERE ");
    }

    //** DATA

    public final void loadTenders()
    {
        // reset the lists
        this.filteredTenders = new ArrayList<>();
        // Both lists are replaced on every call, so a repeated load never appends to old contents;
        // filteredTenders ends up as the same object as tenders, not a copy.
        this.tenders = new ArrayList<>();

        // add tenders
        if (this.tenderTypes != null) {
            // A null tenderTypes (no extras, or no such key) leaves an empty list; otherwise the
            // order of the extra is kept, e.g. two types give two rows in that order.
            for (int i = 0; i < this.tenderTypes.size(); i++) {
                String type = this.tenderTypes.get(i);
                TenderItem tender = new TenderItem(type);
                this.tenders.add(tender);
            }
        }

        // set initial filtered
        this.filteredTenders = this.tenders;
    }

    //** CALLBACKS

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Applied after the back navigation so the closing screen slides out to the right while
        // the previous one slides in from the left.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    //** LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get extras
        if (getIntent().getExtras() != null) {
            // getStringArrayListExtra returns null when the key is absent, which loadTenders
            // handles.
            tenderTypes = getIntent().getStringArrayListExtra("tenderTypes");
        }

        setContentView(R.layout.activity_checkout_tender);
        Utilities.applyStatusBarFromSettings(this);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // title
        this.setTitle("");
        // The default activity title is blanked above, so only this toolbar text view shows the
        // title.
        this.titleTextView = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(this.titleTextView);

        this.listView = (ListView) findViewById(R.id.list);

        // adapter, etc
        getLayoutInflater();
        this.titleTextView.setText("SELECT TENDER TYPE".toUpperCase());

        // Must run before the adapter is built, because the adapter receives the filteredTenders
        // reference this call assigns.
        this.loadTenders();

        // apply data
        this.adapter = new TenderAdapter(this, this.filteredTenders);
        this.listView.setAdapter(this.adapter);

        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        ThemeColors.applyTheme(root);

        // Runs last so titleTextView is already found and styled before focus is requested.
        setupTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
