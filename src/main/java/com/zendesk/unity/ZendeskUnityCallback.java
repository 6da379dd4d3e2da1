/*
 * Adapts an SDK ZendeskCallback to a UnityAction. On success it runs the supplied converter and
 * sends {"Result": ..., "Success": true}. On error it sends the error's reason, status, body and
 * HTTP flag. A null UnityAction makes both paths do nothing.
 */
package com.zendesk.unity;

import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ZendeskUnityCallback<T> extends ZendeskCallback<T> {
    private final UnityAction mUnityAction;
    private final ZendeskUnityConverter<T> mUnityConverter;
    public ZendeskUnityCallback(final UnityAction unityAction, ZendeskUnityConverter<T> unityConverter) {
        mUnityAction = unityAction;
        mUnityConverter = unityConverter;
    }
    @Override
    public void onSuccess(T data) {
        if (mUnityAction != null) {
            try {
                JSONObject callbackData = new JSONObject();
                // If the converter returns null, Result is left out, because org.json's put
                // removes the key for a null value. A JSONException from the converter is sent as
                // a status error instead.
                callbackData.put("Result", mUnityConverter.convert(data));
                callbackData.put("Success", true);
                CoreUtils.performUnityAction(mUnityAction, callbackData);
            } catch (JSONException e) {
                CoreUtils.performUnityAction(mUnityAction, CallbackData.createStatusError("JSON parsing error "+e.getMessage()));
            }
        }
    }
    @Override
    public void onError(ErrorResponse errorResponse) {
        if (mUnityAction != null) {
            CoreUtils.performUnityAction(mUnityAction, createStatusError(errorResponse));
        }
    }
    /**
     * A null response still produces an error object, just without the status, body and HTTP
     * fields.
     */
    private static JSONObject createStatusError(ErrorResponse errorResponse) {
        if (errorResponse == null) {
            return CallbackData.createStatusError("Empty error");
        }
        try {
            return new JSONObject()
                    .put("Error", errorResponse.getReason())
                    .put("Status", errorResponse.getStatus())
                    .put("Body", errorResponse.getResponseBody())
                    .put("HttpError", errorResponse.isHTTPError());
        } catch (JSONException e) {
            e.printStackTrace();
            return CallbackData.createStatusError("JSON parsing error "+e.getMessage());
        }
    }
}
