/*
 * Part of the stand-in dining backend (see StubServer): locations with their opening state, menus
 * with date and time slots, cart pricing, placing orders, payment stages, order status over time,
 * check-in, ratings and punch cards.
 */
package server;

import static server.StubServer.arr;
import static server.StubServer.find;
import static server.StubServer.list;
import static server.StubServer.now;
import static server.StubServer.num;
import static server.StubServer.str;
import static server.StubServer.with;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import server.StubServer.Handler;
import server.StubServer.Refusal;

final class Orders {
    /**
     * Payment stages in the order processorderstatuscheck walks them. submit starts every order at
     * the first one, and a stage not listed here (such as "failed") gives index -1 and is left as
     * it is.
     */
    static final String[] STAGES = {"verified", "payment_single", "success"};
    final StubServer server;
    /**
     * The server's own database object, not a copy: changes made through it are seen by all later
     * calls.
     */
    final JsonObject db;

    Orders(StubServer server) {
        this.server = server;
        this.db = server.db;
    }

    /**
     * Registers each call under the name the app sends. Each handler gets the request body and the
     * calling user's record, and either returns the answer object or throws a Refusal.
     */
    void addCalls(Map<String, Handler> handlers) {
        // Lists only the cafeterias of the user's campus, with each location replaced by its
        // locationOut form, which carries its opening state.
        handlers.put("getcampuslocations", (req, user) -> {
            JsonArray cafeterias = new JsonArray();
            for (JsonElement e : arr(db, "cafeterias")) {
                JsonObject caf = e.getAsJsonObject();
                if (num(caf, "campusid") == num(user, "campusid")) {
                    // Only the copy gets the new locations array, so the stored cafeteria keeps
                    // its menus and check-in codes.
                    JsonObject out = caf.deepCopy();
                    JsonArray locations = new JsonArray();
                    for (JsonElement l : arr(caf, "locations")) {
                        locations.add(locationOut(l.getAsJsonObject(), user));
                    }
                    out.add("locations", locations);
                    cafeterias.add(out);
                }
            }
            return with("cafeterias", cafeterias);
        });
        // location() refuses a location of another campus before anything is read.
        handlers.put("getmenu", (req, user) -> {
            JsonObject loc = location(req, user);
            // Copied because the loop below adds cals_display to every item, and that field must
            // not be stored in db.
            JsonObject menu = loc.getAsJsonObject("menu").deepCopy();
            menu.addProperty("locationid", num(loc, "locationid"));
            for (JsonElement s : arr(menu, "sections")) {
                for (JsonElement i : arr(s.getAsJsonObject(), "items")) {
                    i.getAsJsonObject().addProperty("cals_display", num(i.getAsJsonObject(), "nutrition_calories"));
                }
            }
            JsonArray tenders = new JsonArray();
            for (JsonElement t : arr(campus(user), "tenders")) {
                // A tender whose locationid is 0 is offered at every location; any other tender is
                // offered only at its own location.
                int at = num(t.getAsJsonObject(), "locationid");
                if (at == 0 || at == num(loc, "locationid")) {
                    tenders.add(t);
                }
            }
            menu.add("tenders", tenders);
            JsonObject answer = with("menu", menu);
            answer.add("menu_date_slots", dateSlots(loc, user));
            // timeSlots treats an empty target_date as today.
            answer.add("menu_time_slots", timeSlots(loc, user, str(req, "target_date")));
            answer.addProperty("asap_min", num(loc, "asap_min"));
            answer.addProperty("asap_max", num(loc, "asap_max"));
            return answer;
        });
        handlers.put("calculatecart", (req, user) -> {
            // Refuses a new cart while any of the user's orders has a payment stage other than
            // success or failed, and passes that order's id along. ordersOf marks a placed order
            // successful once more than 10 seconds have passed, so the block lasts about 10
            // seconds after submit.
            for (JsonElement e : ordersOf(user)) {
                JsonObject o = e.getAsJsonObject();
                if (!str(o, "payment_stage").equals("success") && !str(o, "payment_stage").equals("failed")) {
                    throw new Refusal("Your previous payment is still processing.", "INPROGRESS", String.valueOf(num(o, "orderid")));
                }
            }
            JsonObject loc = location(req, user);
            // Prices without an items array, so no sold lines are built here.
            JsonObject answer = with("cart", price(req, user, loc, null));
            JsonObject cart = req.getAsJsonObject("cart");
            ZonedDateTime local = ZonedDateTime.now(zone(user));
            String date = str(cart, "target_date");
            // A target date before the campus's today is answered with today in
            // target_date_server. The date is then cleared, so the time check below treats the
            // order as today's.
            if (!date.isEmpty() && LocalDate.parse(date).isBefore(local.toLocalDate())) {
                answer.addProperty("target_date_server", local.toLocalDate().toString());
                date = "";
            }
            String time = str(cart, "target_time");
            // For an order for today whose target_time is earlier than now plus asap_min, the
            // first slot of today is suggested. At 12:00 with asap_min 20, a target of 12:10:00 is
            // too early, and timeSlots gives 12:30:00 first (the first quarter hour not before
            // 12:20) when the takeout hours allow it.
            if (!time.isEmpty() && (date.isEmpty() || date.equals(local.toLocalDate().toString()))
                    && LocalTime.parse(time).isBefore(local.toLocalTime().plusMinutes(num(loc, "asap_min")))) {
                JsonArray slots = timeSlots(loc, user, "");
                if (slots.size() > 0) {
                    answer.addProperty("target_time_server", str(slots.get(0).getAsJsonObject(), "time_local"));
                }
            }
            return answer;
        });
        handlers.put("validatepromocodeonetime", (req, user) -> {
            // promo() gives null for an unknown or blank code, and for a one-time code the user
            // has already used.
            JsonObject promo = promo(user, str(req, "promo_code"));
            if (promo == null) {
                throw new Refusal("This promo code is not valid.");
            }
            // Amounts are in cents: a min_subtotal of 1000 is shown as $10.00.
            if (num(req, "subtotal") < num(promo, "min_subtotal")) {
                throw new Refusal(String.format("This promo needs a subtotal of at least $%.2f.", num(promo, "min_subtotal") / 100.0));
            }
            return new JsonObject();
        });
        handlers.put("submitorder", this::submit);
        handlers.put("processorderstatuscheck", (req, user) -> {
            // orderOf returns the stored order, so the stage change below is kept.
            JsonObject order = orderOf(user, num(req, "orderid"));
            int stage = java.util.Arrays.asList(STAGES).indexOf(str(order, "payment_stage"));
            // Moves one step per call: verified, then payment_single, then success. success stays
            // where it is, and -1 (a stage not in STAGES) fails the first test.
            if (stage >= 0 && stage < STAGES.length - 1) {
                order.addProperty("payment_stage", STAGES[stage + 1]);
            }
            return staged(user, order);
        });
        handlers.put("checkinorder", (req, user) -> {
            JsonObject order = orderOf(user, num(req, "orderid"));
            // Looked up among all cafeterias by the order's locationid.
            JsonObject loc = find(allLocations(), "locationid", num(order, "locationid"));
            if (num(order, "iscomplete") == 1) {
                throw new Refusal("This order is already complete.");
            }
            // An empty code skips the code check; any other code must equal the location's
            // checkin_code.
            if (!str(req, "code").isEmpty() && !str(req, "code").equals(str(loc, "checkin_code"))) {
                throw new Refusal("This code does not belong to the pick-up area of your order.");
            }
            // started_at restarts the status clock from the check-in, so ordersOf counts the
            // takeout status again from 0 (received) instead of holding it at the check-in status
            // 4.
            if (num(order, "requires_checkin") == 1) {
                order.addProperty("requires_checkin", 0);
                order.addProperty("started_at", System.currentTimeMillis());
            }
            return with("user", server.userOut(user));
        });
        // ordersOf also moves statuses and payment stages on, so this call changes stored orders.
        handlers.put("getpastorders", (req, user) -> with("orders", ordersOf(user)));
        handlers.put("rateorder", (req, user) -> {
            JsonObject order = orderOf(user, num(req, "orderid"));
            // Bonus points are given only the first time an order is rated; rating it again only
            // overwrites the values.
            if (str(order, "rating_datetime").isEmpty()) {
                server.earn(user, num(user, "points_rateorder_bonus"), "Rated order " + num(order, "orderid"));
            }
            for (String k : new String[] {"rating_service", "rating_food", "rating_service_feedback", "rating_food_feedback"}) {
                // A key missing from the request is stored as JSON null, because Gson's add turns
                // a null value into JsonNull.
                order.add(k, req.get(k));
            }
            order.addProperty("rating_datetime", now());
            JsonObject answer = with("user", server.userOut(user));
            // A copy, so the answer does not share the stored order.
            answer.add("order", order.deepCopy());
            return answer;
        });
    }

