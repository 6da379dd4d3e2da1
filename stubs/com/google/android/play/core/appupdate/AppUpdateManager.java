package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

/**
 * Stand-in for Play Core's AppUpdateManager. It answers as a store that has nothing new; only a
 * test's own call to setAvailableUpdate offers an update, with the flows it allows and the result
 * code that its flow ends with.
 */
public class AppUpdateManager {
    private static int[] availableUpdateTypes;
    private static int updateFlowResult;

    /**
     * For tests: null allowed types means no update is available.
     */
    public static void setAvailableUpdate(int[] allowedUpdateTypes, int flowResultCode) {
        availableUpdateTypes = allowedUpdateTypes;
        updateFlowResult = flowResultCode;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        Task<AppUpdateInfo> task = new Task<>();
        task.setResult(availableUpdateTypes == null
                ? new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, new int[0])
                : new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, availableUpdateTypes));
        return task;
    }

    public Task<Integer> startUpdateFlow(AppUpdateInfo appUpdateInfo, Activity activity, AppUpdateOptions options) {
        Task<Integer> task = new Task<>();
        if (appUpdateInfo.isUpdateTypeAllowed(options.appUpdateType)) {
            task.setResult(updateFlowResult);
        } else {
            task.setException(new IllegalStateException("Update type not allowed: " + options.appUpdateType));
        }
        return task;
    }
}
