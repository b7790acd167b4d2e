/*
 * Gives each test its own local server and makes the app's background work observable. before
 * starts the server, routes every AsyncTask through a counted cached pool and stores the server's
 * URL as the app's base URL; after waits for that work to end and then stops the server. The
 * static helpers poll by idling the main looper until a condition holds, so tests can wait for
 * answers that come from other threads and are posted back to the main thread.
 */
package garteto;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Starts the stand-in backend on 127.0.0.1 (any free port) for one test and points the app's
 * server setting at it. Use as {@code @Rule public ServerRule server = new ServerRule();}.
 */
public class ServerRule extends ExternalResource {
    public StubServer server;

    /** AsyncTasks started and not yet done: a task handed to a pool thread is not counted as active at once. */
    static final AtomicInteger RUNNING = new AtomicInteger();
    /**
     * A cached pool creates threads as needed, so tasks never queue behind each other for a
     * thread.
     */
    static final ExecutorService TASKS = Executors.newCachedThreadPool();

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system choose a free port, which is read back later through
        // server.port().
        server = StubServer.start(0);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                // Counted before the hand-off, so settle cannot see a task as finished while it is
                // still waiting for a thread.
                RUNNING.incrementAndGet();
                TASKS.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // Decremented in finally, so a task that throws does not stay counted
                            // and stall settle.
                            RUNNING.decrementAndGet();
                        }
                    }
                });
            }
        });
        point(RuntimeEnvironment.getApplication(), server);
    }

    @Override
    protected void after() {
        // the test's calls still running end in it, not in the next test's windows
        settle();
        server.stop();
    }

    /** Points the app's base URL setting at a running server. */
    public static void point(Context context, StubServer server) {
        // commit writes synchronously, so the setting is in place before the test's first call
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ApiUrls.PREF_BASE_URL, "http://127.0.0.1:" + server.port()).commit();
    }

    /** Collects the local broadcasts with these actions from now on. */
    public List<Intent> listen(String... actions) {
        // Register before triggering the call. The list fills only when the main looper runs,
        // which await does.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until the condition holds (calls answer off the main thread). */
    public static void await(BooleanSupplier condition) {
        // Polls every 5 ms for at most 30 seconds, idling the main looper each round so that
        // answers posted back to it get delivered.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the server's answer");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no AsyncTask runs and the main looper has nothing left to do. */
    public static void settle() {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both checks are needed: RUNNING covers tasks run through the override, and the framework
        // pool's counts cover any task sent to that pool directly.
        await(() -> RUNNING.get() == 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** A fresh app state with Sam signed in at North Campus, its cafeterias loaded and all that the sign-in asks for done. */
    public static UserProfile signIn() {
        AppMediator.instance = null;
        AppMediator.getInstance();
        // Settles first, so the new mediator's start-up calls finish before the email sign-in
        // starts.
        settle();
        new ServerApi(null).loginWithEmailAndPassword("sam@north.example", "Passw0rd!", 1);
        // Waits for both the user and the cafeterias, then settles again so the calls that the
        // sign-in starts also finish.
        await(() -> AppMediator.getInstance().getUser() != null && !AppMediator.getInstance().getCafeterias().isEmpty());
        settle();
        return AppMediator.getInstance().getUser();
    }

    /** Waits for the first broadcast in received and returns it. */
    public static Intent awaitFirst(List<Intent> received) {
        await(() -> !received.isEmpty());
        return received.get(0);
    }
}
