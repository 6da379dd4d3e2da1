/*
 * Posts due local notifications and restores scheduled ones after a reboot. On BOOT_COMPLETED it
 * asks NotificationManager to schedule the saved ones again. On an action with the notify prefix,
 * it posts the Notification carried in the extras and then drops that id's saved entry.
 */
package com.zalvera.nativeservices;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notifications that NotificationManager scheduled with AlarmManager, and schedules the
 * saved ones again after a reboot, as alarms don't outlive it.
 */
public class BackgroundReceiver extends BroadcastReceiver {
    private static final String NOTIFY_ACTION_PREFIX = "com.zalvera.nativeservices.NOTIFY.";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without this check, startsWith would be called on a null action.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            NotificationManager.restoreNotificationData(context);
        } else if (intent.getAction().startsWith(NOTIFY_ACTION_PREFIX)) {
            // A missing id extra falls back to 0.
            int notificationId = intent.getIntExtra("notification_id", 0);
            Notification notification = intent.getParcelableExtra("notification");
            if (notification != null) {
                NotificationManager.notify(context, notificationId, notification);
            }
            // Runs even when no Notification extra came, so a fired alarm's entry is always
            // removed.
            NotificationManager.removeNotificationData(context, notificationId);
        }
    }
}
