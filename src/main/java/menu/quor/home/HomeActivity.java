/*
 * The home screen: a four-page tab pager (home, reorder, rewards, inbox) with a navigation drawer
 * and a toolbar that shows either the campus logo or a page title. Callbacks from the tab
 * fragments arrive through the listener methods, which mostly open other activities. Selecting a
 * location starts the ordering flow: a menu download, an optional tender pick, and an optional
 * single-item direct checkout. That flow is tied together by menuState, pendingMenuOpen and the
 * menu-updated receiver. Local broadcast receivers are registered in onResume and dropped in
 * onPause and onDestroy. Shared data (user, campus, current location, tender choice) is read from
 * and written to the AppMediator singleton.
 */
package menu.quor.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import menu.quor.StartSelectCampusActivity;
import menu.quor.home.customwebview.CustomWebViewActivity;
import menu.quor.home.customwebview.CustomWebViewFragment;
import menu.quor.home.inboxfragment.HomeInboxMessageActivity;
import menu.quor.home.viewpagerhelp.ViewPagerCustomDuration;
import menu.quor.more.PromoActivity;
import menu.quor.more.ReferralActivity;
import menu.quor.more.map.CampusMapActivity;
import menu.quor.more.paymentmethods.PaymentMethodsActivity;
import menu.quor.more.pushmessages.PushMessageHistoryActivity;
import menu.quor.more.rateorder.RateOrderActivity;
import menu.quor.more.receipts.ReceiptsAllActivity;
import menu.quor.more.receipts.ReceiptsIndividualActivity;
import menu.quor.more.support.SupportHomeActivity;
import menu.quor.order.checkout.CheckoutActivity;
import menu.quor.order.menu.OrderMenuActivity;
import menu.quor.order.pendingorders.PendingOrderActivity;
import menu.quor.order.scanqrcode.ScannedBarcodeActivity;
import menu.quor.profile.ProfileActivity;
import menu.quor.rewards.ContestsStoreActivity;
import menu.quor.rewards.RewardsChallengesActivity;
import menu.quor.rewards.RewardsLevelStatusActivity;
import menu.quor.rewards.RewardsPointsHistoryActivity;
import menu.quor.rewards.RewardsPunchCardDetailsActivity;
import menu.quor.rewards.RewardsStoreActivity;

import garteto.Analytics;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.AccessibilityUtils;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Cafeteria;
import garteto.Campus;
import garteto.Cart;
import garteto.CartItem;
import garteto.CustomLink;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.app.ActionBarDrawerToggle;
import garteto.EditTextStyler;
import garteto.FeatureFlags;
import garteto.HomePagerAdapter;
import garteto.ImageLoader;
import garteto.ImageOptions;
import garteto.InboxFragment;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.Menu2;
import garteto.MenuIconLoader;
import garteto.MenuItem2;
import garteto.MenuSection;
import garteto.Order;
import garteto.OrderHomeFragment;
import androidx.core.app.ActivityCompat;
import garteto.PushManager;
import garteto.ReorderFragment;
import garteto.RewardsFragment;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.Tender;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;
import garteto.ApiUrls.PickupType;

import singletons.MyApplication;

import utilities.ImageCropper.CropImage;
import utilities.ImageCropper.CropImageView;

