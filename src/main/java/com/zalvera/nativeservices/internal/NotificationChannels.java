/*
 * Keeps notification channel definitions from the "notificationChannels" settings array and
 * applies them in two ways. setup stores the array in a static field and adds a default "main"
 * channel when none is given. On API 26 and up it also creates or updates a system channel for
 * each entry with a usable id. Later, notificationDataForChannel reads that stored array, plus
 * per-channel user preferences, to set sound, vibration, lights and priority on a
 * Notification.Builder. isChannelExists checks an id against the same array. Both depend on setup
 * having run first; before that they return true and false respectively.
 */
package com.zalvera.nativeservices.internal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationChannels extends SettingsDataInitializer {
    private static final String TAG = NotificationChannels.class.getSimpleName();
    /**
     * Each per-channel preference key is this prefix, the channel id, a dot and one of the
     * suffixes below; the sound key for channel "main" therefore ends in "main.sound".
     */
    public static final String PREFERENCES_CHANNEL_PREFIX = "com.zalvera.nativeservices.notifications.channels.";
    public static final String PREFERENCE_CHANNEL_SOUND = "sound";
    public static final String PREFERENCE_CHANNEL_DISABLED = "disabled";
    public static final String PREFERENCE_CHANNEL_VIBRATE = "vibrate";
    public static final String PREFERENCE_CHANNEL_IMPORTANCE = "importance";

    /**
     * Null until setup runs; setup then always assigns an array.
     */
    private static JSONArray channelsData;

    public static JSONArray getChannelsData() {
        return channelsData;
    }

    public static void setup(Context context, JSONObject settings) {
        if (settings.optJSONArray("notificationChannels") != null) {
            channelsData = settings.optJSONArray("notificationChannels");
        } else {
            channelsData = new JSONArray();
        }

        // An empty or missing array still yields a "main" channel with default importance to post
        // to.
        if (channelsData.length() == 0) {
            // Ensure that we have main channel as default one
            try {
                channelsData.put(new JSONObject()
                        .put("id", "main")
                        .put("importance", NotificationManager.IMPORTANCE_DEFAULT)
                        .put("name", "Main")
                );
            } catch (JSONException e) {
                Log.e(TAG, "Json serialization error", e);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            List<String> existingIds = new ArrayList<>();

            JSONObject json;
            for (int i = 0; i < channelsData.length(); ++i) {
                json = channelsData.optJSONObject(i);
                if (json != null) {
                    final String id = json.optString("id");
                    // optString gives "" or the text "null" for missing or null ids, and such
                    // entries create no channel.
                    if (TextUtils.isEmpty(id) || "null".equals(id)) {
                        continue;
                    }

                    existingIds.add(id);

                    // Clamps the configured importance into IMPORTANCE_NONE..IMPORTANCE_MAX
                    // (0..5). For example, 7 becomes 5 and -1 becomes 0, and a missing value gives
                    // IMPORTANCE_DEFAULT.
                    final int importance = Math.max(NotificationManager.IMPORTANCE_NONE,
                            Math.min(json.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT), NotificationManager.IMPORTANCE_MAX));

                    String name = getStringByResourceId(context, json.optString("name"));
                    // An empty or unresolved name falls back to the platform's "untitled" string.
                    if (TextUtils.isEmpty(name)) {
                        name = context.getString(android.R.string.untitled);
                    }

                    NotificationChannel channel = notificationManager.getNotificationChannel(id);
                    // Vibration and lights are set only when the channel is first made. For an
                    // existing channel only name and importance are reapplied here, along with
                    // description and pattern below.
                    if (channel == null) {
                        channel = new NotificationChannel(id, name, importance);
                        channel.enableVibration(json.optBoolean("vibration", true));
                        channel.enableLights(true);
                    } else {
                        channel.setName(name);
                        channel.setImportance(importance);
                    }

                    channel.setDescription(getStringByResourceId(context, json.optString("description")));

                    if (json.has("vibrationPattern")) {
                        final JSONArray patternJson = json.optJSONArray("vibrationPattern");
                        // Entries that are not numbers read as 0 through optLong, and an empty
                        // array leaves the pattern unchanged.
                        if (patternJson != null && patternJson.length() > 0) {
                            long[] pattern = new long[patternJson.length()];
                            for (int j = 0; j < patternJson.length(); ++j) {
                                pattern[j] = patternJson.optLong(j);
                            }
                            channel.setVibrationPattern(pattern);
                        }
                    }

                    // The same call creates a new channel and updates one that already exists.
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Returns false only when the user preference marks this channel disabled. An unknown channel
     * id, or data not yet set up, returns true and leaves the builder untouched.
     */
    public static boolean notificationDataForChannel(Context context, String channelId, Notification.Builder builder) {
        if (channelsData == null) {
            return true;
        }

        for (int i = 0; i < channelsData.length(); ++i) {
            final JSONObject jsonChannel = channelsData.optJSONObject(i);
            if (jsonChannel == null || !channelId.equals(jsonChannel.optString("id"))) {
                continue;
            }
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final String settingsPrefix = PREFERENCES_CHANNEL_PREFIX + channelId + ".";
            if (prefs.getBoolean(settingsPrefix + PREFERENCE_CHANNEL_DISABLED, false)) {
                return false;
            }

            // With no stored sound preference, the system default notification sound is used.
            final String soundUri = prefs.getString(settingsPrefix + PREFERENCE_CHANNEL_SOUND, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            try {
                builder.setSound(Uri.parse(soundUri));
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse sound uri property", e);
            }

            // Vibration needs both the VIBRATE permission and the preference. When the preference
            // is unset, the channel's "vibration" flag is used, and that defaults to true.
            boolean isVibrationEnabled = context.getPackageManager().checkPermission(Manifest.permission.VIBRATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED &&
                    prefs.getBoolean(settingsPrefix + PREFERENCE_CHANNEL_VIBRATE, jsonChannel.optBoolean("vibration", true));

            int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
            if (isVibrationEnabled) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Maps channel importance to legacy priority by subtracting 3 and clamping to
                // PRIORITY_LOW..PRIORITY_MAX. So DEFAULT (3) gives 0 and HIGH (4) gives 1, while
                // MIN (1) gives -2, which is raised to -1.
                int defPriority = Math.max(Notification.PRIORITY_LOW, Math.min(jsonChannel.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT) - 3, Notification.PRIORITY_MAX));
                int priority = defPriority;
                try {
                    // The stored preference is a string holding a priority, not an importance; an
                    // unparsable value keeps defPriority.
                    priority = Integer.parseInt(prefs.getString(settingsPrefix + PREFERENCE_CHANNEL_IMPORTANCE, String.valueOf(defPriority)));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to parse importance property", e);
                }
                builder.setPriority(priority);
                // Low priority, or default priority at night, stays silent
                if (priority <= Notification.PRIORITY_LOW || (priority <= Notification.PRIORITY_DEFAULT && isNightTime())) {
                    // For example, priority 0 at 23:30 clears the sound and all defaults, while
                    // priority 1 keeps them at any hour.
                    builder.setSound(null);
                    defaults = 0;
                }
            }

            builder.setDefaults(defaults);
            return true;
        }

        // No entry has this id, so posting is allowed with the builder as it was.
        return true;
    }

    /**
     * True only if the stored data holds an entry with exactly this id; false before setup.
     */
    public static boolean isChannelExists(String channelId) {
        if (channelsData == null) {
            return false;
        }

        for (int i = 0; i < channelsData.length(); ++i) {
            final JSONObject jsonChannel = channelsData.optJSONObject(i);
            if (jsonChannel != null && channelId.equals(jsonChannel.optString("id"))) {
                return true;
            }
        }

        return false;
    }

    private static boolean isNightTime() {
        // Night covers local hours 23 through 9, so 09:59 counts as night and 10:00 does not.
        final int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hourOfDay >= 23 || hourOfDay < 10;
    }
}