    // region locations, menus, slots

    final JsonObject campus(JsonObject user) {
        return find(arr(db, "campuses"), "campusid", num(user, "campusid"));
    }

    final ZoneId zone(JsonObject user) {
        // Every "now" in this class is taken in this zone. ZoneId.of throws a DateTimeException
        // for a timezone string it does not know.
        return ZoneId.of(str(campus(user), "timezone"));
    }

    final JsonArray allLocations() {
        // Gathers every location of every campus. addAll puts in the stored objects themselves,
        // not copies, so a change to a location found here changes db.
        JsonArray all = new JsonArray();
        for (JsonElement e : arr(db, "cafeterias")) {
            all.addAll(arr(e.getAsJsonObject(), "locations"));
        }
        return all;
    }

    final JsonObject location(JsonObject req, JsonObject user) {
        // Refuses an unknown locationid, or one whose cafeteria belongs to another campus. The
        // stored location is returned, not a copy.
        JsonObject loc = find(allLocations(), "locationid", num(req, "locationid"));
        JsonObject caf = loc == null ? null : find(arr(db, "cafeterias"), "cafeteriaid", num(loc, "cafeteriaid"));
        if (caf == null || num(caf, "campusid") != num(user, "campusid")) {
            throw new Refusal("This location is not on your campus.");
        }
        return loc;
    }

    /** A location without its menu, with its opening state worked out for the campus's time now. */
    final JsonObject locationOut(JsonObject loc, JsonObject user) {
        JsonObject out = loc.deepCopy();
        // Menu and check-in code are taken off the copy only; the stored location keeps both.
        out.remove("menu");
        out.remove("checkin_code");
        LocalTime time = ZonedDateTime.now(zone(user)).toLocalTime();
        for (String mode : new String[] {"takeout", "delivery"}) {
            String open = str(loc, mode + "_open_time"), close = str(loc, mode + "_close_time");
            // hours is 0 when no hours are set (both 00:00:00) or before opening, -1 after
            // closing, and 1 in between, with both ends included. With hours 08:00:00 to 20:00:00,
            // 20:00 gives 1 and 20:01 gives -1.
            int hours = open.equals("00:00:00") && close.equals("00:00:00") ? 0
                    : time.isBefore(LocalTime.parse(open)) ? 0 : time.isAfter(LocalTime.parse(close)) ? -1 : 1;
            // A mode is open for ordering only within its hours, with the mode switched on, set
            // online by hand, and ordering not disabled.
            boolean on = hours == 1 && num(loc, mode) == 1 && num(loc, mode + "_manual_online") == 1 && num(loc, "is_ordering_disabled") == 0;
            out.addProperty(mode + "_status_hours", hours);
            // Echoes allow_scheduling_orders; submit reads it to let a later-day order through
            // while the location is closed.
            out.addProperty(mode + "_status_checkin", num(loc, "allow_scheduling_orders"));
            out.addProperty("is_currently_" + mode + "_open", on ? 1 : 0);
        }
        return out;
    }

