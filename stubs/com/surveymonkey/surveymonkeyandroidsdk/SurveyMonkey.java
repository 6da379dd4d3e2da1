package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for the SurveyMonkey Android SDK's entry point, holding only the calls SurveyActivity
 * makes. Each call starts the stand-in survey screen (SurveyScreenActivity) for a result on the
 * given activity with the given request code. The alert and the intervals of scheduled surveys
 * belong to the real SDK and are not rebuilt: a scheduled survey is shown at once.
 */
public class SurveyMonkey {

    public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String surveyHash,
                                                 JSONObject customVariables) {
        activity.startActivityForResult(
                SurveyScreenActivity.createIntent(activity, surveyHash, customVariables), requestCode);
    }

    public void onStart(Activity activity, int requestCode, String surveyHash, String alertTitleText,
                        String alertBodyText, long afterInstallInterval, long afterDeclineInterval,
                        long afterAcceptInterval, JSONObject customVariables) {
        startSMFeedbackActivityForResult(activity, requestCode, surveyHash, customVariables);
    }

    public void onStart(Activity activity, String appName, int requestCode, String surveyHash,
                        JSONObject customVariables) {
        startSMFeedbackActivityForResult(activity, requestCode, surveyHash, customVariables);
    }
}
