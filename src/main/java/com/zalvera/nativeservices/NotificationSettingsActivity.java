/*
 * Builds a notification settings screen for devices older than Android 8.0, with one preference
 * category for each channel returned by NotificationChannels.getChannelsData(). On 8.0 and later
 * the activity calls finish(). Each category holds an optional description, a block switch, an
 * importance list (Jelly Bean and later), a sound picker and a vibrate switch. The last three
 * depend on the block switch. Each preference saves under a key built from the channel id. The
 * fragment is also each preference's change listener and uses it only to refresh summaries.
 */
package com.zalvera.nativeservices;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.zalvera.nativeservices.internal.NotificationChannels;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification Channels settings activity for API < 26 (Oreo).
 */
public class NotificationSettingsActivity extends PreferenceActivity {

    private static final String TAG = NotificationSettingsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            finish();
        }
        getFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, new NotificationSettingsFragment())
            .commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity checks this before creating a fragment named in a launch intent, and
        // only the nested settings fragment is accepted.
        return NotificationSettingsFragment.class.getName().equals(fragmentName);
    }

    public static class NotificationSettingsFragment
        extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener
    {
        /**
         * Maps a notification priority, as a string, to its label. LinkedHashMap keeps the order
         * from urgent to low, so the entries and entry-values arrays built from it line up index
         * by index. Below Jelly Bean the map stays empty.
         */
        private Map<String, String> priorityEntriesMap;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The initializer block runs inside the fragment after super.onCreate, so getString
            // can resolve the labels there.
            priorityEntriesMap = new LinkedHashMap<String, String>() {{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    put(String.valueOf(Notification.PRIORITY_MAX), getString(R.string.com_zalvera_nativeservices_priority_urgent));
                    put(String.valueOf(Notification.PRIORITY_HIGH), getString(R.string.com_zalvera_nativeservices_priority_high));
                    put(String.valueOf(Notification.PRIORITY_DEFAULT), getString(R.string.com_zalvera_nativeservices_priority_medium));
                    put(String.valueOf(Notification.PRIORITY_LOW), getString(R.string.com_zalvera_nativeservices_priority_low));
                }
            }};
            PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(rootScreen);
            PreferenceScreen screen = rootScreen;
            JSONArray channels = NotificationChannels.getChannelsData();
            // With no channels the activity is closed, and the loop below adds nothing.
            if (channels.length() == 0) {
                getActivity().finish();
            }
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.optJSONObject(i);
                if (channel != null) {
                    String id = channel.optString("id");
                    // optString gives an empty string for a missing key and the text "null" for a
                    // JSON null, so a channel with either id is skipped.
                    if (!TextUtils.isEmpty(id) && !"null".equals(id)) {
                        PreferenceCategory preferenceCategory = new PreferenceCategory(getActivity());
                        screen.addPreference(preferenceCategory);
                        String name = channel.optString("name");
                        if ("null".equals(name)) {
                            name = "";
                        }
                        // A name starting with a letter is tried as a string resource name.
                        // getIdentifier returns 0 when no such resource exists, so a name like
                        // "Chat" with no matching resource is shown as written.
                        int resId = !TextUtils.isEmpty(name) && Character.isLetter(name.charAt(0))
                            ? getResources().getIdentifier(name, "string", getActivity().getPackageName()) : 0;
                        if (resId != 0) {
                            name = getString(resId);
                        }
                        if (TextUtils.isEmpty(name)) {
                            // An empty or missing name falls back to the system "untitled" text.
                            name = getString(android.R.string.untitled);
                        }
                        preferenceCategory.setTitle(name);
                        // Child keys append a suffix to this key. For id "news" they are
                        // "com.zalvera.nativeservices.notifications.channels.news.disabled", then
                        // ".importance", ".sound" and ".vibrate".
                        preferenceCategory.setKey("com.zalvera.nativeservices.notifications.channels." + id);
                        String description = channel.optString("description");
                        if ("null".equals(description)) {
                            description = "";
                        }
                        // Unlike the name, any non-empty description is tried as a resource name,
                        // with no letter check.
                        resId = TextUtils.isEmpty(description) ? 0
                            : getResources().getIdentifier(description, "string", getActivity().getPackageName());
                        if (resId != 0) {
                            description = getString(resId);
                        }
                        if (!TextUtils.isEmpty(description)) {
                            Preference descriptionPreference = new Preference(getActivity());
                            descriptionPreference.setSummary(description);
                            preferenceCategory.addPreference(descriptionPreference);
                        }
                        SwitchPreference block = new SwitchPreference(getActivity());
                        // Dependents are disabled while this switch is on, so a blocked channel
                        // greys out importance, sound and vibrate.
                        block.setDisableDependentsState(true);
                        block.setKey(preferenceCategory.getKey() + ".disabled");
                        block.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_block);
                        block.setDefaultValue(false);
                        preferenceCategory.addPreference(block);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            final ListPreference importance = new ListPreference(getActivity()) {
                                @Override
                                protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                                    // Inside the click listener, this refers to the listener, so
                                    // the preference is captured here.
                                    final ListPreference _this = this;
                                    // picking an item applies it and closes the dialog right away
                                    builder.setSingleChoiceItems(
                                        new ArrayAdapter(getContext(), R.layout.list_item_single_choice, getEntries()),
                                        findIndexOfValue(getValue()),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The list index is mapped back to its stored value.
                                                // callChangeListener runs onPreferenceChange to
                                                // refresh the summary, and setValue is applied only
                                                // if that returns true.
                                                String value = getEntryValues()[which].toString();
                                                if (callChangeListener(value)) {
                                                    setValue(value);
                                                }
                                                // Recording neutral as the clicked button makes the
                                                // closing dialog count as not confirmed, so
                                                // ListPreference does not apply its own pending
                                                // selection a second time.
                                                _this.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                                                dialog.dismiss();
                                            }
                                        });
                                    // Clearing the positive button leaves no OK button, since a
                                    // tap already commits the choice.
                                    builder.setPositiveButton(null, null);
                                }
                            };
                            // Channel importance is shifted down by 3 and clamped between
                            // PRIORITY_LOW (-1) and PRIORITY_MAX (2). For example, the default 3
                            // gives 0 (medium), 5 gives 2 (urgent), and 1 gives -2, which is
                            // raised to -1 (low).
                            String defaultImportance = String.valueOf(Math.max(Notification.PRIORITY_LOW, Math.min(channel.optInt("importance", 3) - 3, Notification.PRIORITY_MAX)));
                            importance.setKey(preferenceCategory.getKey() + ".importance");
                            importance.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_importance);
                            importance.setEntries(priorityEntriesMap.values().toArray(new String[0]));
                            importance.setEntryValues(priorityEntriesMap.keySet().toArray(new String[0]));
                            importance.setDefaultValue(defaultImportance);
                            // Calling the listener directly sets the first summary from the saved
                            // value, or from the channel default when nothing is saved; nothing is
                            // written to storage here.
                            onPreferenceChange(importance, getPreferenceManager().getSharedPreferences().getString(importance.getKey(), defaultImportance));
                            importance.setOnPreferenceChangeListener(this);
                            preferenceCategory.addPreference(importance);
                            importance.setDependency(block.getKey());
                        }
                        RingtonePreference sound = new RingtonePreference(getActivity());
                        sound.setKey(preferenceCategory.getKey() + ".sound");
                        sound.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
                        sound.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_sound);
                        sound.setDefaultValue(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                        // As with importance, the summary starts as the saved sound's title, or
                        // the title of the system default notification sound.
                        onPreferenceChange(sound, getPreferenceManager().getSharedPreferences().getString(sound.getKey(), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                        sound.setOnPreferenceChangeListener(this);
                        preferenceCategory.addPreference(sound);
                        sound.setDependency(block.getKey());
                        SwitchPreference vibrate = new SwitchPreference(getActivity());
                        vibrate.setKey(preferenceCategory.getKey() + ".vibrate");
                        vibrate.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_vibrate);
                        // Vibration defaults to the channel's "vibration" flag, or true when the
                        // flag is absent.
                        vibrate.setDefaultValue(channel.optBoolean("vibration", true));
                        vibrate.setOnPreferenceChangeListener(this);
                        preferenceCategory.addPreference(vibrate);
                        vibrate.setDependency(block.getKey());
                    }
                }
            }
        }

        /**
         * Only refreshes summaries and always returns true, so every change is kept. Switch
         * changes fall through both branches with no effect.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof RingtonePreference) {
                try {
                    Uri uri = Uri.parse(newValue.toString());
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                    // Any exception while parsing the URI or reading the ringtone title leads to
                    // the catch below, which shows the system unknown-name text.
                    preference.setSummary(ringtone.getTitle(getActivity()));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse notification sound uri " + newValue, e);
                    preference.setSummary(android.R.string.unknownName);
                }
            } else if (preference instanceof ListPreference) {
                // A value missing from the priority map, such as one saved outside the four listed
                // priorities, shows the unknown-name text.
                preference.setSummary(priorityEntriesMap.containsKey(newValue.toString())
                    ? priorityEntriesMap.get(newValue.toString())
                    : getString(android.R.string.unknownName));
            }
            return true;
        }
    }
}