    final JsonArray dateSlots(JsonObject loc, JsonObject user) {
        JsonArray slots = new JsonArray();
        LocalDate today = ZonedDateTime.now(zone(user)).toLocalDate();
        // Gives today and, when scheduling is allowed, scheduling_orders_days_ahead days after it.
        // Two days ahead gives three slots: TODAY, TOMORROW, and one shown as upper-case weekday,
        // month and day.
        int days = num(loc, "allow_scheduling_orders") == 1 ? num(loc, "scheduling_orders_days_ahead") : 0;
        for (int d = 0; d <= days; d++) {
            LocalDate date = today.plusDays(d);
            JsonObject slot = new JsonObject();
            slot.addProperty("date_local", date.toString());
            // The pattern is formatted in the device's default locale.
            slot.addProperty("date_display", d == 0 ? "TODAY" : d == 1 ? "TOMORROW" : date.format(DateTimeFormatter.ofPattern("EEE MMM d")).toUpperCase());
            // The app takes a slot whose UTC date is its own UTC today for today: the slot's day at this moment, in UTC.
            slot.addProperty("date_utc", ZonedDateTime.now(ZoneOffset.UTC).plusDays(d).format(StubServer.STAMP));
            slots.add(slot);
        }
        return slots;
    }

    /** Quarter-hour pick-up times within the takeout hours; today's start after the preparation time. */
    final JsonArray timeSlots(JsonObject loc, JsonObject user, String date) {
        JsonArray slots = new JsonArray();
        ZonedDateTime local = ZonedDateTime.now(zone(user));
        String open = str(loc, "takeout_open_time"), close = str(loc, "takeout_close_time");
        // No takeout hours set means no slots at all.
        if (open.equals("00:00:00") && close.equals("00:00:00")) {
            return slots;
        }
        boolean today = date.isEmpty() || date.equals(local.toLocalDate().toString());
        // Today's slots start asap_min minutes from now; other days start at midnight, so only the
        // takeout hours limit them.
        LocalTime earliest = today ? local.toLocalTime().plusMinutes(num(loc, "asap_min")) : LocalTime.MIN;
        // When adding asap_min runs past midnight, the time wraps and falls before now, so no
        // slots are left today. At 23:50 with asap_min 15, earliest is 00:05.
        if (today && earliest.isBefore(local.toLocalTime())) {
            return slots;
        }
        // Checks the 96 quarter hours of the day against open, close (both inclusive) and
        // earliest. On another day, hours of 08:10:00 to 09:00:00 give 08:15:00, 08:30:00,
        // 08:45:00 and 09:00:00.
        for (int m = 0; m < 24 * 60; m += 15) {
            LocalTime t = LocalTime.of(m / 60, m % 60);
            if (!t.isBefore(LocalTime.parse(open)) && !t.isAfter(LocalTime.parse(close)) && !t.isBefore(earliest)) {
                JsonObject slot = new JsonObject();
                // LocalTime prints "HH:mm" when the seconds are zero, so appending ":00" gives the
                // "HH:mm:ss" form.
                slot.addProperty("time_local", t + ":00");
                slot.addProperty("is_available", 1);
                slots.add(slot);
            }
        }
        return slots;
    }

    // endregion

    // region pricing

    final JsonObject promo(JsonObject user, String code) {
        // Looked up trimmed and upper-cased. Because && binds tighter than ||, the last two tests
        // together refuse only a one-time code the user has already used.
        JsonObject promo = server.campusFind("promos", user, "code", code.trim().toUpperCase());
        if (promo == null || code.trim().isEmpty()
                || num(promo, "one_time") == 1 && list(user, "promos_used").contains(promo.get("code"))) {
            return null;
        }
        return promo;
    }

    static JsonObject item(JsonObject menu, long itemid) {
        // A match in a deleted section is passed over and the search goes on in later sections;
        // the result is null when no section has the item.
        for (JsonElement s : arr(menu, "sections")) {
            JsonObject found = find(arr(s.getAsJsonObject(), "items"), "itemid", (int) itemid);
            if (found != null && num(s.getAsJsonObject(), "is_deleted") == 0) {
                return found;
            }
        }
        return null;
    }

