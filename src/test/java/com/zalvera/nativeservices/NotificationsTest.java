/*
 * Robolectric tests that drive NotificationManager, NotificationChannels, BackgroundReceiver and
 * the notification activities the way Unity would. They check the notifications, alarms,
 * preferences and started intents left behind. Before each test the content provider is set up
 * again, so its start-up code, including channel setup, has run. Work posted to the main looper
 * runs only when idle() is called. Immediate posting happens only while the Unity activity is
 * paused.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.core.NativeServicesProvider;
import com.zalvera.nativeservices.internal.NotificationChannels;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Preferences key of the scheduled notifications, stored as a JSON array of objects with an
     * "id".
     */
    private static final String SCHEDULE = "com.zalvera.nativeservices.scheduled_notifications";
    /**
     * Prefix of the "main" channel's settings keys; cutting off the trailing dot gives the
     * channel's own preference key.
     */
    private static final String MAIN = NotificationChannels.PREFERENCES_CHANNEL_PREFIX + "main.";

    private Application app;

    @Before
    public void startApp() {
        // Clears an activity left from an earlier test, so Unity counts as absent until a test
        // creates one.
        UnityPlayer.currentActivity = null;
        // channelsAreSetUpFromSettings relies on this: the "main" channel already exists without
        // any setup call.
        Robolectric.setupContentProvider(NativeServicesProvider.class, "com.zalvera.nativeservices.NativeServicesProvider");
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // The main looper is paused in Robolectric, so queued work such as posting runs only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ShadowNotificationManager shownNotifications() {
        return shadowOf(app.getSystemService(android.app.NotificationManager.class));
    }

    private int receiverState() {
        // Tests expect ENABLED while a notification is pending and DISABLED once none remain.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BackgroundReceiver.class));
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void channelsAreSetUpFromSettings() throws Exception {
        NotificationChannel channel = app.getSystemService(android.app.NotificationManager.class).getNotificationChannel("main");
        // These values come from the settings read at start, not from a setup call in the test.
        assertEquals(android.app.NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertEquals("Game news", channel.getDescription());
        assertTrue(channel.shouldVibrate());
        assertTrue(NotificationChannels.isChannelExists("main"));
        assertFalse(NotificationChannels.isChannelExists("news"));

        // user's settings (older Android): none stored gives the channel's own importance
        Notification.Builder builder = new Notification.Builder(app, "main");
        assertTrue(NotificationChannels.notificationDataForChannel(app, "main", builder));
        // Default importance becomes PRIORITY_DEFAULT on the builder.
        assertEquals(Notification.PRIORITY_DEFAULT, builder.build().priority);
        prefs().edit().putBoolean(MAIN + NotificationChannels.PREFERENCE_CHANNEL_DISABLED, true).commit();
        assertFalse(NotificationChannels.notificationDataForChannel(app, "main", builder));
        // news does not exist, yet with no stored settings the check still allows it.
        assertTrue(NotificationChannels.notificationDataForChannel(app, "news", builder));

        // importance is clamped; no channels at all gives "main"
        NotificationChannels.setup(app, new JSONObject("{\"notificationChannels\":[{\"id\":\"loud\",\"importance\":9,\"name\":\"Loud\"}]}"));
        assertEquals(android.app.NotificationManager.IMPORTANCE_MAX,
                app.getSystemService(android.app.NotificationManager.class).getNotificationChannel("loud").getImportance());
        // A new setup replaces the old channels, so main from start-up is gone.
        assertFalse(NotificationChannels.isChannelExists("main"));
        NotificationChannels.setup(app, new JSONObject());
        assertTrue(NotificationChannels.isChannelExists("main"));
    }

    @Test
    public void notificationIsPostedOnlyInBackground() throws Exception {
        // setup() creates and resumes the activity, so the game is in front and nothing is posted.
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Channel "nope" does not exist, so main is expected; the string id is hashed to the int
        // notification id.
        String extras = "{\"notification_id\":\"n1\",\"title\":\"Hi\",\"channel\":\"nope\",\"group\":\"g\",\"timeout\":5000,"
                + "\"actions\":[{\"uri\":\"https://example.com\",\"title\":\"Open\"}]}";
        NotificationManager.showNotification("Your <b>bonus</b> is ready", extras);
        idle();
        assertEquals(0, shownNotifications().size());

        unity.pause();
        NotificationManager.showNotification("Your <b>bonus</b> is ready", extras);
        idle();
        Notification n = shownNotifications().getNotification("n1".hashCode());
        assertEquals("Hi", text(n, Notification.EXTRA_TITLE));
        // The HTML message is shown as plain text, without the bold tags.
        assertEquals("Your bonus is ready", text(n, Notification.EXTRA_TEXT));
        assertEquals("main", n.getChannelId());
        assertEquals("g", n.getGroup());
        assertEquals(5000, n.getTimeoutAfter());
        assertEquals("Open", n.actions[0].title.toString());
        assertEquals(Uri.parse("https://example.com"), shadowOf(n.actions[0].actionIntent).getSavedIntent().getData());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // A tap goes through RedirectActivity, carrying the extras JSON unchanged under
        // localNotificationData.
        assertEquals(RedirectActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(new JSONObject(extras).toString(), tap.getStringExtra("localNotificationData"));
        // A group summary is posted too, under the hash of the group name.
        assertNotNull(shownNotifications().getNotification("g".hashCode()));

        // coming back to the front clears them
        unity.resume();
        assertEquals(0, shownNotifications().size());
    }

    @Test
    public void futureNotificationIsScheduledRestoredAndCancelled() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup().pause();
        // One hour ahead, so the notification goes to AlarmManager instead of being posted.
        long when = System.currentTimeMillis() + 3600_000L;
        String extras = "{\"notification_id\":\"later\",\"when\":" + when + "}";
        NotificationManager.showNotification("Come back", extras);
        // Its expiry is one millisecond before its time, so it is dropped; the count of 1 below
        // confirms no second alarm.
        NotificationManager.showNotification("Too late", "{\"when\":" + when + ",\"whenCondition\":{\"expires\":" + (when - 1) + "}}");
        idle();
        assertEquals(0, shownNotifications().size());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(when, alarm.getTriggerAtMs());
        int id = "later".hashCode();
        // The saved entry uses the same hashed id, which lets the receiver remove it after
        // posting.
        assertEquals(id, new JSONArray(prefs().getString(SCHEDULE, "")).getJSONObject(0).getInt("id"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // the alarm's intent reaches BackgroundReceiver
        alarms.fireAlarm(alarm);
        idle();
        assertEquals("Come back", text(shownNotifications().getNotification(id), Notification.EXTRA_TEXT));
        assertEquals("[]", prefs().getString(SCHEDULE, ""));
        // With the last entry gone, the receiver is disabled again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());

        // a reboot drops the alarms; BOOT_COMPLETED sets the saved ones again
        NotificationManager.showNotification("Come back", extras);
        idle();
        // Taking the alarm off the queue leaves only the saved entry, as after a reboot.
        alarms.getNextScheduledAlarm();
        new BackgroundReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The restored alarm keeps its trigger time, and the entry is not duplicated.
        assertEquals(when, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(1, new JSONArray(prefs().getString(SCHEDULE, "")).length());

        NotificationManager.cancelFutureNotifications();
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("[]", prefs().getString(SCHEDULE, ""));
        // Cancelling clears alarms and saved entries alike and disables the receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    @Test
    public void notificationSettingsScreens() {
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Utils.showNotificationSettings();
        idle();
        Intent system = shadowOf(unity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        // The system screen is addressed by this app's package name.
        assertEquals(app.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // the own screen finishes on 8+, its fragment still builds the channel's preferences
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        // The channel's title is its name, "Main".
        assertEquals("Main", fragment.findPreference(MAIN.substring(0, MAIN.length() - 1)).getTitle().toString());
        ListPreference importance = (ListPreference) fragment.findPreference(MAIN + NotificationChannels.PREFERENCE_CHANNEL_IMPORTANCE);
        // The summary shows the importance label: the default gives Medium and value 1 gives High.
        assertEquals("Medium", importance.getSummary().toString());
        assertTrue(importance.getOnPreferenceChangeListener().onPreferenceChange(importance, "1"));
        importance.setValue("1");
        assertEquals("High", importance.getSummary().toString());
        ((SwitchPreference) fragment.findPreference(MAIN + NotificationChannels.PREFERENCE_CHANNEL_VIBRATE)).setChecked(false);
        String sound = "content://media/internal/audio/media/7";
        // The sound is written straight to preferences under that preference's key.
        prefs().edit().putString(fragment.findPreference(MAIN + NotificationChannels.PREFERENCE_CHANNEL_SOUND).getKey(), sound).commit();

        Notification.Builder builder = new Notification.Builder(app, "main");
        assertTrue(NotificationChannels.notificationDataForChannel(app, "main", builder));
        Notification n = builder.build();
        // Stored High importance becomes PRIORITY_HIGH, and the stored uri becomes the sound.
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals(Uri.parse(sound), n.sound);
        // With vibration off, the defaults keep lights and sound but not DEFAULT_VIBRATE.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, n.defaults);

        ((SwitchPreference) fragment.findPreference(MAIN + NotificationChannels.PREFERENCE_CHANNEL_DISABLED)).setChecked(true);
        // Disabling the channel greys out its importance and blocks the notification.
        assertFalse(importance.isEnabled());
        assertFalse(NotificationChannels.notificationDataForChannel(app, "main", builder));
    }

    @Test
    public void redirectHandsIntentToUnityOrStartsLauncher() {
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Intent tap = new Intent("com.zalvera.nativeservices.LAUNCH_FROM_NOTIFICATION.1").putExtra("localNotificationData", "{}");
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, new Intent(tap)).setup().get();
        Intent sent = shadowOf(redirect).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), sent.getComponent().getClassName());
        // The same intent object becomes the running activity's intent, so Unity reads
        // localNotificationData from it.
        assertSame(sent, unity.getIntent());
        assertEquals("{}", sent.getStringExtra("localNotificationData"));
        assertTrue(redirect.isFinishing());

        // With no current activity, the launcher activity is started instead, keeping the tap's
        // action and extras.
        UnityPlayer.currentActivity = null;
        redirect = Robolectric.buildActivity(RedirectActivity.class, new Intent(tap)).setup().get();
        sent = shadowOf(redirect).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(tap.getAction(), sent.getAction());
        assertEquals("{}", sent.getStringExtra("localNotificationData"));
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void localWhenKeepsWallClockHourInWinterAndSummer() {
        // The default zone is restored in finally so later tests keep theirs.
        TimeZone saved = TimeZone.getDefault();
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        TimeZone.setDefault(TimeZone.getTimeZone(berlin));
        try {
            // Left in front: future notifications are still scheduled, as only immediate posting
            // waits for the background.
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            // Next year keeps both times in the future, so each is scheduled.
            int year = LocalDate.now().getYear() + 1;
            for (LocalDateTime wallClock : new LocalDateTime[] {LocalDateTime.of(year, 1, 15, 20, 0), LocalDateTime.of(year, 7, 15, 20, 0)}) {
                // The wall-clock time is encoded as if it were UTC; with local set, it is read
                // back as that clock time in the default zone.
                long when = wallClock.toInstant(ZoneOffset.UTC).toEpochMilli();
                NotificationManager.showNotification("Evening", "{\"when\":" + when + ",\"whenCondition\":{\"local\":true}}");
                idle();
                // Berlin is UTC+1 in January and UTC+2 in July, so 20:00 local fires at 19:00 and
                // 18:00 UTC; a fixed offset would miss one of them.
                assertEquals(wallClock.atZone(berlin).toInstant().toEpochMilli(), alarms.getNextScheduledAlarm().getTriggerAtMs());
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
