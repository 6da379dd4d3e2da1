/*
 * Gives Unity entry points to show a SurveyMonkey survey or schedule one, and reports the outcome
 * to a UnityAction. Each entry builds an intent for SurveyActivity that carries the action and
 * extras. The Impl methods register a one-shot result handler tied to a TaskCompletionSource
 * before starting the activity, and return that source's Task. surveyMonkeyHandleResult turns the
 * activity result into CallbackData, and listeners on the Task forward it, or a failure message,
 * through CoreUtils.performUnityAction. SurveyActivity holds a single shared static handler slot,
 * so overlapping calls replace each other's handler.
 */
package com.zalvera.thirdparty.surveymonkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class SurveyMonkeyUtils {
    private static final String TAG = SurveyMonkeyUtils.class.getSimpleName();
    public static final String SM_RESPONDENT = "smRespondent";
    public static final String SM_ERROR = "smError";

    /**
     * Simple variant: SurveyActivity passes appName, requestCode, the survey hash and the parsed
     * custom variables to the SDK's scheduling call. customVariables is a JSON object string, and
     * missing or invalid JSON becomes an empty object.
     */
    public static void scheduleSurvey(String appName, int requestCode, String surveyCode,
                                      String customVariables, final UnityAction callback) {

        // getContext throws IllegalStateException here when there is no Unity activity, before any
        // handler is registered, so the callback is not called.
        Intent intent = new Intent(getContext(), SurveyActivity.class);
        intent.setAction(SurveyActivity.ACTION_SCHEDULE_SURVEY_SIMPLE);
        intent.putExtra(SurveyActivity.EXTRA_APP_NAME, appName);
        intent.putExtra(SurveyActivity.EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(SurveyActivity.EXTRA_SURVEY_HASH, surveyCode);
        intent.putExtra(SurveyActivity.EXTRA_CUSTOM_VARIABLES, customVariables);

        scheduleSurveyImpl(intent)
                .addOnSuccessListener(new OnSuccessListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        CoreUtils.performUnityAction(callback, result);
                    }
                })
                .addOnFailureListener(createFailureListener(callback, "scheduleSurvey"));
    }

    /**
     * The three intervals are forwarded unchanged as long extras, with no unit conversion.
     */
    public static void scheduleSurvey(final int requestCode, String surveyCode, String alertTitleText,
                                      final String alertBodyText, long afterInstallInterval,
                                      long afterDeclineInterval, long afterAcceptInterval,
                                      String customVariables, final UnityAction callback) {

        Intent intent = new Intent(getContext(), SurveyActivity.class);
        intent.setAction(SurveyActivity.ACTION_SCHEDULE_SURVEY);
        intent.putExtra(SurveyActivity.EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(SurveyActivity.EXTRA_SURVEY_HASH, surveyCode);
        intent.putExtra(SurveyActivity.EXTRA_ALERT_TITLE_TEXT, alertTitleText);
        intent.putExtra(SurveyActivity.EXTRA_ALERT_BODY_TEXT, alertBodyText);
        intent.putExtra(SurveyActivity.EXTRA_AFTER_INSTALL, afterInstallInterval);
        intent.putExtra(SurveyActivity.EXTRA_AFTER_DECLINE, afterDeclineInterval);
        intent.putExtra(SurveyActivity.EXTRA_AFTER_ACCEPT, afterAcceptInterval);
        intent.putExtra(SurveyActivity.EXTRA_CUSTOM_VARIABLES, customVariables);

        scheduleSurveyImpl(intent)
                .addOnSuccessListener(new OnSuccessListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        CoreUtils.performUnityAction(callback, result);
                    }
                })
                .addOnFailureListener(createFailureListener(callback, "scheduleSurvey_extra"));
    }

    public static void showSurvey(final int requestCode, final String surveyCode, final String customVariables,
                           final UnityAction callback){
        // The launch is posted through CoreUtils.runOnUnityThread, so a missing activity surfaces
        // as an exception inside that runnable rather than in the caller.
        CoreUtils.runOnUnityThread(new Runnable(){
            @Override
            public void run() {
                showSurveyImpl(requestCode,surveyCode,customVariables)
                        .addOnSuccessListener(new OnSuccessListener<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                CoreUtils.performUnityAction(callback, result);
                            }
                        }).addOnFailureListener(createFailureListener(callback,"showSurvey"));
            }
        });
    }

    private static Task<JSONObject> showSurveyImpl(final int requestCode, final String surveyCode, final String customVariables){

        final TaskCompletionSource<JSONObject> taskCompletionSource = new TaskCompletionSource<>();

        // The handler must be registered before startActivity, because SurveyActivity.onCreate
        // reads and clears it; registering it afterwards would let onCreate find none and finish.
        SurveyActivity.setActivityResultHandler(new SurveyActivity.ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                surveyMonkeyHandleResult(taskCompletionSource,resultCode,data);
            }
        });

        Context context = getContext();

        Intent intent = new Intent(context, SurveyActivity.class);
        intent.setAction(SurveyActivity.ACTION_SHOW_SURVEY);
        intent.putExtra(SurveyActivity.EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(SurveyActivity.EXTRA_SURVEY_HASH, surveyCode);
        intent.putExtra(SurveyActivity.EXTRA_CUSTOM_VARIABLES, customVariables);

        // startActivity returns at once; the Task completes later, when SurveyActivity forwards
        // its result.
        context.startActivity(intent);

        return taskCompletionSource.getTask();
    }

    /**
     * Uses the same order as showSurveyImpl: register the handler, then start the prebuilt intent.
     */
    private static Task<JSONObject> scheduleSurveyImpl(Intent intent) {
        final TaskCompletionSource<JSONObject> taskCompletionSource = new TaskCompletionSource<>();
        SurveyActivity.setActivityResultHandler(new SurveyActivity.ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                surveyMonkeyHandleResult(taskCompletionSource,resultCode,data);
            }
        });

        getContext().startActivity(intent);

        return taskCompletionSource.getTask();
    }

    /**
     * Fires only when the Task fails. The result handler completes it through setResult, so
     * SurveyMonkey errors and cancellations reach the success listener as status-error data
     * instead.
     */
    private static OnFailureListener createFailureListener(final UnityAction callback, final String methodName) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, methodName + ":failed message=" + e.getMessage());
                CoreUtils.performUnityAction(callback, CallbackData.createStatusError(e.getMessage()));
            }
        };
    }

    private static Context getContext() throws IllegalStateException {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new IllegalStateException("Unity activity is null");
        }
        return activity;
    }

    /**
     * RESULT_OK expects SM_RESPONDENT to hold a JSON object string, which is wrapped by
     * CallbackData.createResult before it completes the task.
     */
    private static void surveyMonkeyHandleResult(TaskCompletionSource<JSONObject> taskCompletionSource, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                final String smStringRespondent = data.getStringExtra(SM_RESPONDENT);
                JSONObject smJSONRespondent = new JSONObject(smStringRespondent);
                taskCompletionSource.setResult(CallbackData.createResult(smJSONRespondent));
            } catch (JSONException e) {
                Log.e(TAG, "JsonException on response!");
                Log.getStackTraceString(e);
            }
        } else {
            // Any other result code reads an SMError under SM_ERROR; a cancelled screen brings none.
            SMError smError = data != null ? (SMError) data.getSerializableExtra(SM_ERROR) : null;
            // With no SMError, for example when data is null, the status error text is Canceled.
            taskCompletionSource.setResult(CallbackData.createStatusError(smError != null ? smError.getDescription() : "Canceled"));
        }
    }
}
