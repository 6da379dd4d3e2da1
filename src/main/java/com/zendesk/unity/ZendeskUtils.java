package com.zendesk.unity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zendesk.support.CustomField;

/**
 * Reads the JSON arrays and objects that Unity passes into the lists the Zendesk builders take.
 * An element of the wrong type throws JSONException to the caller.
 */
public final class ZendeskUtils {
    private ZendeskUtils() {
        throw new UnsupportedOperationException("Only static usage");
    }
    public static List<Long> parseJsonLongArray(JSONArray array) throws JSONException {
        List<Long> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getLong(i));
        }
        return values;
    }
    public static List<String> parseJsonStringArray(JSONArray array) throws JSONException {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }
    /**
     * Each key is a custom field id and its value the field's value, so {"360001":"gold"} gives
     * one field. A key that is not a number throws JSONException.
     */
    public static List<CustomField> parseJsonCustomFields(JSONObject object) throws JSONException {
        List<CustomField> fields = new ArrayList<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                fields.add(new CustomField(Long.parseLong(key), object.getString(key)));
            } catch (NumberFormatException e) {
                throw new JSONException("Custom field id is not a number: " + key);
            }
        }
        return fields;
    }
}
