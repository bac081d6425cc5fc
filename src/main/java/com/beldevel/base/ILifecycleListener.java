/*
 * Callbacks raised as activities start and stop: starts and stops of the main activity, of other
 * activities by class name, and moves between foreground and background.
 */
package com.beldevel.base;

/**
 * Receives the application's lifecycle events on the "Unity-Lifecycle" thread. The game hands in
 * its implementation through BaseApplication.setApplicationLifecycleListener.
 */
public interface ILifecycleListener {
    void onAdActivityStart(String activityName);

    void onAdActivityStop(String activityName);

    void onApplicationFromBackgroundToForeground(boolean isMainActivity);

    void onApplicationFromForegroundToBackground(boolean isMainActivity);

    void onMainActivityFirstStart();

    void onMainActivityStart();

    void onMainActivityStop();
}