    /**
     * Price of one cart item from the menu: its base price, each chosen value's price, combo choices
     * priced like items from the value's price, and the overage for values beyond list_free. Options
     * are checked against minimum and maximum; deleted, hidden and sold-out choices are refused.
     * The sold lines go to out (when given): a combo's choices are lines of their own whose
     * combo_itemid is the combo line's orderitemid.
     */
    final int itemPrice(JsonObject menu, JsonObject line, JsonObject item, int base, JsonArray out, int parent) {
        // This refusal comes before the item's own line is added to out.
        if (item == null || num(item, "is_deleted") == 1 || num(item, "is_hidden") == 1 || num(item, "mobile_stock_available") == 0) {
            throw new Refusal((item == null ? "An item" : str(item, "name")) + " is no longer available.");
        }
        JsonObject sold = new JsonObject();
        // Lines are numbered by their position in out, from 1, counting this line once it is
        // added; the number is 0 when out is null. Because the line is added before its options
        // are walked, combo choices get later numbers: the first cart line is 1, a combo choice
        // inside it is 2 with combo_itemid 1, and the next cart line is 3.
        sold.addProperty("orderitemid", out == null ? 0 : out.size() + 1);
        sold.addProperty("itemid", num(item, "itemid"));
        sold.addProperty("combo_itemid", parent);
        sold.addProperty("name", str(item, "name"));
        JsonArray options = new JsonArray();
        sold.add("options", options);
        if (out != null) {
            out.add(sold);
        }
        int overage = 0, values = 0, combos = 0;
        for (JsonElement o : arr(item, "options")) {
            JsonObject option = o.getAsJsonObject();
            // The cart line's chosen values for this option, matched by optionid.
            JsonArray chosen = arr(find(arr(line, "options"), "optionid", num(option, "optionid")), "values");
            int n = chosen.size();
            // A deleted or hidden option is skipped whole: it gets no minimum or maximum check, no
            // price and no sold option.
            if (num(option, "is_deleted") == 1 || num(option, "is_hidden") == 1) {
                continue;
            }
            // A maximum of 0 means no upper limit. With minimum 1 and maximum 2, three choices are
            // refused with "choose at most 2 for" followed by the option's name.
            if (n < num(option, "minimum") || num(option, "maximum") > 0 && n > num(option, "maximum")) {
                throw new Refusal(str(item, "name") + ": choose " + (n < num(option, "minimum") ? "at least " + num(option, "minimum")
                        : "at most " + num(option, "maximum")) + " for " + str(option, "name") + ".");
            }
            // Each value beyond list_free costs list_price_overage: with list_free 2, four values
            // chosen and an overage of 50, this adds 100.
            overage += Math.max(0, n - num(option, "list_free")) * num(option, "list_price_overage");
            JsonArray soldValues = new JsonArray();
            for (JsonElement v : chosen) {
                JsonObject want = v.getAsJsonObject();
                JsonObject value = find(arr(option, "values"), "valueid", num(want, "valueid"));
                if (value == null || num(value, "is_deleted") == 1 || num(value, "is_hidden") == 1 || num(value, "mobile_stock_available") == 0) {
                    throw new Refusal(str(item, "name") + ": " + (value == null ? "a choice" : str(value, "name")) + " is not available.");
                }
                JsonObject soldValue = new JsonObject();
                soldValue.addProperty("valueid", num(value, "valueid"));
                soldValue.addProperty("name", str(value, "name"));
                soldValue.addProperty("combo_itemid", num(value, "combo_itemid"));
                // A combo value is priced as an item of its own, with the value's price as that
                // item's base and the nested cart line taken from combo_cart_order_item. Its lines
                // go to out with this line's orderitemid as their combo_itemid, and its price is
                // counted in combos, not in values.
                if (num(value, "combo_itemid") > 0) {
                    combos += itemPrice(menu, want.getAsJsonObject("combo_cart_order_item"), item(menu, num(value, "combo_itemid")),
                            num(value, "price"), out, num(sold, "orderitemid"));
                } else {
                    soldValue.addProperty("price", num(value, "price"));
                    values += num(value, "price");
                }
                soldValues.add(soldValue);
            }
            JsonObject soldOption = new JsonObject();
            soldOption.addProperty("optionid", num(option, "optionid"));
            soldOption.add("values", soldValues);
            options.add(soldOption);
        }
        // price_base holds only the base and the overage; value and combo prices are in the
        // returned total but not here.
        sold.addProperty("price_base", base + overage);
        // With base 500, overage 100, values 75 and a combo worth 300, the line costs 975.
        return base + overage + values + combos;
    }

