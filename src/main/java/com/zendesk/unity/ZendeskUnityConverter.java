package com.zendesk.unity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a Zendesk result into the JSON that ZendeskUnityCallback sends to Unity under "Result".
 */
public interface ZendeskUnityConverter<T> {
    JSONObject convert(T data) throws JSONException;
}
