/*
 * Holds the app's shared state in one lazily created instance and mirrors most of it in private
 * app files. The profile, campus, bundle, orders, loyalty and inbox lists and current selections
 * are stored as Gson JSON; locations, cafeterias and per-location menus use Java object streams.
 * Creating the instance starts three parallel background loads from disk, and the user load chains
 * a token-decrypt step and then initUser. Many getters read their file when the field is null, and
 * many setters write at once, though list saves skip empty lists. Local broadcasts tell screens
 * when user, location or message data changes.
 */
package garteto;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import menu.quor.rewards.RewardsChallengesActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;

import singletons.MyApplication;

public class AppMediator {
    /**
     * Only clearAllData touches it in this class, resetting it to 0.
     */
    public static long lastSyncTime;
    public static long lastTrackTime;
    public static String lastScreenName;
    public static Order lastOrder;
    public static ScreenTracker currentNotice;
    /**
     * Static queue of screen tracking events shared by all callers. queueNotice appends to it and
     * calls flushNotices once the size reaches TrackerSettings.batchSize, which empties it.
     */
    public static List<ScreenTracker> pendingNotices = new ArrayList<>();
    /**
     * Set by getInstance once the constructor returns. broadcastUserState does nothing while it is
     * still null.
     */
    public static AppMediator instance = null;
    public UserProfile user;
    public AppBundle bundle;
    public Campus campus;
    public List<Location2> locations;
    public List<Cafeteria> cafeterias;
    public List<Cafeteria> groupedCafeterias;
    public List<Order> orders;
    public List<Order> pastOrders;
    public boolean loading;
    public String country;
    public String sessionId;
    public boolean initQueued;
    public String pushToken;
    public boolean extendedNotificationDuration;
    public PunchCard currentPunchCard = null;
    public boolean busy = false;
    public String firstName = "";
    public String lastName = "";
    public String cardId = "";
    public String email = "";
    public String extra1 = "";
    public String extra2 = "";
    public String tempToken = "";
    public String nullPlaceholder = null;
    public boolean refreshing = false;
    public boolean returningHome = false;
    public boolean pendingSync = false;
    public boolean versionChecked = false;
    public boolean restoring = false;
    public String targetTime = "";
    public String targetDate = "";
    public List<Banner> banners = new ArrayList<Banner>();
    public List<PointsTransaction> pointsTransactions = new ArrayList<PointsTransaction>();
    public List<FaqSection> faqSections = new ArrayList<FaqSection>();
    public List<Faq> faqs = new ArrayList<Faq>();
    public List<Campus> campuses = new ArrayList<Campus>();
    public List<Campus> selectedCampuses = new ArrayList<Campus>();
    public List<StudyProgram> programsOfStudy = new ArrayList<StudyProgram>();
    public List<Affiliation> affiliations = new ArrayList<Affiliation>();
    public List<InboxCategory> alerts = new ArrayList<InboxCategory>();
    public PushManager pushManager = null;
    public Cafeteria currentCafeteria = null;
    public Location2 currentLocation = null;
    public MenuItem2 currentItem = null;
    public MenuItem2 selectedItem = null;
    public CartItem currentCartItem = null;
    public CartItem pendingCartItem = null;
    public CartOptionValue activeSelection = null;
    public Order currentOrder = null;
    public Affiliation currentAffiliation = null;
    public StudyProgram currentStudyProgram = null;
    public boolean campusChanged = false;
    public List<String> menuKeys = new ArrayList<String>();
    public List<String> pendingSaves = new ArrayList<String>();
    public String deliveryNoteText = "";
    public String deviceLocale = "";
    public int retryCount = 0;
    public String lastMessage = "";
    public com.kaopiz.kprogresshud.KProgressHUD progressHud = null;
    public int pickupType = 0;
    /**
     * Maps a location id, as a decimal string, to the chosen tender id, also a string. JSON object
     * keys are strings, so both sides are kept as strings and parsed back in getSelectedTenderId.
     * It is a raw Map because loadTenderSelections fills it from Gson's Map.class parse.
     */
    public Map tenderSelections = new HashMap<>();
    public List<Contest> contests = new ArrayList<Contest>();
    public List<Reward> rewards = new ArrayList<Reward>();
    public List<Reward> rewardHistory = new ArrayList<Reward>();
    public List<PunchCard> punchCards = new ArrayList<PunchCard>();
    public List<Challenge> challenges = new ArrayList<Challenge>();
    public List<InboxMessage> messages = new ArrayList<InboxMessage>();
    public List<Reminder> reminders = new ArrayList<Reminder>();
    public int failedAttempts = 0;
    /**
     * Fixed at 10 and 60 in the constructor. recordFailedAttempt and isLockdownActive compare
     * against the literals 10 and 60.
     */
    public final int maxRetries;
    public final int sessionTimeoutMinutes;
    public boolean messagesLoaded;
    /**
     * Keys made of the date string, "-", and a location id, which isDuplicateMenu has already
     * seen. clearAllData leaves this list as it is.
     */
    public List<String> seenKeys;
    /**
     * Cache keys whose saveCachedObject write is under way. A second save of a listed key returns
     * without writing.
     */
    public List<String> inFlightKeys;

    /**
     * Runs inside getInstance, so the first getInstance call pays for initCountry and the
     * preference read but not for the file loads, which continue on pool threads after it returns.
     * Until they finish, the list fields with initializers hold empty lists, and user, locations,
     * cafeterias and orders are null.
     */
    public AppMediator() {
        this.maxRetries = 10;
        this.sessionTimeoutMinutes = 60;
        this.messagesLoaded = false;
        this.seenKeys = new ArrayList<String>();
        this.inFlightKeys = new ArrayList<String>();
        // The country is read synchronously, before any background load starts.
        initCountry();
        AsyncTask task = new LoadTask(1);
        AsyncTask task2 = new LoadTask(2);
        AsyncTask task3 = new LoadTask(3);
        // THREAD_POOL_EXECUTOR lets the three tasks run at the same time, where plain execute()
        // would run them one by one on AsyncTask's serial executor. The order in which they finish
        // is not fixed.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        task3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        // The locale arrives later through a callback, so deviceLocale stays "" until then.
        requestDeviceInfo();
        this.targetTime = "";
        this.targetDate = "";
        AppServices.init(MyApplication.getAppContext());
        // Reads the stored flag, with the field's current value, false, as the default when
        // nothing is stored.
        loadNotificationSettings();
    }

    /**
     * Reads the backend country from PrefCountry and falls back to the bundle config when the file
     * is missing or empty. The trim and quote removal undo saveJson's format: a country us is
     * saved as the JSON literal "us" with its quotes, readFile returns those quotes, and replace()
     * strips them.
     */
    public final void initCountry() {
        this.country = this.readFile("PrefCountry");
        final String country = this.country;
        if (country == null || country.length() == 0) {
            this.country = AppConfig.getBackendInstanceStringFromBundle();
        }
        this.country = this.country.trim();
        this.country = this.country.replace("\"", "");
    }

    /**
     * Writes at once, so the choice survives restarts. clearAllData does not clear PrefCountry.
     */
    public void setCountry(final String country) {
        this.country = country;
        this.saveCountry();
    }

    /**
     * A null or empty country is replaced by the bundle config value before writing, so the field
     * and the file hold the same value.
     */
    public final void saveCountry() {
        final String country = this.country;
        if (country == null || country.length() == 0) {
            this.country = AppConfig.getBackendInstanceStringFromBundle();
        }
        this.saveJson("PrefCountry", this.country);
    }

    public void saveJson(final String filename, final Object value) {
        // A null name is ignored; a null value empties the file, which every loader treats as absent.
        if (filename == null) {
            return;
        }
        if (value == null) {
            this.clearFile(filename);
            return;
        }
        try {
            // The adapter is bound to the value's exact runtime class, which for a list is its
            // ArrayList class and not the element type. Any failure is only logged, so callers
            // cannot tell that a write did not happen.
            final String json = new GsonBuilder().registerTypeAdapter(value.getClass(), new ObjectAdapter()).create().toJson(value);
            // Context.MODE_PRIVATE replaces the whole contents of the file.
            final FileOutputStream openFileOutput = MyApplication.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, the same one readFile's
            // InputStreamReader decodes with.
            openFileOutput.write(json.getBytes());
            openFileOutput.close();
        } catch (Exception ex) {
            Utilities.logException(ex);
        } catch (OutOfMemoryError oom) {
            Utilities.logMessage("Out of memory crash. Filename= " + filename + " - error:" + oom.getMessage());
        }
    }

    public final void requestDeviceInfo() {
        LocationResolver.with(MyApplication.getAppContext()).request(new LocationResolver.LocationCallback() {
            @Override
            public void onLocationResult(final LocationResolver.LocationResult locationResult, final Exception ex) {
                try {
                    final String localeName = locationResult.localeName;
                    final String countryName = locationResult.countryName;
                    // deviceLocale becomes the country name, " : ", then the locale name. A null
                    // result or any failure gives "unknown".
                    AppMediator.this.deviceLocale = countryName + " : " + localeName;
                }
                catch (Exception ex2) {
                    AppMediator.this.deviceLocale = "unknown";
                }
            }
        });
    }

