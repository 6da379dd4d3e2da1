/*
 * Publishes the app's dynamic launcher shortcuts from the "shortcuts" array of a settings object.
 * On API 25 and up, each entry with a usable id becomes a ShortcutInfo. Its intent opens
 * RedirectActivity with an action built from that id, and its labels and icon come from the
 * inherited resource helpers. Dynamic shortcuts whose ids are not in the new list are removed
 * before the new set is added, so the published set follows the settings on each call.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalvera.nativeservices.RedirectActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationShortcuts extends SettingsDataInitializer {
    private static final String TAG = ApplicationShortcuts.class.getSimpleName();

    public static void setup(Context context, JSONObject settings) {
        JSONArray shortcuts = new JSONArray();
        if (settings.has("shortcuts")) {
            shortcuts = settings.optJSONArray("shortcuts");
        }

        // Below API 25 (N_MR1) ShortcutManager does not exist, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager != null) {
                // Manifest shortcuts use up part of the per-activity limit. For example, a limit
                // of 4 with 1 manifest shortcut leaves 3, and entries after the third are ignored.
                // A result of zero or less means the loop never runs.
                int existingShortcutsInManifest = shortcutManager.getManifestShortcuts().size();
                int maxShortcutsCanAdd = shortcutManager.getMaxShortcutCountPerActivity() - existingShortcutsInManifest;

                ArrayList<String> registeredIds = new ArrayList<>();
                ArrayList<ShortcutInfo> infos = new ArrayList<>();
                for (int i = 0; i < Math.min(shortcuts.length(), maxShortcutsCanAdd); ++i) {
                    JSONObject json = shortcuts.optJSONObject(i);
                    if (json != null) {
                        final String id = json.optString("id");
                        // optString gives "" for a missing key and the text "null" for a JSON
                        // null, so both are skipped.
                        if (TextUtils.isEmpty(id) || "null".equals(id)) {
                            Log.e(TAG, "Failed to register shortcut with empty id");
                            continue;
                        }
                        // Only ids that reach this point keep their existing dynamic shortcut in
                        // the removal pass below.
                        registeredIds.add(id);

                        // Locale.US keeps the action stable whatever the device locale is. For
                        // example, id "daily bonus" becomes
                        // "com.zalvera.nativeservices.shortcuts.DAILYBONUS".
                        final String action = "com.zalvera.nativeservices.shortcuts." + id.replace(" ", "").toUpperCase(Locale.US);

                        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id)
                                .setShortLabel(getStringByResourceId(context, json.optString("shortLabel")))
                                .setLongLabel(getStringByResourceId(context, json.optString("longLabel")))
                                .setIntent(new Intent(action, null, context, RedirectActivity.class));

                        // The icon is optional; a missing or unresolved drawable leaves the
                        // shortcut without one.
                        Icon icon = getIconByResourceId(context, json.optString("icon"));
                        if (icon != null) {
                            builder.setIcon(icon);
                        }

                        infos.add(builder.build());
                    }
                }

                List<ShortcutInfo> existingDynamicShortcuts = shortcutManager.getDynamicShortcuts();
                for (ShortcutInfo info : existingDynamicShortcuts) {
                    final String id = info.getId();
                    // Only ids absent from the new list are removed. Ids being re-added are left
                    // to addDynamicShortcuts, which updates shortcuts that have the same id.
                    if (!registeredIds.contains(id)) {
                        shortcutManager.removeDynamicShortcuts(Collections.singletonList(id));
                    }
                }

                shortcutManager.addDynamicShortcuts(infos);
            }
        }
    }
}
