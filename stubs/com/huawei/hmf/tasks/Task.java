package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's HMF task: the pending result of an HMS call.
 */
public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract TResult getResult();
}
