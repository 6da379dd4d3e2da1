/*
 * Tests the survey bridge under Robolectric. SurveyMonkeyUtils asks the Unity activity to start
 * SurveyActivity, which starts the SDK's survey screen for a result using the caller's request
 * code. The screen's result comes back through SurveyActivity to the UnityAction as JSON with
 * Success and either Result or Error. runSurvey plays each Android step by hand, while the last
 * two tests build SurveyActivity directly and use its static result handler.
 */
package com.zalvera.thirdparty.surveymonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.surveymonkey.surveymonkeyandroidsdk.SurveyScreenActivity;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.zalvera.nativeservices.core.UnityMessageListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SurveyMonkeyUtilsTest {

    private Activity unity;
    /**
     * Set by the action on each invoke; runSurvey returns it.
     */
    private JSONObject received;
    /**
     * Request code and result intent of the latest survey screen, stored by runSurvey for the
     * assertions.
     */
    private int requestCode;
    private Intent screenResult;

    private final UnityAction action = new UnityAction() {
        @Override
        public void invoke() {
        }

        @Override
        public void invoke(JSONObject params) {
            received = params;
        }
    };

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A listener that ignores messages; these tests check only what reaches the UnityAction.
        CoreUtils.registerUnityMessageListener(new UnityMessageListener() {
            @Override
            public void OnMessage(String method, String message) {
            }
        });
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays Android's part: starts the SurveyActivity the Unity activity asked for, runs the
     * survey screen it asked for, and hands that screen's result back to it.
     */
    private JSONObject runSurvey() {
        idle();
        // The intent the Unity activity started is used to build SurveyActivity, which in turn
        // starts the survey screen for a result.
        Intent started = shadowOf(unity).getNextStartedActivity();
        SurveyActivity host = Robolectric.buildActivity(SurveyActivity.class, started).setup().get();
        IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        requestCode = request.requestCode;
        // The screen runs with the exact intent it was started with. Its result code and intent
        // are then delivered to the host as if the screen had finished.
        Activity screen = Robolectric.buildActivity(SurveyScreenActivity.class, request.intent).setup().get();
        screenResult = shadowOf(screen).getResultIntent();
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), screenResult);
        idle();
        // Handing the result on also finishes the host activity.
        assertTrue(host.isFinishing());
        return received;
    }

    @Test
    public void showSurveyRespondentReachesUnityAction() throws Exception {
        // 7 becomes the screen's request code, and the custom-variables JSON reaches the
        // respondent data.
        SurveyMonkeyUtils.showSurvey(7, "HASH1", "{\"level\":3}", action);
        JSONObject result = runSurvey();

        assertEquals(7, requestCode);
        assertTrue(result.getBoolean("Success"));
        JSONObject respondent = result.getJSONObject("Result");
        assertEquals("HASH1", respondent.getString("surveyHash"));
        assertEquals(3, respondent.getJSONObject("customVariables").getInt("level"));
    }

    @Test
    public void scheduleSurveyOverloadsReachSdkAndUnityAction() throws Exception {
        // The full overload passes request code 11 and the JSON custom variables through to the
        // survey screen.
        SurveyMonkeyUtils.scheduleSurvey(11, "HASH2", "Title", "Body", 1L, 2L, 3L, "{\"a\":\"b\"}", action);
        JSONObject respondent = runSurvey().getJSONObject("Result");
        assertEquals(11, requestCode);
        assertEquals("HASH2", respondent.getString("surveyHash"));
        assertEquals("b", respondent.getJSONObject("customVariables").getString("a"));

        // Unparsable custom variables reach the SDK as an empty object.
        SurveyMonkeyUtils.scheduleSurvey("App", 12, "HASH3", "not json", action);
        respondent = runSurvey().getJSONObject("Result");
        assertEquals(12, requestCode);
        assertEquals("HASH3", respondent.getString("surveyHash"));
        assertEquals(0, respondent.getJSONObject("customVariables").length());
    }

    @Test
    public void surveyWithoutHashReportsStatusError() throws Exception {
        // With no hash, the screen returns an SMError whose description becomes the Error text,
        // with Success false.
        SurveyMonkeyUtils.showSurvey(5, null, null, action);
        JSONObject result = runSurvey();

        assertFalse(result.getBoolean("Success"));
        SMError error = (SMError) screenResult.getSerializableExtra(SurveyMonkeyUtils.SM_ERROR);
        assertEquals(error.getDescription(), result.getString("Error"));
    }

    @Test
    public void backingOutOfSurveyReportsStatusError() throws Exception {
        SurveyMonkeyUtils.showSurvey(8, "HASH5", null, action);
        // Runs the first steps of runSurvey by hand so that the screen's result can be replaced by
        // a cancel.
        idle();
        SurveyActivity host = Robolectric.buildActivity(SurveyActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().get();
        IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // Backing out of a screen gives RESULT_CANCELED with no result intent.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(host.isFinishing());
        assertFalse(received.getBoolean("Success"));
    }

    @Test
    public void unknownActionClosesWithoutCallingSdk() {
        final boolean[] handled = {false};
        // The handler is static on SurveyActivity; this one records whether it was called.
        SurveyActivity.setActivityResultHandler(new SurveyActivity.ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handled[0] = true;
            }
        });
        SurveyActivity host = Robolectric.buildActivity(SurveyActivity.class,
                new Intent("com.zalvera.thirdparty.surveymonkey.UNKNOWN")).setup().get();

        // An action the activity does not know finishes it at once, with no survey screen and no
        // handler call.
        assertTrue(host.isFinishing());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertFalse(handled[0]);
    }

    @Test
    public void showSurveyWithoutHandlerFinishesWithoutSurveyScreen() {
        // Without a handler, even a valid show-survey intent finishes the host without starting
        // the screen.
        SurveyActivity.setActivityResultHandler(null);
        Intent intent = new Intent(SurveyActivity.ACTION_SHOW_SURVEY).putExtra(SurveyActivity.EXTRA_SURVEY_HASH, "HASH4");
        SurveyActivity host = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();

        assertTrue(host.isFinishing());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }
}
