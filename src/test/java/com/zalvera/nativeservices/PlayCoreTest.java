/*
 * Checks the review and in-app update requests that Utils makes, each reporting through a Result
 * whose params the test reads. AppUpdateManager.setAvailableUpdate is static, so noUpdate clears
 * it after every test and each test sees only the update it sets itself. Update results are read
 * after idling the main looper, while the no-activity errors are already present without idling.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayCoreTest extends UnityHarness {
    @After
    public void noUpdate() {
        // Null clears the offered update types, so the next test's update() starts with nothing
        // available.
        AppUpdateManager.setAvailableUpdate(null, 0);
    }

    private static JSONObject update() {
        Result result = new Result();
        Utils.requestUpdate(result);
        // Idling lets callbacks posted to the main looper store their params before those params
        // are returned.
        idle();
        return result.params;
    }

    @Test
    public void reviewReportsSuccess() throws Exception {
        Result result = new Result();
        Utils.requestReview(result);
        idle();
        assertTrue(result.params.getBoolean("Success"));
    }

    @Test
    public void updateReportsNothingAvailable() throws Exception {
        JSONObject params = update();
        assertFalse(params.getBoolean("Success"));
        // Nothing available is not an error: Success is false and no Error key is set.
        assertFalse(params.has("Error"));
    }

    @Test
    public void immediateUpdateReportsFlowResult() throws Exception {
        AppUpdateManager.setAvailableUpdate(new int[] {AppUpdateType.IMMEDIATE}, Activity.RESULT_OK);
        assertTrue(update().getBoolean("Success"));

        // RESULT_CANCELED is 0, so a cancelled flow yields the error text ending in status 0.
        AppUpdateManager.setAvailableUpdate(new int[] {AppUpdateType.IMMEDIATE}, Activity.RESULT_CANCELED);
        assertEquals("Update failed with status 0", update().getString("Error"));

        // Offering only a type other than IMMEDIATE means the immediate flow is refused, giving
        // Success false with its own error text.
        AppUpdateManager.setAvailableUpdate(new int[] {AppUpdateType.IMMEDIATE + 1}, Activity.RESULT_OK);
        JSONObject denied = update();
        assertFalse(denied.getBoolean("Success"));
        assertEquals("Update flow denied", denied.getString("Error"));
    }

    @Test
    public void withoutActivityBothReportActivityNotFound() throws Exception {
        UnityPlayer.currentActivity = null;
        Result review = new Result();
        Result update = new Result();
        Utils.requestReview(review);
        Utils.requestUpdate(update);
        assertEquals("Activity not found", review.params.getString("Error"));
        assertEquals("Activity not found", update.params.getString("Error"));
        // Restores the activity the harness created.
        UnityPlayer.currentActivity = activity;
    }
}
