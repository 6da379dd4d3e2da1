/*
 * Exercises assorted helpers in Utils and nearby classes against the harness activity, which this
 * class launches with its own action, data URI and extra. Many helpers post their work to the main
 * looper, so tests idle before checking views, toasts or started activities. System services are
 * Robolectric shadows whose state the tests set or read: shortcuts, activity memory, vibrator,
 * permissions and the main looper.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.PointerIcon;
import android.view.View;

import com.github.anrwatchdog.ANRWatchDog;
import com.zalvera.nativeservices.anr.ANRController;
import com.zalvera.nativeservices.internal.ApplicationShortcuts;
import com.zalvera.nativeservices.vibrations.Vibrations;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends UnityHarness {
    /**
     * The harness launches the activity with this intent, which getLaunchIntent reads back in
     * deviceAndAppInfo.
     */
    @Override
    Intent launchIntent() {
        return new Intent("com.zalvera.OPEN", Uri.parse("game://level/3")).putExtra("bonus", 5);
    }

    @Test
    public void shortcutsFollowSettings() throws Exception {
        ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
        // An existing shortcut named old is added first. The single shortcut left afterwards shows
        // that setup replaces the dynamic shortcuts rather than adding to them.
        sm.addDynamicShortcuts(Collections.singletonList(new ShortcutInfo.Builder(activity, "old").setShortLabel("Old")
            .setIntent(new Intent(Intent.ACTION_VIEW)).build()));

        // The entry with id "null" yields no shortcut, and "daily bonus" becomes the action suffix
        // DAILYBONUS on an intent aimed at RedirectActivity.
        ApplicationShortcuts.setup(activity, new JSONObject("{\"shortcuts\": [{\"id\": \"null\"},"
            + " {\"id\": \"daily bonus\", \"shortLabel\": \"Bonus\", \"longLabel\": \"Daily\"}]}"));

        List<ShortcutInfo> shortcuts = sm.getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("daily bonus", shortcuts.get(0).getId());
        Intent intent = shortcuts.get(0).getIntent();
        assertEquals("com.zalvera.nativeservices.shortcuts.DAILYBONUS", intent.getAction());
        assertEquals(RedirectActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        // The launch intent comes back flattened into name, value pairs: action, launchUri, then
        // each extra.
        assertEquals(Arrays.asList("action", "com.zalvera.OPEN", "launchUri", "game://level/3", "bonus", 5),
            Arrays.asList(Utils.getLaunchIntent()));

        JSONObject session = new JSONObject(Utils.getSessionInfo());
        assertEquals("4.1.3", session.getString("libVersion"));
        assertTrue(session.getJSONObject("displayMetrics").getInt("displayWidth") > 0);

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4000;
        info.availMem = 1500;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        // Used memory is total minus available: 4000 - 1500 = 2500.
        assertEquals(2500, new JSONObject(Utils.getMemoryInfo()).getLong("used"));

        assertTrue(Utils.getFreeDiskSpace() > 0);
        // getNotificationShowTime reads this key from the default shared preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putLong("com.zalvera.nativeservices.notification_show_time", 77).commit();
        assertEquals(77, Utils.getNotificationShowTime());
    }

    @Test
    public void pointerIconAndCapture() {
        View content = activity.findViewById(android.R.id.content);
        assertTrue(Utils.setPointerIcon(PointerIcon.TYPE_HAND));
        idle();
        // A system type such as TYPE_HAND is set as that system icon, while -1 yields an icon of
        // TYPE_CUSTOM.
        assertEquals(PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_HAND), content.getPointerIcon());
        assertTrue(Utils.setPointerIcon(-1));
        idle();
        assertEquals(PointerIcon.TYPE_CUSTOM, content.getPointerIcon().getType());
        // Only the return value is checked for pointer capture.
        assertTrue(Utils.setPointerCapture(true));
        idle();
    }

    @Test
    public void mailToastCrashBundleAndSettings() throws Exception {
        Utils.sendEMail("a@b.c", "Hi", "Text");
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as EXTRA_INTENT, using ACTION_SENDTO with a
        // mailto URI.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.c", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Utils.showToast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        assertThrows(RuntimeException.class, Utils::crash);

        // Strings, booleans, ints and doubles are copied, while the nested object under o is left
        // out. Unparsable JSON gives an empty Bundle, and an empty string gives null.
        Bundle bundle = Utils.jsonToBundle("{\"s\": \"x\", \"b\": true, \"i\": 3, \"d\": 1.5, \"o\": {}}");
        assertEquals("x", bundle.getString("s"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(3, bundle.getInt("i"));
        assertEquals(1.5, bundle.getDouble("d"), 0);
        assertFalse(bundle.containsKey("o"));
        assertTrue(Utils.jsonToBundle("{bad").isEmpty());
        assertNull(Utils.jsonToBundle(""));

        // The settings object lists notification channels, the first with id main.
        assertEquals("main", Utils.getSettingsObject(activity).getJSONArray("notificationChannels")
            .getJSONObject(0).getString("id"));
    }

    @Test
    public void rateDialogReportsEachButton() {
        // The button order matches the order of DialogResult values, so each click must report the
        // value at the same index.
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        RateAppDialogBuilder.DialogResult[] expected = RateAppDialogBuilder.DialogResult.values();
        for (int i = 0; i < buttons.length; i++) {
            RateAppDialogBuilder.DialogResult[] got = new RateAppDialogBuilder.DialogResult[1];
            AlertDialog dialog = (AlertDialog) new RateAppDialogBuilder(activity)
                .setDialogResultListener(r -> got[0] = r).build();
            dialog.show();
            dialog.getButton(buttons[i]).performClick();
            idle();
            assertEquals(expected[i], got[0]);
        }
        // The first activity the clicks started points at the store page for this package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        RateAppDialogBuilder.DialogResult[] got = new RateAppDialogBuilder.DialogResult[1];
        // With the block button turned off, the negative button is hidden, and cancelling the
        // dialog reports Later.
        AlertDialog dialog = (AlertDialog) new RateAppDialogBuilder(activity).setShowBlockButton(false)
            .setDialogResultListener(r -> got[0] = r).build();
        dialog.show();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.cancel();
        idle();
        assertEquals(RateAppDialogBuilder.DialogResult.Later, got[0]);
    }

    @Test
    public void vibratesOnceWithWaveformAndCancels() {
        // VIBRATE is granted at install, as the manifest asks for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // A single timing with no amplitudes gives a one-off 120 ms vibration.
        Vibrations.vibrate(new long[] {120}, null, 3);
        assertEquals(120, shadowOf(vibrator).getMilliseconds());

        long[] timings = {0, 100, 50, 200};
        // A waveform keeps its timings and the repeat index 1 as passed.
        Vibrations.vibrate(timings, new int[] {0, 255, 0, 128}, 1);
        assertArrayEquals(timings, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
        Vibrations.cancel();
        assertTrue(shadowOf(vibrator).isCancelled());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.VIBRATE);
        // Once VIBRATE is denied, this call starts no vibration.
        Vibrations.vibrate(300, 10);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void anrWatchDogStartsOnceAndStops() throws Exception {
        ANRController.enableWatchDog();
        ANRWatchDog watchDog = ANRController.getWatchDog();
        assertTrue(watchDog.isAlive());
        // A second enable keeps the running watchdog instead of starting another.
        ANRController.enableWatchDog();
        assertSame(watchDog, ANRController.getWatchDog());

        ANRController.disableWatchDog();
        // join waits up to 2000 ms for the thread to end after disable.
        watchDog.join(2000);
        assertFalse(watchDog.isAlive());
        assertNull(ANRController.getWatchDog());

        // causeAnr also leaves work queued on the main looper, so the looper is not idle
        // afterwards.
        assertEquals(10500, ANRController.causeAnr());
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
