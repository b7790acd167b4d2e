/*
 * Records app usage for the server. A ScreenTracker is one notice with a name, type, id, payload,
 * four numbers and UTC start and end times. The static start and complete methods keep a single
 * open screen notice in AppMediator: starting a new one finishes the old one first, and complete
 * queues it only if the name matches. add queues a one-off event with equal start and end times.
 * Queued notices are sent by ServerApi.trackAppEvents.
 */
package garteto;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The app's own event tracking: a notice is a screen shown (start .. complete) or a single event
 * (add). Finished notices are queued in AppMediator, which sends them to the server in batches.
 */
public class ScreenTracker {
    public String event_name;
    public int track_type;
    public int trackid;
    public String payload;
    public int value1;
    public int value2;
    public int value3;
    public int value4;
    public String start_datetime;
    public String end_datetime;

    /**
     * Takes its start time at construction, so a notice built by start or add is stamped when it
     * is created.
     */
    public ScreenTracker(String name, int type, int id, String payload, int v1, int v2, int v3, int v4) {
        this.event_name = name;
        this.track_type = type;
        this.trackid = id;
        this.payload = payload;
        this.value1 = v1;
        this.value2 = v2;
        this.value3 = v3;
        this.value4 = v4;
        this.start_datetime = now();
    }

    private static String now() {
        // UTC in this fixed format, matching the server's date strings.
        return DateTime.now(DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss");
    }

    public static void start(String name) {
        start(name, 0, 0, "", 0, 0, 0, 0);
    }

    public static void start(String name, int id) {
        // The id goes into value1, not trackid; track_type and trackid stay 0.
        start(name, 0, 0, "", id, 0, 0, 0);
    }

    public static void start(String name, int type, int id, String payload) {
        start(name, type, id, payload, 0, 0, 0, 0);
    }

    public static void start(String name, int type, int id, int value) {
        // The int goes into value1.
        start(name, type, id, "", value, 0, 0, 0);
    }

    /** A screen is shown: it becomes the current notice (one still open is finished first). */
    public static void start(String name, int type, int id, String payload, int v1, int v2, int v3, int v4) {
        AppMediator mediator = AppMediator.getInstance();
        ScreenTracker open = mediator.getCurrentNotice();
        // Finishing the open notice by its own name always matches, so exactly one screen notice
        // is open at a time.
        if (open != null) complete(open.event_name);
        mediator.setCurrentNotice(new ScreenTracker(name, type, id, payload, v1, v2, v3, v4));
    }

    /** The screen is left: its notice is queued if it is the current one. */
    public static void complete(String name) {
        AppMediator mediator = AppMediator.getInstance();
        ScreenTracker open = mediator.getCurrentNotice();
        // A complete for a screen that is not current is ignored, so a late call cannot end a
        // newer screen's notice.
        if (open == null || !open.event_name.equals(name)) return;
        open.end_datetime = now();
        // Cleared before queueing, so the same notice cannot be queued twice.
        mediator.setCurrentNotice(null);
        mediator.queueNotice(open);
    }

    public static void add(String name) {
        add(name, 0, 0, "", 0, 0, 0, 0);
    }

    /** A single event, queued at once. */
    public static void add(String name, int type, int id, String payload, int v1, int v2, int v3, int v4) {
        ScreenTracker notice = new ScreenTracker(name, type, id, payload, v1, v2, v3, v4);
        // A one-off event has no duration: it starts and ends at the same moment.
        notice.end_datetime = notice.start_datetime;
        AppMediator.getInstance().queueNotice(notice);
    }
}
