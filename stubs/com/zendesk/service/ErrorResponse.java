package com.zendesk.service;

/**
 * Stand-in for the Zendesk SDK's error response: the reason, HTTP status and body of a failed
 * call, as the stand-in providers report them.
 */
public class ErrorResponse {
    private final String mReason;
    private final int mStatus;
    private final String mResponseBody;
    private final boolean mHttpError;

    public ErrorResponse(String reason, int status, String responseBody, boolean httpError) {
        mReason = reason;
        mStatus = status;
        mResponseBody = responseBody;
        mHttpError = httpError;
    }

    public String getReason() {
        return mReason;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getResponseBody() {
        return mResponseBody;
    }

    public boolean isHTTPError() {
        return mHttpError;
    }
}
