/*
 * Runs a start-up scenario and prints what it sees instead of asserting: the thread each lifecycle
 * callback arrives on, the foreground and main-activity flags along an activity switch, and the
 * values the native bridge gives the game. A latch keeps the test waiting until the delayed
 * return-to-foreground event has been delivered, and only then are the bridge values printed.
 */
package com.beldevel.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.brilabex.nativebridge.AndroidUtils;
import com.brilabex.nativebridge.SystemInfo;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the host does, from the manifest, then plays the Unity engine's part: it names
 * the main activity, hands in the game's listener and calls the native bridge as the game's C# does.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Its own class, so its starts and stops are reported as ad-activity events under this name.
     */
    public static class SecondActivity extends Activity {}

    static void print(String what, Object value) {
        System.out.println(what + " = " + value);
    }

    @Test
    public void start() throws InterruptedException {
        // Counted down by the foreground callback, which runs on the worker thread and not on the
        // test thread.
        CountDownLatch backInForeground = new CountDownLatch(1);
        BaseApplication.setApplicationLifecycleListener(new ILifecycleListener() {
            void event(String name) {
                print("event " + name + " on thread", Thread.currentThread().getName());
            }
            public void onAdActivityStart(String activityName) { event("onAdActivityStart(" + activityName + ")"); }
            public void onAdActivityStop(String activityName) { event("onAdActivityStop(" + activityName + ")"); }
            public void onApplicationFromBackgroundToForeground(boolean isMainActivity) {
                event("onApplicationFromBackgroundToForeground(" + isMainActivity + ")");
                backInForeground.countDown();
            }
            public void onApplicationFromForegroundToBackground(boolean isMainActivity) {
                event("onApplicationFromForegroundToBackground(" + isMainActivity + ")");
            }
            public void onMainActivityFirstStart() { event("onMainActivityFirstStart()"); }
            public void onMainActivityStart() { event("onMainActivityStart()"); }
            public void onMainActivityStop() { event("onMainActivityStop()"); }
        });
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).create();
        // Set before any start, so main's first start is already seen as the main activity's.
        UnityPlayer.currentActivity = main.get();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).create();

        main.start();
        print("isOnForeground", BaseApplication.isOnForeground());
        print("isMainActivityShowing", BaseApplication.isMainActivityShowing());
        // Starting second before stopping main is the order of a real switch, so
        // isMainActivityShowing turns false while the app stays in the foreground.
        second.start();
        main.stop();
        print("isMainActivityShowing", BaseApplication.isMainActivityShowing());
        second.stop();
        // Prints false, because both activities are now stopped.
        print("isOnForeground", BaseApplication.isOnForeground());
        main.start();
        // The foreground report is held for 150 ms of main-looper time, so the clock is advanced
        // first. The wait then gives up after five seconds, and the run carries on either way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        backInForeground.await(5, TimeUnit.SECONDS);

        Context context = BaseApplication.getContext();
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // read on the next line already sees 1.
        BaseApplication.GetUnitySp().edit().putInt("launches", 1).apply();
        print("GetUnitySp launches", BaseApplication.GetUnitySp().getInt("launches", 0));
        // Quoted so that an empty identifier still shows in the output.
        print("getGoogleAdvertisingId", "\"" + BaseApplication.getGoogleAdvertisingId() + "\"");
        print("GetAndroidVersion", AndroidUtils.GetAndroidVersion());
        print("getCpuName", AndroidUtils.getCpuName());
        print("getGlEsVersion", AndroidUtils.getGlEsVersion(context));
        print("getTotalMemory", AndroidUtils.getTotalMemory(context));
        print("isAndroidGoEdition", AndroidUtils.isAndroidGoEdition(context));
        print("getFontScale", SystemInfo.getFontScale(context));
        print("getLanguage", SystemInfo.getLanguage());
        print("getSettingCountryCode", SystemInfo.getSettingCountryCode());
        print("getSimCountryCode", SystemInfo.getSimCountryCode(context));
        print("getStoreCountryCode", "\"" + SystemInfo.getStoreCountryCode() + "\"");
        print("getUserAgent", SystemInfo.getUserAgent(context));
    }
}
