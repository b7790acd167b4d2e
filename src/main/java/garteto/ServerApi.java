/*
 * Wraps every backend call in send: a public method builds a JSON body with body(), value() or
 * cartBody(), then passes a call name, an optional Answer and optional broadcast actions. On
 * success send stores any "user" first, then runs the Answer, which writes into the AppMediator
 * singleton through the static store helpers, and then broadcasts. Screens learn of results only
 * through LocalBroadcastManager, so they must register before calling and read AppMediator
 * afterwards. A ServerApi holds only its context, and calls made from one object run in parallel.
 */
package garteto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import singletons.MyApplication;

/**
 * The app's client of its backend (ApiUrls.getBaseUrl()). Every call goes the same way: its request
 * is built at once, with the signed-in user's token, and posted as JSON off the main thread; back on
 * the main thread the answer is stored into AppMediator, then the broadcast its callers wait for is
 * sent: the call's name in lower case, or that name plus "_FAILED" with the server's "message".
 * A non-null context (an activity waiting on the result) shows the progress HUD while the call runs,
 * and a refusal that its screen does not show itself as a toast.
 */
public class ServerApi {

    /** Failures whose receivers show the message themselves. */
    static final List<String> SHOWN_BY_CALLER = Arrays.asList("resetpassword", "getcontests", "submitcontestentry",
            "getrewards", "purchasereward", "getpointstransactions", "getchallenges", "emailorderreceipt", "getfaqs",
            "getinboxcategories", "changeinboxcategories");
    /**
     * A single Gson instance serves every parse and serialization; Gson is thread-safe and has no
     * per-call state.
     */
    static final Gson gson = new Gson();

    /**
     * Null for background calls: no HUD and no error toast. Any non-null context can show a toast,
     * but only an Activity shows the HUD.
     */
    public final Context context;

    public ServerApi(Context context) {
        this.context = context;
    }

    /** What a call keeps of the server's answer; extras put into done go with its broadcasts. */
    interface Answer {
        void store(JsonObject answer, Intent done);
    }

