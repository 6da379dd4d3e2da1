/*
 * Checks that calls and Android events reach Unity as "method:message" lines through the harness
 * listener. It also checks that messages sent while no listener is registered are kept and later
 * delivered in order. The first test drives each source, idles, and then looks for the expected
 * lines in messages.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalvera.nativeservices.core.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest extends UnityHarness {
    @Test
    public void messagesActionsAndLifecycleReachUnity() throws Exception {
        Result result = new Result();
        CoreUtils.performUnityAction(result, new JSONObject().put("k", 1));
        // A null message leaves nothing after the colon, giving "Custom:".
        CoreUtils.sendUnityMessage("Custom", null);
        // The {0} placeholder takes the argument, so this reaches Unity as OnError with the text
        // "Missing key".
        Utils.logE("Missing {0}", "key");

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling between the two broadcasts makes the first one be handled while no network is
        // active; only the later Wi-Fi state is asserted.
        idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Copies the current configuration and switches on a visible QWERTY keyboard, which the
        // Unity message reports as hasQwertyKeyboard true.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // What Android does for a configuration change the activity handles itself.
        activity.onConfigurationChanged(config);
        activity.onLowMemory();
        idle();

        assertEquals(1, result.params.getInt("k"));
        assertTrue(messages.contains("Custom:"));
        assertTrue(messages.contains("OnError:Missing key"));
        assertTrue(messages.contains("OnNetworkChanged:wifi"));
        assertTrue(messages.contains("OnMemoryWarning:"));
        String configMessage = null;
        // The last OnConfigurationChanged line is kept, which is the one this change produced.
        for (String m : messages) {
            if (m.startsWith("OnConfigurationChanged:")) {
                configMessage = m.substring("OnConfigurationChanged:".length());
            }
        }
        assertTrue(new JSONObject(configMessage).getBoolean("hasQwertyKeyboard"));
    }

    @Test
    public void messagesSentWithoutListenerAreDeliveredInOrderOnceOneRegisters() {
        // Null removes the harness listener. Idling after each send shows that the messages stay
        // held rather than being dropped while the looper runs.
        CoreUtils.registerUnityMessageListener(null);
        CoreUtils.sendUnityMessage("First", "1");
        idle();
        CoreUtils.sendUnityMessage("Second", "2");
        idle();

        List<String> late = new ArrayList<>();
        CoreUtils.registerUnityMessageListener((method, message) -> late.add(method + ":" + message));
        // Held messages are delivered through the looper, so the test idles before checking.
        idle();

        assertEquals(List.of("First:1", "Second:2"), late);
    }
}
