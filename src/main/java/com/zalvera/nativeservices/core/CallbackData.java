/*
 * Static builders for the JSONObject results given to UnityAction callbacks. All three go through
 * create, which always sets "Success" and adds a second member only when a key is given.
 */
package com.zalvera.nativeservices.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSONObject handed to a UnityAction: {"Success": true|false}, with the message under
 * "Error" or the result under "Result".
 */
public final class CallbackData {
    private static final String TAG = "CallbackData";

    private CallbackData() {
        throw new UnsupportedOperationException("Only static usage");
    }

    public static JSONObject createStatusSuccess() {
        // A null key skips the second put, giving just {"Success":true}.
        return create(true, null, null);
    }

    public static JSONObject createStatusError(String error) {
        return create(false, "Error", error);
    }

    public static JSONObject createResult(JSONObject result) {
        return create(true, "Result", result);
    }

    private static JSONObject create(boolean success, String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put("Success", success);
            if (key != null) {
                // org.json drops the key when the value is null, so createStatusError(null) yields
                // only {"Success":false}.
                object.put(key, value);
            }
        } catch (JSONException e) {
            // The object built so far is still returned, so callers never get null.
            Log.e(TAG, "Failed to serialize callback data", e);
        }
        return object;
    }
}
