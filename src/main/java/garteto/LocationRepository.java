/*
 * Keeps two id-to-object maps over AppMediator's location and cafeteria lists for fast look-ups.
 * They are rebuilt when AppMediator returns a different list object or an id is not found. The
 * FAQ, message and unread-count look-ups scan AppMediator's lists directly on each call. A
 * repeating main-thread runnable asks the server for the user and broadcasts a time update. It
 * does this while startOrderUpdates is in effect and stops on stopOrderUpdates.
 */
package garteto;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import singletons.MyApplication;

/**
 * Look-ups by id in AppMediator's lists (locations, cafeterias, FAQs, messages), and the timer
 * that keeps a current order's status screen up to date (the order's status again from the
 * server, and the countdown's clock).
 */
public class LocationRepository {
    /** How often the current order's status is refreshed, in milliseconds. */
    public static final long ORDER_UPDATE_INTERVAL = 30000;
    private static final Map<Integer, Location2> locationIndex = new HashMap<Integer, Location2>();
    private static final Map<Integer, Cafeteria> cafeteriaIndex = new HashMap<Integer, Cafeteria>();
    /**
     * The list objects the maps were built from; comparing by reference tells when AppMediator has
     * swapped in new lists.
     */
    private static List<Location2> indexedLocations;
    private static List<Cafeteria> indexedCafeterias;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards against a second start posting a second copy of the runnable, and stops a run that
     * executes after stop from posting itself again.
     */
    private static boolean orderUpdatesRunning = false;

    private static final Runnable orderUpdate = new Runnable() {
        @Override
        public void run() {
            if (!orderUpdatesRunning) return;
            // the user carries the current order and its status
            new ServerApi(null).getUser();
            Intent intent = new Intent("notification_mediator_system_time_updated");
            LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
            // Posts itself again on the main looper, so updates repeat every ORDER_UPDATE_INTERVAL
            // until stopped.
            handler.postDelayed(this, ORDER_UPDATE_INTERVAL);
        }
    };

    /** Rebuilds the id look-ups from AppMediator's current locations and cafeterias. */
    public static synchronized void refreshLocationIndex() {
        locationIndex.clear();
        cafeteriaIndex.clear();
        AppMediator mediator = AppMediator.getInstance();
        indexedLocations = mediator.getLocations();
        indexedCafeterias = mediator.getCafeterias();
        if (indexedLocations != null) {
            // A duplicate locationid keeps the last location in the list.
            for (Location2 location : indexedLocations) locationIndex.put(location.locationid, location);
        }
        if (indexedCafeterias != null) {
            for (Cafeteria cafeteria : indexedCafeterias) cafeteriaIndex.put(cafeteria.cafeteriaid, cafeteria);
        }
    }

    /** The index is rebuilt when AppMediator holds other lists than it was built from, or misses the id. */
    private static void refreshIfStale(boolean missing) {
        AppMediator mediator = AppMediator.getInstance();
        if (missing || indexedLocations != mediator.getLocations() || indexedCafeterias != mediator.getCafeterias()) {
            refreshLocationIndex();
        }
    }

    public static synchronized Location2 getLocation(int locationid) {
        // An id the index lacks rebuilds it on every call, so repeated look-ups of an unknown id
        // each pay for a full rebuild before returning null.
        refreshIfStale(!locationIndex.containsKey(locationid));
        return locationIndex.get(locationid);
    }

    public static synchronized Cafeteria getCafeteria(int cafeteriaid) {
        refreshIfStale(!cafeteriaIndex.containsKey(cafeteriaid));
        return cafeteriaIndex.get(cafeteriaid);
    }

    /**
     * A linear scan that returns the first section with this id, or null when there is none.
     */
    public static FaqSection getFaqSectionById(long sectionid) {
        for (FaqSection section : AppMediator.getInstance().getFaqSections()) {
            if (section.sectionid == sectionid) return section;
        }
        return null;
    }

    public static Faq getFaqById(long faqid) {
        for (Faq faq : AppMediator.getInstance().getFaqs()) {
            if (faq.faqid == faqid) return faq;
        }
        return null;
    }

    /**
     * Counts messages whose is_opened is exactly 0; an empty inbox gives 0.
     */
    public static int getUnreadInboxCount() {
        int count = 0;
        for (InboxMessage message : AppMediator.getInstance().getMessages()) {
            if (message.is_opened == 0) count++;
        }
        return count;
    }

    /** A new id for this installation's push registration. */
    public static String generatePushToken() {
        // A random UUID that is different on every call; callers keep it if it must stay the same.
        return UUID.randomUUID().toString();
    }

    /** While a current order is shown, it is refreshed at once, then every ORDER_UPDATE_INTERVAL. */
    public static void startOrderUpdates() {
        if (orderUpdatesRunning) return;
        orderUpdatesRunning = true;
        // post rather than postDelayed makes the first refresh run at once, before the timed
        // repeats start.
        handler.post(orderUpdate);
    }

    public static void stopOrderUpdates() {
        orderUpdatesRunning = false;
        // Clearing the flag as well as removing the pending run makes sure no further run is
        // scheduled.
        handler.removeCallbacks(orderUpdate);
    }
}