    /**
     * Prices the request's cart at the location: subtotal from the menu, meal plan discount, promo,
     * punch card reward, tax, service and delivery fees, account credit, the tender split and the
     * points to earn. Fills items (when given) with what was sold.
     */
    final JsonObject price(JsonObject req, JsonObject user, JsonObject loc, JsonArray items) {
        JsonObject cart = req.getAsJsonObject("cart");
        JsonObject menu = loc.getAsJsonObject("menu");
        JsonObject campus = campus(user);
        int subtotal = 0, pointsItems = 0;
        // Each cart line counts once; no quantity is read.
        for (JsonElement e : arr(cart, "items")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject item = item(menu, line.get("itemid").getAsLong());
            subtotal += itemPrice(menu, line, item, num(item, "price_base"), items, 0);
            pointsItems += num(item, "point_bonus");
        }
        boolean delivery = num(req, "pickup_type") == 1;
        // The tender is looked up only when the default payment is the meal plan (slot 0) and the
        // user has a meal plan card.
        JsonObject tender = num(user, "payment_method_default") == 0 && num(user, "has_mealplancard") == 1
                ? find(arr(campus, "tenders"), "ct_id", num(req, "tenderid")) : null;
        // The discount is an integer percent, rounded down: 10% of 1099 is 109.
        int discount = subtotal * num(tender, "discount_percent") / 100;
        JsonObject promo = promo(user, str(cart, "promo_code"));
        // Zero below min_subtotal. Otherwise it is amount_off plus percent_off of the discounted
        // subtotal, capped at that subtotal: 2000 with no discount, 300 off and 10% gives 500.
        int promoCredit = promo == null || subtotal < num(promo, "min_subtotal") ? 0
                : Math.min(subtotal - discount, num(promo, "amount_off") + (subtotal - discount) * num(promo, "percent_off") / 100);
        // The punch card comes from punchCardsOut, so its reward count reflects the user's punches
        // now.
        JsonObject punch = num(cart, "redeem_punchid") == 0 ? null : find(punchCardsOut(user), "punchid", num(cart, "redeem_punchid"));
        // Given only when the card has at least one reward, and capped at what the discount and
        // the promo leave.
        int punchCredit = punch == null || num(punch, "number_of_rewards_available") == 0 ? 0
                : Math.min(subtotal - discount - promoCredit, num(punch, "reward_value"));
        int taxable = subtotal - discount - promoCredit - punchCredit;
        // tax_rate is a percent: 8.25 becomes 0.0825.
        double rate = loc.get("tax_rate").getAsDouble() / 100;
        int fee = num(loc, "servicefee") + (delivery ? num(loc, "delivery_fee") : 0);
        // Tax is rounded separately on goods and on fees. A taxable 1000 at 8.25% gives 83 (82.5
        // rounds up), and a fee of 100 gives 8, so 1191 is owed.
        int owed = taxable + (int) Math.round(taxable * rate) + fee + (int) Math.round(fee * rate);
        // The account balance pays first, up to the whole amount; grand is what remains.
        int credit = Math.min(num(user, "balance"), owed);
        int grand = owed - credit;
        // The larger swipe count is used, capped by cash_eq_max_swipes when that is set. Two
        // swipes worth 600 each cover at most 1200, so a grand total of 1191 is swiped in full.
        int swipes = Math.max(num(cart, "cash_eq_swipes"), num(cart, "meal_ex_swipes"));
        if (num(tender, "cash_eq_max_swipes") > 0) {
            swipes = Math.min(swipes, num(tender, "cash_eq_max_swipes"));
        }
        int swiped = Math.min(grand, swipes * num(tender, "cash_eq_value"));

        JsonObject out = new JsonObject();
        out.addProperty("subtotal", subtotal);
        out.addProperty("subtotal_tax", (int) Math.round(taxable * rate));
        out.addProperty("servicefee", fee);
        out.addProperty("servicefee_tax", (int) Math.round(fee * rate));
        out.addProperty("mealplan_discount", discount);
        out.addProperty("promo_credit_total", promoCredit);
        out.addProperty("punchcard_credit_total", punchCredit);
        out.addProperty("campaign_credit_total", 0);
        out.addProperty("credit_total", credit);
        out.addProperty("grand_total", grand);
        out.addProperty("cash_eq_total", num(cart, "cash_eq_swipes") > 0 ? swiped : 0);
        out.addProperty("meal_ex_total", num(cart, "meal_ex_swipes") > 0 ? swiped : 0);
        // Whatever the swipes leave goes to the second tender. This is reported only when
        // something was swiped and ct_id2 is set.
        out.addProperty("tender2_subtotal", swiped > 0 && num(cart, "ct_id2") != 0 ? grand - swiped : 0);
        out.addProperty("code_description", promo == null ? "" : str(promo, "description"));
        out.addProperty("campaign_title", "");
        out.addProperty("campaign_description", "");
        out.addProperty("banner_message", "");
        // Both pick-up bounds are at least 1 minute, and delivery adds delivery_minutes to both:
        // asap 10 to 20 with 15 delivery minutes gives 25 and 35.
        int asapMin = Math.max(num(loc, "asap_min"), 1) + (delivery ? num(loc, "delivery_minutes") : 0);
        out.addProperty("pickup_time_min", asapMin);
        out.addProperty("pickup_time_max", Math.max(num(loc, "asap_max"), 1) + asapMin - Math.max(num(loc, "asap_min"), 1));

        // Points are given only with loyalty on: whole dollars times points_per_dollar. So 1999
        // cents at 2 per dollar give 38, and a multiplier_promo of 50 adds 19.
        int perDollar = num(campus, "loyalty_enabled") > 0 ? num(campus, "points_per_dollar") : 0;
        int base = subtotal / 100 * perDollar;
        int multiplier = promo == null ? 0 : num(promo, "multiplier_promo");
        // The location, tender, item and reorder bonuses are also given only with loyalty on.
        int bonusLocation = perDollar > 0 ? num(loc, "point_bonus") : 0;
        int bonusTender = perDollar > 0 ? num(tender, "point_bonus") : 0;
        int bonusItems = perDollar > 0 ? pointsItems : 0;
        out.addProperty("points_base_order", base);
        out.addProperty("points_base_order_per_dollar", perDollar);
        out.addProperty("points_bonus_location", bonusLocation);
        out.addProperty("points_bonus_tender", bonusTender);
        out.addProperty("multiplier_promo", multiplier);
        out.addProperty("points_multiplier_promo", base * multiplier / 100);
        out.addProperty("points_bonus_promo", 0);
        out.addProperty("points_bonus_items", bonusItems);
        out.addProperty("points_bonus_values", 0);
        out.addProperty("points_bonus_reorder", num(cart, "reorderid") > 0 && perDollar > 0 ? num(user, "points_reorder_bonus") : 0);
        out.addProperty("points_bonus_consecutivedays", 0);
        out.addProperty("points_total", base + base * multiplier / 100 + bonusLocation + bonusTender + bonusItems
                + out.get("points_bonus_reorder").getAsInt());

        JsonArray earning = new JsonArray(), redeemable = new JsonArray();
        for (JsonElement e : punchCardsOut(user)) {
            JsonObject card = e.getAsJsonObject();
            // Every card valid at this location earns one punch for this cart. Any card with a
            // reward is offered for redemption, wherever it earns.
            if (arr(card, "locationids").contains(loc.get("locationid"))) {
                card.addProperty("cart_number_of_punches_earned", 1);
                earning.add(card);
            }
            if (num(card, "number_of_rewards_available") > 0) {
                redeemable.add(card);
            }
        }
        out.add("punch_cards_earning", earning);
        out.add("punch_cards_redeemable", redeemable);
        if (punch != null) {
            // Included so that submit can take away the redeemed card's punches.
            out.add("redeem_punch_card", punch);
        }
        out.addProperty("upsell_itemid", 0);
        out.addProperty("upsell_message", "");
        return out;
    }

