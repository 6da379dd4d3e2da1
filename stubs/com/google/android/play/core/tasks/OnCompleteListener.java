package com.google.android.play.core.tasks;

/**
 * Stand-in for Play Core's OnCompleteListener, called by a Task on the main thread.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
