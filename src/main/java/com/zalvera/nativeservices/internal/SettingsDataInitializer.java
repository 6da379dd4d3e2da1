/*
 * Base for settings-driven initializers. It gives a no-op static setup, which subclasses hide with
 * their own, and two helpers that turn a settings value into a string or drawable resource of the
 * app package.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.text.TextUtils;

import org.json.JSONObject;

public abstract class SettingsDataInitializer {
    /**
     * Static, so subclasses hide it rather than override it; callers must name the subclass to run
     * its setup.
     */
    public static void setup(Context context, JSONObject settings) {}

    /**
     * A value that starts with a letter is looked up as a string resource name, and if no such
     * resource exists the value itself is returned as literal text. Values that are empty, "null"
     * or start with a non-letter give "".
     */
    static String getStringByResourceId(Context context, String resourceId) {
        if (TextUtils.isEmpty(resourceId) || resourceId.equals("null")) {
            return "";
        }
        char first = resourceId.charAt(0);
        if (Character.isLetter(first)) {
            int identifier = context.getResources().getIdentifier(resourceId, "string", context.getPackageName());
            return identifier != 0 ? context.getString(identifier) : resourceId;
        }
        return "";
    }

    /**
     * Same lookup against drawables, but without a literal fallback: any value that does not name
     * a drawable gives null.
     */
    static Icon getIconByResourceId(Context context, String resourceId) {
        if (TextUtils.isEmpty(resourceId) || resourceId.equals("null")) {
            return null;
        }
        char first = resourceId.charAt(0);
        if (Character.isLetter(first)) {
            int identifier = context.getResources().getIdentifier(resourceId, "drawable", context.getPackageName());
            return identifier != 0 ? Icon.createWithResource(context, identifier) : null;
        }
        return null;
    }
}
