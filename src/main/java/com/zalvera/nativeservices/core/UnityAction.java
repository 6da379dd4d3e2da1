package com.zalvera.nativeservices.core;

import org.json.JSONObject;

/**
 * Implemented by Unity and handed in to receive a result on the Unity thread.
 */
public interface UnityAction {
    void invoke();

    void invoke(JSONObject params);
}
