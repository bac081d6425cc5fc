/*
 * Checks which listener callbacks BaseApplication raises for activity starts and stops, in what
 * order, and that they arrive on the Unity-Lifecycle worker thread. Events are queued on that
 * worker, so each test drains its looper through drainWorker before reading a Recorder, whose
 * taken list returns and clears what arrived. The foreground report waits for 150 ms of
 * main-looper time, which the tests advance with idleFor.
 */
package com.beldevel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleListenerTest {

    /**
     * A separate class, so the ad-activity callbacks carry a name different from the main
     * activity's.
     */
    public static class SecondActivity extends Activity {}

    /** Records each event with the thread that delivered it, as the game's listener would see it. */
    static class Recorder implements ILifecycleListener {
        /**
         * Filled on the worker thread and read on the test thread, so every access goes through
         * the synchronized methods.
         */
        final List<String> events = new ArrayList<>();

        synchronized void add(String event) {
            events.add(event + "@" + Thread.currentThread().getName());
        }

        /**
         * Clearing after the copy means each assertion sees only the events since the last call.
         */
        synchronized List<String> taken() {
            List<String> copy = new ArrayList<>(events);
            events.clear();
            return copy;
        }

        public void onAdActivityStart(String activityName) { add("adStart " + activityName); }
        public void onAdActivityStop(String activityName) { add("adStop " + activityName); }
        public void onApplicationFromBackgroundToForeground(boolean isMainActivity) { add("toForeground " + isMainActivity); }
        public void onApplicationFromForegroundToBackground(boolean isMainActivity) { add("toBackground " + isMainActivity); }
        public void onMainActivityFirstStart() { add("firstStart"); }
        public void onMainActivityStart() { add("mainStart"); }
        public void onMainActivityStop() { add("mainStop"); }
    }

    private static final String SECOND = SecondActivity.class.getName();
    private static final String ON_WORKER = "@Unity-Lifecycle";

    private final Recorder recorder = new Recorder();
    private ActivityController<Activity> main;
    private ActivityController<SecondActivity> second;

    @Before
    public void setUp() {
        BaseApplication.sOnStartActivityCount = 0;
        BaseApplication.sOnStopActivityCount = 0;
        BaseApplication.sIsMainActivityShowing = false;
        BaseApplication.setApplicationLifecycleListener(recorder);
        main = Robolectric.buildActivity(Activity.class).create();
        UnityPlayer.currentActivity = main.get();
        second = Robolectric.buildActivity(SecondActivity.class).create();
    }

    @After
    public void tearDown() {
        BaseApplication.setApplicationLifecycleListener(null);
    }

    /** Runs what is queued on the application's worker thread. */
    private static void drainWorker() throws Exception {
        // The handler field is private, so it is read by reflection; idling its looper's shadow
        // returns once the worker has run every message already queued.
        java.lang.reflect.Field field = BaseApplication.class.getDeclaredField("workerHandler");
        field.setAccessible(true);
        Looper worker = ((Handler) field.get(RuntimeEnvironment.getApplication())).getLooper();
        shadowOf(worker).idle();
    }

    private static List<String> onWorker(String... events) {
        List<String> expected = new ArrayList<>();
        for (String event : events) expected.add(event + ON_WORKER);
        return expected;
    }

    @Test
    public void deliversEventsInOrderOnTheLifecycleThread() throws Exception {
        main.start();
        second.start();
        main.stop();
        second.stop();
        drainWorker();
        // The first start gives mainStart then firstStart, with no foreground event; second's
        // start and stop come as adStart and adStop with its class name, and the background move
        // carries false because the last activity to stop was not the main one.
        assertEquals(
            onWorker("mainStart", "firstStart", "adStart " + SECOND, "mainStop",
                "adStop " + SECOND, "toBackground false"),
            recorder.taken());
    }

    @Test
    public void reportsBackgroundAndForegroundWithTheActivityKind() throws Exception {
        main.start();
        main.stop();
        drainWorker();
        // Main starting and stopping on its own reports the background move with true.
        assertEquals(onWorker("mainStart", "firstStart", "mainStop", "toBackground true"), recorder.taken());

        second.start();
        drainWorker();
        assertEquals(onWorker("adStart " + SECOND), recorder.taken());
        // adStart comes at once, but the foreground report is held for 150 ms of main-looper time:
        // at 149 ms nothing has arrived, and one more millisecond releases it. The worker is
        // drained after each advance so that the event can reach the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149));
        drainWorker();
        assertTrue(recorder.taken().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        drainWorker();
        assertEquals(onWorker("toForeground false"), recorder.taken());
    }

    @Test
    public void newListenerReplacesTheOldAndNullStopsQueuedEvents() throws Exception {
        Recorder replacement = new Recorder();
        BaseApplication.setApplicationLifecycleListener(replacement);
        main.start();
        drainWorker();
        assertTrue(recorder.taken().isEmpty());
        assertEquals(onWorker("mainStart", "firstStart"), replacement.taken());

        // The worker is held inside the listener while more events queue behind it.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Recorder blocking =
            new Recorder() {
                @Override
                public void onMainActivityStop() {
                    add("mainStop");
                    entered.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        BaseApplication.setApplicationLifecycleListener(blocking);
        main.stop();
        // Waiting until the worker is inside the blocking callback makes sure that the events from
        // second.start queue behind it.
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        second.start();
        BaseApplication.setApplicationLifecycleListener(null);
        release.countDown();
        // Advancing 150 ms makes the delayed foreground report due as well, so its absence is also
        // tested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        drainWorker();
        // After the release only mainStop reached the blocking listener: the adStart and
        // foreground events queued while it was held were dropped, because the listener was null
        // by the time they were delivered, and the replaced recorder got nothing either.
        assertEquals(onWorker("mainStop"), blocking.taken());
        assertTrue(replacement.taken().isEmpty());
    }
}
