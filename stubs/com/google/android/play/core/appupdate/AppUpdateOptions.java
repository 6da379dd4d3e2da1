package com.google.android.play.core.appupdate;

/**
 * Stand-in for Play Core's AppUpdateOptions: the type of update flow asked for.
 */
public class AppUpdateOptions {
    final int appUpdateType;

    private AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public static AppUpdateOptions defaultOptions(int appUpdateType) {
        return new AppUpdateOptions(appUpdateType);
    }
}
