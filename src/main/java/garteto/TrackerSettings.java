package garteto;

/** Settings of the app's own event tracking (ScreenTracker notices sent by AppMediator). */
public class TrackerSettings {
    /** Notices queued before AppMediator sends them to the server in one batch. */
    public static int batchSize = 20;
}
