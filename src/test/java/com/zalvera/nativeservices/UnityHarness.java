package com.zalvera.nativeservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.NativeServicesProvider;
import com.zalvera.nativeservices.core.UnityAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Plays Unity's part for the tests: starts the app through the provider, creates the Unity
 * launcher activity and registers a message listener that keeps "method:message" lines.
 */
abstract class UnityHarness {
    final List<String> messages = new ArrayList<>();
    NativeServicesProvider provider;
    Activity activity;

    @Before
    public void startUnity() {
        provider = Robolectric.setupContentProvider(NativeServicesProvider.class, "com.zalvera.nativeservices.NativeServicesProvider");
        activity = Robolectric.buildActivity(UnityPlayerActivity.class, launchIntent()).setup().get();
        CoreUtils.registerUnityMessageListener((method, message) -> messages.add(method + ":" + message));
        idle();
    }

    Intent launchIntent() {
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A UnityAction that keeps the parameters it was handed. */
    static class Result implements UnityAction {
        JSONObject params;

        @Override
        public void invoke() {}

        @Override
        public void invoke(JSONObject params) {
            this.params = params;
        }
    }
}