    // endregion

    // region orders

    /** Places the order: prices it again, takes the payment from the balances, records it. */
    final JsonObject submit(JsonObject req, JsonObject user) {
        JsonObject loc = location(req, user);
        JsonObject cart = req.getAsJsonObject("cart");
        boolean delivery = num(req, "pickup_type") == 1;
        // The opening state at the campus's current time.
        JsonObject state = locationOut(loc, user);
        // Any target date other than today marks a later-day order.
        boolean later = !str(cart, "target_date").isEmpty() && !str(cart, "target_date").equals(ZonedDateTime.now(zone(user)).toLocalDate().toString());
        String mode = delivery ? "delivery" : "takeout";
        // A closed mode is refused, except for a later-day order at a location that allows
        // scheduling. This check comes before the empty-cart check.
        if (num(state, "is_currently_" + mode + "_open") == 0 && !(later && num(state, mode + "_status_checkin") == 1)) {
            throw new Refusal(str(loc, "name") + " is not taking " + (delivery ? "delivery" : "pick-up") + " orders now.", "CLOSED");
        }
        if (arr(cart, "items").size() == 0) {
            throw new Refusal("Your cart is empty.", "EMPTY");
        }
        // These maps are created before pricing and charging read and change them.
        for (String key : new String[] {"mealplan_balances", "punches"}) {
            if (!user.has(key)) {
                user.add(key, new JsonObject());
            }
        }
        JsonArray items = new JsonArray();
        // The cart is priced again here from the menu, and items is filled with the sold lines.
        JsonObject totals = price(req, user, loc, items);
        int slot = num(user, "payment_method_default");
        int grand = num(totals, "grand_total"), swiped = num(totals, "cash_eq_total") + num(totals, "meal_ex_total");
        JsonObject balances = user.getAsJsonObject("mealplan_balances");
        String tenderId = String.valueOf(num(req, "tenderid"));
        int mealplan = 0, card = 0;
        // Slot 0 is the meal plan. A tender with a swipe_type pays only the swiped amount, and the
        // rest goes to the second tender when ct_id2 is set, otherwise to the card. Any other
        // tender pays the whole grand total.
        if (slot == 0) {
            JsonObject tender = find(arr(campus(user), "tenders"), "ct_id", num(req, "tenderid"));
            if (tender == null || num(user, "has_mealplancard") == 0) {
                throw new Refusal("Please choose a payment method.", "NO_PAYMENT");
            }
            boolean swipeTender = !str(tender, "swipe_type").isEmpty();
            mealplan = swipeTender ? swiped : grand;
            int rest = swipeTender ? grand - swiped : 0;
            int second = num(cart, "ct_id2");
            if (rest > 0 && second > 0) {
                // The second tender is charged before the main one.
                charge(balances, String.valueOf(second), rest, find(arr(campus(user), "tenders"), "ct_id", second));
            } else if (rest > 0) {
                card = rest;
            }
            charge(balances, tenderId, mealplan, tender);
        } else if (num(user, "has_creditcard_" + slot) == 1) {
            card = grand;
        } else if (grand > 0) {
            throw new Refusal("Please add a payment method.", "NO_PAYMENT");
        }

        JsonObject order = new JsonObject();
        // One more than the largest stored id, or 1 when no order exists.
        int orderid = 1;
        for (JsonElement e : arr(db, "orders")) {
            orderid = Math.max(orderid, num(e.getAsJsonObject(), "orderid") + 1);
        }
        String stamp = now();
        order.addProperty("orderid", orderid);
        order.addProperty("userid", num(user, "userid"));
        order.addProperty("campusid", num(user, "campusid"));
        order.addProperty("cafeteriaid", num(loc, "cafeteriaid"));
        order.addProperty("locationid", num(loc, "locationid"));
        order.addProperty("retrieval_type", delivery ? 1 : 0);
        // Found by searching the JSON text of the location's features for CHECKIN_REQUIRED.
        order.addProperty("requires_checkin", ((JsonElement) arr(loc, "features")).toString().contains("CHECKIN_REQUIRED") ? 1 : 0);
        order.addProperty("asap", str(cart, "target_time").isEmpty() ? 1 : 0);
        order.addProperty("future_day", later ? 1 : 0);
        order.addProperty("iscomplete", 0);
        order.addProperty("isrefunded", 0);
        order.addProperty("payment_stage", STAGES[0]);
        order.addProperty("placed_at", System.currentTimeMillis());
        order.addProperty("order_datetime", stamp);
        // A scheduled order is due at its date (today if none is set) and time (12:00:00 if only a
        // date is set) in the campus zone, converted to UTC. An ASAP order is due pickup_time_max
        // minutes from now.
        String when = later || !str(cart, "target_time").isEmpty()
                ? ZonedDateTime.of(LocalDate.parse(str(cart, "target_date").isEmpty() ? ZonedDateTime.now(zone(user)).toLocalDate().toString() : str(cart, "target_date")),
                        LocalTime.parse(str(cart, "target_time").isEmpty() ? "12:00:00" : str(cart, "target_time")), zone(user))
                        .withZoneSameInstant(ZoneOffset.UTC).format(StubServer.STAMP)
                : ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(num(totals, "pickup_time_max")).format(StubServer.STAMP);
        order.addProperty("preferred_datetime", when);
        order.addProperty("pickup_datetime", "");
        order.addProperty("complete_datetime", "");
        order.addProperty("rating_datetime", "");
        order.addProperty("refunded_datetime", "");
        order.addProperty("refunded_text", "");
        order.addProperty("special_comment", str(cart, "special_comment"));
        StringBuilder choices = new StringBuilder();
        for (JsonElement c : arr(cart, "checkout_select_choices")) {
            // The chosen names are joined with "|", as in "A|B".
            choices.append(choices.length() > 0 ? "|" : "").append(str(c.getAsJsonObject(), "name"));
        }
        order.addProperty("special_comment_choices", choices.toString());
        order.addProperty("pickupspotid", num(cart, "pickupspotid"));
        JsonObject spot = find(arr(loc, "pickup_spots"), "pickupspotid", num(cart, "pickupspotid"));
        order.addProperty("pickupspot_name", str(spot, "name"));
        order.addProperty("barcode_token", "ORD-" + orderid);
        order.addProperty("pos_ticket_number_string", "");
        order.addProperty("kitchen_adjustment_minutes", 0);
        order.addProperty("location_subtotal", num(totals, "subtotal"));
        order.addProperty("location_subtotal_tax", num(totals, "subtotal_tax"));
        // Pick-up orders put the service fee and its tax here. Delivery orders put only the
        // location's service fee here, and the delivery fee and the tax on both fees in the fields
        // below.
        order.addProperty("hangry_takeout_fee", delivery ? num(loc, "servicefee") : num(totals, "servicefee"));
        order.addProperty("hangry_takeout_tax", delivery ? 0 : num(totals, "servicefee_tax"));
        order.addProperty("location_delivery_fee", delivery ? num(loc, "delivery_fee") : 0);
        order.addProperty("location_delivery_tax", delivery ? num(totals, "servicefee_tax") : 0);
        // Adds the credits and the discount back to the grand total, so total is what was due
        // before they were applied.
        order.addProperty("total", grand + num(totals, "credit_total") + num(totals, "promo_credit_total") + num(totals, "mealplan_discount")
                + num(totals, "punchcard_credit_total"));
        order.addProperty("mealplan_discount_amount", num(totals, "mealplan_discount"));
        order.addProperty("account_credit_total", num(totals, "credit_total"));
        order.addProperty("promo_credit_total", num(totals, "promo_credit_total"));
        order.addProperty("campaign_credit_total", 0);
        order.addProperty("punchcard_credit_total", num(totals, "punchcard_credit_total"));
        order.addProperty("creditcard_total", card);
        order.addProperty("creditcard_type", slot > 0 ? str(user, "creditcard_" + slot + "_type") : "");
        order.addProperty("creditcard_last4", slot > 0 ? str(user, "creditcard_" + slot + "_last4") : "");
        order.addProperty("mealplan_total", mealplan);
        order.addProperty("mealplan_casheq_total", num(totals, "cash_eq_total"));
        order.addProperty("mealplan_mealex_total", num(totals, "meal_ex_total"));
        order.addProperty("mealplan_casheq_count", num(cart, "cash_eq_swipes"));
        order.addProperty("mealplan_mealex_count", num(cart, "meal_ex_swipes"));
        order.addProperty("campus_tenderid", slot == 0 ? num(req, "tenderid") : 0);
        order.addProperty("secondary_tenderid", num(cart, "ct_id2"));
        order.addProperty("secondary_tender_total", num(totals, "tender2_subtotal"));
        // The base counts the dollar points and the promo multiplier; the bonus is the rest of
        // points_total.
        order.addProperty("points_base", num(totals, "points_base_order") + num(totals, "points_multiplier_promo"));
        order.addProperty("points_bonus", num(totals, "points_total") - num(order, "points_base"));
        order.addProperty("rating_food", 0);
        order.addProperty("rating_service", 0);
        order.add("items", items);
        // The order is stored before the balances and punches below change.
        arr(db, "orders").add(order);

        // The account credit used comes off the balance.
        user.addProperty("balance", num(user, "balance") - num(totals, "credit_total"));
        if (num(totals, "points_total") > 0) {
            server.earn(user, num(totals, "points_total"), "Order " + orderid);
        }
        // The promo is checked again before being recorded; once recorded, a one-time code is
        // refused by promo() on later calls.
        JsonObject promo = promo(user, str(cart, "promo_code"));
        if (promo != null) {
            list(user, "promos_used").add(promo.get("code"));
        }
        JsonObject punches = user.getAsJsonObject("punches");
        // Each punch card earning here gets one more punch, keyed by punchid.
        for (JsonElement e : arr(totals, "punch_cards_earning")) {
            String id = String.valueOf(num(e.getAsJsonObject(), "punchid"));
            punches.addProperty(id, num(punches, id) + 1);
        }
        JsonObject redeemed = totals.getAsJsonObject("redeem_punch_card");
        // Redeeming takes away one card's worth of punches, after the punch just earned. On a
        // 10-punch card valid here, 20 punches become 21 and then 11, leaving 1 reward and 1
        // punch.
        if (num(totals, "punchcard_credit_total") > 0 && redeemed != null) {
            String id = String.valueOf(num(redeemed, "punchid"));
            punches.addProperty(id, num(punches, id) - num(redeemed, "number_of_punches"));
        }
        // Every sold line, combo choices included, takes one from its item's stock when
        // mobile_stock_total is set. The item is the stored menu item, so once the stock reaches 0
        // it is marked out of stock and itemPrice refuses it from then on.
        for (JsonElement e : items) {
            JsonObject item = item(loc.getAsJsonObject("menu"), num(e.getAsJsonObject(), "itemid"));
            if (num(item, "mobile_stock_total") > 0) {
                item.addProperty("mobile_stock_current", num(item, "mobile_stock_current") - 1);
                item.addProperty("mobile_stock_available", num(item, "mobile_stock_current") > 0 ? 1 : 0);
            }
        }
        // A new order answers at stage verified.
        return staged(user, order);
    }

