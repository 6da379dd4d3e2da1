package com.google.android.play.core.tasks;

/**
 * Stand-in for Play Core's OnFailureListener, called by a Task on the main thread.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