public class HomeActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        OrderHomeFragment.OrderHomeListener, InboxFragment.InboxListener,
        RewardsFragment.RewardsListener, ReorderFragment.ReorderListener,
        CustomWebViewFragment.FragmentInteractionListener {

    /**
     * Set to the newest HomeActivity in onCreate; getInstance hands it to callers that have no
     * context, such as the bundle-updated receiver.
     */
    public static HomeActivity instance;
    /**
     * Request code checked in onActivityResult for a picked gallery image;
     * storagePermissionRequestCode is checked in onRequestPermissionsResult. The camera permission
     * request uses code 1 instead and is recognised by permission name.
     */
    public final int pickImageRequestCode = 123;
    public final int storagePermissionRequestCode = 111;

    /**
     * Compared with the resultCode of onActivityResult; -1 is the value of Activity.RESULT_OK.
     */
    public final int resultOkCode = -1;
    public final int resultCanceledCode = -2;

    /**
     * Ordinals 0 to 3 are what highlightTab receives, and they are not pager positions. With the
     * rewards tab left out, the inbox page sits at position 2 but is still highlighted through
     * inbox.ordinal(), which is 3.
     */
    public enum HomeTab {
        home,
        reorder,
        rewards,
        inbox;
    }

    /**
     * Each index is a position in the navigation drawer menu as read by Menu.getItem. It is not an
     * item id, so the drawer menu's item order must match these numbers for setMenuItemVisible and
     * updateNavHeader to touch the intended rows.
     */
    public enum DrawerItem {
        PROFILE(0),
        PAYMENT(1),
        BALANCE(2),
        RECEIPTS(3),
        PROMO(4),
        INVITE(5),
        SUPPORT(6),
        INBOXSUBSCRIPTIONS(7),
        CUSTOM_LINK1(8),
        CUSTOM_LINK2(9),
        CUSTOM_LINK3(10),
        CUSTOM_LINK4(11),
        LOGOUT(12);

        public final int index;

        DrawerItem(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }
    }

    /**
     * Steps of the tender-select ordering flow, ranked by ordinal. t_not_applicable means the
     * menu-updated receiver falls back to pendingMenuOpen. t_menu_not_found makes it rerun
     * prepareOrderFlow. t_show_popup makes it open the order menu.
     */
    public enum MenuState {
        t_not_applicable,
        t_menu_not_found,
        t_show_popup;
    }

    /**
     * Reset to t_not_applicable at the end of onCreate and by startOrderMenu. Advanced by
     * prepareOrderFlow and the tender dialog before each menu request whose broadcast must
     * continue the flow.
     */
    public MenuState menuState;

    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public NavigationView navigationView;
    public HomePagerAdapter pagerAdapter;
    public ViewPagerCustomDuration viewPager;
    public TabLayout tabLayout;
    public TabLayout.Tab homeTab;
    public TabLayout.Tab reorderTab;
    public TabLayout.Tab rewardsTab;
    public TabLayout.Tab inboxTab;

    /**
     * Created once in onCreate and handed to the pager. Receivers and onResume call into
     * homeFragment directly, so they rely on onCreate having run.
     */
    public OrderHomeFragment homeFragment;
    public ReorderFragment reorderFragment;
    public RewardsFragment rewardsFragment;
    public InboxFragment inboxFragment;

    public ImageView homeIcon;
    public ImageView reorderIcon;
    public ImageView rewardsIcon;
    public ImageView inboxIcon;
    /**
     * Unread-count badge inside the inbox tab's custom view; it stays null until onCreate inflates
     * that view, which updateInboxIndicator guards against.
     */
    public TextView inboxIndicatorText;
    public TextView homeTitleText;
    public TextView reorderTitleText;
    public TextView rewardsTitleText;
    public TextView inboxTitleText;
    public TextView toolbarTitleText;
    public ImageView toolbarImage;
    public ImageView navProfileImage;
    public ImageView navProfilePlusIcon;
    public RelativeLayout navProfilePlusButton;
    public LinearLayout pushHistoryButton;
    public ImageView pushHistoryIcon;
    public TextView navSubtitleText;
    public TextView navSubtitleText2;
    public TextView navNameText;
    public View navHeaderView;

    /**
     * Runs from both onPause and onDestroy, so it usually runs twice per teardown; any exception
     * stops the remaining calls and is ignored. A single unregisterReceiver on
     * mInboxMessageReceiver removes both of its filter registrations.
     */
    public void unregisterReceivers() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUserUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCampusUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMenuUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mInboxMessageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mInvalidTokenReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBundleUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageUploadReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCheckinReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCheckinFailedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
            // Closes the home screen tracking opened in onCreate or by selecting the home tab.
            ScreenTracker.complete(Analytics2.SCREEN_HOME);
        } catch (Exception e) {
        }
    }

    /**
     * Only raises the mediator's refreshing state when a token login is broadcast.
     */
    public final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppMediator.getInstance().setRefreshing(true);
        }
    };

    /**
     * A rejected session token clears all mediator data and sends the user back to campus
     * selection, finishing this screen.
     */
    public final BroadcastReceiver mInvalidTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("Invalid Token Received");
            resetToCampusSelect();
        }
    };

    public final BroadcastReceiver mBundleUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("Check minimum bundle");
            // Goes through the static instance, which is this activity whenever it is the most
            // recently created one.
            AppMediator.getInstance().checkAppVersion(HomeActivity.getInstance());
        }
    };

    public final BroadcastReceiver mImageUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Requests the user again after a profile image upload. The null constructor argument
            // matches the other fire-and-forget calls in this class.
            new ServerApi(null).getUser();
        }
    };

    public final BroadcastReceiver mCheckinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fixed confirmation text shown when a check-in broadcast arrives.
            Utilities.showShortSuccessToast("Thanks for checking in. Your order will be ready shortly.");
        }
    };

    public final BroadcastReceiver mCheckinFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed check-in only triggers a fresh user request; no message is shown here.
            new ServerApi(null).getUser();
        }
    };

    public final BroadcastReceiver mInboxMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mInboxMessageReceiver home activity");
            // The same handler serves both the messages-updated and the get-inbox-messages
            // broadcasts.
            updateInboxIndicator();
        }
    };

    /**
     * Returns null until the first onCreate has run.
     */
    public static HomeActivity getInstance() {
        return instance;
    }

    /**
     * Under accessibility the toolbar title uses the accessibility highlight colour instead of the
     * theme text style; the drawer header texts get the theme style either way.
     */
    public void applyTheme(){
        if (AccessibilityUtils.isAccessibilityEnabled()) {
            toolbarTitleText.setTextColor(AccessibilityUtils.getInstance().getHighlightColor());
        } else {
            ThemeColors.applyTextStyle(toolbarTitleText);
        }

        ThemeColors.applyTextStyle(navNameText);
        ThemeColors.applyTextStyle(navSubtitleText);
        ThemeColors.applyTextStyle(navSubtitleText2);

        Utilities.applyStatusBarFromSettings(this);
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));
    }

    /**
     * True while a menu download started by onLocationSelected should open the menu when the
     * menu-updated broadcast arrives. openOrderMenu clears it.
     */
    public boolean pendingMenuOpen = false;
    /**
     * Recomputed for each selected location from its single-item feature key. startSingleItemFlow,
     * addSingleItemToCart and startDirectCheckout all return early when it is false.
     */
    public boolean hasSingleItemCheckout = false;
    public final BroadcastReceiver mUserUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mUserUpdatedReceiver home activity");
            // A broadcast that arrives after logout or before the user is loaded changes nothing.
            if (AppMediator.getInstance().getUser() == null) return;
            // Header state, header text, drawer header, countdown and queue banner are all
            // refreshed from the same user.
            homeFragment.updateHeaderForOrderState();
            homeFragment.updateHeaderText();
            updateNavHeader();
            homeFragment.updateCountdown();
            homeFragment.updateOrderQueueBanner();
        }
    };

    /**
     * Refreshed in onResume from the user's hasCurrentOrder.
     */
    public boolean hasCurrentOrder = false;

    public final BroadcastReceiver mCampusUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mUserUpdatedReceiver home activity");
            // Skips recolouring when no campus is loaded yet, since the theme colours come from
            // it.
            if (AppMediator.getInstance().getCampus() == null) return;
            Utilities.log("FAB -- campus updated!!!");
            applyColors();
        }
    };

    /**
     * Re-applies theme colours after a campus change. Every view it touches must already exist, so
     * a call before onCreate has set them up returns without doing anything.
     */
    public void applyColors()
    {
        // Any one of these still null means onCreate has not finished building the views.
        if ((navigationView == null) || (navNameText == null) || (navSubtitleText == null) || (navSubtitleText2 == null) || (tabLayout == null) || (toolbarTitleText == null) || (drawerToggle == null))
        {
            return;
        }

        try {
            Utilities.applyStatusBarFromSettings(this);
            navigationView.getHeaderView(0).setBackgroundColor(ThemeColors.getSurfaceColor());
            navNameText.setTextColor(ThemeColors.getPrimaryColor());
            navSubtitleText.setTextColor(ThemeColors.getPrimaryColor());
            navSubtitleText2.setTextColor(ThemeColors.getPrimaryColor());

            ThemeColors.styleTabLayout(tabLayout);
            ThemeColors.applyTextStyle(toolbarTitleText);

            // Without a toolbar the drawer arrow keeps its old colour, because this return comes
            // before the tint.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar == null) {
                return;
            }

            ThemeColors.styleToolbar(toolbar);

            // The hamburger and back arrow drawable is tinted separately; toolbar styling does not
            // reach it.
            drawerToggle.getDrawerArrowDrawable().setColor(ThemeColors.getPrimaryColor());

        } catch (Exception e) {
        }
    }

    /**
     * Builds the toolbar, drawer and tab pager, wires the click handlers and sets the initial tab
     * and drawer row visibility. Receivers are registered later in onResume, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.log("Home on create called");

        // Home tracking starts only when no notice is current. Tab selection starts it again
        // whenever the home tab is chosen.
        if (AppMediator.getInstance().getCurrentNotice() == null) {
            ScreenTracker.start(Analytics2.SCREEN_HOME);
            Utilities.log("start tracking home");
        }

        // Set before any view work so receivers and getInstance callers see this activity.
        instance = this;

        Utilities.applyStatusBarFromSettings(this);

        setContentView(R.layout.activity_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        toolbarTitleText = (TextView) findViewById(R.id.toolbarTextView); // Set text
        ThemeColors.applyTextStyle(toolbarTitleText);

        toolbarImage = (ImageView) findViewById(R.id.toolbarImageView); // Set Logo

        pushHistoryButton = (LinearLayout) findViewById(R.id.pushMessageHistoryButtonLinearLayout);

        pushHistoryIcon = findViewById(R.id.pushNotificationHistoryIcon);
        // SRC_ATOP tints the push-history icon's opaque pixels with the primary colour.
        pushHistoryIcon.setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        // Called after toolbarImage is found, because the logo is loaded into that view.
        loadToolbarLogo();

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ThemeColors.applyNavigationColors(navigationView);
        // Anonymous subclass so opening and closing the drawer also starts and completes drawer
        // screen tracking, on top of the normal toggle behaviour.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                ScreenTracker.start(Analytics2.SCREEN_DRAWER);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                ScreenTracker.complete(Analytics2.SCREEN_DRAWER);
            }
        };

        drawerToggle.getDrawerArrowDrawable().setColor(ThemeColors.getPrimaryColor());
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the toggle icon with whether the drawer is currently open.
        drawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // Header view 0 holds the name, subtitle, profile image and plus-button views looked up
        // below.
        navHeaderView = navigationView.getHeaderView(0);
        navHeaderView.setBackgroundColor(ThemeColors.getSurfaceColor());
        navNameText = (TextView) navHeaderView.findViewById(R.id.navNameTextView);
        navSubtitleText = (TextView) navHeaderView.findViewById(R.id.navSubtitleTextView);
        navSubtitleText2 = (TextView) navHeaderView.findViewById(R.id.navSubtitleTextView2);
        ThemeColors.styleHeaderText(navNameText);
        ThemeColors.styleHeaderText(navSubtitleText);
        ThemeColors.styleHeaderText(navSubtitleText2);

        navProfileImage = (ImageView) navHeaderView.findViewById(R.id.navProfileImageView);
        navProfilePlusIcon = (ImageView) navHeaderView.findViewById(R.id.profilePictureImageViewPlusCircle);
        navProfilePlusButton = (RelativeLayout) navHeaderView.findViewById(R.id.relativeLayoutPlusButton);
        ThemeColors.tintImage(navProfilePlusIcon, ThemeColors.getAccentColor());

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Four separate inflations of the same layout, one per tab. Each holds its own icon, title
        // and (for inbox) badge view; the null parent means TabLayout.setCustomView attaches them.
        View homeTabView = getLayoutInflater().inflate(R.layout.tab_image_layout, null);
        View reorderTabView = getLayoutInflater().inflate(R.layout.tab_image_layout, null);
        View rewardsTabView = getLayoutInflater().inflate(R.layout.tab_image_layout, null);
        View inboxTabView = getLayoutInflater().inflate(R.layout.tab_image_layout, null);

        homeIcon = (ImageView) homeTabView.findViewById(R.id.icon);
        reorderIcon = (ImageView) reorderTabView.findViewById(R.id.icon);
        rewardsIcon = (ImageView) rewardsTabView.findViewById(R.id.icon);
        inboxIcon = (ImageView) inboxTabView.findViewById(R.id.icon);

        inboxIndicatorText = (TextView)inboxTabView.findViewById(R.id.indicatorTextView);
        // Sets the badge as soon as its view exists; it runs again near the end of onCreate.
        updateInboxIndicator();

        homeTitleText = (TextView)homeTabView.findViewById(R.id.titleTextView);
        reorderTitleText = (TextView)reorderTabView.findViewById(R.id.titleTextView);
        rewardsTitleText = (TextView)rewardsTabView.findViewById(R.id.titleTextView);
        inboxTitleText = (TextView)inboxTabView.findViewById(R.id.titleTextView);

        // All titles start in the selected colour. highlightTab later switches all but the active
        // one to the unselected colour.
        homeTitleText.setTextColor(ThemeColors.getSelectedTextColor());
        reorderTitleText.setTextColor(ThemeColors.getSelectedTextColor());
        rewardsTitleText.setTextColor(ThemeColors.getSelectedTextColor());
        inboxTitleText.setTextColor(ThemeColors.getSelectedTextColor());

        AccessibilityUtils.getInstance().applyTabAccessibility(tabLayout);

        // The tab objects are kept in fields because the selection listener tells tabs apart by
        // identity.
        homeTab = tabLayout.newTab();
        homeTitleText.setText("HOME");
        homeTab.setCustomView(homeTabView);
        reorderTab = tabLayout.newTab();
        reorderTitleText.setText("REORDER");
        reorderTab.setCustomView(reorderTabView);
        rewardsTab = tabLayout.newTab();
        rewardsTitleText.setText("REWARDS");
        rewardsTab.setCustomView(rewardsTabView);
        inboxTab = tabLayout.newTab();
        inboxTitleText.setText("INBOX");
        inboxTab.setCustomView(inboxTabView);

        tabLayout.addTab(homeTab);
        tabLayout.addTab(reorderTab);

        // The rewards tab exists only for campuses with loyalty V1 or V2; the pager list below
        // must use the same test, or tab and page positions drift apart.
        if(Campus.hasLoyaltyV1orV2())
            tabLayout.addTab(rewardsTab);

        // The inbox tab is shown unless this feature flag is set.
        if(!FeatureFlags.hasFeatureWithKey("FEA_MESSAGES_INBOX_DISABLED")) {
            tabLayout.addTab(inboxTab);
        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        homeFragment = new OrderHomeFragment();

        reorderFragment = new ReorderFragment();
        rewardsFragment = new RewardsFragment();
        inboxFragment = new InboxFragment();

        // Pager pages in tab order. Rewards and inbox are included only with their tabs above.
        List<Fragment> fragments = new ArrayList<>();

        fragments.add(homeFragment);
        fragments.add(reorderFragment);

        if(Campus.hasLoyaltyV1orV2())
            fragments.add(rewardsFragment);

        if(!FeatureFlags.hasFeatureWithKey("FEA_MESSAGES_INBOX_DISABLED"))
            fragments.add(inboxFragment);

        // The accessibility helper's fragment list is rebuilt to match the pager pages exactly.
        AccessibilityUtils.getInstance().clearFragments();

        for(int i=0; i<fragments.size(); i++){
            AccessibilityUtils.getInstance().addFragment(fragments.get(i));
        }

        viewPager = (ViewPagerCustomDuration) findViewById(R.id.pager);
        // Factor passed to the custom pager for its scroll animation duration.
        viewPager.setScrollDurationFactor(1.3);
        // A limit of 4 keeps up to four pages alive when off screen.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Together with the tab listener below, this keeps pager and tabs in sync in both
        // directions: swiping selects the tab and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The ViewPagerOnTabSelectedListener base moves the pager; the overrides add the title,
        // highlight and screen tracking for each tab.
        tabLayout.addOnTabSelectedListener(
                new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        super.onTabSelected(tab);

                        // Tabs are matched by object identity against the fields created above.
                        if(tab == homeTab)
                        {
                            setToolbarTitle("");
                            highlightTab(HomeTab.home.ordinal());
                            ScreenTracker.start(Analytics2.SCREEN_HOME);
                            Utilities.log("start tracking home");

                        }
                        else if(tab == reorderTab)
                        {
                            // The feature key switches the title of the same reorder tab to the
                            // schedule wording.
                            if(FeatureFlags.hasFeatureWithKey("FEA_HOME_RENAMEREORDERTABTOSCHEDULE"))
                                setToolbarTitle("Schedule".toUpperCase());
                            else
                                setToolbarTitle("Reorder".toUpperCase());

                            highlightTab(HomeTab.reorder.ordinal());
                            ScreenTracker.start(Analytics2.SCREEN_REORDER);
                            Utilities.log("start tracking reorder");
                        }
                        else if((tab == rewardsTab) && Campus.hasLoyaltyV1orV2())
                        {
                            setToolbarTitle("Rewards".toUpperCase());
                            highlightTab(HomeTab.rewards.ordinal());
                            ScreenTracker.start(Analytics2.SCREEN_REWARDS);
                            Utilities.log("start tracking rewards");

                            // Loyalty data is fetched only when at least one of the four loyalty
                            // features is enabled; otherwise the tab opens with whatever is
                            // already loaded.
                            if(Campus.isChallengesEnabled() || Campus.isPunchCardsEnabled()
                               || Campus.isContestsEnabled() || Campus.isDirectRewardsEnabled())
                            {
                                Utilities.log("API CALL - getLoyaltyData");
                                new ServerApi(null).getLoyaltyData();
                            }
                        }
                        else if((tab == inboxTab) || !Campus.hasLoyaltyV1orV2())
                        {
                            setToolbarTitle("Inbox".toUpperCase());
                            highlightTab(HomeTab.inbox.ordinal());
                            ScreenTracker.start(Analytics2.SCREEN_INBOX);
                            Utilities.log("start tracking inbox");
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        super.onTabUnselected(tab);

                        // Default that is always overwritten or abandoned, since every path either
                        // assigns a screen name or returns.
                        String screenName = Analytics2.SCREEN_HOME;

                        if(tab == homeTab)
                        {
                            screenName = Analytics2.SCREEN_HOME;
                            Utilities.log("Stop tracking home");
                        }
                        else if(tab == reorderTab)
                        {
                            screenName = Analytics2.SCREEN_REORDER;
                            Utilities.log("Stop tracking reorder");
                        }
                        else if((tab == rewardsTab) && Campus.hasLoyaltyV1orV2())
                        {
                            screenName = Analytics2.SCREEN_REWARDS;
                            Utilities.log("Stop tracking rewards");
                        }
                        else if((tab == inboxTab) || !Campus.hasLoyaltyV1orV2())
                        {
                            screenName = Analytics2.SCREEN_INBOX;
                            Utilities.log("Stop tracking inbox");
                        }
                        else
                        {
                            return;
                        }

                        ScreenTracker.complete(screenName);
                    }
                }
        );

        // 3 dp converted to pixels; at a density of 2.0 this gives (int)(3 × 2.0) = 6 px for the
        // indicator.
        float tabSelectedHeightMultiplier = 3;
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (tabSelectedHeightMultiplier * scale);
        tabLayout.setSelectedTabIndicatorHeight(pixels);

        // On a fresh start the home tab is highlighted and the logo shown. After a recreation, the
        // restored selection drives the listener instead.
        if (savedInstanceState == null) {
            highlightTab(HomeTab.home.ordinal());
            setToolbarTitle("");
        }

        // Logged on every creation, including the restarts from onHeaderRefreshNeeded.
        Analytics.logEvent("opened", this);

        pushHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                gotoPushNotificationHistoryClicked(view);
            }
        });

        navProfileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Continues only when a user exists with a non-null but empty picture URL. A null
                // user, a null URL or a URL that already has characters all return, so tapping an
                // existing photo does nothing here.
                if ((AppMediator.getInstance().getUser() != null) && (AppMediator.getInstance().getUser().picture_url != null)) {
                    if (AppMediator.getInstance().getUser().picture_url.length() > 0)
                        return;
                } else {
                    return;
                }

                // With the camera permission the cropper opens now; otherwise
                // onRequestPermissionsResult opens it once the permission is granted.
                if (hasCameraPermission()) {
                    openImageCropper();
                } else {
                    ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                }

                // The tap is tracked only after the checks above pass.
                ScreenTracker.add(Analytics2.EVENT_PROFILE_PHOTO_TAP);
            }
        });

        updateInboxIndicator();

        // Each row's visibility depends on one feature key; some keys show a row and others hide
        // one, hence the mixed negations.
        setMenuItemVisible(DrawerItem.BALANCE.getIndex(), FeatureFlags.hasFeatureWithKey("FEA_MORE_CAMPUS_QUEENS_SHOWBALANCECELL"));
        setMenuItemVisible(DrawerItem.PAYMENT.getIndex(), !FeatureFlags.hasFeatureWithKey("FEA_MORE_HIDEPAYMENTMETHODSCELL"));
        setMenuItemVisible(DrawerItem.INVITE.getIndex(), !FeatureFlags.hasFeatureWithKey("FEA_MORE_HIDEINVITEFRIENDCELL"));
        setMenuItemVisible(DrawerItem.INBOXSUBSCRIPTIONS.getIndex(), FeatureFlags.hasFeatureWithKey("FEA_MORE_SHOWMANAGEINBOXSUBSCRIPTION"));
        setMenuItemVisible(DrawerItem.SUPPORT.getIndex(), !FeatureFlags.hasFeatureWithKey("FEA_MORE_HIDESUPPORTCELL"));

        // Styles every drawer row, including hidden ones, so rows made visible later already match
        // the theme.
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            ThemeColors.styleMenuItem(item);
        }

        // Starts the ordering state machine at its neutral step, so the first menu broadcast is
        // handled through pendingMenuOpen.
        menuState = MenuState.t_not_applicable;

        // Re-runs theme colouring now that every view applyColors checks exists, then sets up
        // accessibility, which also re-applies header colours.
        applyColors();
        setupAccessibility();
    }

    /**
     * Addresses the row by menu position, not by id; see DrawerItem for the order this relies on.
     */
    public final void setMenuItemVisible(int index, boolean isVisible){
        navigationView.getMenu().getItem(index).setVisible(isVisible);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Dispatch is by item id, so these branches do not depend on the row positions that
        // DrawerItem encodes.
        if (id == R.id.nav_profile) {
            openProfile();
        } else if (id == R.id.nav_payment) {
            openPaymentMethods();
        } else if (id == R.id.nav_balance) {
            openBalanceWebView();
        } else if (id == R.id.nav_receipts) {
            openReceipts();
        } else if (id == R.id.nav_promo) {
            openPromo();
        } else if (id == R.id.nav_invite) {
            openReferral();
        } else if (id == R.id.nav_support) {
            openSupport();
        } else if (id == R.id.nav_inboxsubscriptions) {
            // Opens the profile screen with a boolean extra under this key, telling it to show the
            // inbox subscription settings.
            startActivity(new Intent(this, ProfileActivity.class).putExtra("goToInboxSubscriptionsKey", true));
        } else if (id == R.id.nav_logout) {
            confirmLogout();
        }     else if (id == R.id.nav_customlink1) {
                openCustomLink(1);
        }  else if (id == R.id.nav_customlink2) {
                openCustomLink(2);
        }  else if (id == R.id.nav_customlink3) {
                openCustomLink(3);
        }  else if (id == R.id.nav_customlink4) {
                openCustomLink(4);
        }

        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    /**
     * linkNumber is 1-based and matches the drawer's custom link rows. A list of 2 links with
     * linkNumber 3 returns, linkNumber 2 opens links.get(1), and 0 or an empty list returns.
     */
    public final void openCustomLink(int linkNumber) {
        List<CustomLink> links = AppMediator.getInstance().getCampus().getMoreCustomLinks();

        if( (links.size() == 0) || (linkNumber == 0) )
            return;

        if( linkNumber > links.size() )
            return;

        CustomLink link = links.get(linkNumber-1);

        onCustomLinkRequested(link);
    }

    /**
     * Handles two results: a gallery pick (pickImageRequestCode) that is loaded from a file path,
     * and a cropper result that is read back through the content resolver. Both end in
     * uploadProfileBitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // A cancelled pick or a missing intent leaves pendingImagePath unchanged.
            if ((requestCode == pickImageRequestCode) && (resultCode == resultOkCode) && (data != null)) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Asks the media store for the file path column of the picked URI. The path is
                // read from the first row only.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                boolean hasRow = cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = (hasRow && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
                cursor.close();
                // Without a file path (no row or no such column) there is nothing to load, and the
                // pending path stays as it was.
                if (picturePath == null) return;
                pendingImagePath = picturePath;
                // The path is loaded only when storage read permission is held; otherwise the
                // permission request result loads it later.
                checkStoragePermission();
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // result of the image cropper
                if (data == null) return;
                // The cropper packs its result into the intent; that is why a null intent returned
                // above.
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                // On success the cropped image is read back as a bitmap from its URI and uploaded;
                // a read failure is only printed.
                if (resultCode == resultOkCode && result != null) {
                    Uri resultUri = result.getUri();
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                        if (bm != null)
                            uploadProfileBitmap(bm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // cropper reported an error
                    result.getError();
                    // Error result code reported by the cropper; the user sees a fixed toast.
                    Utilities.showErrorToast("The photo could not be cropped.");
                }
            }
        } catch (Exception e) {
            // Any failure in either path is logged and the result is dropped.
            Log.d("CRASH", "Crash - uploading picture : " + e.getMessage());
        }
    }

    /**
     * Back first closes an open drawer, then returns the pager to the first page. On the first
     * page with the drawer closed, the press is consumed with no further action.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            int currentPage = viewPager.getCurrentItem();

             if(currentPage != 0) {
                 // Animated jump to page 0, which is always the home fragment.
                 viewPager.setCurrentItem(0, true);
                 return;
             }
        }
    }

    @Override
    public void onReorderRequested() {
        // The flag tells CheckoutActivity that it was opened from a reorder.
        Intent intent = new Intent(this, CheckoutActivity.class);
        intent.putExtra("from_reorder", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onCheckinRequested() {
        UserProfile user = AppMediator.getInstance().getUser();

        // Both a missing user and a missing last order end the check-in silently.
        if(user==null)
            return;
        if(user.last_order == null)
            return;
        Order order = user.last_order;
        if(order == null)
            return;

        // The location is looked up by the last order's location id; when none is found, the plain
        // server check-in is used.
        Location2 location = LocationRepository.getLocation(order.locationid);

        // Locations with the camera-scan check-in feature send the user to the barcode scanner;
        // the others check in directly with an empty second argument.
        if( (location != null) && location.hasFeatureWithKey("FEA_LOC_USER_CHECKIN_REQUIRED_CAMERASCAN") )
            openBarcodeScanner();
        else
            new ServerApi(this).checkInOrder(AppMediator.getInstance().getUser().last_order.orderid,"");
    }

    /**
     * The last order is stored on the mediator before the scanner starts, which is where the
     * scanner activity can find it. Without a last order nothing opens.
     */
    public void openBarcodeScanner() {
        Intent intent = new Intent(this, ScannedBarcodeActivity.class);
        Order order = AppMediator.getInstance().getUser().last_order;

        if (order != null) {
            try {
                AppMediator.getInstance().lastOrder = order;
                startActivity(intent);
            } catch (Exception ex) {
                Log.d("Error", "Crashed starting scanner class " + ex.getMessage());
            }
        }
    }

    /**
     * Resets menuState first, so the next menu-updated broadcast is handled through
     * pendingMenuOpen rather than reopening the menu.
     */
    public void startOrderMenu() {
        menuState = MenuState.t_not_applicable;
        Intent intent = new Intent(this, OrderMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Rebuilds the whole screen by finishing and starting a new HomeActivity, which runs onCreate
     * again with fresh tabs and fragments.
     */
    @Override
    public void onHeaderRefreshNeeded() {
        Utilities.log("reload home activity");
        finish();
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onOrderQueueRequested() {
        Intent intent = new Intent(this, PendingOrderActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onLevelStatusRequested() {
        Intent intent = new Intent(this, RewardsLevelStatusActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onPunchCardRequested() {
        Intent intent = new Intent(this, RewardsPunchCardDetailsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onReceiptRequested() {
        Intent intent = new Intent(this, ReceiptsIndividualActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // The receipt view is logged after the receipt screen has been started.
        Analytics.logEvent("viewed_receipt", this);
    }

    @Override
    public void onRewardsStoreRequested() {
        Intent intent = new Intent(this, RewardsStoreActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onContestsRequested() {
        Intent intent = new Intent(this, ContestsStoreActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onPointsHistoryRequested() {
        Intent intent = new Intent(this, RewardsPointsHistoryActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onChallengesRequested() {
        Intent intent = new Intent(this, RewardsChallengesActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onCampusMapRequested() {
        Intent intent = new Intent(this, CampusMapActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onInviteRequested() {
        Intent intent = new Intent(this, ReferralActivity.class);
        // Extra set to true here, while the drawer's openReferral sets it to false and uses a fade
        // transition instead of a slide.
        intent.putExtra("shouldSlideBack", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onInboxUpdated() {
        // Only the tab badge is updated here.
        updateInboxIndicator();
    }

    @Override
    public void onLocationSelected() {
        // Called once the user has selected a location to start ordering from

        if(AppMediator.getInstance().getCurrentLocation() == null) return;

        // Read again after the null check above; the later branches also call getCurrentLocation
        // directly.
        Location2 location = AppMediator.getInstance().getCurrentLocation();


        // May be null; every use below checks for that before reading the cafeteria's ordering
        // flag.
        Cafeteria cafeteria = LocationRepository.getCafeteria(location.cafeteriaid);

        // The value kept under getPickupType/setPickupType is used here as a PickupType
        // ordinal. A takeout-only location forces pickup and a delivery-only one forces delivery;
        // otherwise the stored choice is kept.
        int pickupType = AppMediator.getInstance().getPickupType();
        // Example: takeout 1 and delivery 0 stores the pi_pickup ordinal whatever was chosen
        // before. With both 1 or both 0, the stored choice is kept.
        if (location.takeout == 1 && location.delivery == 0) {
            pickupType = PickupType.pi_pickup.ordinal();
        } else if (location.takeout == 0 && location.delivery == 1) {
            pickupType = PickupType.pi_delivery.ordinal();
        }
        AppMediator.getInstance().setPickupType(pickupType);

        // checkPickup and checkDelivery select which half of the status chain below applies. An
        // ordinal that is neither pickup nor delivery leaves both at 0, so only the first three
        // branches can produce a message.
        int checkPickup = 0;
        int checkDelivery = 0;
        if (pickupType == PickupType.pi_pickup.ordinal()) {
            checkPickup = 1;
            checkDelivery = 0;
        } else if (pickupType == PickupType.pi_delivery.ordinal()) {
            checkPickup = 0;
            checkDelivery = 1;
        }

        int goToOrderMenu = 1;
        String stringMessage = "";

        // First matching branch wins. Disabled ordering, and admins on a free-order test location,
        // produce no message here. A non-admin on a test-mode location gets the training message.
        // Locations that schedule orders days ahead produce no message.
        if (location.is_ordering_disabled == 1 ||
                (cafeteria != null && cafeteria.is_ordering_disabled == 1) ||
                (location.isTestingWithFreeOrders() && AppMediator.getInstance().getUser().isUserAdmin())) {
            stringMessage = "";
        } else if (location.test_mode == 1 && !AppMediator.getInstance().getUser().isUserAdmin()) {
            // Example: a location named Grill in test mode, seen by a non-admin, yields "Grill is
            // closed for training."
            stringMessage = location.name + " is closed for training.";
        } else if (location.allow_scheduling_orders == 1 && location.scheduling_orders_days_ahead > 0) {
            stringMessage = "";
        } else if (checkPickup == 1 && location.takeout_open_time.equalsIgnoreCase("00:00:00")
                && location.takeout_close_time.equalsIgnoreCase("00:00:00")) {
            // Both open and close times equal to midnight are read as closed all day, for pickup
            // here and for delivery below.
            stringMessage = "Closed Today.";
        } else if (checkPickup == 1 && location.takeout_status_hours == -1) {
            stringMessage = "Now Closed.";
        } else if (checkPickup == 1 && location.takeout_status_checkin == 1 && location.allow_scheduling_orders == 1
                && (location.takeout_status_hours == 0 || location.takeout_status_hours == 1)) {
            // A check-in location that allows scheduling and has a status-hours value of 0 or 1
            // produces no message.
            stringMessage = "";
        } else if (checkPickup == 1 && location.is_currently_takeout_open == 0) {
            // Besides setting the message, this branch refreshes the campus locations; that
            // request is made even when the message below does not end up blocking the menu.
            showOrderingClosed();

            stringMessage = "Not currently accepting mobile orders.";
        } else if (checkDelivery == 1 && location.delivery_open_time.equalsIgnoreCase("00:00:00")
                && location.delivery_close_time.equalsIgnoreCase("00:00:00")) {
            // Delivery messages begin with the location's descriptive delivery name override.
            stringMessage = location.delivery_descriptive_name_override + " Closed Today.";
        } else if (checkDelivery == 1 && location.delivery_status_hours == -1) {
            stringMessage = location.delivery_descriptive_name_override + " Now Closed.";
        } else if (checkDelivery == 1 && location.delivery_status_checkin == 1 && location.allow_scheduling_orders == 1
                && (location.delivery_status_hours == 0 || location.delivery_status_hours == 1)) {
            stringMessage = "";
        } else if (checkDelivery == 1 && location.is_currently_delivery_open == 0) {
            showOrderingClosed();

            stringMessage = "Not currently accepting mobile delivery orders.";
        }

        // A message blocks the menu and appears as a toast only while the mediator's refreshing
        // field is true; otherwise the flow continues as if there were no message.
        if (AppMediator.getInstance().refreshing && stringMessage.length() > 0) {
            goToOrderMenu = 0;

            Utilities.showErrorToast(stringMessage);
        }

        // The cart takes the target time and date currently held by the mediator.
        if (location.cart != null) {
            location.cart.setTargetTime(AppMediator.getInstance().targetTime);
            location.cart.setTargetDate(AppMediator.getInstance().targetDate);
        }

        // Stored on the activity so openOrderMenu, which runs later from the menu broadcast, picks
        // the single-item flow for this location.
        hasSingleItemCheckout = location.hasFeatureWithKey("FEA_LOC_SINGLE_ITEM_DIRECT_TO_CHECKOUT");

        // Set before any branch, unless a message blocks the menu, so the menu-updated receiver opens
        // the menu once the download finishes. openOrderMenu clears it.
        pendingMenuOpen = goToOrderMenu == 1;

        // Three mutually exclusive paths: single-item direct checkout, tender selection (done by
        // prepareOrderFlow below), or a plain menu download.
        if( hasSingleItemCheckout )
        {
            if( goToOrderMenu == 0 ) {
                // When blocked, the single-item path refreshes the locations and stops; the menu
                // is not requested.
                new ServerApi(null).getCampusLocations();
                return;
            }

            if( location.cart == null)
                location.cart = new Cart();

            // Clears the stored target date and the cart before the menu request, so the single
            // item added later is the only item in the cart.
            AppMediator.getInstance().targetDate = "";
            location.cart.setTargetDate(AppMediator.getInstance().targetDate);
            location.cart.clearCart();
            // The menu broadcast that follows reaches openOrderMenu through pendingMenuOpen, which
            // then runs startSingleItemFlow.
            new ServerApi(this).getMenuWithDefaultPayment(AppMediator.getInstance().getCurrentLocation());
        }
        else if (location.hasFeatureWithKey("FEA_LOC_MENU_SHOW_TENDER_SELECT")) {
            // handled below
        } else if (goToOrderMenu == 1) {
            // With a menu already held, the menu is opened now and a fresh copy is requested in
            // the background. Without one, the request is made with this activity and the
            // menu-updated receiver opens it once pendingMenuOpen is set.
            if (AppMediator.getInstance().getCurrentLocation().menu != null) {
                Utilities.log("No Menu for " + AppMediator.getInstance().getCurrentLocation().name + " - downloading");
                new ServerApi(null).getMenuWithDefaultPayment(AppMediator.getInstance().getCurrentLocation());

                openOrderMenu();
            } else {
                new ServerApi(this).getMenuWithDefaultPayment(AppMediator.getInstance().getCurrentLocation());
            }
        }

        // Tender-select locations go through prepareOrderFlow whether or not a message blocked the
        // menu above.
        if (location.hasFeatureWithKey("FEA_LOC_MENU_SHOW_TENDER_SELECT")) {
            prepareOrderFlow(location);
        }
    }

    /**
     * One step of the tender flow, run from onLocationSelected and again from the menu-updated
     * receiver while menuState is t_menu_not_found. It either requests a menu and records why, or
     * shows the tender dialog.
     */
    public final void prepareOrderFlow(Location2 location) {
        if (location == null) {
            return;
        }

        // Tenders are rebuilt first, because the branches below test tenders.size().
        loadTenders();

        int goToOrderMenu = 0;

        if (location.menu != null) {
            goToOrderMenu = 1;
        }

        // With the plan-filter feature, the first pass always downloads the menu again and moves
        // to t_menu_not_found. The second pass, from the receiver, skips this branch and reaches
        // the dialog or popup branches.
        if ((menuState == MenuState.t_not_applicable) && FeatureFlags.hasFeatureWithKey("FEA_CBORD_FILTERTENDERS_BYPLAN")) {
            menuState = MenuState.t_menu_not_found;

            new ServerApi(this).getMenuWithDefaultPayment(location);
        } else if (goToOrderMenu == 0) {
            // No cached menu yet: request it and come back here once it arrives.
            menuState = MenuState.t_menu_not_found;

            new ServerApi(this).getMenuWithDefaultPayment(location);
        } else if (goToOrderMenu == 1 && tenders.size() > 0) {
            // Menu present and at least one tender: let the user pick. menuState stays as it was
            // until a choice is made.
            showTenderSelectDialog();
        } else if (tenders.size() == 0) {
            // No tenders at all: request the menu with t_show_popup, so its broadcast goes
            // straight to startOrderMenu.
            menuState = MenuState.t_show_popup;

            new ServerApi(this).getMenuWithDefaultPayment(location);
        }
    }

    /**
     * The choices shown in the tender dialog, in order: filtered campus tenders first, then up to
     * two stored cards.
     */
    public List<Tender> tenders = new ArrayList<>();

    /**
     * Only tenders of the campus type or the empty type pass the filter in loadTenders.
     */
    public String campusTenderType = "Campus";
    public String blankTenderType = "";

    /**
     * Rebuilds tenders for the current location from the menu's tender list, or from the campus
     * list when the menu has none. Returns without changes when the location, or the fallback
     * campus, is missing.
     */
    public final void loadTenders() {

        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null) {
            return;
        }

        List<Tender> tempTenders = new ArrayList<>();
        List<Tender> filteredTenders = new ArrayList<>();

        if ((location.menu != null) && (location.menu.tenders != null))
            tempTenders = location.menu.tenders;
        else {
            Campus campus = AppMediator.getInstance().getCampus();
            if (campus == null) {
                return;
            }
            tempTenders = campus.tenders;
        }

        for (int i = 0; i < tempTenders.size(); i++) {
            Tender tender = tempTenders.get(i);

            // A tender is kept when it belongs to this location or to location 0, is not hidden,
            // is currently available and has an accepted type. Example: location 7 keeps tenders
            // for locationid 7 and 0 and drops one for locationid 9.
            if ((tender.locationid == location.locationid || tender.locationid == 0) && (tender.is_hidden == 0) && (tender.currently_available == 1)
                    && (tender.qp_tender_type.equals(campusTenderType) || tender.qp_tender_type.equals(blankTenderType))) {

                filteredTenders.add(tender);

                // Every kept tender is offered as a default while the stored selection for the
                // location is 0. The first call stores a non-zero ct_id, so normally the first
                // kept tender becomes the default.
                if (AppMediator.getInstance().getSelectedTenderId(location.locationid) == 0) {
                    AppMediator.getInstance().setTenderSelection(tender.ct_id, location.locationid);
                }
            }
        }

        // The old list is emptied before the field points to the new one.
        if (tenders.size() > 0)
            tenders.clear();

        tenders = filteredTenders;

        // Cards are always appended after the filtered tenders.
        addCreditCardTenders();
    }

    /**
     * Adds a pseudo-tender for each saved card. Its label is the card type name from
     * Utilities.getCardType, then four asterisks and the last four digits.
     */
    public void addCreditCardTenders() {
        UserProfile user = AppMediator.getInstance().getUser();
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (user != null && user.has_creditcard_1 == 1) {
            Tender tender = new Tender();
            tender.name = Utilities.getCardType(user.creditcard_1_type) + " ****" + user.creditcard_1_last4;
            // Negative ids mark cards; the tender dialog maps -1 to payment method 1 and -2 to
            // method 2.
            tender.ct_id = -1;
            tender.locationid = location.locationid;
            tender.campusid = user.campusid;
            tenders.add(tender);
        }

        if (user != null && user.has_creditcard_2 == 1) {
            Tender tender = new Tender();
            tender.name = Utilities.getCardType(user.creditcard_2_type) + " ****" + user.creditcard_2_last4;
            tender.ct_id = -2;
            tender.locationid = location.locationid;
            tender.campusid = user.campusid;
            tenders.add(tender);
        }
    }

    /**
     * Lists tenders by name and turns the chosen one into a stored selection, a default payment
     * method change and a menu request for that method.
     */
    public final void showTenderSelectDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        final String tenderItems[] = new String[tenders.size()];

        for (int i = 0; i < tenders.size(); i++) {
            tenderItems[i] = tenders.get(i).name;
            // Example: a tender named Dining Dollars with point_bonus 5 is listed as "Dining
            // Dollars (+5 pts)"; a bonus of 0 shows the name alone.
            int pointBonus = tenders.get(i).point_bonus;
            if (pointBonus > 0) {
                tenderItems[i] = tenders.get(i).name + " (+" + pointBonus + " pts)";
            }
        }

        LayoutInflater myInflater = LayoutInflater.from(this);
        View titleView = myInflater.inflate(R.layout.content_checkout_tender_title, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.titleTextView);
        titleText.setTypeface(ThemeColors.getTitleTypeface());
        titleText.setTextColor(ThemeColors.getDialogTitleColor());
        titleText.setText("SELECT TENDER");

        dialogBuilder.setCustomTitle(titleView)
                .setItems(tenderItems
                        , new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // An index past the end of the list falls back to the first
                                // tender.
                                if (which >= tenders.size())
                                    which = 0;

                                Tender tender = tenders.get(which);

                                // Card pseudo-tenders keep the default field values, so they pass
                                // this check unless those defaults differ.
                                if (tender == null || tender.is_hidden == 1 || tender.currently_available == 0) {
                                    return;
                                }

                                AppMediator.getInstance().setTenderSelection(tender.ct_id, AppMediator.getInstance().getCurrentLocation().locationid);

                                int paymentMethod = 0;

                                // Regular tenders map to payment method 0, the first card to 1 and
                                // the second card to 2.
                                if (tender.ct_id == -1) {
                                    paymentMethod = 1;
                                } else if (tender.ct_id == -2) {
                                    paymentMethod = 2;
                                }

                                // The default payment method is changed on the server before the
                                // menu for that method is requested.
                                new ServerApi(null).changeDefaultPaymentMethod(paymentMethod);

                                Location2 location = AppMediator.getInstance().getCurrentLocation();

                                Cafeteria cafeteria = LocationRepository.getCafeteria(location.cafeteriaid);

                                // The menu is requested only when the location's cafeteria is
                                // known. t_show_popup makes the resulting broadcast open the order
                                // menu.
                                if( cafeteria != null ) {
                                    menuState = MenuState.t_show_popup;
                                    new ServerApi(HomeActivity.this).getMenu(location, paymentMethod);
                                }

                            }
                        }).create();

        dialogBuilder.show();
    }

    @Override
    public void onInboxMessageRequested(long inboxId) {

        Analytics.logEvent("viewed_richpush", this);

        Intent intent = new Intent(this, HomeInboxMessageActivity.class);
        // The message id is passed as a long under "inboxid", together with a flag saying that the
        // home screen opened it.
        intent.putExtra("inboxid", inboxId);
        intent.putExtra("fromHome", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public final void openOrderMenu() {

        // Cleared before the checks, so a repeat broadcast cannot open the menu twice, even when
        // this call ends early.
        pendingMenuOpen = false;

        Location2 location = AppMediator.getInstance().getCurrentLocation();

        if (location == null) {
            return;
        }

        Menu2 menu = location.menu;

        // Nothing opens until the location has a menu.
        if (menu == null) {
            return;
        }

        Analytics.logEvent("viewed_menu", 0, null, this);

        // Locations with single-item checkout skip the menu screen and go through
        // startSingleItemFlow.
        if( !hasSingleItemCheckout ) {
            Intent intent = new Intent(this, OrderMenuActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else
        {
            startSingleItemFlow();
        }
    }

    /**
     * Continues whichever flow asked for the menu. When menuState is past t_not_applicable, the
     * tender flow is advanced and pendingMenuOpen is not looked at; otherwise the menu opens only
     * if onLocationSelected left pendingMenuOpen set.
     */
    public final BroadcastReceiver mMenuUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mMenuUpdatedReceiver home activity");

            // Relies on the declaration order of MenuState, where t_not_applicable has the lowest
            // ordinal.
            if (menuState.ordinal() > MenuState.t_not_applicable.ordinal()) {
                Location2 location = AppMediator.getInstance().getCurrentLocation();
                // Example: with the plan-filter flag, prepareOrderFlow sets t_menu_not_found, the
                // download broadcasts, and this call runs prepareOrderFlow again, which now shows
                // the tender dialog.
                if (menuState == MenuState.t_menu_not_found) {
                    prepareOrderFlow(location);
                    return;
                }

                // t_show_popup leads here; startOrderMenu resets menuState to t_not_applicable.
                startOrderMenu();
                return;
            }

            if ( pendingMenuOpen ) {
                openOrderMenu();
            }
        }
    };

    /**
     * The action bar's own title is always blanked, so the toolbar shows either the logo image or
     * the custom title text.
     */
    public final void setToolbarTitle(String title) {
        getSupportActionBar().setTitle("");

        if (getSupportActionBar() == null) return;

        // An empty title shows the logo and hides the text; any other title hides the logo.
        if (title.equalsIgnoreCase("")) {
            toolbarTitleText.setText("");
            toolbarImage.setVisibility(View.VISIBLE);
            toolbarTitleText.setVisibility(View.INVISIBLE);

        } else {
            toolbarTitleText.setVisibility(View.VISIBLE);
            toolbarImage.setVisibility(View.INVISIBLE);
            toolbarTitleText.setText(title);
        }
    }

    /**
     * Resets every title to the unselected colour, then colours the active one and switches the
     * four icon backgrounds. An index that matches no HomeTab ordinal leaves every title
     * unselected and the icons unchanged.
     */
    public final void highlightTab(int index) {

       if(homeTitleText != null)
            homeTitleText.setTextColor(ThemeColors.getUnselectedTextColor());

       if(reorderTitleText != null)
           reorderTitleText.setTextColor(ThemeColors.getUnselectedTextColor());

       if(rewardsTitleText != null)
           rewardsTitleText.setTextColor(ThemeColors.getUnselectedTextColor());

       if(inboxTitleText != null)
           inboxTitleText.setTextColor(ThemeColors.getUnselectedTextColor());

        // Each branch sets one active drawable and three plain ones, then marks one icon selected
        // and the other three unselected.
        if (index == HomeTab.home.ordinal()) {
            homeIcon.setBackgroundResource(R.drawable.home_active);
            reorderIcon.setBackgroundResource(R.drawable.reorder);
            rewardsIcon.setBackgroundResource(R.drawable.star);
            inboxIcon.setBackgroundResource(R.drawable.inbox);


            if(homeTitleText != null)
                homeTitleText.setTextColor(ThemeColors.getSelectedTextColor());

            EditTextStyler.markSelected(homeIcon);
            EditTextStyler.markUnselected(reorderIcon);
            EditTextStyler.markUnselected(rewardsIcon);
            EditTextStyler.markUnselected(inboxIcon);
        } else if (index == HomeTab.reorder.ordinal()) {
            homeIcon.setBackgroundResource(R.drawable.home);
            reorderIcon.setBackgroundResource(R.drawable.reorder_active);
            rewardsIcon.setBackgroundResource(R.drawable.star);
            inboxIcon.setBackgroundResource(R.drawable.inbox);

            if(reorderTitleText != null)
                reorderTitleText.setTextColor(ThemeColors.getSelectedTextColor());

            EditTextStyler.markSelected(reorderIcon);
            EditTextStyler.markUnselected(homeIcon);
            EditTextStyler.markUnselected(rewardsIcon);
            EditTextStyler.markUnselected(inboxIcon);
        } else if (index == HomeTab.rewards.ordinal()) {
            homeIcon.setBackgroundResource(R.drawable.home);
            reorderIcon.setBackgroundResource(R.drawable.reorder);
            rewardsIcon.setBackgroundResource(R.drawable.star_active);
            inboxIcon.setBackgroundResource(R.drawable.inbox);

            if(rewardsTitleText != null)
                rewardsTitleText.setTextColor(ThemeColors.getSelectedTextColor());

            EditTextStyler.markSelected(rewardsIcon);
            EditTextStyler.markUnselected(homeIcon);
            EditTextStyler.markUnselected(reorderIcon);
            EditTextStyler.markUnselected(inboxIcon);
        } else if (index == HomeTab.inbox.ordinal()) {
            homeIcon.setBackgroundResource(R.drawable.home);
            reorderIcon.setBackgroundResource(R.drawable.reorder);
            rewardsIcon.setBackgroundResource(R.drawable.star);
            inboxIcon.setBackgroundResource(R.drawable.inbox_active);

            if(inboxTitleText != null)
                inboxTitleText.setTextColor(ThemeColors.getSelectedTextColor());

            EditTextStyler.markSelected(inboxIcon);
            EditTextStyler.markUnselected(homeIcon);
            EditTextStyler.markUnselected(reorderIcon);
            EditTextStyler.markUnselected(rewardsIcon);
        }
    }

    /**
     * Fills the drawer header from the current user and campus, and sets the visibility of the
     * promo row and the four custom link rows. It returns early when the header texts, the user or
     * the campus are missing.
     */
    public final void updateNavHeader() {
        if ((navNameText == null) || (navSubtitleText == null) || (navSubtitleText2 == null)) return;

        UserProfile user = AppMediator.getInstance().getUser();
        Campus campus = AppMediator.getInstance().getCampus();
        if ((user == null) || (campus == null)) return;

        // Drawer Items

        navNameText.setText(user.first_name + " " + user.last_name);

        navSubtitleText2.setVisibility(View.VISIBLE);

        // The balance is divided by 100 and shown with two decimals, so 1234 is shown as "Balance:
        // $12.34". With no positive balance the campus name is shown, marked as beta for admins.
        if (user.balance > 0) {
            navSubtitleText.setText("Balance: $" + String.format("%.2f", (double)user.balance/100));
        } else {
            if (user.isUserAdmin()) {
                navSubtitleText.setText(campus.name + " (Beta User)");
            } else {
                navSubtitleText.setText(campus.name);
            }
        }

        // The second subtitle is made visible at the top but always ends up hidden here.
        navSubtitleText2.setVisibility(View.GONE);

        // The promo row is toggled only when the row at the PROMO position really has the promo
        // id.
        if( navigationView.getMenu().getItem(DrawerItem.PROMO.getIndex()).getItemId() == R.id.nav_promo ) {
            navigationView.getMenu().getItem(DrawerItem.PROMO.getIndex()).setVisible(!FeatureFlags.hasFeatureWithKey("FEA_MORE_HIDEAPPLYPROMOCELL"));
        }

        try {
            List<CustomLink> links = null;
            links = AppMediator.getInstance().getCampus().getMoreCustomLinks();

            // All four custom link rows are hidden first, so links removed since the last update
            // do not stay visible.
            navigationView.getMenu().getItem(DrawerItem.CUSTOM_LINK1.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(DrawerItem.CUSTOM_LINK2.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(DrawerItem.CUSTOM_LINK3.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(DrawerItem.CUSTOM_LINK4.getIndex()).setVisible(false);

            // The first four links fill rows CUSTOM_LINK1 to CUSTOM_LINK4 in list order, and any
            // beyond four get no row. Example: 2 links show rows 8 and 9 and leave 10 and 11
            // hidden.
            if( links.size() > 0 ) {
                CustomLink link = links.get(0);
                MenuItem menuItem = navigationView.getMenu().getItem(DrawerItem.CUSTOM_LINK1.getIndex());
                menuItem.setVisible(true);
                menuItem.setTitle(link.label);
                // Each icon is loaded by a MenuIconLoader task on AsyncTask's shared thread pool,
                // so the rows appear with their titles before their icons.
                MenuIconLoader loader = new MenuIconLoader(menuItem, link.getIconUrl());
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if( links.size() > 1 ) {
                CustomLink link = links.get(1);
                MenuItem menuItem = navigationView.getMenu().getItem(DrawerItem.CUSTOM_LINK2.getIndex());
                menuItem.setVisible(true);
                menuItem.setTitle(link.label);
                MenuIconLoader loader = new MenuIconLoader(menuItem,link.getIconUrl());
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if( links.size() > 2 ) {
                CustomLink link = links.get(2);
                MenuItem menuItem = navigationView.getMenu().getItem(DrawerItem.CUSTOM_LINK3.getIndex());
                menuItem.setVisible(true);
                menuItem.setTitle(link.label);
                MenuIconLoader loader = new MenuIconLoader(menuItem,link.getIconUrl());
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if( links.size() > 3 ) {
                CustomLink link = links.get(3);
                MenuItem menuItem = navigationView.getMenu().getItem(DrawerItem.CUSTOM_LINK4.getIndex());
                menuItem.setVisible(true);
                menuItem.setTitle(link.label);
                MenuIconLoader loader = new MenuIconLoader(menuItem,link.getIconUrl());
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Navigation colours are applied again after the rows have changed.
            ThemeColors.applyNavigationColors(navigationView);

        } catch (Exception e) {

        }

        try {
            if ((navProfileImage == null) || (navProfilePlusButton == null)) return;

            // With a profile image URL the picture is loaded and the plus button hidden. With an
            // empty URL the placeholder is shown with the plus button, matching the tap handler
            // that only opens the cropper when there is no picture.
            if (!user.getProfileImageUrl().equalsIgnoreCase("")) {
                ImageLoader.get().load(user.getProfileImageUrl())
                        .transform(new ImageOptions(5, true))
                        .placeholder(R.drawable.profile_placeholder)
                        .into(navProfileImage);

                navProfilePlusButton.setVisibility(View.GONE);

            } else {
                navProfilePlusButton.setVisibility(View.VISIBLE);
                ImageLoader.get().load(R.drawable.profile_placeholder)
                        .transform(new ImageOptions(5, true))
                        .into(navProfileImage);
            }
        } catch (Exception e) {
            Utilities.log(e.getMessage());
        }
    }

    /**
     * The campus logo goes into the toolbar image, with a placeholder while it loads. A null or
     * empty URL leaves the image as it is.
     */
    public void loadToolbarLogo() {
        Campus campus = AppMediator.getInstance().getCampus();
        if (campus == null) return;

        final String url = campus.getLogoImageUrl();
        if (url != null) {
            try {
                if ((url.length() > 0)) {
                    ImageLoader.get().load(url)
                            .placeholder(R.drawable.empty_title_placeholder)
                            .into(toolbarImage);
                }
            } catch (Exception e) {
                Utilities.log(e.getMessage());
            }
        }
    }

    /**
     * Shows the unread count in the inbox badge, hiding it at zero, and tints the badge circle.
     */
    public void updateInboxIndicator() {
        if(inboxIndicatorText == null) return;

        int unreadCount = LocationRepository.getUnreadInboxCount();
        Utilities.log("setInboxIndicator = "+unreadCount);

        // Example: 3 unread messages shows "3"; 0 clears the text and hides the badge.
        if (unreadCount > 0) {
            inboxIndicatorText.setText(""+unreadCount);
            inboxIndicatorText.setVisibility(View.VISIBLE);
        } else {
            inboxIndicatorText.setText("");
            inboxIndicatorText.setVisibility(View.GONE);
        }

        // Under accessibility the badge circle takes the highlight colour; otherwise it takes the
        // theme's fallback accent colour. A failure is only logged.
        boolean accessibilityEnabled = AccessibilityUtils.getInstance().isAccessibilityEnabled();

        try {
            if (accessibilityEnabled) {
                Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inbox_textview_circle));
                DrawableCompat.setTint(d, AccessibilityUtils.getInstance().getHighlightColor());
                inboxIndicatorText.setBackground(d);
            } else {
                Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inbox_textview_circle));
                DrawableCompat.setTint(d, ThemeColors.getFallbackAccentColor());
                inboxIndicatorText.setBackground(d);
            }
        } catch (Exception e) {
            Log.d("error","could not set inbox indicator accessibility color");
        }

        // The description is built from the badge text, so 3 unread gives "; 3 unread messages."
        AccessibilityUtils.setContentDescription(inboxIndicatorText, "; " + Utilities.getTextViewText(inboxIndicatorText) + " unread messages.");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Receivers are dropped again after onPause already did so; see unregisterReceivers.
        unregisterReceivers();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utilities.log("Home activity, on new intent");
    }

    /**
     * Registers the receivers and refreshes state that may have changed while the screen was away.
     * A failure in that part is logged, and the deep link, debug flag and push registration steps
     * still run.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();

            registerReceivers();

            // Clearing the flag first makes this happen only once. super.onBackPressed bypasses
            // this class's own back handling.
            if (MyApplication.launchedFromPush) {
                Utilities.log("Home Activity - was launched from push so goback");
                MyApplication.launchedFromPush = false;
                super.onBackPressed();
            }

            if (AppMediator.getInstance().getUser() != null) {
                updateNavHeader();
                hasCurrentOrder = AppMediator.getInstance().getUser().hasCurrentOrder();
            }

            // After a campus change made in the profile screen, the home list and header photos
            // are reloaded once.
            if (AppMediator.getInstance().isCampusChanged()) {
                // Refreshin after changing campus from profile actvitiy
                AppMediator.getInstance().setCampusChanged(false);
                Utilities.log("changed campuses from profile, refreshing list");
                homeFragment.refreshOrderList();
                homeFragment.loadHeaderPhotos();
            }

            // returningHome triggers a single full rebuild of this activity.
            if (AppMediator.getInstance().returningHome) {
                AppMediator.getInstance().returningHome = false;
                // Restarts the activity through onHeaderRefreshNeeded, so the rest of this
                // onResume runs on an instance that is about to finish.
                onHeaderRefreshNeeded();
            }

            // Only redraws the existing list; the data itself is not reloaded here.
            if (homeFragment != null && homeFragment.listAdapter != null && homeFragment.orderItems != null) {
                homeFragment.listAdapter.notifyDataSetChanged();
            }
        } catch (Exception exp) {
            Utilities.log(exp.getMessage());
        }

        // Runs on every resume, but the consumed extra is overwritten, so a link is handled once.
        handleDeepLinkExtra();

        Utilities.readDebugFlag(this.getApplicationContext());

        PushManager.getInstance().register(this);
    }

    /**
     * A real location id in the launch intent starts the ordering flow for the mediator's current
     * location; the id itself is not passed to onLocationSelected.
     */
    public final void handleDeepLinkExtra() {
        String locationId = getIntent().getStringExtra(DeepLinkActivity.LOCATION_ID_EXTRA);
        if (locationId == null || locationId.equals(DeepLinkActivity.DEFAULT_LOCATION_ID))
            return;

        // The extra is replaced with the default id on the intent, so the next onResume returns
        // early.
        getIntent().putExtra(DeepLinkActivity.LOCATION_ID_EXTRA, DeepLinkActivity.DEFAULT_LOCATION_ID);
        onLocationSelected();
    }

    @Override
    public void onRatingRequested() {
        // Copies the user's last order into the mediator's current order, which is what the rating
        // screen is opened for.
        AppMediator.getInstance().setCurrentOrder(AppMediator.getInstance().getUser().last_order);
        Intent intent = new Intent(this, RateOrderActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Paired with registerReceivers in onResume, so broadcasts are handled only while the
        // screen is in the foreground.
        unregisterReceivers();
    }

    /**
     * Each receiver is bound to its local broadcast action. A menu, user or inbox broadcast sent
     * while the screen is paused is not handled here.
     */
    public void registerReceivers() {

        // initialize receiver

        IntentFilter userFilter = new IntentFilter("notification_mediator_user_updated");

        LocalBroadcastManager.getInstance(this).registerReceiver(mUserUpdatedReceiver, userFilter);

        IntentFilter campusFilter = new IntentFilter("notification_mediator_campus_updated");

        LocalBroadcastManager.getInstance(this).registerReceiver(mCampusUpdatedReceiver, campusFilter);

        IntentFilter menuFilter = new IntentFilter("notification_mediator_menu_updated");

        LocalBroadcastManager.getInstance(this).registerReceiver(mMenuUpdatedReceiver, menuFilter);

        // One receiver under two actions; both refresh the inbox badge.
        LocalBroadcastManager.getInstance(this).registerReceiver(mInboxMessageReceiver, new IntentFilter("notification_mediator_messages_updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mInboxMessageReceiver, new IntentFilter("getinboxmessages"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mInvalidTokenReceiver, new IntentFilter("notification_invalid_token"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mBundleUpdatedReceiver, new IntentFilter("notification_bundle_updated"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mImageUploadReceiver, new IntentFilter("notification_image_upload_success"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mCheckinReceiver, new IntentFilter("checkinorder"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mCheckinFailedReceiver, new IntentFilter("checkinorder_FAILED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver, new IntentFilter("loginwithtoken"));
    }

    /**
     * Before Android M, permissions are granted at install time, so older devices always report
     * true.
     */
    public boolean hasCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays, as happens when a permission request is interrupted, are ignored.
        if (permissions.length == 0) {
            return;
        }

        if (grantResults.length == 0) {
            return;
        }

        // A storage grant loads the path picked earlier. A camera grant, recognised by the first
        // permission's name rather than by its request code, opens the cropper.
        if (requestCode == storagePermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadPendingImage();
            }
        }
        else if (permissions[0].equals(Manifest.permission.CAMERA)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openImageCropper();
        }
    }

    /**
     * Starts the cropper with guidelines, a square 400 by 400 ratio and full-quality JPEG output;
     * its result comes back through onActivityResult.
     */
    public final void openImageCropper() {
        try {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(400, 400)
                    .setOutputCompressQuality(100)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .start(HomeActivity.this);
        } catch (Exception e) {
            Log.d("Crash", "Crash getting image cropper : " + e.getMessage());
        }
    }

    public final void checkStoragePermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The storage permission is requested only when no rationale is due; otherwise no
            // request is made and the path stays pending.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequestCode);
            }
        } else {
            // With permission already granted, a non-empty pending path is loaded at once.
            if (!(pendingImagePath == null) && !pendingImagePath.equalsIgnoreCase("")) {
                loadPendingImage();
            }
        }
    }

    public final void loadPendingImage() {

        if ((pendingImagePath != null) && (pendingImagePath.length() > 0)) {
            // The file is decoded from the pending path and passed to Utilities.scaleBitmap with
            // 400 by 400. A null result stops before anything is shown or uploaded.
            Bitmap bitmap = BitmapFactory.decodeFile(pendingImagePath);

            bitmap = Utilities.scaleBitmap(bitmap, 400, 400);

            if (bitmap == null) {
                return;
            }

            // The picked photo appears in the drawer header before the upload request is made.
            navProfileImage.setImageBitmap(bitmap);
            uploadProfileBitmap(bitmap);
        }
    }

    public void uploadProfileBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // Uses the application context for the upload request, not this activity.
            new ServerApi(null).uploadProfileImage(bitmap, getApplicationContext());
        }
    }

    /**
     * Path from the gallery pick that is waiting for storage permission; loadPendingImage reads
     * it.
     */
    public String pendingImagePath = null;

    /**
     * Non-cancelable notice shown in place of profile, payment, balance and logout actions for
     * disabled accounts.
     */
    public final void showAccountDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Account Disabled");
        builder.setMessage("Please contact support.");

        builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content. DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    public final void openReferral() {

        Intent intent = new Intent(this, ReferralActivity.class);
        // The drawer opens referral with this flag false and a fade transition; onInviteRequested
        // sets it true and slides.
        intent.putExtra("shouldSlideBack", false);
        startActivity(intent);
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
    }

    public final void openPaymentMethods() {

        // Disabled accounts get the notice dialog instead of the payment methods screen.
        if (AppMediator.getInstance().getUser().is_disabled == 1) {
            showAccountDisabledDialog();

        } else {
            Intent intent = new Intent(this, PaymentMethodsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
        }
    }

    /**
     * Tries the Android app named by the link first. When no launch intent exists, or starting it
     * fails, it falls back to the link URL, either in the in-app web view or through ACTION_VIEW
     * when open_external is non-zero.
     */
    @Override
    public void onCustomLinkRequested(CustomLink link) {
        if (link == null) {
            return;
        }

        Utilities.log("deepLinkIntent = android link is: " + link.android_package_name);

        String packageName = link.android_package_name;
        if (packageName != null && packageName.length() > 0) {
            try {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(link.android_package_name);
                // A null launch intent means no launchable app with that package name is
                // installed, so the URL fallback below runs.
                if (launchIntent != null) {
                    startActivity(launchIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                }
                Utilities.log("deepLinkIntent null");
            } catch (Exception e) {
                Utilities.log("goToCustomLinkURL  " + e.getMessage());
            }
        }

        // open_external 0 keeps the URL inside the app, with back and forward buttons and the
        // loading indicator turned on.
        if (link.open_external == 0) {
            Intent intent = new Intent(this, CustomWebViewActivity.class);
            intent.putExtra("url", link.url);
            intent.putExtra("title", link.label);
            intent.putExtra("showHud", true);
            intent.putExtra("showBackForward", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            try {
                Intent intentCustomLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link.url));
                startActivity(intentCustomLink);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } catch (Exception e) {
                Utilities.log("goToCustomLinkURL  " + e.getMessage());
            }
        }
    }

    /**
     * Sends a single-item cart straight to checkout, or back to the menu with an emptied cart when
     * the location cannot take the order or the cart is empty.
     */
    public void startDirectCheckout() {
        if (!hasSingleItemCheckout) {
            return;
        }

        Location2 targetLocation = AppMediator.getInstance().getCurrentLocation();
        if (targetLocation == null) {
            return;
        }

        // Starts true and is only cleared by a closed-location branch or an empty cart.
        boolean goToCheckout = true;

        UserProfile profile = AppMediator.getInstance().getUser();

        // Read from the same mediator call as targetLocation above.
        Location2 updatedLocation = AppMediator.getInstance().getCurrentLocation();

        Cafeteria cafeteria = LocationRepository.getCafeteria(updatedLocation.cafeteriaid);

        // Disabled ordering returns without opening any screen. Admins on a free-order test
        // location always pass. The other branches test test mode, midnight-to-midnight takeout
        // hours, status -1, the check-in scheduling exception and the open flags, each closing
        // ordering with a locations refresh.
        if (updatedLocation.is_ordering_disabled == 1 || (cafeteria != null && cafeteria.is_ordering_disabled == 1)) {
            return;
        } else if (updatedLocation.isTestingWithFreeOrders() && profile.isUserAdmin()) {
            goToCheckout = true;
        } else if (updatedLocation.test_mode == 1 && !profile.isUserAdmin()) {
            showOrderingClosed();

            goToCheckout = false;
        } else if (updatedLocation.takeout_open_time.equals("00:00:00") && updatedLocation.takeout_close_time.equals("00:00:00")) {
            showOrderingClosed();

            goToCheckout = false;
        } else if (updatedLocation.takeout_status_hours == -1) {
            showOrderingClosed();

            goToCheckout = false;
        } else if (updatedLocation.takeout_status_checkin == 1 && updatedLocation.allow_scheduling_orders == 1 &&
                (updatedLocation.takeout_status_hours == 0 || updatedLocation.takeout_status_hours == 1)) {
            goToCheckout = true;
        } else if (updatedLocation.is_currently_takeout_open == 0 && updatedLocation.isTestingWithLivePayments() && profile.isUserAdmin()) {
            showOrderingClosed();

            goToCheckout = false;
        } else if (updatedLocation.is_currently_takeout_open == 0 || updatedLocation.takeout_manual_online == 0) {
            showOrderingClosed();

            goToCheckout = false;
        }

        // An empty cart also goes to the menu, after a toast. This check runs even when the
        // location branches allowed checkout.
        if (updatedLocation.cart.items.size() == 0) {
            goToCheckout = false;
            Utilities.showErrorToast("No items are available.");
        }

        // The cart's checkout box defaults are set from the location before either screen opens.
        updatedLocation.cart.initializeDefaultCheckoutBoxChoices(updatedLocation);

        Intent checkoutIntent;

        // Example: a location with takeout_status_hours -1 refreshes the locations, clears the
        // cart and opens the order menu; an open location with one item opens checkout with the
        // "direct" extra.
        if (goToCheckout) {
            checkoutIntent = new Intent(this, CheckoutActivity.class);
            checkoutIntent.putExtra("direct", true);

        } else {
            targetLocation.cart.clearCart();

            checkoutIntent = new Intent(this, OrderMenuActivity.class);
        }
        startActivity(checkoutIntent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Used for an invalid token: clears local data and returns to campus selection without a
     * server logout.
     */
    public final void resetToCampusSelect() {
        AppMediator.getInstance().clearAllData();

        Intent intent = new Intent(this, StartSelectCampusActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Adds the first available item and then checks out directly. It runs only when both the
     * activity flag and the location's own feature say single-item checkout.
     */
    public void startSingleItemFlow() {

        if (!hasSingleItemCheckout) {
            return;
        }

        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null) return;

        if( location.hasFeatureWithKey("FEA_LOC_SINGLE_ITEM_DIRECT_TO_CHECKOUT")) {
            addSingleItemToCart();
            startDirectCheckout();
        }
    }

    /**
     * Puts the first orderable item of the current menu into the cart and makes it the mediator's
     * current item and cart item.
     */
    public void addSingleItemToCart() {

        if (!hasSingleItemCheckout) {
            return;
        }

        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location == null) return;

        Menu2 menu = location.menu;
        if (menu == null) return;

        boolean itemFound = false;
        MenuItem2 item = null;

        // Sections that are deleted, hidden or unavailable are skipped. Both loops stop as soon as
        // one item qualifies, so only the first match in menu order is used.
        for (int i = 0; i < menu.sections.size() && !itemFound; i++) {
            MenuSection section = menu.sections.get(i);

            if (section == null || section.is_deleted == 1 || section.is_hidden == 1 || section.currently_available == 0) {
                continue;
            }

            for (int x = 0; x < section.items.size() && !itemFound; x++) {
                item = section.items.get(x);

                // An item qualifies when it is not hidden or deleted, is manually online and has
                // mobile stock.
                if (item.getIsHidden() || item.is_deleted == 1 || !item.getManualOnline() || item.mobile_stock_available == 0) {
                    continue;
                }

                itemFound = true;
            }
        }

        // When no item qualifies, the cart is left untouched; startDirectCheckout then sees the
        // empty cart and shows its toast.
        if (itemFound) {
            AppMediator.getInstance().setCurrentItem(item);

            CartItem citem = CartItem.setupCartItem(item, false, null);
            AppMediator.getInstance().setCurrentCartItem(citem);

            AppMediator.getInstance().getCurrentLocation().cart.items.add(citem);

            // Logs the add-to-cart event with the location id, item id, base price and point bonus
            // of the added item.
            ScreenTracker.add(Analytics2.EVENT_ADD_TO_CART, Analytics2.AnalyticsEvent.tr_location.ordinal(), location.locationid, "", (int)item.itemid, item.price_base, item.point_bonus, 0);
        }
    }

    /**
     * Header colours are applied on every call. Screen reader descriptions and focus are set only
     * when accessibility is on.
     */
    public void setupAccessibility() {
        applyHeaderColors();
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) return;

        // Focus moves to the toolbar logo, whose description then greets the user.
        AccessibilityUtils.requestAccessibilityFocus(toolbarImage, HomeActivity.this);
        AccessibilityUtils.setContentDescription(toolbarImage, "Welcome. Select a Restaurant below to get started.");

        AccessibilityUtils.setContentDescription(homeIcon, "Home tab");
        AccessibilityUtils.setContentDescription(reorderIcon, "Reorder tab");
        AccessibilityUtils.setContentDescription(rewardsIcon, "Rewards tab");
        AccessibilityUtils.setContentDescription(inboxIcon, "Inbox tab");
        AccessibilityUtils.setContentDescription(navProfileImage, "Set profile image");
        AccessibilityUtils.setContentDescription(pushHistoryButton, "Push Message History");

        // Tab titles are hidden from the screen reader because the icons carry the tab
        // descriptions.
        AccessibilityUtils.hideFromAccessibility(homeTitleText);
        AccessibilityUtils.hideFromAccessibility(reorderTitleText);
        AccessibilityUtils.hideFromAccessibility(rewardsTitleText);
        AccessibilityUtils.hideFromAccessibility(inboxTitleText);
    }

    /**
     * Rebuilds the home tab's list and header, as after a campus change, so they show the current
     * theme.
     */
    public void refreshOrderHome() {
        homeFragment.refreshOrderList();
        homeFragment.loadHeaderPhotos();
        homeFragment.updateHeaderText();
    }

    /**
     * Under accessibility the toolbar logo is tinted with the primary colour; otherwise any tint
     * is removed. applyTheme and the header tints follow in both cases.
     */
    public void applyHeaderColors() {
        if (AccessibilityUtils.isAccessibilityEnabled()) {
            ThemeColors.tintImage(toolbarImage, ThemeColors.getPrimaryColor());
        } else {
            if (toolbarImage != null)
                toolbarImage.clearColorFilter();
        }

        applyTheme();

        pushHistoryIcon.setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        navHeaderView.setBackgroundColor(ThemeColors.getSurfaceColor());
        drawerToggle.getDrawerArrowDrawable().setColor(ThemeColors.getPrimaryColor());
        ThemeColors.tintImage(navProfilePlusIcon, ThemeColors.getAccentColor());

    }

    /**
     * A missing user opens nothing; a disabled user gets the notice dialog instead of the profile
     * screen.
     */
    public final void openProfile() {
        UserProfile user = AppMediator.getInstance().getUser();
        if (user != null) {
            if (user.is_disabled == 1) {
                showAccountDisabledDialog();
            } else {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("fromCheckout", false);
                startActivity(intent);
                overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
            }
        }
    }

    public final void openBalanceWebView(){

        // Disabled accounts get the notice. Other users get the balance page in the in-app web
        // view, with the check being logged first.
        if (AppMediator.getInstance().getUser().is_disabled == 1) {
            showAccountDisabledDialog();
        } else {
            Analytics.logEvent("check_balance", this);
            Intent intent = new Intent(this, CustomWebViewActivity.class);
            intent.putExtra("showBackForward",true);
            intent.putExtra("url", "https://balance.example/");
            intent.putExtra("title", "CHECK BALANCE");
            intent.putExtra("showHud", true);
            startActivity(intent);
            overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
        }
    }

    public final void openReceipts(){
        Intent intent = new Intent(this, ReceiptsAllActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
    }

    public final void openSupport() {
        Intent intent = new Intent(this, SupportHomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
    }

    public final void openPromo(){
        Intent intent = new Intent(this, PromoActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
    }

    /**
     * A disabled user gets the notice instead of the confirmation. Otherwise the dialog cannot be
     * cancelled from outside and offers Log Out or Stay Here.
     */
    public final void confirmLogout() {
        UserProfile user = AppMediator.getInstance().getUser();

        if(user != null && user.is_disabled == 1) {
            showAccountDisabledDialog();
        }else{

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            LayoutInflater myInflater = LayoutInflater.from(this);
            // Reuses the tender dialog's title layout, so both dialogs share the same title style.
            View titleView = myInflater.inflate(R.layout.content_checkout_tender_title, null);
            TextView titleText = (TextView) titleView.findViewById(R.id.titleTextView);
            titleText.setTypeface(ThemeColors.getTitleTypeface());
            titleText.setTextColor(ThemeColors.getDialogTitleColor());
            titleText.setText("ARE YOU SURE?");

            dialogBuilder.setCustomTitle(titleView);
            dialogBuilder.setMessage("You will have to provide your credentials (login & password) next time you sign in.");

            dialogBuilder.setCancelable(false)
                    .setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            logOutAndSelectCampus();
                        }
                    })
                    .setNegativeButton("Stay Here", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog dialog = dialogBuilder.create();

            // The buttons are coloured when the dialog is shown, because AlertDialog creates its
            // button views only then.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeColors.getAccentColor());
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeColors.getNegativeColor());
                }
            });

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Tells the server to log out, clears the mediator data, opens campus selection and finishes
     * this screen so it is not left behind it.
     */
    public final void logOutAndSelectCampus() {
        new ServerApi(null).logout();

        AppMediator.getInstance().clearAllData();

        Intent intent = new Intent(this, StartSelectCampusActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Only refreshes the campus locations; no message is shown from here.
     */
    public final void showOrderingClosed(){

        new ServerApi(null).getCampusLocations();

    }

    /**
     * Click target of the push-history button in the toolbar.
     */
    public void gotoPushNotificationHistoryClicked(View view){
        Intent intent = new Intent(this, PushMessageHistoryActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
