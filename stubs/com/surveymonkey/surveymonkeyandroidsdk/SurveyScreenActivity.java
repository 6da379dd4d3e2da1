package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SurveyMonkey SDK's survey screen: no survey service is reached. It finishes at
 * once with RESULT_OK and the respondent, built from the survey hash and custom variables it was
 * given, as a JSON string under "smRespondent"; given no survey hash it finishes with
 * RESULT_CANCELED and an SMError under "smError".
 */
public class SurveyScreenActivity extends Activity {

    private static final String EXTRA_SURVEY_HASH = "surveyHash";
    private static final String EXTRA_CUSTOM_VARIABLES = "customVariables";
    private static final String SM_RESPONDENT = "smRespondent";
    private static final String SM_ERROR = "smError";

    static Intent createIntent(Context context, String surveyHash, JSONObject customVariables) {
        Intent intent = new Intent(context, SurveyScreenActivity.class);
        intent.putExtra(EXTRA_SURVEY_HASH, surveyHash);
        intent.putExtra(EXTRA_CUSTOM_VARIABLES,
                customVariables == null ? null : customVariables.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String surveyHash = getIntent().getStringExtra(EXTRA_SURVEY_HASH);
        String customVariables = getIntent().getStringExtra(EXTRA_CUSTOM_VARIABLES);
        Intent result = new Intent();
        if (TextUtils.isEmpty(surveyHash)) {
            result.putExtra(SM_ERROR, new SMError("No survey hash given"));
            setResult(RESULT_CANCELED, result);
        } else {
            try {
                JSONObject respondent = new JSONObject();
                respondent.put(EXTRA_SURVEY_HASH, surveyHash);
                respondent.put(EXTRA_CUSTOM_VARIABLES, customVariables == null
                        ? new JSONObject() : new JSONObject(customVariables));
                result.putExtra(SM_RESPONDENT, respondent.toString());
                setResult(RESULT_OK, result);
            } catch (JSONException e) {
                result.putExtra(SM_ERROR, new SMError(e.getMessage()));
                setResult(RESULT_CANCELED, result);
            }
        }
        finish();
    }
}
