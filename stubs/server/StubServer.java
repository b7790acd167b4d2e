/*
 * Stand-in for the app's dining backend, which can't be had here. A small HTTP server (the JDK's
 * HttpServer and Gson) bound to the loopback address. It keeps its state in memory, seeded from
 * seed.json, and answers the calls of garteto.ServerApi: POST /api/<call> with a JSON body (the
 * signed-in user's "token" included), answered with {"status":"ok", ...} or
 * {"status":"error","message":...,"reason":...}. GET /pages/<name> serves the legal pages and
 * GET /images/<name> the uploaded profile pictures, GET /verifyemail/<code> the link of the
 * email-verification mail. Menus, carts and orders are in Orders.java.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {

    /** A refused call: its message reaches the app as the _FAILED broadcast's "message" extra. */
    public static class Refusal extends RuntimeException {
        final String reason;
        final String details;
        Refusal(String message) { this(message, "", ""); }
        Refusal(String message, String reason) { this(message, reason, ""); }
        Refusal(String message, String reason, String details) {
            super(message);
            this.reason = reason;
            this.details = details;
        }
    }

    interface Handler { JsonObject handle(JsonObject req, JsonObject user); }

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The whole state, as read from seed.json and changed by the calls. */
    public final JsonObject db;
    /** Mails and text messages the server "sent" (password resets, receipts, phone codes). */
    public final List<String> outbox = new ArrayList<>();
    /** Usage events received through trackappevents. */
    public final JsonArray events = new JsonArray();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, Handler> handlers = new HashMap<>();
    final Map<String, Handler> publicHandlers = new HashMap<>();
    final Orders orders;
    HttpServer http;

    public StubServer() {
        InputStream in = StubServer.class.getResourceAsStream("/server/seed.json");
        db = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        orders = new Orders(this);
        addAccountCalls();
        addContentCalls();
        addLoyaltyCalls();
        orders.addCalls(handlers);
    }

    /** Starts serving on 127.0.0.1 and the given port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The one dispatcher: every request goes through here, one at a time. */
    final synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json";
        int code = 200;
        if (path.startsWith("/api/")) {
            JsonObject answer;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject req = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                req.addProperty("base_url", "http://" + ex.getRequestHeaders().getFirst("Host"));
                answer = call(path.substring(5).toLowerCase(), req);
                answer.addProperty("status", "ok");
            } catch (Refusal r) {
                answer = new JsonObject();
                answer.addProperty("status", "error");
                answer.addProperty("message", r.getMessage());
                answer.addProperty("reason", r.reason);
                answer.addProperty("additional_details", r.details);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = new JsonObject();
                answer.addProperty("status", "error");
                answer.addProperty("message", "The request could not be read.");
                answer.addProperty("reason", "BAD_REQUEST");
            }
            // links to this server's own pages and pictures are kept as {base}/...
            out = answer.toString().replace("{base}", "http://" + ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/pages/")) {
            String name = path.substring(7);
            type = "text/html";
            out = ("<html><body><h1>" + name.toUpperCase() + "</h1><p>The " + name
                    + " page of the campus dining service.</p></body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/verifyemail/") && find(arr(db, "users"), "email_code", path.substring(13)) != null) {
            JsonObject user = find(arr(db, "users"), "email_code", path.substring(13));
            user.addProperty("email_verified", 1);
            user.remove("email_code");
            type = "text/html";
            out = "<html><body><p>Your email address is verified.</p></body></html>".getBytes(StandardCharsets.UTF_8);
        } else if (images.containsKey(path)) {
            type = "image/jpeg";
            out = images.get(path);
        } else {
            code = 404;
            out = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    final JsonObject call(String name, JsonObject req) {
        Handler open = publicHandlers.get(name);
        if (open != null) {
            return open.handle(req, userByToken(str(req, "token")));
        }
        Handler h = handlers.get(name);
        if (h == null) {
            throw new Refusal("Unknown call " + name, "UNKNOWN_CALL");
        }
        JsonObject user = userByToken(str(req, "token"));
        if (user == null) {
            throw new Refusal("Your session has expired. Please sign in again.", "INVALID_TOKEN");
        }
        return h.handle(req, user);
    }

    // region accounts and profile

    final void addAccountCalls() {
        publicHandlers.put("getcampuses", (req, user) -> with("campuses", campusesOut()));
        publicHandlers.put("loginwithemailandpassword", (req, user) -> {
            JsonObject found = find(arr(db, "users"), "email", str(req, "email").trim().toLowerCase());
            if (found == null || !str(found, "password").equals(str(req, "password"))) {
                throw new Refusal("The email or password is incorrect.", "BAD_CREDENTIALS");
            }
            if (num(found, "is_disabled") == 1) {
                throw new Refusal("This account is disabled. Please contact support.", "DISABLED");
            }
            found.addProperty("login_token", UUID.randomUUID().toString());
            return session(found);
        });
        publicHandlers.put("loginwithtoken", (req, user) -> {
            if (user == null) {
                throw new Refusal("Your session has expired. Please sign in again.", "INVALID_TOKEN");
            }
            return session(user);
        });
        publicHandlers.put("resetpassword", (req, user) -> {
            String email = str(req, "email").trim().toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Refusal("Please enter a valid email address.");
            }
            if (find(arr(db, "users"), "email", email) != null) {
                outbox.add("mail to " + email + ": reset your password with code " + UUID.randomUUID().toString().substring(0, 8));
            }
            return new JsonObject();
        });
        publicHandlers.put("trackappevents", (req, user) -> {
            events.addAll(arr(req, "events"));
            return new JsonObject();
        });
        handlers.put("logout", (req, user) -> {
            user.addProperty("login_token", "");
            return new JsonObject();
        });
        handlers.put("logoutanddelete", (req, user) -> {
            arr(db, "users").remove(user);
            return new JsonObject();
        });
        handlers.put("getuser", (req, user) -> with("user", userOut(user)));
        handlers.put("changename", (req, user) -> {
            String first = str(req, "first_name").trim(), last = str(req, "last_name").trim();
            if (first.isEmpty() || last.isEmpty()) {
                throw new Refusal("Please enter your first and last name.");
            }
            user.addProperty("first_name", first);
            user.addProperty("last_name", last);
            return with("user", userOut(user));
        });
        handlers.put("changeemail", (req, user) -> {
            String email = str(req, "email").trim().toLowerCase();
            checkPassword(user, str(req, "password"));
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Refusal("Please enter a valid email address.");
            }
            JsonObject other = find(arr(db, "users"), "email", email);
            if (other != null && other != user) {
                throw new Refusal("This email address is already in use.");
            }
            user.addProperty("email", email);
            return with("user", userOut(user));
        });
        handlers.put("changepassword", (req, user) -> {
            checkPassword(user, str(req, "current_password"));
            String pw = str(req, "new_password");
            if (pw.length() < 8 || !pw.matches(".*\\d.*") || !pw.matches(".*[A-Za-z].*")) {
                throw new Refusal("The new password needs at least 8 characters with letters and numbers.");
            }
            user.addProperty("password", pw);
            return new JsonObject();
        });
        for (String flag : new String[] {"email_receipts", "opt_in_loyalty", "opt_in_marketing"}) {
            handlers.put("change" + flag.replace("_", ""), (req, user) -> {
                user.addProperty(flag, num(req, "value") == 1 ? 1 : 0);
                return with("user", userOut(user));
            });
        }
        handlers.put("changedefaultpaymentmethod", (req, user) -> {
            int slot = num(req, "payment_method_default");
            if (slot != 0 && num(user, "has_creditcard_" + slot) != 1 || slot == 0 && num(user, "has_mealplancard") != 1) {
                throw new Refusal("This payment method is not on your account.");
            }
            user.addProperty("payment_method_default", slot);
            return with("user", userOut(user));
        });
        handlers.put("uploadprofileimage", (req, user) -> {
            String path = "/images/user" + num(user, "userid") + "-" + UUID.randomUUID().toString().substring(0, 6) + ".jpg";
            images.put(path, Base64.getDecoder().decode(str(req, "image")));
            user.addProperty("picture_url", "{base}" + path);
            completeChallenge(user, "ADDPROFILEPIC");
            return with("user", userOut(user));
        });
        handlers.put("registerenterphone", (req, user) -> {
            String phone = str(req, "phone_number").replaceAll("[^0-9]", "");
            if (phone.length() != 10) {
                throw new Refusal("Please enter a 10 digit phone number.");
            }
            String code = String.valueOf(1000 + (int) (Math.random() * 9000));
            user.addProperty("phone_number", phone);
            user.addProperty("phone_verified", 0);
            user.addProperty("phone_code", code);
            outbox.add("text to " + phone + ": your verification code is " + code);
            return with("user", userOut(user));
        });
        handlers.put("registerenterphoneverificationcode", (req, user) -> {
            if (str(user, "phone_code").isEmpty() || !str(user, "phone_code").equals(str(req, "code").trim())) {
                throw new Refusal("The verification code is incorrect.");
            }
            user.addProperty("phone_verified", 1);
            user.remove("phone_code");
            return with("user", userOut(user));
        });
        for (String table : new String[] {"affiliations", "programs_of_study"}) {
            String id = table.equals("affiliations") ? "affiliationid" : "programid";
            handlers.put(table.equals("affiliations") ? "registeraffiliation" : "registerstudyprogram", (req, user) -> {
                if (campusFind(table, user, id, num(req, id)) == null) {
                    throw new Refusal("Please choose one of the listed options.");
                }
                user.addProperty(id, num(req, id));
                return with("user", userOut(user));
            });
        }
        handlers.put("registerresendemailverification", (req, user) -> {
            String code = UUID.randomUUID().toString().substring(0, 8);
            user.addProperty("email_code", code);
            outbox.add("mail to " + str(user, "email") + ": verify your email at " + str(req, "base_url") + "/verifyemail/" + code);
            return new JsonObject();
        });
        handlers.put("addmealplandirectauth", (req, user) -> {
            JsonObject plan = null;
            for (JsonElement e : arr(db, "mealplans")) {
                JsonObject p = e.getAsJsonObject();
                if (num(p, "campusid") == num(user, "campusid") && str(p, "username").equalsIgnoreCase(str(req, "username"))
                        && str(p, "password").equals(str(req, "password"))) {
                    plan = p;
                }
            }
            if (plan == null) {
                throw new Refusal("The meal plan username or password is incorrect.");
            }
            user.add("mealplan_balances", plan.get("balances").deepCopy());
            user.addProperty("has_mealplancard", 1);
            user.addProperty("payment_method_default", 0);
            completeChallenge(user, "ADDPAYMENTMETHOD");
            return with("user", userOut(user));
        });
        handlers.put("applypromoregistration", (req, user) -> {
            String code = str(req, "code").trim().toUpperCase();
            JsonObject promo = campusFind("registration_promos", user, "code", code);
            JsonObject referrer = campusFind("users", user, "referral_code", code);
            if (promo == null && referrer != null && referrer != user) {
                // another user's referral code, taken once per user: the credit its invite text promises, one referral for its owner
                int credit = num(orders.campus(user), "referral_credit");
                promo = new JsonObject();
                promo.addProperty("code", "REFERRAL");
                promo.addProperty("credit", credit);
                promo.addProperty("message", String.format("$%.2f of credit was added to your account.", credit / 100.0));
            }
            if (promo == null || list(user, "promos_used").contains(promo.get("code"))) {
                throw new Refusal("This promo code is not valid.");
            }
            if (str(promo, "code").equals("REFERRAL")) {
                referrer.addProperty("number_of_referrals", num(referrer, "number_of_referrals") + 1);
            }
            list(user, "promos_used").add(promo.get("code"));
            user.addProperty("balance", num(user, "balance") + num(promo, "credit"));
            JsonObject answer = with("user", userOut(user));
            answer.addProperty("promo_message", str(promo, "message"));
            return answer;
        });
    }

    final void checkPassword(JsonObject user, String password) {
        if (!str(user, "password").equals(password)) {
            throw new Refusal("The current password is incorrect.", "BAD_CREDENTIALS");
        }
    }

    /** What a signed-in app needs at once: the user with its token, the campus and the bundle. */
    final JsonObject session(JsonObject user) {
        JsonObject answer = with("user", userOut(user));
        answer.add("campus", campusOut(num(user, "campusid")));
        answer.add("bundle", db.get("bundle").deepCopy());
        answer.add("affiliations", campusList("affiliations", user));
        answer.add("programs_of_study", campusList("programs_of_study", user));
        return answer;
    }

    final JsonArray campusesOut() {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(db, "campuses")) {
            list.add(campusOut(num(e.getAsJsonObject(), "campusid")));
        }
        return list;
    }

    final JsonObject campusOut(int campusid) {
        return find(arr(db, "campuses"), "campusid", campusid).deepCopy();
    }

    /** The user as the app sees it: no password, with the current order and its status. */
    final JsonObject userOut(JsonObject user) {
        JsonObject out = user.deepCopy();
        for (String secret : new String[] {"password", "phone_code", "email_code", "mealplan_balances", "punches", "challenges_completed", "promos_used"}) {
            out.remove(secret);
        }
        JsonArray mine = orders.ordersOf(user);
        int pending = 0;
        for (JsonElement e : mine) {
            pending += num(e.getAsJsonObject(), "iscomplete") == 0 ? 1 : 0;
        }
        out.addProperty("pending_orders_count", pending);
        if (mine.size() > 0) {
            JsonObject last = mine.get(0).getAsJsonObject();
            out.add("last_order", last);
            out.add("last_order_placed", last);
            out.addProperty("last_orderid", num(last, "orderid"));
        }
        return out;
    }

    final JsonObject userByToken(String token) {
        return token.isEmpty() ? null : find(arr(db, "users"), "login_token", token);
    }

    // endregion

    // region inbox, FAQs, receipts

    final void addContentCalls() {
        handlers.put("getinboxmessages", (req, user) -> {
            JsonArray list = new JsonArray();
            JsonArray opened = list(user, "opened");
            JsonArray off = list(user, "unsubscribed");
            for (JsonElement e : arr(db, "messages")) {
                JsonObject m = e.getAsJsonObject();
                int to = num(m, "userid");
                if (num(m, "campusid") == num(user, "campusid") && (to == 0 || to == num(user, "userid")) && !off.contains(m.get("categoryid"))) {
                    JsonObject copy = m.deepCopy();
                    copy.addProperty("is_opened", opened.contains(m.get("inboxid")) ? 1 : 0);
                    list.add(copy);
                }
            }
            return with("messages", list);
        });
        handlers.put("markmessageopened", (req, user) -> {
            if (find(arr(db, "messages"), "inboxid", num(req, "inboxid")) == null) {
                throw new Refusal("This message no longer exists.");
            }
            if (!list(user, "opened").contains(req.get("inboxid"))) {
                list(user, "opened").add(num(req, "inboxid"));
            }
            return new JsonObject();
        });
        handlers.put("getinboxcategories", (req, user) -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : campusList("inbox_categories", user)) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                c.addProperty("unsubscribed", list(user, "unsubscribed").contains(c.get("categoryid")) ? 1 : 0);
                list.add(c);
            }
            return with("categories", list);
        });
        handlers.put("changeinboxcategories", (req, user) -> {
            JsonArray off = new JsonArray();
            for (JsonElement e : arr(req, "categories")) {
                if (num(e.getAsJsonObject(), "unsubscribed") == 1) {
                    off.add(num(e.getAsJsonObject(), "categoryid"));
                }
            }
            user.add("unsubscribed", off);
            return new JsonObject();
        });
        handlers.put("getfaqs", (req, user) -> with("faq_sections", campusList("faqs", user)));
        handlers.put("getpushmessages", (req, user) -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : arr(db, "reminders")) {
                if (num(e.getAsJsonObject(), "userid") == num(user, "userid")) {
                    list.add(e);
                }
            }
            return with("reminders", list);
        });
        handlers.put("emailorderreceipt", (req, user) -> {
            JsonObject order = orders.orderOf(user, num(req, "orderid"));
            outbox.add("mail to " + str(user, "email") + ": receipt for order " + num(order, "orderid")
                    + ", total " + num(order, "total") + " cents");
            return new JsonObject();
        });
    }

    // endregion

    // region rewards, contests, challenges, punch cards, points

    final void addLoyaltyCalls() {
        handlers.put("getrewards", (req, user) -> rewards(user));
        handlers.put("purchasereward", (req, user) -> {
            JsonObject reward = campusFind("rewards", user, "rewardid", num(req, "rewardid"));
            if (reward == null) {
                throw new Refusal("This reward is no longer available.");
            }
            spend(user, num(reward, "points_required"), "Redeemed " + str(reward, "title"));
            user.addProperty("balance", num(user, "balance") + num(reward, "credit"));
            JsonObject kept = reward.deepCopy();
            kept.addProperty("redeemed_datetime", now());
            list(user, "reward_history").add(kept);
            JsonObject answer = rewards(user);
            answer.add("user", userOut(user));
            return answer;
        });
        handlers.put("getcontests", (req, user) -> with("contests", contestsOut(user)));
        handlers.put("submitcontestentry", (req, user) -> {
            JsonObject contest = campusFind("contests", user, "contestid", num(req, "contestid"));
            if (contest == null || num(contest, "is_contest_awarded") == 1) {
                throw new Refusal("This contest has ended.");
            }
            JsonObject entries = contest.getAsJsonObject("entries");
            int total = 0;
            for (String k : entries.keySet()) {
                total += entries.get(k).getAsInt();
            }
            if (total >= num(contest, "max_entries")) {
                throw new Refusal("This contest is full.");
            }
            spend(user, num(contest, "points_per_entry"), "Entry in " + str(contest, "title"));
            String me = String.valueOf(num(user, "userid"));
            entries.addProperty(me, num(entries, me) + 1);
            completeChallenge(user, "CONTESTENTRY");
            JsonObject answer = with("contests", contestsOut(user));
            answer.add("user", userOut(user));
            return answer;
        });
        handlers.put("getchallenges", (req, user) -> with("challenges", challengesOut(user)));
        handlers.put("rateapp", (req, user) -> {
            user.addProperty("rated_app", 1);
            completeChallenge(user, "RATEAPP");
            return with("user", userOut(user));
        });
        handlers.put("getpointstransactions", (req, user) -> with("points_transactions", pointsOut(user)));
        handlers.put("getloyaltydata", (req, user) -> {
            JsonObject answer = rewards(user);
            answer.add("contests", contestsOut(user));
            answer.add("challenges", challengesOut(user));
            answer.add("punch_cards", orders.punchCardsOut(user));
            answer.add("points_transactions", pointsOut(user));
            answer.add("user", userOut(user));
            return answer;
        });
    }

    final JsonObject rewards(JsonObject user) {
        JsonObject answer = with("rewards", campusList("rewards", user));
        answer.add("reward_history", list(user, "reward_history").deepCopy());
        return answer;
    }

    /** Takes points from the user, or refuses when the balance is short. */
    final void spend(JsonObject user, int points, String what) {
        if (num(user, "points") < points) {
            throw new Refusal("You need " + points + " points for this; you have " + num(user, "points") + ".", "INSUFFICIENT_POINTS");
        }
        earn(user, -points, what);
    }

    final void earn(JsonObject user, int points, String what) {
        user.addProperty("points", num(user, "points") + points);
        JsonObject t = new JsonObject();
        t.addProperty("transactionid", arr(db, "points_transactions").size() + 1);
        t.addProperty("userid", num(user, "userid"));
        t.addProperty("points", points);
        t.addProperty("description", what);
        t.addProperty("transaction_datetime", now());
        arr(db, "points_transactions").add(t);
    }

    final JsonArray pointsOut(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(db, "points_transactions")) {
            if (num(e.getAsJsonObject(), "userid") == num(user, "userid")) {
                list.add(e);
            }
        }
        return list;
    }

    final JsonArray contestsOut(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement e : campusList("contests", user)) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            JsonObject entries = (JsonObject) c.remove("entries");
            int total = 0;
            for (String k : entries.keySet()) {
                total += entries.get(k).getAsInt();
            }
            c.addProperty("user_entry_count", num(entries, String.valueOf(num(user, "userid"))));
            c.addProperty("is_contest_full", total >= num(c, "max_entries") || num(c, "is_contest_awarded") == 1 ? 1 : 0);
            c.addProperty("entries_remaining", Math.max(0, num(c, "max_entries") - total));
            list.add(c);
        }
        return list;
    }

    final JsonArray challengesOut(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement e : campusList("challenges", user)) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            JsonObject done = null;
            for (JsonElement d : list(user, "challenges_completed")) {
                if (d.isJsonObject() && str(d.getAsJsonObject(), "key").equals(str(c, "challengekey"))) {
                    done = d.getAsJsonObject();
                } else if (d.isJsonPrimitive() && d.getAsString().equals(str(c, "challengekey"))) {
                    done = new JsonObject();
                }
            }
            c.addProperty("is_completed", done != null ? 1 : 0);
            c.addProperty("is_disabled", 0);
            c.addProperty("completed_datetime", done != null ? str(done, "datetime") : "");
            list.add(c);
        }
        return list;
    }

    final void completeChallenge(JsonObject user, String key) {
        JsonObject challenge = campusFind("challenges", user, "challengekey", key);
        for (JsonElement d : list(user, "challenges_completed")) {
            if (d.isJsonPrimitive() ? d.getAsString().equals(key) : str(d.getAsJsonObject(), "key").equals(key)) {
                return;
            }
        }
        if (challenge != null) {
            JsonObject done = new JsonObject();
            done.addProperty("key", key);
            done.addProperty("datetime", now());
            list(user, "challenges_completed").add(done);
            earn(user, num(challenge, "points"), "Challenge: " + str(challenge, "title"));
        }
    }

    // endregion

    // region JSON helpers

    static JsonObject with(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? 0 : (int) e.getAsDouble();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    /** The user's own list under key, created on first use. */
    static JsonArray list(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    static JsonObject find(JsonArray list, String key, Object value) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (value instanceof Integer ? num(o, key) == (Integer) value && o.has(key) : str(o, key).equalsIgnoreCase(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    final JsonArray campusList(String table, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(db, table)) {
            if (num(e.getAsJsonObject(), "campusid") == num(user, "campusid")) {
                list.add(e.deepCopy());
            }
        }
        return list;
    }

    final JsonObject campusFind(String table, JsonObject user, String key, Object value) {
        JsonObject found = find(arr(db, table), key, value);
        return found != null && num(found, "campusid") == num(user, "campusid") ? found : null;
    }

    static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(STAMP);
    }

    // endregion
}
