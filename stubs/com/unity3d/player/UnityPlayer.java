// Stand-in for the Unity engine's player (not rebuilt): only the activity the engine runs in.
package com.unity3d.player;

import android.app.Activity;

/**
 * Nothing in this stub assigns currentActivity, unlike Unity, whose player sets it; the tests
 * assign it directly.
 */
public class UnityPlayer {
    /** The game's main activity; the engine sets it when that activity is created. */
    public static Activity currentActivity;
}
