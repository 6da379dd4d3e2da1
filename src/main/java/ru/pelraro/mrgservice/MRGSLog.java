package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * MRGS logging through android.util.Log.
 */
public class MRGSLog {

    private static final String TAG = "MRGS";


    private MRGSLog() {
    }


    /**
     * Logs the name of the method that calls it.
     */
    public static void function() {
        final StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    /**
     * Verbose message.
     */
    public static void vp(String message) {
        Log.v(TAG, message);
    }

    /**
     * Error message with its cause.
     */
    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
