package com.huawei.hms.opendevice;

import android.content.Context;

/**
 * Stand-in for HMS Core's open-device entry point.
 */
public class OpenDevice {

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return new OpenDeviceClient(context.getApplicationContext());
    }
}