    static void charge(JsonObject balances, String tender, int amount, JsonObject about) {
        // Balances are kept per tender id, in cents. An amount above the balance is refused with
        // what is left (450 shown as $4.50), and the balance does not change.
        if (amount > num(balances, tender)) {
            throw new Refusal(String.format("Insufficient funds on %s: $%.2f left.", str(about, "name"), num(balances, tender) / 100.0), "INSUFFICIENT_FUNDS");
        }
        balances.addProperty(tender, num(balances, tender) - amount);
    }

    final JsonObject staged(JsonObject user, JsonObject order) {
        JsonObject answer = with("user", server.userOut(user));
        String stage = str(order, "payment_stage");
        // success and verified each get their own message; any other stage (payment_single) gets
        // the general one.
        answer.addProperty("order_status_stage", stage);
        answer.addProperty("order_status_message", stage.equals("success") ? "Order placed." : stage.equals("verified")
                ? "Order received. Processing payment..." : "Processing payment...");
        answer.addProperty("order_status_orderid", num(order, "orderid"));
        return answer;
    }

    final JsonObject orderOf(JsonObject user, int orderid) {
        // ordersOf returns copies, used here only to check that the order is the user's (and to
        // move statuses on). The stored order is returned, so changes made by callers are kept.
        for (JsonElement e : ordersOf(user)) {
            if (num(e.getAsJsonObject(), "orderid") == orderid) {
                return find(arr(db, "orders"), "orderid", orderid);
            }
        }
        // An order of another user is refused the same way as an unknown one.
        throw new Refusal("This order was not found.");
    }