    /**
     * Loads cached data in the background.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * 0 decrypts the stored login token, 1 loads the user, 2 loads locations, cafeterias and
         * menus, and 3 loads orders, messages, loyalty data and tender selections. Any other value
         * does nothing in either callback.
         */
        public int taskType = 0;

        public LoadTask(int taskType) {
            this.taskType = taskType;
        }

        /**
         * Runs on a pool thread and writes fields of the outer instance directly, without locking.
         */
        @Override
        public Void doInBackground(Void... params) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            simpleDateFormat.format(new Date());
            if (this.taskType == 1) {
                // load user profile
                AppMediator.this.loadUserFromStorage();
            } else if (this.taskType == 2) {
                // load stores
                AppMediator.this.loadLocations();
                AppMediator.this.loadCafeterias();
                // Both loads above replace a null list with an empty one, so this test passes
                // unless another thread has set a list to null. The index refresh and broadcast
                // then go out even when both lists are empty.
                if (AppMediator.this.getCafeterias() != null && AppMediator.this.getLocations() != null) {
                    LocationRepository.refreshLocationIndex();
                    LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent("notification_mediator_locationscafeteria_updated"));
                }
                // Menus are attached after the broadcast, so listeners of that broadcast can see
                // locations whose menu field is not filled yet.
                AppMediator.this.loadLocationMenus();
            } else if (this.taskType == 3) {
                // load orders, messages and loyalty data
                AppMediator.this.loadOrdersFromStorage();
                AppMediator.this.loadMessagesFromStorage();
                AppMediator.this.loadChallenges();
                AppMediator.this.loadPunchCardsFromStorage();
                AppMediator.this.loadContests();
                AppMediator.this.loadRewardsFromStorage();
                AppMediator.this.loadPointsTransactionsFromStorage();
                // loadTenderSelections calls getCampus, which may read PrefCampus from disk on
                // this thread if no campus is loaded yet.
                AppMediator.this.loadTenderSelections();
            } else if (this.taskType == 0) {
                // Task 0 is started only from task 1's onPostExecute, so the stored profile has
                // already been loaded when this runs.
                final UserProfile profile = AppMediator.this.user;
                if (profile != null && profile.login_token_encrypted != null) {
                    Utilities.log("decrpyting token");
                    // A false result from decryptLoginToken sends notification_invalid_token. With
                    // no profile or no encrypted token, nothing is broadcast.
                    String action = !AppMediator.this.user.decryptLoginToken() ? "notification_invalid_token"
                            : "notification_mediator_user_token_decrypted";
                    LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent(action));
                }
            }
            simpleDateFormat.format(new Date());
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // onPostExecute runs on the main thread after doInBackground. Starting task 0 here
            // gives the order: load user, decrypt token, then initUser.
            if (this.taskType == 1) {
                // init parts of app here that require user token
                new LoadTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else if (this.taskType == 0) {
                AppMediator.this.initUser();
            }
        }
    }

    /**
     * Reads hangry_user.json as saveUserFile wrote it, and the token is left in its stored form
     * here because LoadTask 0 decrypts it later. A missing, empty or unparsable file leaves user
     * null and sends notification_mediator_user_null.
     */
    public void loadUserFromStorage() {
        try {
            final String v = this.readFile("hangry_user.json");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                Utilities.log("user storage file empty");
                this.user = null;
                LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent("notification_mediator_user_null"));
            } else {
                Utilities.log("user storage file not empty");
                this.user = new Gson().fromJson(v, UserProfile.class);
                LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent("notification_mediator_user_updated"));
            }
        }
        catch (Exception ex) {
            Utilities.log("failed to load users from storage!");
            this.user = null;
            LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent("notification_mediator_user_null"));
        }
    }

    /**
     * Reads hangry_locations.obj through readObjectFile. A missing or unreadable file gives an
     * empty list rather than null.
     */
    public void loadLocations() {
        try {
            this.locations = (ArrayList) readObjectFile("hangry_locations");
            if (this.locations == null) {
                this.locations = new ArrayList<Location2>();
            }
            // Each location gets a new empty Cart, replacing any cart that was serialized with it,
            // so cart contents do not survive a reload.
            this.initLocationCarts();
        }
        catch (Exception ex) {
            if (this.locations == null) {
                this.locations = new ArrayList<Location2>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.locations == null) {
                this.locations = new ArrayList<Location2>();
            }
            Utilities.logMessage("Out of memory crash. loadLocationsFromStorage()");
        }
    }

    public void loadCafeterias() {
        try {
            this.cafeterias = (ArrayList) readObjectFile("hangry_cafeterias");
            if (this.cafeterias == null) {
                this.cafeterias = new ArrayList<Cafeteria>();
            }
        }
        catch (Exception ex) {
            if (this.cafeterias == null) {
                this.cafeterias = new ArrayList<Cafeteria>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.cafeterias == null) {
                this.cafeterias = new ArrayList<Cafeteria>();
            }
            Utilities.logMessage("Out of memory crash. loadCafeteriasFromStorage()");
        }
    }

    /**
     * Only visible locations (is_hidden == 0) get a menu. Location 42 reads menu_42.obj, the name
     * saveMenu writes. When that file is missing or unreadable, loadMenu returns null and the
     * location keeps the menu it already had.
     */
    public void loadLocationMenus() {
        if (this.locations == null) {
            return;
        }
        for (int i = 0; i < this.locations.size(); ++i) {
            final Location2 location = this.locations.get(i);
            if (location != null && location.is_hidden == 0) {
                final Menu2 menu = this.loadMenu("menu_" + location.locationid + ".obj");
                if (menu != null) {
                    location.menu = menu;
                }
            }
        }
    }

    /**
     * A profile with a non-empty token logs in with it through ServerApi. No profile, or an empty
     * token, sends notification_mediator_user_null, the same event as a missing user file.
     */
    public void initUser() {
        if (this.user != null && !this.user.getLoginToken().equalsIgnoreCase("")) {
            Utilities.log("initializing user with api call - loginwithtoken");
            new ServerApi(null).loginWithToken(true);
        }
        else {
            Utilities.log("token empty - new user - not calling loginwithtoken");
            LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent("notification_mediator_user_null"));
        }
    }

    /**
     * Appends .obj to the name, so a caller passing hangry_locations reads hangry_locations.obj. A
     * missing file gives null. Any read or class failure deletes the file, so a corrupt cache is
     * dropped and the next save starts fresh. Running out of memory returns null but keeps the
     * file.
     */
    public Object readObjectFile(final String name) {
        final String filename = name + ".obj";
        ObjectInputStream objectInputStream = null;
        try {
            // clearFile only truncates, so a cleared cache still exists at this point. Reading its
            // zero bytes fails in the ObjectInputStream constructor, and the catch then deletes
            // the file.
            if (!Utilities.fileExists(filename)) {
                return null;
            }
            objectInputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(Utilities.getFilePath(filename))));
            return objectInputStream.readObject();
        }
        catch (StreamCorruptedException ex) {
            Utilities.deleteFile(filename);
            return null;
        }
        catch (Exception ex) {
            Utilities.deleteFile(filename);
            return null;
        }
        catch (OutOfMemoryError oom) {
            Utilities.logMessage("Out of memory crash. loadFromObjectStream()");
            return null;
        }
        finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                }
                catch (Exception ex) {}
            }
        }
    }

    /**
     * Returns on null because saveJson would otherwise empty PrefCampus.
     */
    public void saveCampus() {
        if (this.campus == null) {
            return;
        }
        this.saveJson("PrefCampus", this.campus);
    }

    public void saveLocations() {
        // An empty list is not written, so the previous cache stays on disk. saveCachedObject adds
        // .obj to the key.
        if (this.locations != null && this.locations.size() != 0) {
            saveCachedObject("hangry_locations", this.locations);
        }
    }

    /**
     * Lets code outside the instance re-announce whether a user is loaded. It does nothing before
     * getInstance has created the instance.
     */
    public static void broadcastUserState() {
        if (AppMediator.instance == null) {
            return;
        }
        Intent intent;
        if (AppMediator.instance.user == null) {
            intent = new Intent("notification_mediator_user_null");
        } else {
            intent = new Intent("notification_mediator_user_updated");
        }
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * synchronized, so two threads asking at once do not build two instances, each of which would
     * start its own loads.
     */
    public static synchronized AppMediator getInstance() {
        if (AppMediator.instance == null) {
            Utilities.log("Mediator creating singleton");
            AppMediator.instance = new AppMediator();
            Utilities.log("Mediator done creating singleton");
        }
        return AppMediator.instance;
    }

    /**
     * The field starts as an empty list, so the disk load here runs only after something sets it
     * to null. Normally LoadTask 3 fills it.
     */
    public List<Reward> getRewards() {
        if (this.rewards == null) {
            this.loadRewardsFromStorage();
        }
        return this.rewards;
    }

    public void setRewards(final List<Reward> rewards) {
        this.rewards = rewards;
        this.saveRewards();
    }

    /**
     * Reward history lives in memory only; nothing in this class writes it to disk.
     */
    public List<Reward> getRewardHistory() {
        if (this.rewardHistory == null) {
            this.rewardHistory = new ArrayList<Reward>();
        }
        return this.rewardHistory;
    }

    public void setRewardHistory(final List<Reward> rewardHistory) {
        this.rewardHistory = rewardHistory;
    }

    /**
     * pastOrders is kept in memory only. Order.putCombosInParentForAllOrders is applied to the
     * list on every call, not just once.
     */
    public List<Order> getPastOrders() {
        if (this.pastOrders == null) {
            this.pastOrders = new ArrayList<Order>();
        }
        Order.putCombosInParentForAllOrders(this.pastOrders);
        return this.pastOrders;
    }

    public void setPastOrders(final List<Order> pastOrders) {
        this.pastOrders = pastOrders;
    }

    /**
     * Loads hangry_orders.json when orders is null, which is its initial value until LoadTask 3
     * runs.
     */
    public List<Order> getOrders() {
        if (this.orders == null) {
            this.loadOrdersFromStorage();
        }
        Order.putCombosInParentForAllOrders(this.orders);
        return this.orders;
    }

    public void setOrders(final List<Order> orders) {
        this.orders = orders;
        this.saveOrders();
    }

    public List<Reminder> getReminders() {
        if (this.reminders == null) {
            this.reminders = new ArrayList<Reminder>();
        }
        return this.reminders;
    }

    public void setReminders(final List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public List<PointsTransaction> getPointsTransactions() {
        if (this.pointsTransactions == null) {
            this.loadPointsTransactionsFromStorage();
        }
        return this.pointsTransactions;
    }

    public void setPointsTransactions(final List<PointsTransaction> pointsTransactions) {
        this.pointsTransactions = pointsTransactions;
        this.savePointsTransactions();
    }

    /**
     * A list loaded here gets its sort keys computed before sorting. A list loaded by LoadTask 3
     * relies on the keys saveMessages stored in the JSON. Every call re-sorts the shared list in
     * place.
     */
    public List<InboxMessage> getMessages() {
        if (this.messages == null) {
            this.loadMessagesFromStorage();
            for (int i = 0; i < this.messages.size(); i++) {
                this.messages.get(i).setSortDateTime();
            }
        }
        this.sortMessages();
        return this.messages;
    }

    public final void sortMessages() {
        // Sorts in descending lexicographic order of sort_datetime_string. Collections.sort keeps
        // items with equal keys in their existing order.
        if (this.messages.size() > 0) {
            Collections.sort(this.messages, new Comparator<InboxMessage>() {
                @Override
                public int compare(InboxMessage first, InboxMessage second) {
                    // newest first
                    return second.sort_datetime_string.compareTo(first.sort_datetime_string);
                }
            });
        }
    }

    /**
     * An empty list replaces the messages in memory, but saveMessages skips writing it. The
     * previous file therefore remains, and a later load reads it. The broadcast goes out after the
     * save.
     */
    public void setMessages(List<InboxMessage> list) {
        Utilities.logMessage("setMessagesArray mediator called");
        this.messages = list;
        this.saveMessages();
        Intent intent = new Intent("notification_mediator_messages_updated");
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    public void saveMessages() {
        if (this.messages != null && this.messages.size() != 0) {

            // Sort keys are computed before writing, so they are stored in the JSON and a later
            // load can sort without recomputing them.
            for (int i = 0; i < this.messages.size(); i++)
            {
                InboxMessage msg = this.messages.get(i);
                msg.setSortDateTime();
            }

            this.saveJson("PrefMessagesArray", this.messages);
        }
    }

    public List<PunchCard> getPunchCards() {
        if (this.punchCards == null) {
            this.loadPunchCardsFromStorage();
        }
        return this.punchCards;
    }

    public void setPunchCards(final List<PunchCard> punchCards) {
        this.punchCards = punchCards;
        this.savePunchCards();
    }

    public void savePunchCards() {
        // Like the other list saves, a null or empty list is not written. Emptying a list in
        // memory therefore leaves the old file until clearAllData truncates it.
        if (this.punchCards == null || this.punchCards.size() == 0) {
            return;
        }
        this.saveJson("PrefPunchCardsArray", this.punchCards);
    }

    public void savePointsTransactions() {
        if (this.pointsTransactions == null || this.pointsTransactions.size() == 0) {
            return;
        }
        this.saveJson("PrefPointsTransactionsArray", this.pointsTransactions);
    }

    public void saveRewards() {
        if (this.rewards == null || this.rewards.size() == 0) {
            return;
        }
        this.saveJson("PrefRewardsArray", this.rewards);
    }

    public void saveCafeterias() {
        if (this.cafeterias == null || this.cafeterias.size() == 0) {
            return;
        }
        // Cafeterias use Java serialization rather than JSON, written to hangry_cafeterias.obj.
        this.saveCachedObject("hangry_cafeterias", this.cafeterias);
    }

    public void saveGroupedCafeterias() {
        if (this.groupedCafeterias == null || this.groupedCafeterias.size() == 0) {
            return;
        }
        // Stored as PrefGroupedLocationsCafeteriasArray.obj, which getGroupedCafeterias reads
        // back.
        this.saveCachedObject("PrefGroupedLocationsCafeteriasArray", this.groupedCafeterias);
    }

    public void saveUser() {
        if (this.user == null) {
            return;
        }
        // encryptLoginToken is applied to the live profile before it is serialized, so the file
        // holds the encrypted form.
        this.user.encryptLoginToken();
        // saveUserFile's own Gson settings apply here instead of saveJson's.
        this.saveUserFile("hangry_user.json", this.user);
    }

    /**
     * A profile read here is decrypted at once, unlike the startup path, where LoadTask 0 decrypts
     * later. A missing or empty file leaves user null, and no broadcast is sent.
     */
    public UserProfile getUser() {
        if (this.user == null) {
            final String v = this.readFile("hangry_user.json");
            if (v != null && !v.trim().equalsIgnoreCase("")) {
                final UserProfile profile = new Gson().fromJson(v, UserProfile.class);
                this.user = profile;
                if (profile != null) {
                    profile.decryptLoginToken();
                }
            }
        }
        return this.user;
    }

    public void setUser(final UserProfile user) {
        this.user = user;
        this.saveUser();
    }

    public void saveChallenges() {
        if (this.challenges == null || this.challenges.size() == 0) {
            return;
        }
        this.saveJson("PrefChallengesArray", this.challenges);
    }

    public void saveContests() {
        if (this.contests == null || this.contests.size() == 0) {
            return;
        }
        this.saveJson("PrefContestsArray", this.contests);
    }

    public void saveAffiliations() {
        if (this.affiliations == null || this.affiliations.size() == 0) {
            return;
        }
        this.saveJson("PrefAffiliationsArrayObj", this.affiliations);
    }

    public void saveProgramsOfStudy() {
        if (this.programsOfStudy == null || this.programsOfStudy.size() == 0) {
            return;
        }
        this.saveJson("PrefProgramsOfStudyArray", this.programsOfStudy);
    }

    /**
     * loadBundle never leaves bundle null, so the result is non-null after this call.
     */
    public AppBundle getBundle() {
        if (this.bundle == null) {
            this.loadBundle();
        }
        return this.bundle;
    }

    /**
     * Copies the new data into the first matching location inside the cafeteria lists and into the
     * first matching entry of locations. The two lists come from separate files, so they can hold
     * separate objects for one id. For example, id 7 in cafeteria 2 and at index 5 of locations
     * are both updated. Nothing is written to disk here.
     */
    public void updateLocation(final Location2 newLocation) {
        boolean found = false;
        for (int i = 0; i < this.cafeterias.size() && !found; ++i) {
            final Cafeteria cafeteria = this.cafeterias.get(i);
            for (int n = 0; n < cafeteria.locations.size() && !found; ++n) {
                final Location2 location = cafeteria.locations.get(n);
                if (location.locationid == newLocation.locationid) {
                    location.updateWithNewObject(newLocation);
                    found = true;
                }
            }
        }
        boolean foundInLocations = false;
        for (int j = 0; j < this.locations.size() && !foundInLocations; ++j) {
            final Location2 location = this.locations.get(j);
            if (location.locationid == newLocation.locationid) {
                location.updateWithNewObject(newLocation);
                foundInLocations = true;
            }
        }
    }

    public void setBundle(final AppBundle bundle) {
        this.bundle = bundle;
        this.saveBundle();
        // The bundle broadcast is only sent while versionChecked is false.
        if (!this.versionChecked) {
            LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent("notification_bundle_updated"));
        }
    }

    /**
     * A missing, empty, null-valued or unparsable PrefBundle gives a fresh AppBundle.
     */
    public void loadBundle() {
        try {
            final String v = this.readFile("PrefBundle");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.bundle = new AppBundle();
            } else {
                final Type type = new TypeToken<AppBundle>() {}.getType();
                this.bundle = new GsonBuilder()
                        .registerTypeAdapter(AppBundle.class, new ObjectAdapter())
                        .create()
                        .fromJson(v, type);
                if (this.bundle == null) {
                    this.bundle = new AppBundle();
                }
            }
        }
        catch (Exception ex) {
            if (this.bundle == null) {
                this.bundle = new AppBundle();
            }
        }
    }

    public void saveBundle() {
        if (this.bundle == null) {
            return;
        }
        this.saveJson("PrefBundle", this.bundle);
    }

    public Campus getCampus() {
        if (this.campus == null) {
            this.loadCampus();
        }
        return this.campus;
    }

    /**
     * Keeps the current Campus object and copies the new values into it, so code holding a
     * reference to the campus sees the update. PrefCampus is then written.
     */
    public void setCampus(final Campus campus) {
        if (this.campus == null) {
            this.campus = campus;
        }
        this.campus.updateWithNewObject(campus);
        this.saveCampus();
    }

    /**
     * Like loadBundle, this never leaves campus null. A parse failure replaces any existing campus
     * with a new empty one.
     */
    public void loadCampus() {
        try {
            final String v = this.readFile("PrefCampus");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.campus = new Campus();
            } else {
                final Type type = new TypeToken<Campus>() {}.getType();
                this.campus = new GsonBuilder().registerTypeAdapter(Campus.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.campus == null) {
                    this.campus = new Campus();
                }
            }
        }
        catch (Exception ex) {
            this.campus = new Campus();
        }
    }

    /**
     * readFile gives null for a missing file and "" for one truncated by clearFile; both give an
     * empty list. If parsing throws, the list already in memory is kept, or an empty one is
     * created when there is none. The other list loaders below follow the same pattern with their
     * own files.
     */
    public void loadMessagesFromStorage() {
        try {
            final String v = this.readFile("PrefMessagesArray");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.messages = new ArrayList<InboxMessage>();
            } else {
                final Type type = new TypeToken<ArrayList<InboxMessage>>() {}.getType();
                this.messages = new GsonBuilder().registerTypeAdapter(Contest.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.messages == null) {
                    this.messages = new ArrayList<InboxMessage>();
                }
            }
        }
        catch (Exception ex) {
            if (this.messages == null) {
                this.messages = new ArrayList<InboxMessage>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.messages == null) {
                this.messages = new ArrayList<InboxMessage>();
            }
            Utilities.logMessage("Out of memory crash. ()");
        }
    }

    public void loadCampuses() {
        try {
            final String v = this.readFile("PrefCampusesArray");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.campuses = new ArrayList<Campus>();
            } else {
                final Type type = new TypeToken<ArrayList<Campus>>() {}.getType();
                this.campuses = new GsonBuilder().registerTypeAdapter(Campus.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.campuses == null) {
                    this.campuses = new ArrayList<Campus>();
                }
            }
        }
        catch (Exception ex) {
            if (this.campuses == null) {
                this.campuses = new ArrayList<Campus>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.campuses == null) {
                this.campuses = new ArrayList<Campus>();
            }
            Utilities.logMessage("Out of memory crash. ()");
        }
    }

    public void setCampuses(final List<Campus> campuses) {
        this.campuses = campuses;
        this.saveCampuses();
    }

    public void saveCampuses() {
        if (this.campuses == null || this.campuses.size() == 0) {
            return;
        }
        this.saveJson("PrefCampusesArray", this.campuses);
    }

    public List<Campus> getCampuses() {
        if (this.campuses == null) {
            this.loadCampuses();
        }
        return this.campuses;
    }

    public void loadChallenges() {
        try {
            final String v = this.readFile("PrefChallengesArray");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.challenges = new ArrayList<Challenge>();
            } else {
                final Type type = new TypeToken<ArrayList<Challenge>>() {}.getType();
                this.challenges = new GsonBuilder().registerTypeAdapter(Contest.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.challenges == null) {
                    this.challenges = new ArrayList<Challenge>();
                }
            }
        }
        catch (Exception ex) {
            if (this.challenges == null) {
                this.challenges = new ArrayList<Challenge>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.challenges == null) {
                this.challenges = new ArrayList<Challenge>();
            }
            Utilities.logMessage("Out of memory crash. loadChallengesFromStorage()");
        }
    }

    /**
     * RewardsChallengesActivity is told about the new list before the list is saved.
     */
    public void setChallenges(final List<Challenge> challenges) {
        this.challenges = challenges;
        RewardsChallengesActivity.onChallengesLoaded(this.challenges);
        this.saveChallenges();
    }

    public List<Challenge> getChallenges() {
        if (this.challenges == null) {
            this.loadChallenges();
        }
        return this.challenges;
    }

    public void loadContests() {
        try {
            final String v = this.readFile("PrefContestsArray");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.contests = new ArrayList<Contest>();
            } else {
                final Type type = new TypeToken<ArrayList<Contest>>() {}.getType();
                this.contests = new GsonBuilder().registerTypeAdapter(Contest.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.contests == null) {
                    this.contests = new ArrayList<Contest>();
                }
            }
        }
        catch (Exception ex) {
            if (this.contests == null) {
                this.contests = new ArrayList<Contest>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.contests == null) {
                this.contests = new ArrayList<Contest>();
            }
            Utilities.logMessage("Out of memory crash. loadContestsFromStorage()");
        }
    }

    public void setContests(final List<Contest> contests) {
        this.contests = contests;
        this.saveContests();
    }

    public List<Contest> getContests() {
        if (this.contests == null) {
            this.loadContests();
        }
        return this.contests;
    }

    public void loadPunchCardsFromStorage() {
        try {
            final String v = this.readFile("PrefPunchCardsArray");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.punchCards = new ArrayList<PunchCard>();
            } else {
                final Type type = new TypeToken<ArrayList<PunchCard>>() {}.getType();
                this.punchCards = new GsonBuilder().registerTypeAdapter(PunchCard.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.punchCards == null) {
                    this.punchCards = new ArrayList<PunchCard>();
                }
            }
        }
        catch (Exception ex) {
            if (this.punchCards == null) {
                this.punchCards = new ArrayList<PunchCard>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.punchCards == null) {
                this.punchCards = new ArrayList<PunchCard>();
            }
            Utilities.logMessage("Out of memory crash. loadPunchCardsFromStorage()");
        }
    }

    public void loadRewardsFromStorage() {
        try {
            final String v = this.readFile("PrefRewardsArray");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.rewards = new ArrayList<Reward>();
            } else {
                final Type type = new TypeToken<ArrayList<Reward>>() {}.getType();
                this.rewards = new GsonBuilder().registerTypeAdapter(Reward.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.rewards == null) {
                    this.rewards = new ArrayList<Reward>();
                }
            }
        }
        catch (Exception ex) {
            if (this.rewards == null) {
                this.rewards = new ArrayList<Reward>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.rewards == null) {
                this.rewards = new ArrayList<Reward>();
            }
            Utilities.logMessage("Out of memory crash. loadRewardsFromStorage()");
        }
    }

    public void loadPointsTransactionsFromStorage() {
        try {
            final String v = this.readFile("PrefPointsTransactionsArray");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.pointsTransactions = new ArrayList<PointsTransaction>();
            } else {
                final Type type = new TypeToken<ArrayList<PointsTransaction>>() {}.getType();
                this.pointsTransactions = new GsonBuilder().registerTypeAdapter(PointsTransaction.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.pointsTransactions == null) {
                    this.pointsTransactions = new ArrayList<PointsTransaction>();
                }
            }
        }
        catch (Exception ex) {
            if (this.pointsTransactions == null) {
                this.pointsTransactions = new ArrayList<PointsTransaction>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.pointsTransactions == null) {
                this.pointsTransactions = new ArrayList<PointsTransaction>();
            }
            Utilities.logMessage("Out of memory crash. loadPointsTransactionsFromStorage()");
        }
    }

    public void loadProgramsOfStudyFromStorage() {
        try {
            final String v = this.readFile("PrefProgramsOfStudyArray");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.programsOfStudy = new ArrayList<StudyProgram>();
            } else {
                final Type type = new TypeToken<ArrayList<StudyProgram>>() {}.getType();
                this.programsOfStudy = new GsonBuilder().registerTypeAdapter(StudyProgram.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.programsOfStudy == null) {
                    this.programsOfStudy = new ArrayList<StudyProgram>();
                }
            }
        }
        catch (Exception ex) {
            if (this.programsOfStudy == null) {
                this.programsOfStudy = new ArrayList<StudyProgram>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.programsOfStudy == null) {
                this.programsOfStudy = new ArrayList<StudyProgram>();
            }
            Utilities.logMessage("Out of memory crash. loadProgramsOfStudyFromStorage()");
        }
    }

    public List<StudyProgram> getProgramsOfStudy() {
        if (this.programsOfStudy == null) {
            this.loadProgramsOfStudyFromStorage();
        }
        return this.programsOfStudy;
    }

    public void setProgramsOfStudy(final List<StudyProgram> programsOfStudy) {
        this.programsOfStudy = programsOfStudy;
        this.saveProgramsOfStudy();
    }

    /**
     * notification_mediator_pastorders_updated is sent only when the file had content, and it goes
     * out before the null check below.
     */
    public void loadOrdersFromStorage() {
        try {
            final String v = this.readFile("hangry_orders.json");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.orders = new ArrayList<Order>();
            } else {
                final Type type = new TypeToken<ArrayList<Order>>() {}.getType();
                this.orders = new GsonBuilder().registerTypeAdapter(Order.class, new ObjectAdapter()).create().fromJson(v, type);
                LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent("notification_mediator_pastorders_updated"));
                if (this.orders == null) {
                    this.orders = new ArrayList<Order>();
                }
            }
        }
        catch (Exception ex) {
            if (this.orders == null) {
                this.orders = new ArrayList<Order>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.orders == null) {
                this.orders = new ArrayList<Order>();
            }
            Utilities.logMessage("Out of memory crash. loadPastOrderFromStorage()");
        }
    }

    public void loadAffiliations() {
        try {
            final String v = this.readFile("PrefAffiliationsArrayObj");
            if (v == null || v.trim().equalsIgnoreCase("")) {
                this.affiliations = new ArrayList<Affiliation>();
            } else {
                final Type type = new TypeToken<ArrayList<Affiliation>>() {}.getType();
                this.affiliations = new GsonBuilder().registerTypeAdapter(Affiliation.class, new ObjectAdapter()).create().fromJson(v, type);
                if (this.affiliations == null) {
                    this.affiliations = new ArrayList<Affiliation>();
                }
            }
        }
        catch (Exception ex) {
            if (this.affiliations == null) {
                this.affiliations = new ArrayList<Affiliation>();
            }
        }
        catch (OutOfMemoryError oom) {
            if (this.affiliations == null) {
                this.affiliations = new ArrayList<Affiliation>();
            }
            Utilities.logMessage("Out of memory crash. loadAffiliationsFromStorage()");
        }
    }

    public List<Affiliation> getAffiliations() {
        if (this.affiliations == null) {
            this.loadAffiliations();
        }
        return this.affiliations;
    }

    public void setAffiliations(final List<Affiliation> affiliations) {
        this.affiliations = affiliations;
        this.saveAffiliations();
    }

    /**
     * Writes hangry_orders.json, the same file loadOrdersFromStorage reads.
     */
    public void saveOrders() {
        if (this.orders == null || this.orders.size() == 0) {
            return;
        }
        this.saveJson("hangry_orders.json", this.orders);
    }

    public void saveUserFile(final String filename, final Object value) {
        try {
            // Passing Modifier.PROTECTED replaces Gson's default exclusion of static and
            // transient fields. Only protected fields are left out, so static and transient fields
            // of the profile are written too. Unlike saveJson, no ObjectAdapter is registered
            // here.
            final String json = new GsonBuilder().excludeFieldsWithModifiers(Modifier.PROTECTED).create().toJson(value);
            final FileOutputStream openFileOutput = MyApplication.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
            openFileOutput.write(json.getBytes());
            openFileOutput.close();
        }
        catch (Exception ex) {
            Utilities.logException(ex);
        }
        catch (OutOfMemoryError oom) {
            Utilities.logMessage("Out of memory crash. SaveUserFile. Filename= " + filename + " - error:" + oom.getMessage());
        }
    }

    public void saveMenuObject(final String filename, final Object menu) {
        // The date and location key is recorded before the write. Any later save of the same
        // location on the same day in this process is skipped, even if this write fails. menu must be
        // a Menu2 or null; anything else makes this cast throw.
        if (this.isDuplicateMenu((Menu2) menu)) {
            return;
        }
        ObjectOutputStream objectOutputStream = null;
        if (filename == null || menu == null) {
            return;
        }
        try {
            // FileOutputStream truncates any earlier menu file of this name. The stream is closed
            // in finally even when the write fails.
            final FileOutputStream fileOutputStream = new FileOutputStream(Utilities.getFilePath(filename));
            objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(fileOutputStream));
            objectOutputStream.writeObject(menu);
            objectOutputStream.flush();
        }
        catch (Exception ex) {
            Utilities.logException(ex);
        }
        catch (OutOfMemoryError oom) {
            Utilities.logMessage("Out of memory crash. Filename= " + filename + " - error:" + oom.getMessage());
        }
        finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * markInFlight returns true for a null key or for a key already being written, and the save is
     * then skipped rather than waiting. For example, if two threads save hangry_locations at once,
     * the second returns at once and only the first writes.
     */
    public void saveCachedObject(final String key, final Object value) {
        if (this.markInFlight(key)) {
            return;
        }
        ObjectOutputStream objectOutputStream = null;
        if (key == null || value == null) {
            return;
        }
        try {
            // The .obj suffix matches readObjectFile, which adds the same suffix when reading.
            final String filename = key + ".obj";
            final FileOutputStream fileOutputStream = new FileOutputStream(Utilities.getFilePath(filename));
            objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(fileOutputStream));
            objectOutputStream.writeObject(value);
            objectOutputStream.flush();
        } catch (Exception ex) {
            Utilities.logException(ex);
        } catch (OutOfMemoryError oom) {
            Utilities.logMessage("Out of memory crash. Filename= " + key + " - error:" + oom.getMessage());
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (Exception ex2) {
                }
            }
        }
        // Runs after finally, so the key is released whether the write succeeded or failed.
        this.unmarkInFlight(key);
    }

    /**
     * A campus feature flag can turn off restoring tender choices from disk. The map then keeps
     * its in-memory contents.
     */
    public void loadTenderSelections() {
        if (FeatureFlags.hasFeatureWithKey("FEA_DO_NOT_LOAD_TENDERS_FROM_DISK", this.getCampus())) {
            return;
        }
        try {
            final String str = this.readFile("PrefTendersHashmap");
            if (str != null && !str.trim().equalsIgnoreCase("")) {
                // Parsing into raw Map.class gives string keys. Because setTenderSelection stores
                // strings, it also gives string values, which the cast in getSelectedTenderId
                // relies on. A failure only prints the stack trace and keeps the current map.
                final Map map = new Gson().fromJson(str, Map.class);
                if (map != null) {
                    this.tenderSelections = map;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Rewrites the whole map each time. OutOfMemoryError is caught in the outer try because the
     * inner catch handles only Exception.
     */
    public void saveTenderSelections() {
        try {
            try {
                final String json = new GsonBuilder().registerTypeAdapter(this.tenderSelections.getClass(), new ObjectAdapter()).create().toJson(this.tenderSelections);
                final FileOutputStream openFileOutput = MyApplication.getAppContext().openFileOutput("PrefTendersHashmap", Context.MODE_PRIVATE);
                openFileOutput.write(json.getBytes());
                openFileOutput.close();
            } catch (Exception ex) {
                Utilities.log(ex.getMessage());
            }
        }
        catch (OutOfMemoryError ex2) {
            Utilities.logMessage("Out of memory crash. SaveTendersSelection - error:" + ex2.getMessage());
        }
    }

    /**
     * Example: the map holds "12" -> "5" and locationId is 12, so nTenderId is 5. If
     * LocationRepository does not know location 12, 5 is returned unchecked. If the location's
     * menu has no visible tender 5, the result is 0. If tender 5 is in group 3 and not available,
     * the first other available tender of group 3, say 8, is returned, or 0 when there is none. A
     * missing or non-numeric entry gives 0.
     */
    public int getSelectedTenderId(int locationId) {
        int nTenderId = 0;
        int nResult = 0;
        // Keys are decimal strings, so location 12 is looked up as "12", the same form
        // setTenderSelection writes.
        String location = "" + locationId;
        String tenderIdString = (String) this.tenderSelections.get(location);
        if (tenderIdString != null) {
            try {
                nTenderId = Integer.parseInt(tenderIdString);
            } catch (Exception ex) {
                nTenderId = 0;
            }
        }
        // Values of 0 or less skip the menu check and are returned as they are. setTenderSelection
        // never stores them, but a map read from disk may hold them.
        if (nTenderId > 0) {
            Location2 thisLocation = LocationRepository.getLocation(locationId);
            if (thisLocation == null)
                return nTenderId;
            Tender t = this.findTenderInMenu(thisLocation, nTenderId);
            if (t == null)
                return 0;
            // an unavailable grouped tender falls back to an available one of the same group
            if (t.groupid > 0 && t.currently_available == 0)
                t = this.findGroupedTender(t, thisLocation);

            if (t == null)
                return 0;
            nResult = t.ct_id;
        } else
            nResult = nTenderId;

        return nResult;

    }

    /**
     * Only positive ids are stored, so passing 0 does not clear a location's choice. Each stored
     * choice rewrites PrefTendersHashmap.
     */
    public void setTenderSelection(int tenderId, int locationId) {
        if (tenderId > 0) {
            String strLocationId = "" + locationId;
            String strTenderId = "" + tenderId;
            this.tenderSelections.put(strLocationId, strTenderId);
            this.saveTenderSelections();
        }
    }

    /**
     * Returns the first tender in the location's menu that has this ct_id and is not hidden. No
     * location, no menu or no tender list gives null.
     */
    public Tender findTenderInMenu(final Location2 location, final int tenderId) {
        if (location == null) {
            return null;
        }
        Menu2 menu = location.menu;
        boolean found = false;
        Tender match = null;
        if (menu != null && menu.tenders != null) {
            for (int i = 0; i < menu.tenders.size() && !found; ++i) {
                final Tender candidate = menu.tenders.get(i);
                if (candidate != null && candidate.ct_id == tenderId && candidate.is_hidden == 0) {
                    found = true;
                    match = candidate;
                }
            }
        }
        return match;
    }

    /**
     * Searches the campus-wide tender list instead of a location menu, with the same rule:
     * matching ct_id and is_hidden == 0.
     */
    public Tender findTender(final int tenderId) {
        Tender tender = null;
        final Campus campus = getInstance().getCampus();
        if (campus == null)
            return null;
        boolean found = false;
        for (int i = 0; i < campus.tenders.size() && !found; ++i) {
            final Tender candidate = campus.tenders.get(i);
            if (candidate.ct_id == tenderId && candidate.is_hidden == 0) {
                tender = candidate;
                found = true;
            }
        }
        return tender;
    }

    /**
     * Picks the first tender in the location's menu that differs from the given one, shares its
     * positive groupid and has currently_available == 1. Example: tender 5 in group 3 is
     * unavailable, and the menu lists 5, 8 and 9 in group 3, with 8 unavailable and 9 available; 9
     * is returned.
     */
    public final Tender findGroupedTender(final Tender tender, final Location2 location) {
        if (location == null) {
            return null;
        }
        final Menu2 menu = location.menu;
        Tender match;
        if (menu == null) {
            match = null;
        }
        else {
            match = null;
            if (menu.tenders != null) {
                for (int i = 0; i < menu.tenders.size(); ++i) {
                    final Tender candidate = menu.tenders.get(i);
                    if (tender.ct_id != candidate.ct_id && candidate.groupid > 0 && candidate.groupid == tender.groupid && candidate.currently_available == 1) {
                        match = candidate;
                        break;
                    }
                }
            }
        }
        return match;
    }

    /**
     * Lines are appended without separators, so a multi-line file comes back as one line; Gson's
     * compact output here has no line breaks. A missing file gives null and an emptied one gives
     * "", and callers treat both as nothing stored.
     */
    public String readFile(final String filename) {
        try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(MyApplication.getAppContext().openFileInput(filename)))) {
            final StringBuilder sb = new StringBuilder();
            while (true) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            return sb.toString();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Works like readObjectFile, except the name already ends in .obj and the object is cast to
     * Menu2. An object of another class fails the cast, which is caught, and the file is deleted.
     */
    public Menu2 loadMenuFromObjectStream(final String filename) {
        ObjectInputStream objectInputStream = null;
        try {
            if (!Utilities.fileExists(filename)) {
                return null;
            }
            objectInputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(Utilities.getFilePath(filename))));
            return (Menu2) objectInputStream.readObject();
        } catch (StreamCorruptedException ex) {
            Utilities.deleteFile(filename);
            return null;
        } catch (Exception e) {
            Utilities.deleteFile(filename);
            return null;
        } catch (OutOfMemoryError oom) {
            Utilities.logMessage("Out of memory crash. loadMenuFromObjectStream()");
            return null;
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The getInstance calls make sure the instance exists. With a batch size of 20, for instance,
     * the 20th queued event triggers flushNotices.
     */
    public void queueNotice(final ScreenTracker e) {
        if (AppMediator.pendingNotices == null) {
            AppMediator.pendingNotices = new ArrayList<ScreenTracker>();
        }
        getInstance();
        AppMediator.pendingNotices.add(e);
        getInstance();
        if (AppMediator.pendingNotices.size() >= TrackerSettings.batchSize) {
            this.flushNotices();
        }
    }

    /**
     * Empties the shared queue as soon as trackAppEvents returns.
     */
    public void flushNotices() {
        new ServerApi(null).trackAppEvents();
        getInstance();
        AppMediator.pendingNotices.clear();
    }

    public boolean hasNoCurrentLocation() {
        return this.currentLocation == null;
    }

    /**
     * Expects locations to be non-null. loadLocations calls this only after making sure of that.
     */
    public void initLocationCarts() {
        final Iterator<Location2> iterator = this.locations.iterator();
        while (iterator.hasNext()) {
            iterator.next().cart = new Cart();
        }
    }

    public List<Location2> getLocations() {
        if (this.locations == null) {
            this.loadLocations();
        }
        return this.locations;
    }

    public void setLocations(final List<Location2> locations) {
        this.locations = locations;
        this.saveLocations();
    }

    public List<Cafeteria> getCafeterias() {
        if (this.cafeterias == null) {
            this.loadCafeterias();
        }
        return this.cafeterias;
    }

    public void setCafeterias(final List<Cafeteria> cafeterias) {
        this.cafeterias = cafeterias;
        this.saveCafeterias();
    }

    public List<Cafeteria> getGroupedCafeterias() {
        // Reads the file only when the field is null. If that read also gives null, an empty list
        // is used, so the result is never null.
        if (this.groupedCafeterias == null && (this.groupedCafeterias = (ArrayList) readObjectFile("PrefGroupedLocationsCafeteriasArray")) == null) {
            this.groupedCafeterias = new ArrayList<Cafeteria>();
        }
        return this.groupedCafeterias;
    }

    public void setGroupedCafeterias(final List<Cafeteria> groupedCafeterias) {
        this.groupedCafeterias = groupedCafeterias;
        this.saveGroupedCafeterias();
    }

    /**
     * Copies seven profile fields from the API payload into memory only; none of them is written
     * to disk.
     */
    public void setProfile(final ApiPayload apiPayload) {
        this.firstName = apiPayload.first_name;
        this.lastName = apiPayload.last_name;
        this.cardId = apiPayload.cardid;
        this.email = apiPayload.email;
        this.extra1 = apiPayload.extra1;
        this.extra2 = apiPayload.extra2;
        this.tempToken = apiPayload.temp_token;
    }

    public boolean isCampusChanged() {
        return this.campusChanged;
    }

    public void setCampusChanged(final boolean campusChanged) {
        this.campusChanged = campusChanged;
    }

    public int getPickupType() {
        return this.pickupType;
    }

    public void setPickupType(final int pickupType) {
        this.pickupType = pickupType;
    }

    public final void loadNotificationSettings() {
        this.extendedNotificationDuration = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("PrefExtendedNotificationDuration", this.extendedNotificationDuration);
    }

    public boolean isExtendedNotificationDuration() {
        return this.extendedNotificationDuration;
    }

    public void setExtendedNotificationDuration(final boolean extendedNotificationDuration) {
        this.extendedNotificationDuration = extendedNotificationDuration;
        this.saveNotificationSettings();
    }

    public final void saveNotificationSettings() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        defaultSharedPreferences.edit().putBoolean("PrefExtendedNotificationDuration", this.extendedNotificationDuration).apply();
        defaultSharedPreferences.edit().commit();
    }

    /**
     * The counter lives in memory only and restarts at 0 with the process, while the lock
     * timestamp persists. Ten failures leave the app unlocked; the 11th and each later failure
     * call lockApp, which renews the timestamp.
     */
    public void recordFailedAttempt() {
        ++this.failedAttempts;
        if (this.failedAttempts > 10) {
            this.lockApp();
        }
    }

    /**
     * Stores the current time for isLockdownActive and shows a toast. Nothing in this method
     * blocks input directly.
     */
    public void lockApp() {
        this.saveLockdownTimestamp(Utilities.getNowTimestamp());
        Utilities.showErrorToast("The application is locked for your security. Please contact support.");
    }

    public void resetLockdownState() {
        this.clearLockdown();
    }

    /**
     * Active while at most 60 whole minutes have passed since the stored time, measured against
     * the current UTC time. Example: stored 10:00 UTC and now 10:45 gives 45, so it is active;
     * 11:01 gives 61, so it is not. An empty or unparsable timestamp means inactive.
     */
    public boolean isLockdownActive() {
        final String str = this.loadLockdownTimestamp();
        boolean b = false;
        if (str != null && str.length() > 0) {
            try {
                final DateTime now = DateTime.now(DateTimeZone.UTC);
                if (Minutes.minutesBetween(Utilities.parseDateTime(str), now).getMinutes() <= 60) {
                    b = true;
                }
            }
            catch (Exception ex) {
            }
        }
        return b;
    }

    public String loadLockdownTimestamp() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString("PrefsKeyLockdownTimestamp", "");
    }

    /**
     * Truncates each listed file rather than deleting it, then resets the in-memory state.
     * PrefCountry, PrefPushToken, the menu_*.obj files and the lockdown and notification
     * preferences are not in the list and survive. Emptied .obj files are later removed by
     * readObjectFile. user, campus and bundle become null, so their getters reload from the
     * emptied files, giving a null user and fresh Campus and AppBundle objects.
     */
    public void clearAllData() {
        this.clearFile("hangry_user.json");
        this.clearFile("hangry_cafeterias.obj");
        this.clearFile("hangry_locations.obj");
        this.clearFile("hangry_orders.json");
        this.clearFile("PrefBundle");
        this.clearFile("PrefCampus");
        this.clearFile("PrefGroupedLocationsCafeteriasArray.obj");
        this.clearFile("PrefCampusesArray");
        this.clearFile("PrefMessagesArray");
        this.clearFile("PrefChallengesArray");
        this.clearFile("PrefPointsTransactionsArray");
        this.clearFile("PrefContestsArray");
        this.clearFile("PrefRewardsArray");
        this.clearFile("PrefPunchCardsArray");
        this.clearFile("PrefProgramsOfStudyArray");
        this.clearFile("PrefAffiliationsArrayObj");
        this.clearFile("PrefCurrentCafeteria");
        this.clearFile("PrefCurrentLocation");
        this.clearFile("PrefCurrentItem");
        this.clearFile("PrefCurrentStudyProgram");
        this.clearFile("PrefCurrentOrder");
        this.clearFile("PrefCurrentCartItem");
        this.clearFile("PrefCurrentAffiliationObj");
        this.clearFile("PrefThirdPartyTagsArray");
        this.clearFile("PrefThirdPartyPropertiesDict");
        this.clearFile("PrefDeviceModel");
        this.clearFile("PrefCurrentUTCTime");
        this.clearFile("hangry_mp.json");
        this.clearFile("PrefTendersHashmap");
        this.user = null;
        this.campus = null;
        this.bundle = null;
        this.locations = new ArrayList<Location2>();
        this.cafeterias = new ArrayList<Cafeteria>();
        this.groupedCafeterias = new ArrayList<Cafeteria>();
        this.orders = new ArrayList<Order>();
        this.pastOrders = new ArrayList<Order>();
        this.campuses = new ArrayList<Campus>();
        this.programsOfStudy = new ArrayList<StudyProgram>();
        this.affiliations = new ArrayList<Affiliation>();
        this.messages = new ArrayList<InboxMessage>();
        this.challenges = new ArrayList<Challenge>();
        this.contests = new ArrayList<Contest>();
        this.rewards = new ArrayList<Reward>();
        this.punchCards = new ArrayList<PunchCard>();
        this.pointsTransactions = new ArrayList<PointsTransaction>();
        this.tenderSelections = new HashMap<>();
        this.banners = new ArrayList<Banner>();
        this.currentCafeteria = null;
        this.currentLocation = null;
        this.currentItem = null;
        this.currentOrder = null;
        this.currentCartItem = null;
        AppMediator.lastSyncTime = 0L;
        this.currentAffiliation = null;
        this.currentStudyProgram = null;
        this.currentPunchCard = null;
        this.menuKeys = new ArrayList<String>();
        this.pendingSaves = new ArrayList<String>();
        this.deviceLocale = "";
        this.lastMessage = "";
        this.sessionId = "";
        // The stored FCM user id in the PrefFCMTokens preferences is blanked as part of the wipe.
        MyApplication.getAppContext().getSharedPreferences("PrefFCMTokens", Context.MODE_PRIVATE).edit().putString("FCMuserid", "").apply();
        try {
            // Clearing the cache directory can fail; that is only logged, and the rest of the
            // state has already been reset by then.
            Utilities.clearCache(MyApplication.getAppContext());
        }
        catch (Exception ex) {
            Log.d("crash", "CRASH - exception: " + ex.getMessage() + " --- " + ex.getStackTrace());
        }
    }

    /**
     * MODE_PRIVATE truncates the file, leaving it empty instead of removing it.
     */
    public final void clearFile(final String filename) {
        try {
            final FileOutputStream openFileOutput = MyApplication.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
            openFileOutput.write("".getBytes());
            openFileOutput.close();
        }
        catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Storing "" makes isLockdownActive return false, and the failure count starts over.
     */
    public void clearLockdown() {
        this.failedAttempts = 0;
        this.saveLockdownTimestamp("");
    }

    public void saveLockdownTimestamp(final String timestamp) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        defaultSharedPreferences.edit().putString("PrefsKeyLockdownTimestamp", timestamp).apply();
        defaultSharedPreferences.edit().commit();
    }

    public ScreenTracker getCurrentNotice() {
        return AppMediator.currentNotice;
    }

    public void setCurrentNotice(final ScreenTracker notice) {
        AppMediator.currentNotice = notice;
    }

    /**
     * Truncates both cache files. The in-memory lists stay as they are until they are reloaded.
     */
    public void clearCafeteriaFiles() {
        this.clearFile("hangry_cafeterias.obj");
        this.clearFile("hangry_locations.obj");
    }

    /**
     * A result for any location other than the current one is dropped. Only the in-memory current
     * location changes; PrefCurrentLocation keeps the old slots until setCurrentLocation writes
     * again.
     */
    public void setMenuDateSlots(final List<MenuDateSlot> menuDateSlots, final int locationId) {
        final Location2 location = getInstance().getCurrentLocation();
        if (location != null && locationId == location.locationid && menuDateSlots != null) {
            location.menu_date_slots = menuDateSlots;
        }
    }

    /**
     * Uses the same match rule as setMenuDateSlots. asap_min and asap_max are stored together with
     * the slots.
     */
    public void setMenuTimeSlots(final List<MenuTimeSlot> menuTimeSlots, final int locationId, final int asapMin, final int asapMax) {
        final Location2 location = getInstance().getCurrentLocation();
        if (location != null && locationId == location.locationid && menuTimeSlots != null) {
            location.menu_time_slots = menuTimeSlots;
            location.asap_min = asapMin;
            location.asap_max = asapMax;
        }
    }

    /**
     * Read lazily from PrefCurrentLocation with plain Gson. Setting null through
     * setCurrentLocation empties the file through saveJson, so the next get also returns null
     * instead of an older location. The other current-selection getters below follow the same
     * pattern with their own files.
     */
    public Location2 getCurrentLocation() {
        if (this.currentLocation == null) {
            final String v = this.readFile("PrefCurrentLocation");
            if (v != null && !v.trim().equalsIgnoreCase("")) {
                this.currentLocation = new Gson().fromJson(v, Location2.class);
            }
        }
        return this.currentLocation;
    }

    public void setCurrentLocation(final Location2 currentLocation) {
        this.currentLocation = currentLocation;
        this.saveJson("PrefCurrentLocation", this.currentLocation);
    }

    public CartItem getCurrentCartItem() {
        if (this.currentCartItem == null) {
            final String v = this.readFile("PrefCurrentCartItem");
            if (v != null && !v.trim().equalsIgnoreCase("")) {
                this.currentCartItem = new Gson().fromJson(v, CartItem.class);
            }
        }
        return this.currentCartItem;
    }

    public void setCurrentCartItem(final CartItem currentCartItem) {
        this.currentCartItem = currentCartItem;
        this.saveJson("PrefCurrentCartItem", this.currentCartItem);
    }

    /**
     * Held in memory only, unlike currentCartItem.
     */
    public CartItem getPendingCartItem() {
        return this.pendingCartItem;
    }

    public void setPendingCartItem(final CartItem pendingCartItem) {
        this.pendingCartItem = pendingCartItem;
    }

    public Order getCurrentOrder() {
        if (this.currentOrder == null) {
            final String v = this.readFile("PrefCurrentOrder");
            if (v != null && !v.trim().equalsIgnoreCase("")) {
                this.currentOrder = new Gson().fromJson(v, Order.class);
            }
        }
        return this.currentOrder;
    }

    public void setCurrentOrder(final Order currentOrder) {
        this.currentOrder = currentOrder;
        this.saveJson("PrefCurrentOrder", this.currentOrder);
    }

    public Affiliation getCurrentAffiliation() {
        if (this.currentAffiliation == null) {
            final String v = this.readFile("PrefCurrentAffiliationObj");
            if (v != null && !v.trim().equalsIgnoreCase("")) {
                this.currentAffiliation = new Gson().fromJson(v, Affiliation.class);
            }
        }
        return this.currentAffiliation;
    }

    public void setCurrentAffiliation(final Affiliation currentAffiliation) {
        this.currentAffiliation = currentAffiliation;
        this.saveJson("PrefCurrentAffiliationObj", this.currentAffiliation);
    }

    public StudyProgram getCurrentStudyProgram() {
        if (this.currentStudyProgram == null) {
            final String v = this.readFile("PrefCurrentStudyProgram");
            if (v != null && !v.trim().equalsIgnoreCase("")) {
                this.currentStudyProgram = new Gson().fromJson(v, StudyProgram.class);
            }
        }
        return this.currentStudyProgram;
    }

    public void setCurrentStudyProgram(final StudyProgram currentStudyProgram) {
        this.currentStudyProgram = currentStudyProgram;
        this.saveJson("PrefCurrentStudyProgram", this.currentStudyProgram);
    }

    public Cafeteria getCurrentCafeteria() {
        if (this.currentCafeteria == null) {
            final String v = this.readFile("PrefCurrentCafeteria");
            if (v != null && !v.trim().equalsIgnoreCase("")) {
                this.currentCafeteria = new Gson().fromJson(v, Cafeteria.class);
            }
        }
        return this.currentCafeteria;
    }

    public void setCurrentCafeteria(final Cafeteria currentCafeteria) {
        this.currentCafeteria = currentCafeteria;
        this.saveJson("PrefCurrentCafeteria", this.currentCafeteria);
    }

    /**
     * The file name uses the locationId argument, while the once-per-day check in saveMenuObject
     * uses menu.locationid.
     */
    public void saveMenu(final Menu2 menu, final int locationId) {
        this.saveMenuObject("menu_" + locationId + ".obj", menu);
    }

    public Menu2 loadMenu(final String filename) {
        return this.loadMenuFromObjectStream(filename);
    }

    public String getDeviceLocale() {
        // deviceLocale starts as "" and clearAllData resets it to "", so the file is read only
        // after something sets it to null.
        if (this.deviceLocale == null) {
            final String v = this.readFile("PrefDeviceModel");
            if (v != null && !v.trim().equalsIgnoreCase("")) {
                this.deviceLocale = new Gson().fromJson(v, String.class);
            }
        }
        return this.deviceLocale;
    }

    public MenuItem2 getCurrentItem() {
        if (this.currentItem == null) {
            final String v = this.readFile("PrefCurrentItem");
            if (v != null && !v.trim().equalsIgnoreCase("")) {
                this.currentItem = new Gson().fromJson(v, MenuItem2.class);
            }
        }
        return this.currentItem;
    }

    public void setCurrentItem(final MenuItem2 currentItem) {
        this.currentItem = currentItem;
        this.saveJson("PrefCurrentItem", this.currentItem);
    }

    public MenuItem2 getSelectedItem() {
        return this.selectedItem;
    }

    public void setSelectedItem(final MenuItem2 selectedItem) {
        this.selectedItem = selectedItem;
    }

    public com.kaopiz.kprogresshud.KProgressHUD getProgressHud() {
        return this.progressHud;
    }

    public void setProgressHud(final com.kaopiz.kprogresshud.KProgressHUD progressHud) {
        this.progressHud = progressHud;
    }

    public List<Campus> getSelectedCampuses() {
        return this.selectedCampuses;
    }

    public void setSelectedCampuses(final List<Campus> selectedCampuses) {
        this.selectedCampuses = selectedCampuses;
    }

    public CartOptionValue getActiveSelection() {
        return this.activeSelection;
    }

    public void setActiveSelection(final CartOptionValue activeSelection) {
        this.activeSelection = activeSelection;
    }

    public void setRefreshing(final boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setBanners(final List<Banner> banners) {
        this.banners = banners;
    }

    public List<FaqSection> getFaqSections() {
        if (this.faqSections == null) {
            new ArrayList<FaqSection>();
        }
        return this.faqSections;
    }

    /**
     * Sections are sorted by position, but faqs is built in input order. Example: input sections
     * at positions 2 then 1 give faqSections [1, 2], while faqs lists the entries of section 2
     * first.
     */
    public void setFaqSections(final List<FaqSection> list) {
        final List<FaqSection> list2 = new ArrayList<FaqSection>();
        this.faqs = new ArrayList<Faq>();
        for (final FaqSection e : list) {
            // When loyalty is off, the section whose name matches
            // FeatureFlags.getIgnoredSectionName(), ignoring case, is left out; campus must be
            // set. The entries of the kept sections make up faqs anew.
            if (this.campus.loyalty_enabled == 0 && e.section_name.equalsIgnoreCase(FeatureFlags.getIgnoredSectionName())) {
                continue;
            }
            list2.add(e);
            final Iterator<Faq> iterator2 = e.faqs.iterator();
            while (iterator2.hasNext()) {
                this.faqs.add(iterator2.next());
            }
        }
        // List.sort is stable, so sections with equal positions keep their input order.
        list2.sort(Comparator.comparing(FaqSection::getPosition));
        this.faqSections = list2;
    }

    public List<Faq> getFaqs() {
        if (this.faqs == null) {
            new ArrayList<Faq>();
        }
        return this.faqs;
    }

    public String getPushToken() {
        if (this.pushToken == null) {
            this.loadPushToken();
        }
        return this.pushToken;
    }

    /**
     * A stored token is read back with its JSON quotes stripped. When none is stored, a new one is
     * generated and saved, so later runs return the same token. clearAllData does not clear
     * PrefPushToken.
     */
    public void loadPushToken() {
        final String pushToken = this.readFile("PrefPushToken");
        if (pushToken != null && !pushToken.trim().equalsIgnoreCase("")) {
            this.pushToken = pushToken.replace("\"", "");
        } else {
            this.pushToken = LocationRepository.generatePushToken();
            this.saveJson("PrefPushToken", this.pushToken);
        }
    }

    /**
     * Returns early once versionChecked is set. Versions are compared as the integers
     * Utilities.parseAmountCents gives. A missing server version, or a current version of "1.0.0",
     * skips the check. A parsed app version at or above current is marked checked with no dialog.
     * Below current, an optional update dialog is shown. Also below minimum, a required dialog
     * without a Later button is shown instead.
     */
    public void checkAppVersion(final Activity activity) {
        if (getInstance().versionChecked) {
            return;
        }
        if (getInstance().getBundle() == null) {
            return;
        }
        final String android_version_minimum = getInstance().getBundle().android_version_minimum;
        final String android_version_current = getInstance().getBundle().android_version_current;
        if (android_version_minimum == null || android_version_current == null || android_version_current.equalsIgnoreCase("1.0.0")) {
            return;
        }
        // The installed app's version is this fixed string; it is not read from the package.
        final int appVersion = Utilities.parseAmountCents("1.3.0");
        final int currentVersion = Utilities.parseAmountCents(android_version_current);
        final int minVersion = Utilities.parseAmountCents(android_version_minimum);
        final String android_version_update_message = getInstance().getBundle().android_version_update_message;
        String message = getInstance().getBundle().android_version_update_message;
        boolean updateRequired = false;
        if (appVersion >= currentVersion) {
            getInstance().versionChecked = true;
            return;
        }
        String title = "NEW VERSION AVAILABLE";
        if (appVersion < currentVersion) {
            Utilities.log("app version = " + appVersion + " --  current serverVersion = " + currentVersion);
            if (android_version_update_message == null || android_version_update_message.length() == 0) {
                message = "Would you like to update now?";
            }
        }
        else {
            title = "A new version is available!\nWould you like to update now?";
        }
        if (appVersion < minVersion) {
            Utilities.log("app version = " + appVersion + " --  min version = " + minVersion);
            if (android_version_update_message == null || android_version_update_message.length() == 0) {
                message = "Please tap update to continue.";
            }
            title = "NEW VERSION REQUIRED";
            updateRequired = true;
        }
        this.showUpdateDialog(title, message, updateRequired, activity);
        if (appVersion >= minVersion) {
            getInstance().versionChecked = true;
        }
    }

    /**
     * versionChecked is set first, so later checkAppVersion calls return early for the rest of the
     * process, whichever button is pressed.
     */
    public void showUpdateDialog(final String title, final String message, final boolean updateRequired, final Activity activity) {
        getInstance().versionChecked = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        if (message != null && message.length() > 0) {
            builder.setMessage(message);
        }
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final AppBundle appBundle = AppMediator.getInstance().getBundle();
                        String packageName;
                        if (appBundle != null) {
                            packageName = AppMediator.getInstance().getBundle().bundle_name.toLowerCase();
                        } else {
                            packageName = "";
                        }
                        if (packageName.length() > 0) {
                            try {
                                final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            } catch (Exception ex) {
                                try {
                                    final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(appBundle.app_url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                } catch (Exception ex2) {
                                    Utilities.showErrorToast("Google Play Store is unavailable. Please launch the Play Store to update this app.");
                                }
                            }
                        }
                        dialogInterface.dismiss();
                    }
                });
        if (!updateRequired) {
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                        }
                    });
        }
        // Back presses and outside taps cannot close the dialog, so a required update offers only
        // the Update button.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // The buttons exist only once the dialog is shown, which is why they are coloured
                // in this listener.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeColors.getPrimaryColor());
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeColors.getSecondaryColor());
            }
        });
        dialog.show();
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(final int retryCount) {
        this.retryCount = retryCount;
    }

    public String getDeliveryNote() {
        return this.deliveryNoteText;
    }

    public void setDeliveryNote(final String deliveryNoteText) {
        this.deliveryNoteText = deliveryNoteText;
    }

    public List<InboxCategory> getAlerts() {
        if (this.alerts == null) {
            this.alerts = new ArrayList<InboxCategory>();
        }
        return this.alerts;
    }

    public void setAlerts(final List<InboxCategory> alerts) {
        this.alerts = alerts;
    }

    /**
     * Returns true when the caller should skip: a null key, or a key that is already marked.
     * Otherwise it marks the key and returns false, and each such mark must be matched by an
     * unmarkInFlight call.
     */
    public final boolean markInFlight(String key) {
        if (key == null) {
            return true;
        }
        if (inFlightKeys == null) {
            inFlightKeys = new ArrayList<String>();
        }
        if (inFlightKeys.contains(key)) {
            return true;
        }
        inFlightKeys.add(key);
        return false;
    }

    /**
     * Removing a null or absent key does nothing.
     */
    public final void unmarkInFlight(String key) {
        if (inFlightKeys == null) {
            inFlightKeys = new ArrayList<String>();
        }
        if (key != null && inFlightKeys.contains(key)) {
            inFlightKeys.remove(key);
        }
    }

    // Remembers each date and location pair so a menu is saved only once per day in a session.
    public final boolean isDuplicateMenu(Menu2 menu) {
        // A null menu, a location id of 0 or less, or an empty date string is never treated as a
        // duplicate and records nothing. For location 42 the key is the date string followed by
        // -42. The first call that day records the key and returns false, and later calls that day
        // return true. With seenKeys null, nothing is recorded.
        if (menu == null) {
            return false;
        }
        try {
            int locationId = menu.locationid;
            if (locationId <= 0) {
                return false;
            }

            String dateKey = Utilities.getCurrentDateString();
            if (dateKey == null || dateKey.length() == 0) {
                return false;
            }

            String key = dateKey + "-" + locationId;
            if (seenKeys != null) {
                if (seenKeys.contains(key)) {
                    return true;
                }
                seenKeys.add(key);
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

}
