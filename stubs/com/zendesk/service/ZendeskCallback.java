package com.zendesk.service;

/**
 * Stand-in for the Zendesk SDK's callback: the stand-in providers answer through onSuccess or
 * onError.
 */
public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse errorResponse);
}
