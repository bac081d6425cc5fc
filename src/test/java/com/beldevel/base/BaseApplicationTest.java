/*
 * Checks BaseApplication's static facade under Robolectric: that the manifest's application is a
 * BaseApplication exposing its base context and preferences store, and that the foreground and
 * main-activity flags follow activity starts and stops, including a switch between activities.
 */
package com.beldevel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * The start and stop counts and the main-activity flag are static, so values left by an
     * earlier test could carry over unless reset, and the null listener drops any recorder an
     * earlier test installed.
     */
    @Before
    public void resetStaticState() {
        BaseApplication.sOnStartActivityCount = 0;
        BaseApplication.sOnStopActivityCount = 0;
        BaseApplication.sIsMainActivityShowing = false;
        BaseApplication.setApplicationLifecycleListener(null);
    }

    @Test
    public void hostStartsTheApplicationFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertSame(app.getBaseContext(), BaseApplication.getContext());

        // GetUnitySp writes to the private store named mf_default_prefs, so a value committed
        // through it reads back from that store directly.
        BaseApplication.GetUnitySp().edit().putString("level", "7").commit();
        SharedPreferences store =
            BaseApplication.getContext().getSharedPreferences("mf_default_prefs", Context.MODE_PRIVATE);
        assertEquals("7", store.getString("level", null));
        assertEquals("", BaseApplication.getGoogleAdvertisingId());
    }

    @Test
    public void foregroundStateFollowsActivityStartsAndStops() {
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).create();
        // Main is recognised by being the activity held in UnityPlayer.currentActivity; activities
        // that are created but not started leave the app in the background.
        UnityPlayer.currentActivity = main.get();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        assertFalse(BaseApplication.isOnForeground());

        main.start();
        assertTrue(BaseApplication.isOnForeground());
        assertTrue(BaseApplication.isMainActivityShowing());

        // A switch starts the next activity before it stops the previous one.
        second.start();
        main.stop();
        // With second started and only main stopped, the app stays in the foreground while the
        // main-activity flag clears.
        assertTrue(BaseApplication.isOnForeground());
        assertFalse(BaseApplication.isMainActivityShowing());

        second.stop();
        assertFalse(BaseApplication.isOnForeground());

        main.start();
        assertTrue(BaseApplication.isOnForeground());
        assertTrue(BaseApplication.isMainActivityShowing());
    }
}
