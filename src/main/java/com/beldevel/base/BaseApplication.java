/*
 * Tracks every activity start and stop in the process and turns them into main-activity,
 * other-activity and foreground/background events for one static listener. Two counters that only
 * grow decide the transitions: their difference is the number of activities started but not yet
 * stopped. Each event is posted to a private looper thread, so the listener never runs on the main
 * thread and sees events in posting order. The worker handler, the shared preferences and the base
 * context are static or instance state filled in by attachBaseContext and onCreate, so nothing
 * here works before those run.
 */
package com.beldevel.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class BaseApplication extends Application {

    private static final String TAG = "-->>";

    /**
     * Null until onCreate runs; after that every caller shares the same preferences object.
     */
    private static SharedPreferences sUnitySp;
    /**
     * Holds the base Context passed to attachBaseContext, which is set before onCreate; it is not
     * the Application instance itself.
     */
    private static Context sBaseContext;
    /**
     * Only one listener is held: setting another replaces it, and setting null stops delivery of
     * events that have not yet run.
     */
    private static ILifecycleListener sLifecycleListener;
    /**
     * Maps activity class names, as getLocalClassName returns them, to a short tag; only the keys
     * are read here, through containsKey.
     */
    final Map<String, String> mAdActivityList = new HashMap<>();
    /**
     * Created in onCreate, so it is null for any dispatch before then.
     */
    private Handler workerHandler;
    /**
     * Both counters only increase; for example 5 starts and 4 stops means one activity is still
     * started.
     */
    static int sOnStartActivityCount = 0;
    static int sOnStopActivityCount = 0;
    private static String sGoogleAdvertisingId = "";
    /**
     * Set by the start and stop callbacks only for the activity that is
     * UnityPlayer.currentActivity at that moment.
     */
    static boolean sIsMainActivityShowing;

    public static SharedPreferences GetUnitySp() {
        return sUnitySp;
    }

    public static Context getContext() {
        return sBaseContext;
    }

    public static String getGoogleAdvertisingId() {
        return sGoogleAdvertisingId;
    }

    public static boolean isMainActivityShowing() {
        return sIsMainActivityShowing;
    }

    /**
     * True while at least one activity is started; with 5 starts and 5 stops it is false.
     */
    public static boolean isOnForeground() {
        return sOnStartActivityCount > sOnStopActivityCount;
    }

    /**
     * The listener is checked before posting so no empty task is queued. It is read again into a
     * local on the worker thread because it may have been replaced or cleared in between, and the
     * local keeps the null check and the call on the same object.
     */
    final void onAdActivityStart(String activityName) {
        if (sLifecycleListener != null)
            runInThread(
                () -> {
                    ILifecycleListener listener = sLifecycleListener;
                    if (listener != null) listener.onAdActivityStart(activityName);
                });
    }

    final void onAdActivityStop(String activityName) {
        if (sLifecycleListener != null)
            runInThread(
                () -> {
                    ILifecycleListener listener = sLifecycleListener;
                    if (listener != null) listener.onAdActivityStop(activityName);
                });
    }

    final void onApplicationFromBackgroundToForeground(boolean isMainActivity) {
        // Unlike the other dispatchers, this one waits 150 ms on a Handler bound to the calling
        // thread's looper, which is the main thread for lifecycle callbacks. The listener check
        // runs only after that delay, so an event queued right after it may reach the worker
        // first.
        new Handler()
            .postDelayed(
                () -> {
                    if (sLifecycleListener != null)
                        runInThread(
                            () -> {
                                ILifecycleListener listener = sLifecycleListener;
                                if (listener != null) {
                                    Log.d(
                                        "SessionDebug",
                                        "BaseApplication onApplicationFromBackgroundToForeground: ");
                                    listener.onApplicationFromBackgroundToForeground(
                                        isMainActivity);
                                }
                            });
                },
                150);
    }

    final void onApplicationFromForegroundToBackground(boolean isMainActivity) {
        if (sLifecycleListener != null)
            runInThread(
                () -> {
                    ILifecycleListener listener = sLifecycleListener;
                    if (listener != null) {
                        Log.d(
                            "SessionDebug",
                            "BaseApplication onApplicationFromForegroundToBackground: ");
                        listener.onApplicationFromForegroundToBackground(isMainActivity);
                    }
                });
    }

    /**
     * Fires when the start counter first reaches 1, meaning the first activity start in the
     * process, whichever activity it is.
     */
    final void onMainActivityFirstStart() {
        if (sLifecycleListener != null)
            runInThread(
                () -> {
                    ILifecycleListener listener = sLifecycleListener;
                    if (listener != null) listener.onMainActivityFirstStart();
                });
    }

    final void onMainActivityStart() {
        if (sLifecycleListener != null)
            runInThread(
                () -> {
                    ILifecycleListener listener = sLifecycleListener;
                    if (listener != null) listener.onMainActivityStart();
                });
    }

    final void onMainActivityStop() {
        if (sLifecycleListener != null)
            runInThread(
                () -> {
                    ILifecycleListener listener = sLifecycleListener;
                    if (listener != null) listener.onMainActivityStop();
                });
    }

    // Listener callbacks are delivered on the "Unity-Lifecycle" worker thread.
    private void runInThread(Runnable runnable) {
        // workerHandler is null before onCreate, so a dispatch that reaches this line earlier
        // throws NullPointerException.
        workerHandler.post(runnable);
    }

    /**
     * Static, so it may be called before onCreate; each dispatch reads the field afresh.
     */
    public static void setApplicationLifecycleListener(ILifecycleListener listener) {
        sLifecycleListener = listener;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sBaseContext = base;
        // MultiDex.install needs the attached base context, so it must follow
        // super.attachBaseContext.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/beldevel/base/BaseApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        // Fetched once here and cached for the static GetUnitySp accessor.
        sUnitySp = getSharedPreferences("mf_default_prefs", MODE_PRIVATE);

        // One thread runs posted runnables in the order they are posted; nothing here ever quits
        // it, so it lives as long as the process.
        HandlerThread handlerThread = new HandlerThread("Unity-Lifecycle");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        // getLocalClassName returns the full name for classes outside the app's package, which is
        // why these keys are fully qualified.
        mAdActivityList.put("com.mopub.mobileads.MoPubActivity", "mopub");
        mAdActivityList.put("com.mopub.mobileads.MraidActivity", "mopub");
        mAdActivityList.put("com.mopub.common.MoPubBrowser", "mopub");
        mAdActivityList.put("com.mopub.mobileads.MraidVideoPlayerActivity", "mopub");
        mAdActivityList.put("com.mopub.mobileads.RewardedMraidActivity", "mopub");
        mAdActivityList.put("com.mopub.common.privacy.ConsentDialogActivity", "mopub");
        mAdActivityList.put("com.google.android.gms.ads.AdActivity", "google");
        mAdActivityList.put("com.applovin.adview.AppLovinInterstitialActivity", "applovin");
        mAdActivityList.put("com.applovin.adview.AppLovinConfirmationActivity", "applovin");
        mAdActivityList.put("com.facebook.ads.AudienceNetworkActivity", "facebook");
        mAdActivityList.put("com.ironsource.sdk.controller.ControllerActivity", "ironsource");
        mAdActivityList.put("com.ironsource.sdk.controller.InterstitialActivity", "ironsource");
        mAdActivityList.put("com.ironsource.sdk.controller.OpenUrlActivity", "ironsource");
        mAdActivityList.put("com.tapjoy.TJAdUnitActivity", "tapjoy");
        mAdActivityList.put("com.tapjoy.mraid.view.ActionHandler", "tapjoy");
        mAdActivityList.put("com.tapjoy.mraid.view.Browser", "tapjoy");
        mAdActivityList.put("com.tapjoy.TJContentActivity", "tapjoy");
        mAdActivityList.put("com.unity3d.ads.android.view.UnityAdsFullscreenActivity", "unity");
        mAdActivityList.put("com.unity3d.services.ads.adunit.AdUnitActivity", "unity");
        registerActivityLifecycleCallbacks(
            new ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStarted(Activity activity) {
                    // The counter is bumped first so the transition checks below already include
                    // this start.
                    sOnStartActivityCount++;
                    final String name = activity.getLocalClassName();
                    // The main activity is found by identity with UnityPlayer.currentActivity;
                    // every other activity is reported through onAdActivityStart with its local
                    // class name.
                    if (activity == UnityPlayer.currentActivity) {
                        sIsMainActivityShowing = true;
                        onMainActivityStart();
                    } else if (mAdActivityList.containsKey(name)) {
                        onAdActivityStart(name);
                    } else {
                        onAdActivityStart(name);
                    }
                    // With 1 start the first-start event fires instead of a foreground event.
                    // After 3 starts and 3 stops, a fourth start gives 4 − 3 = 1, which means a
                    // return from background. Android starts the next activity before it stops the
                    // previous one, so switching activities goes to 2 and then back to 1 and
                    // raises no transition.
                    if (sOnStartActivityCount == 1) {
                        onMainActivityFirstStart();
                    } else if ((sOnStartActivityCount - sOnStopActivityCount) == 1) {
                        onApplicationFromBackgroundToForeground(
                            activity == UnityPlayer.currentActivity);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {}

                @Override
                public void onActivityPaused(Activity activity) {}

                @Override
                public void onActivityStopped(Activity activity) {
                    // Incremented before the equality check below so that this stop is counted.
                    sOnStopActivityCount++;
                    String name = activity.getLocalClassName();
                    if (activity == UnityPlayer.currentActivity) {
                        sIsMainActivityShowing = false;
                        onMainActivityStop();
                    } else if (mAdActivityList.containsKey(name)) {
                        onAdActivityStop(name);
                    } else {
                        onAdActivityStop(name);
                    }
                    // Equal counts mean no activity is left started, for example 4 starts and 4
                    // stops.
                    if (sOnStartActivityCount == sOnStopActivityCount) {
                        onApplicationFromForegroundToBackground(
                            activity == UnityPlayer.currentActivity);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

                @Override
                public void onActivityDestroyed(Activity activity) {}

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            });
        // Runs last, after the lifecycle callbacks are registered.
        getGoogleAdInfo();
    }

    public void getGoogleAdInfo() {}
}
