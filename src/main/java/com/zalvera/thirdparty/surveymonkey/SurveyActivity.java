/*
 * Hosts SurveyMonkey SDK screens in a translucent activity and passes their result back to whoever
 * started it. The launcher stores a handler with setActivityResultHandler and then starts the
 * activity with one of the three actions. onCreate moves that static handler into the instance and
 * clears the static slot, so each handler serves one launch, and a launch with no handler finishes
 * at once. performAction reads the extras and starts the SDK flow that matches the action, and
 * onActivityResult hands the result code and intent to the handler and finishes.
 */
package com.zalvera.thirdparty.surveymonkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyActivity extends Activity {

    private static final String TAG = SurveyActivity.class.getSimpleName();
    private ActivityResultHandler mResultHandler;
    private final SurveyMonkey surveyMonkeyPlugin=new SurveyMonkey();
    /**
     * Static handover slot, written before the activity starts and emptied in onCreate; a second
     * setActivityResultHandler call before onCreate replaces the first handler.
     */
    private static ActivityResultHandler activityResultHandler;

    public static final String ACTION_SHOW_SURVEY = "com.zalvera.thirdparty.surveymonkey.SHOW_SURVEY";
    public static final String EXTRA_SURVEY_HASH = "surveyHash";
    public static final String EXTRA_CUSTOM_VARIABLES = "customVariables";
    public static final String EXTRA_REQUEST_CODE = "requestCode";

    public static final String ACTION_SCHEDULE_SURVEY = "com.zalvera.thirdparty.surveymonkey.SCHEDULE_SURVEY";
    public static final String EXTRA_ALERT_TITLE_TEXT = "alertTitleText";
    public static final String EXTRA_ALERT_BODY_TEXT = "alertBodyText";
    public static final String EXTRA_AFTER_INSTALL = "afterInstallInterval";
    public static final String EXTRA_AFTER_DECLINE = "afterDeclineInterval";
    public static final String EXTRA_AFTER_ACCEPT = "afterAcceptInterval";

    public static final String ACTION_SCHEDULE_SURVEY_SIMPLE = "com.zalvera.thirdparty.surveymonkey.SCHEDULE_SURVEY_SIMPLE";
    public static final String EXTRA_APP_NAME = "appName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Semi-transparent white background
        View view = new View(this);
        view.setBackgroundColor(0x40FFFFFF);
        setContentView(view);
        // Taking the handler before clearing the slot ties it to this instance, so a later launch
        // cannot receive results meant for this one.
        mResultHandler = activityResultHandler;
        activityResultHandler = null;
        if (mResultHandler == null) {
            finish();
            return;
        }
        performAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handler is nulled after use, so only the first result is delivered; requestCode is
        // not checked.
        if(mResultHandler != null) {
            // The respondent extra is only logged here; the handler parses it.
            String respondent = data != null ? data.getStringExtra(SurveyMonkeyUtils.SM_RESPONDENT) : null;
            Log.d(TAG, "respondent is " + respondent);
            mResultHandler.onActivityResult(resultCode, data);
            mResultHandler = null;
            finish();
        }
    }

    public static void setActivityResultHandler(ActivityResultHandler handler) {
        activityResultHandler = handler;
    }

    private void performAction() {
        String action = getIntent().getAction();
        if (action == null) {
            finish();
            return;
        }
        Intent intent = getIntent();
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        String surveyHash = intent.getStringExtra(EXTRA_SURVEY_HASH);
        String customVariables = intent.getStringExtra(EXTRA_CUSTOM_VARIABLES);
        // An empty object is used when the extra is missing or fails to parse, so the SDK always
        // receives a non-null JSONObject.
        JSONObject customVariablesJson = new JSONObject();

        if (!TextUtils.isEmpty(customVariables)) {
            try {
                customVariablesJson = new JSONObject(customVariables);
            } catch (JSONException e) {
                Log.e(TAG, "Json parse exception with next message: " + e.getMessage());
                Log.getStackTraceString(e);
            }
        }

        switch (action) {
            case ACTION_SHOW_SURVEY:
                surveyMonkeyPlugin.startSMFeedbackActivityForResult(this, requestCode, surveyHash,customVariablesJson);
                break;
            case ACTION_SCHEDULE_SURVEY: {
                String alertTitleText = intent.getStringExtra(EXTRA_ALERT_TITLE_TEXT);
                String alertBodyText = intent.getStringExtra(EXTRA_ALERT_BODY_TEXT);
                long afterInstallInterval = intent.getLongExtra(EXTRA_AFTER_INSTALL, 0);
                long afterAcceptInterval = intent.getLongExtra(EXTRA_AFTER_ACCEPT, 0);
                long afterDeclineInterval = intent.getLongExtra(EXTRA_AFTER_DECLINE, 0);
                // The intervals default to 0 when absent and are passed in the order install,
                // decline, accept, not in the order they were read.
                surveyMonkeyPlugin.onStart(this, requestCode, surveyHash, alertTitleText, alertBodyText,
                        afterInstallInterval,afterDeclineInterval, afterAcceptInterval, customVariablesJson);
                break;
            }
            case ACTION_SCHEDULE_SURVEY_SIMPLE: {
                String appName = intent.getStringExtra(EXTRA_APP_NAME);
                surveyMonkeyPlugin.onStart(this, appName, requestCode, surveyHash, customVariablesJson);
                break;
            }
            // An unknown action finishes without calling the handler.
            default:
                finish();
        }
    }

    /**
     * SurveyActivity calls it with the activity result code and the returned intent, which may be
     * null.
     */
    public interface ActivityResultHandler {
        void onActivityResult(int requestCode, Intent data);
    }
}
