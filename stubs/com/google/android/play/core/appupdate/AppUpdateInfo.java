package com.google.android.play.core.appupdate;

/**
 * Stand-in for Play Core's AppUpdateInfo: whether an update is available and which flows it allows.
 */
public class AppUpdateInfo {
    private final int updateAvailability;
    private final int[] allowedUpdateTypes;

    AppUpdateInfo(int updateAvailability, int[] allowedUpdateTypes) {
        this.updateAvailability = updateAvailability;
        this.allowedUpdateTypes = allowedUpdateTypes;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        for (int type : allowedUpdateTypes) {
            if (type == appUpdateType) {
                return true;
            }
        }
        return false;
    }
}
