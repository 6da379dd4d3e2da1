package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON helpers.
 */
public class MRGSJson {

    private MRGSJson() {
    }


    /**
     * Returns the map of a JSON object's members (JSON null as null), or null when the string
     * is not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        try {
            final JSONObject object = new JSONObject(json);
            final MRGSMap map = new MRGSMap();
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final Object value = object.get(key);
                map.put(key, value == JSONObject.NULL ? null : value);
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
