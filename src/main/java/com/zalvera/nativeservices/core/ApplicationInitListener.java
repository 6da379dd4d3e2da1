package com.zalvera.nativeservices.core;

import android.app.Application;

/**
 * Implemented by the "init" classes that NativeServicesProvider runs at process start.
 */
public interface ApplicationInitListener {
    void onInitialized(Application application);
}
