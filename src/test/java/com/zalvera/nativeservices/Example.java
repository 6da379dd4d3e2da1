package com.zalvera.nativeservices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.NativeServicesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays Unity's part with Robolectric as Android. The app starts, the Unity launcher
 * activity is created and resumed, Unity registers its message listener and asks for the session
 * info. Kept out of the test run; start it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Robolectric.setupContentProvider(NativeServicesProvider.class, "com.zalvera.nativeservices.NativeServicesProvider");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        CoreUtils.registerUnityMessageListener((method, message) -> System.out.println("Unity got " + method + ": " + message));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Session info: " + Utils.getSessionInfo());
    }
}