    public static boolean isNetworkAvailable() {
        // Reads the application context, so it works without an activity; false when there is no
        // ConnectivityManager or no connected network. send does not check it.
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // region sign-in and account

    public void getCampuses() {
        // Broadcasts "getcampuses" once the list is stored.
        send("getcampuses", body(), (a, done) -> AppMediator.getInstance().setCampuses(list(a, "campuses", Campus.class)));
    }

    public void loginWithEmailAndPassword(String email, String password, int campusId) {
        JsonObject body = body();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("campusid", campusId);
        // An email login always refreshes everything; the user and token come from the answer's
        // "user", which send stores before startSession runs.
        send("loginwithemailandpassword", body, (a, done) -> startSession(a, true));
    }

    public void loginWithToken(final boolean refreshAll) {
        // refreshAll false stores only the session data, without refetching locations and
        // messages.
        send("loginwithtoken", body(), (a, done) -> startSession(a, refreshAll));
    }

    public void resetPassword(String email) {
        JsonObject body = body();
        body.addProperty("email", email);
        // resetpassword is in SHOWN_BY_CALLER, so its failure raises no toast and the screen shows
        // "message" from "resetpassword_FAILED".
        send("resetpassword", body, null);
    }

    public void logout() {
        send("logout", body(), null);
    }

    public void logoutAndDelete() {
        send("logoutanddelete", body(), null);
    }

    public void getUser() {
        // No Answer is needed: send stores the "user" key for every call and broadcasts the user
        // state.
        send("getuser", body(), null);
    }

    public void updateName(String firstName, String lastName) {
        JsonObject body = body();
        body.addProperty("first_name", firstName);
        body.addProperty("last_name", lastName);
        send("changename", body, null);
    }

    public void changeEmail(String email, String password) {
        JsonObject body = body();
        body.addProperty("email", email);
        body.addProperty("password", password);
        send("changeemail", body, null);
    }

    public void changePassword(String currentPassword, String newPassword) {
        JsonObject body = body();
        body.addProperty("current_password", currentPassword);
        body.addProperty("new_password", newPassword);
        send("changepassword", body, null);
    }

    public void changeEmailReceipts(int value) {
        // value() puts the int under "value"; callers pass 0 or 1 for off and on.
        send("changeemailreceipts", value(value), null);
    }

    public void changeLoyaltyOptIn(int value) {
        send("changeoptinloyalty", value(value), null);
    }

    public void changeMarketingOptIn(int value) {
        send("changeoptinmarketing", value(value), null);
    }

    public void changeDefaultPaymentMethod(int paymentMethod) {
        JsonObject body = body();
        body.addProperty("payment_method_default", paymentMethod);
        send("changedefaultpaymentmethod", body, null);
    }

    /** The cropped picture as a JPEG; the given context waits on it with the HUD. */
    public void uploadProfileImage(Bitmap bitmap, Context context) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG quality 90 on the 0-100 scale keeps the Base64 payload small.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JsonObject body = body();
        // NO_WRAP leaves out the line breaks Base64 adds by default, which would otherwise end up
        // inside the JSON string.
        body.addProperty("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        // A new ServerApi carries the given context, so the HUD shows there. Success broadcasts
        // the notification action; because it starts with "notification_", failure is broadcast as
        // "uploadprofileimage_FAILED".
        new ServerApi(context).send("uploadprofileimage", body, null, "notification_image_upload_success");
    }

    public void registerEnterPhone(String phoneNumber) {
        JsonObject body = body();
        body.addProperty("phone_number", phoneNumber);
        send("registerenterphone", body, null);
    }

    public void registerEnterPhoneVerificationCode(String code) {
        JsonObject body = body();
        body.addProperty("code", code);
        send("registerenterphoneverificationcode", body, null);
    }

    public void addMealPlanDirectAuth(String username, String password) {
        JsonObject body = body();
        body.addProperty("username", username);
        body.addProperty("password", password);
        send("addmealplandirectauth", body, null);
    }

    public void applyPromoRegistration(String code) {
        JsonObject body = body();
        body.addProperty("code", code);
        // The server's promo text goes along as the "promo_message" extra on the
        // "applypromoregistration" broadcast.
        send("applypromoregistration", body, (a, done) -> done.putExtra("promo_message", a.get("promo_message").getAsString()));
    }

    public void registerAffiliation(long affiliationId) {
        JsonObject body = body();
        body.addProperty("affiliationid", affiliationId);
        send("registeraffiliation", body, null);
    }

    public void registerStudyProgram(long programId) {
        JsonObject body = body();
        body.addProperty("programid", programId);
        send("registerstudyprogram", body, null);
    }

    public void registerResendEmailVerification() {
        send("registerresendemailverification", body(), null);
    }

    /** Sends the usage events queued so far; the queue is copied now, as its owner clears it next. */
    public void trackAppEvents() {
        JsonObject body = body();
        body.add("events", gson.toJsonTree(new ArrayList<>(AppMediator.pendingNotices)));
        send("trackappevents", body, null);
    }

    // endregion

    // region locations, menus, orders

    public void getCampusLocations() {
        // Success is broadcast only as the notification action; failure goes out as
        // "getcampuslocations_FAILED", because actions starting with "notification_" never get a
        // failure form.
        send("getcampuslocations", body(), (a, done) -> storeLocations(list(a, "cafeterias", Cafeteria.class)),
                "notification_mediator_locationscafeteria_updated");
    }

    public void getMenuWithDefaultPayment(Location2 location) {
        UserProfile user = AppMediator.getInstance().getUser();
        // Falls back to payment method 0 when no one is signed in.
        getMenu(location, user != null ? user.payment_method_default : 0);
    }

    /** The location's menu as priced for the order type, date and payment method (0 campus card, 1/2 card). */
    public void getMenu(final Location2 location, int paymentMethod) {
        JsonObject body = body();
        body.addProperty("locationid", location.locationid);
        body.addProperty("pickup_type", AppMediator.getInstance().getPickupType());
        // An empty target_date is sent when the location has no cart yet.
        body.addProperty("target_date", location.cart != null ? location.cart.getTargetDate() : "");
        body.addProperty("payment_method", paymentMethod);
        send("getmenu", body, (a, done) -> {
            AppMediator mediator = AppMediator.getInstance();
            Menu2 menu = gson.fromJson(a.get("menu"), Menu2.class);
            location.menu = menu;
            // A copy, so adding the current location does not change the mediator's list. The
            // current location can be a separate object with the same id, so every copy gets the
            // new menu.
            List<Location2> same = new ArrayList<>(mediator.getLocations());
            same.add(mediator.getCurrentLocation());
            for (Location2 l : same) {
                if (l != null && l.locationid == location.locationid) {
                    l.menu = menu;
                }
            }
            // Date and time slots are stored per location id, with the ASAP window from "asap_min"
            // and "asap_max".
            mediator.setMenuDateSlots(list(a, "menu_date_slots", MenuDateSlot.class), location.locationid);
            mediator.setMenuTimeSlots(list(a, "menu_time_slots", MenuTimeSlot.class), location.locationid,
                    a.get("asap_min").getAsInt(), a.get("asap_max").getAsInt());
            // Whatever menu broadcast failed, "getmenu_FAILED" still reaches listeners, but
            // "notification_mediator_menu_updated" arrives only after all of this is stored.
            mediator.saveMenu(menu, location.locationid);
        }, "notification_mediator_menu_updated");
    }

    /** Has the server price the location's cart; its totals are written into location.cart. */
    public void calculateCart(final Location2 location) {
        send("calculatecart", cartBody(location), (a, done) -> {
            final Cart cart = location.cart;
            // The InstanceCreator hands Gson the existing cart, so the answer's fields are written
            // into the same object; fields missing from the answer keep their values, and screens
            // holding the cart see the new totals.
            new GsonBuilder().registerTypeAdapter(Cart.class, (InstanceCreator<Cart>) type -> cart).create()
                    .fromJson(a.get("cart"), Cart.class);
            // When the server corrects an outdated pickup date or time, a separate broadcast
            // carries its value, sent before the "calculatecart" broadcast.
            if (a.has("target_date_server")) {
                broadcast(new Intent("notification_server_updated_outdated_target_date")
                        .putExtra("target_date_server", a.get("target_date_server").getAsString()));
            }
            if (a.has("target_time_server")) {
                broadcast(new Intent("notification_server_updated_outdated_target_time")
                        .putExtra("target_time_server", a.get("target_time_server").getAsString()));
            }
        });
    }

    public void validatePromoCodeOneTime(String code, Location2 location, int subtotal) {
        JsonObject body = body();
        body.addProperty("promo_code", code);
        body.addProperty("locationid", location.locationid);
        body.addProperty("subtotal", subtotal);
        send("validatepromocodeonetime", body, null);
    }

    /** Places the order; answered on both the staged and the legacy order-processing broadcasts. */
    public void submitOrder(Location2 location) {
        // Success broadcasts both actions with the status extras. The first action does not start
        // with "notification_", so a failure goes out as "processorderstaged_FAILED" and
        // "processorder_FAILED".
        send("submitorder", cartBody(location), ServerApi::putOrderStatus, "processorderstaged", "processorder");
    }

    public void processOrderStatusCheck(int orderId) {
        JsonObject body = body();
        body.addProperty("orderid", orderId);
        // Same extras as submitOrder, on the "processorderstatuscheck" broadcast.
        send("processorderstatuscheck", body, ServerApi::putOrderStatus);
    }

    public void checkInOrder(long orderId, String code) {
        JsonObject body = body();
        body.addProperty("orderid", orderId);
        body.addProperty("code", code);
        send("checkinorder", body, null);
    }

    public void getPastOrders() {
        // Stored before the broadcast that ReorderFragment waits for.
        send("getpastorders", body(), (a, done) -> AppMediator.getInstance().setOrders(list(a, "orders", Order.class)),
                "notification_mediator_pastorders_updated");
    }

    public void emailOrderReceipt(long orderId) {
        JsonObject body = body();
        body.addProperty("orderid", orderId);
        send("emailorderreceipt", body, null);
    }

    public void rateOrder(long orderId, int serviceRating, int foodRating, String serviceFeedback, String foodFeedback) {
        JsonObject body = body();
        body.addProperty("orderid", orderId);
        body.addProperty("rating_service", serviceRating);
        body.addProperty("rating_food", foodRating);
        body.addProperty("rating_service_feedback", serviceFeedback);
        body.addProperty("rating_food_feedback", foodFeedback);
        send("rateorder", body, null);
    }

    public void rateApp() {
        send("rateapp", body(), null);
    }

    // endregion

    // region inbox, support, rewards

    public void getInboxMessages() {
        send("getinboxmessages", body(), (a, done) -> AppMediator.getInstance().setMessages(list(a, "messages", InboxMessage.class)));
    }

    public void markMessageOpened(long inboxId) {
        JsonObject body = body();
        body.addProperty("inboxid", inboxId);
        send("markmessageopened", body, null);
    }

    public void fetchInboxCategories() {
        send("getinboxcategories", body(), (a, done) -> AppMediator.getInstance().setAlerts(list(a, "categories", InboxCategory.class)));
    }

    public void updateInboxSubscriptions(List<InboxCategory> categories) {
        JsonObject body = body();
        body.add("categories", gson.toJsonTree(categories));
        send("changeinboxcategories", body, null);
    }

    public void getPushMessages() {
        send("getpushmessages", body(), (a, done) -> AppMediator.getInstance().setReminders(list(a, "reminders", Reminder.class)));
    }

    public void getFaqs() {
        send("getfaqs", body(), (a, done) -> AppMediator.getInstance().setFaqSections(list(a, "faq_sections", FaqSection.class)));
    }

    public void getLoyaltyData() {
        // All loyalty calls share storeLoyalty; each broadcasts its own call name, e.g.
        // "getloyaltydata", which RewardsFragment listens for.
        send("getloyaltydata", body(), ServerApi::storeLoyalty);
    }

    public void getRewards() {
        send("getrewards", body(), ServerApi::storeLoyalty);
    }

    public void purchaseReward(long rewardId) {
        JsonObject body = body();
        body.addProperty("rewardid", rewardId);
        send("purchasereward", body, ServerApi::storeLoyalty);
    }

    public void getContests() {
        send("getcontests", body(), ServerApi::storeLoyalty);
    }

    public void submitContestEntry(long contestId) {
        JsonObject body = body();
        body.addProperty("contestid", contestId);
        send("submitcontestentry", body, ServerApi::storeLoyalty);
    }

    public void getChallenges() {
        send("getchallenges", body(), ServerApi::storeLoyalty);
    }

    public void getPointsTransactions() {
        send("getpointstransactions", body(), ServerApi::storeLoyalty);
    }

    // endregion

    // region storing answers

    /**
     * A signed-in session: user (with its token), campus and bundle, the campus's affiliations and
     * programs of study (registration asks for them), then what the home screen shows.
     */
    static void startSession(JsonObject a, boolean refreshAll) {
        // Marked as refreshing before anything else is stored.
        AppMediator.getInstance().setRefreshing(true);
        storeCampus(a);
        AppMediator.getInstance().setBundle(gson.fromJson(a.get("bundle"), AppBundle.class));
        AppMediator.getInstance().setAffiliations(list(a, "affiliations", Affiliation.class));
        AppMediator.getInstance().setProgramsOfStudy(list(a, "programs_of_study", StudyProgram.class));
        if (refreshAll) {
            // Background calls with no context: no HUD and no toasts while the home screen loads.
            new ServerApi(null).getCampusLocations();
            new ServerApi(null).getInboxMessages();
        }
    }

    static void storeCampus(JsonObject a) {
        AppMediator.getInstance().setCampus(gson.fromJson(a.get("campus"), Campus.class));
        // Broadcast immediately, before the call's own success broadcast, so campus listeners run
        // first.
        broadcast(new Intent("notification_mediator_campus_updated"));
    }

    /**
     * The campus's cafeterias with their locations. A location already known keeps its object, cart,
     * menu and slots and takes the new values, so screens holding it (the current location) see them;
     * the list's copy comes before a current location read back on its own at start.
     */
    static void storeLocations(List<Cafeteria> cafeterias) {
        AppMediator mediator = AppMediator.getInstance();
        // The current location is added last, so a list object with the same id is found first.
        List<Location2> known = new ArrayList<>(mediator.getLocations());
        if (mediator.getCurrentLocation() != null) {
            known.add(mediator.getCurrentLocation());
        }
        List<Location2> locations = new ArrayList<>();
        List<Cafeteria> grouped = new ArrayList<>();
        for (Cafeteria cafeteria : cafeterias) {
            for (int i = 0; i < cafeteria.locations.size(); i++) {
                Location2 fresh = cafeteria.locations.get(i);
                Location2 location = fresh;
                for (Location2 old : known) {
                    // The "location == fresh" test keeps the first match and ignores later objects
                    // with the same id.
                    if (old.locationid == fresh.locationid && location == fresh) {
                        location = old;
                    }
                }
                if (location != fresh) {
                    // the menu and its slots come with the menu calls only
                    fresh.menu = location.menu;
                    fresh.menu_date_slots = location.menu_date_slots;
                    fresh.menu_time_slots = location.menu_time_slots;
                    // The old object takes the new values and stays the one stored, so references
                    // held elsewhere, such as the current location, remain valid.
                    location.updateWithNewObject(fresh);
                }
                if (location.cart == null) {
                    // Every location comes out of here with a cart.
                    location.cart = new Cart();
                }
                // The cafeteria's list is given the kept objects, so cafeterias and the flat list
                // share the same location objects.
                cafeteria.locations.set(i, location);
                locations.add(location);
            }
            cafeteria.grouped_locations = Location2.getVisibleLocationsFromList(cafeteria.locations);
            // A cafeteria is shown only when it is not hidden and still has visible locations
            // after grouping.
            if (cafeteria.is_hidden == 0 && cafeteria.grouped_locations.size() > 0) {
                grouped.add(cafeteria);
            }
        }
        mediator.setCafeterias(cafeterias);
        mediator.setLocations(locations);
        mediator.setGroupedCafeterias(grouped);
        // Runs after the mediator lists are replaced.
        LocationRepository.refreshLocationIndex();
    }

    /** Whatever loyalty lists the answer holds. */
    static void storeLoyalty(JsonObject a, Intent done) {
        AppMediator mediator = AppMediator.getInstance();
        // Only keys present in the answer are stored; the others keep their earlier lists. The
        // rewards store and its history always arrive together.
        if (a.has("rewards")) {
            mediator.setRewards(list(a, "rewards", Reward.class));
            mediator.setRewardHistory(list(a, "reward_history", Reward.class));
        }
        if (a.has("contests")) {
            mediator.setContests(list(a, "contests", Contest.class));
        }
        if (a.has("challenges")) {
            mediator.setChallenges(list(a, "challenges", Challenge.class));
        }
        if (a.has("punch_cards")) {
            mediator.setPunchCards(list(a, "punch_cards", PunchCard.class));
        }
        if (a.has("points_transactions")) {
            mediator.setPointsTransactions(list(a, "points_transactions", PointsTransaction.class));
        }
    }

    static void putOrderStatus(JsonObject a, Intent done) {
        // These keys are required: getAsString on a missing key fails, so the order answers must
        // always carry them.
        done.putExtra("order_status_stage", a.get("order_status_stage").getAsString());
        done.putExtra("order_status_message", a.get("order_status_message").getAsString());
        done.putExtra("order_status_orderid", a.get("order_status_orderid").getAsInt());
    }

    static <T> List<T> list(JsonObject a, String key, Class<T> type) {
        // A missing key gives gson a null element and a null result, which becomes an empty list,
        // so callers never see null.
        List<T> list = gson.fromJson(a.get(key), TypeToken.getParameterized(ArrayList.class, type).getType());
        return list != null ? list : new ArrayList<T>();
    }

    // endregion

    // region the call mechanism

    /** A new request body, signed with the user's token when someone is signed in. */
    static JsonObject body() {
        JsonObject body = new JsonObject();
        UserProfile user = AppMediator.getInstance().getUser();
        // Signed-out calls send an empty token rather than leaving the key out.
        body.addProperty("token", user != null ? user.getLoginToken() : "");
        return body;
    }

    static JsonObject value(int value) {
        JsonObject body = body();
        body.addProperty("value", value);
        return body;
    }

    /** The location's cart as the server prices it: its choices, tender and order type. */
    static JsonObject cartBody(Location2 location) {
        AppMediator mediator = AppMediator.getInstance();
        // A location without a cart is priced as an empty new Cart.
        Cart cart = location.cart != null ? location.cart : new Cart();
        JsonObject json = new JsonObject();
        com.google.gson.JsonArray items = new com.google.gson.JsonArray();
        for (CartItem item : cart.items) {
            items.add(item.getJson());
        }
        json.add("items", items);
        json.addProperty("target_date", cart.getTargetDate());
        json.addProperty("target_time", cart.getTargetTime());
        json.addProperty("reorderid", cart.reorderid);
        json.addProperty("ct_id2", cart.ct_id2);
        json.addProperty("cash_eq_swipes", cart.cash_eq_swipes);
        json.addProperty("meal_ex_swipes", cart.meal_ex_swipes);
        json.addProperty("pickupspotid", cart.pickupspotid);
        json.addProperty("special_comment", cart.special_comment);
        json.addProperty("promo_code", cart.promo_code);
        json.addProperty("redeem_punchid", cart.redeem_punchid);
        // Checkout choices are serialized as they are, through the shared Gson.
        json.add("checkout_select_choices", gson.toJsonTree(cart.checkout_select_choices));
        JsonObject body = body();
        body.addProperty("locationid", location.locationid);
        body.addProperty("pickup_type", mediator.getPickupType());
        // The tender is chosen per location id through the mediator.
        body.addProperty("tenderid", mediator.getSelectedTenderId(location.locationid));
        body.add("cart", json);
        return body;
    }

    static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Posts the call and, back on the main thread, stores its answer and sends its broadcasts:
     * actions (the call's name when none are given) on success; the call's name, or each action,
     * plus "_FAILED" on failure, with "message", "reason", "status" and "additional_details".
     */
    final void send(final String call, final JsonObject body, final Answer answer, final String... actions) {
        // THREAD_POOL_EXECUTOR runs calls in parallel; AsyncTask's default executor would run them
        // one after another.
        new AsyncTask<Void, Void, JsonObject>() {
            KProgressHUD hud;

            @Override
            protected void onPreExecute() {
                if (context instanceof Activity) {
                    // The HUD is also handed to AppMediator, so code outside this task can reach
                    // it.
                    hud = KProgressHUD.create(context).show();
                    AppMediator.getInstance().setProgressHud(hud);
                }
            }

            @Override
            protected JsonObject doInBackground(Void... params) {
                try {
                    HttpURLConnection http = (HttpURLConnection) new URL(ApiUrls.apiUrl(call)).openConnection();
                    // 15 seconds to connect and 30 seconds to read; a timeout throws and becomes
                    // the NETWORK failure below.
                    http.setConnectTimeout(15000);
                    http.setReadTimeout(30000);
                    http.setDoOutput(true);
                    http.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = http.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Status 400 and above reads the error stream, so the server's JSON error body
                    // with its "status" and "message" is still parsed.
                    try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
                        return JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
                    }
                } catch (Exception ex) {
                    JsonObject failed = new JsonObject();
                    failed.addProperty("status", "error");
                    failed.addProperty("message", "The server could not be reached. Please check your connection and try again.");
                    failed.addProperty("reason", "NETWORK");
                    return failed;
                }
            }

            @Override
            protected void onPostExecute(JsonObject a) {
                if (hud != null) {
                    hud.dismiss();
                }
                // With no actions, the call name is the success broadcast, e.g. "getuser".
                String[] done = actions.length > 0 ? actions : new String[] {call};
                // Only status "ok" counts as success; a missing or other status takes the failure
                // path.
                if ("ok".equals(text(a, "status"))) {
                    Intent intent = new Intent();
                    if (a.has("user")) {
                        // The user is stored before the Answer runs, so stored data and follow-up
                        // calls such as startSession's use the new token.
                        AppMediator.getInstance().setUser(gson.fromJson(a.get("user"), UserProfile.class));
                    }
                    if (answer != null) {
                        answer.store(a, intent);
                    }
                    if (a.has("user")) {
                        // The user-state broadcast comes after the Answer, so its listeners see
                        // the stored data, and before the call's own broadcasts.
                        AppMediator.broadcastUserState();
                    }
                    for (String action : done) {
                        // Each action gets a copy of the extras the Answer put into intent.
                        broadcast(new Intent(intent).setAction(action));
                    }
                    return;
                }
                Utilities.log("ServerApi " + call + " failed: " + text(a, "message"));
                // A toast shows only for calls with a context whose screens do not show the
                // message themselves.
                if (context != null && !SHOWN_BY_CALLER.contains(call)) {
                    Utilities.showErrorToast(text(a, "message"));
                }
                if ("INVALID_TOKEN".equals(text(a, "reason"))) {
                    // A rejected token also sends a separate app-wide broadcast, in addition to
                    // the normal failure broadcasts.
                    broadcast(new Intent("notification_invalid_token"));
                }
                // Failure actions: each given action plus "_FAILED" unless the first one starts
                // with "notification_", otherwise the call name; e.g. getPastOrders fails as
                // "getpastorders_FAILED".
                for (String action : actions.length > 0 && !actions[0].startsWith("notification_") ? actions : new String[] {call}) {
                    broadcast(new Intent(action + "_FAILED").putExtra("message", text(a, "message"))
                            .putExtra("reason", text(a, "reason")).putExtra("status", "error")
                            .putExtra("additional_details", text(a, "additional_details")));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static String text(JsonObject a, String key) {
        JsonElement e = a.get(key);
        // A missing key or a JSON null reads as "", so extras and comparisons never get null.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the stream signals its end, growing the output 8 KB at a time.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // endregion
}