    /**
     * The user's orders, newest first, with their status moved on by the time passed: takeout
     * orders go received, printed, complete, picked up (TakeoutOrderStatus); delivery orders
     * received, printed, packaged, on the way, delivered (DeliveryOrderStatus). An order that needs
     * a check-in waits (os_4_checkin) until it is checked in. Payments finish after 10 seconds even
     * when nobody asks for the stage.
     */
    final JsonArray ordersOf(JsonObject user) {
        JsonArray mine = new JsonArray();
        // One status step lasts status_step_seconds, with at least 1 second.
        long step = Math.max(1, num(db, "status_step_seconds")) * 1000L;
        // Walks the stored orders backwards, so the newest comes first.
        for (int i = arr(db, "orders").size() - 1; i >= 0; i--) {
            JsonObject o = arr(db, "orders").get(i).getAsJsonObject();
            if (num(o, "userid") != num(user, "userid")) {
                continue;
            }
            long placed = o.has("placed_at") ? o.get("placed_at").getAsLong() : 0;
            // Payment completes 10 seconds after placing, whatever stage it was at; orders without
            // placed_at are left alone.
            if (placed > 0 && !str(o, "payment_stage").equals("success") && System.currentTimeMillis() - placed > 10000) {
                o.addProperty("payment_stage", "success");
            }
            if (num(o, "iscomplete") == 0 && placed > 0) {
                boolean delivery = num(o, "retrieval_type") == 1;
                long since = o.has("started_at") ? o.get("started_at").getAsLong() : placed;
                int last = delivery ? 4 : 3;
                // A takeout order awaiting check-in stays at 4 (os_4_checkin). Otherwise the
                // status is the number of whole steps since placing or check-in, capped at the
                // last one. With 30-second steps, a delivery placed 95 seconds ago is at 3, on the
                // way.
                int status = num(o, "requires_checkin") == 1 && !delivery ? 4 : (int) Math.min(last, (System.currentTimeMillis() - since) / step);
                o.addProperty("order_status", status);
                // The order completes only when it reaches its last status exactly and no check-in
                // is pending.
                if (status == last && num(o, "requires_checkin") == 0) {
                    o.addProperty("iscomplete", 1);
                    o.addProperty("complete_datetime", now());
                    o.addProperty("pickup_datetime", now());
                }
            }
            JsonObject copy = o.deepCopy();
            // The clock fields are kept off the copies handed out.
            copy.remove("placed_at");
            copy.remove("started_at");
            mine.add(copy);
        }
        return mine;
    }

    /** The campus's punch cards with this user's punches and the rewards they add up to. */
    final JsonArray punchCardsOut(JsonObject user) {
        JsonArray cards = server.campusList("punch_cards", user);
        for (JsonElement e : cards) {
            JsonObject card = e.getAsJsonObject();
            // The user's punches for this card, keyed by punchid.
            int punches = num(user.getAsJsonObject("punches"), String.valueOf(num(card, "punchid")));
            // Gives the punches left over and the full rewards: 23 punches on a 10-punch card give
            // 3 and 2. A card size of 0 counts as 1.
            card.addProperty("number_of_punches_earned", punches % Math.max(1, num(card, "number_of_punches")));
            card.addProperty("number_of_rewards_available", punches / Math.max(1, num(card, "number_of_punches")));
        }
        return cards;
    }

    // endregion
}
