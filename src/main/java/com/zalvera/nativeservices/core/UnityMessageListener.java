package com.zalvera.nativeservices.core;

/**
 * Implemented by Unity and registered with CoreUtils.registerUnityMessageListener.
 */
public interface UnityMessageListener {
    void OnMessage(String method, String message);
}
