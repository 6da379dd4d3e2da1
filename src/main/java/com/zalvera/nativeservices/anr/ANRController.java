/*
 * Starts and stops one process-wide ANR watchdog from the ANRWatchDog library. Each detected hang
 * goes to Crashlytics by reflection when that class is present, and is always written to the log.
 * The static field anrWatchDog is the shared state: enableWatchDog creates and starts it once,
 * disableWatchDog interrupts and clears it so a later enable starts a fresh one, and getWatchDog
 * returns the current instance or null. causeAnr blocks the main thread on purpose so the watchdog
 * can be exercised.
 */
package com.zalvera.nativeservices.anr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ANRController {

    private static final String TAG = "ANRController";

    private static ANRWatchDog anrWatchDog;

    private ANRController() {
        throw new UnsupportedOperationException("Only static usage");
    }

    public static void enableWatchDog() {
        // Repeated calls do nothing while a watchdog exists, so at most one watchdog thread runs
        // at a time.
        if (anrWatchDog != null) {
            return;
        }

        // The lookup is reflective so the code runs without Crashlytics; if the class or method is
        // missing, the method stays null and hangs are only logged.
        Method logException = null;
        try {
            Class<?> clazz = Class.forName("com.crashlytics.android.Crashlytics");
            logException = clazz.getMethod("logException", Throwable.class);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Crashlytics package not found");
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Crashlytics logException method not found");
        }

        final Method capturedMethod = logException;
        anrWatchDog = new ANRWatchDog()
            .setReportThreadNamePrefix("UnityMain")
            .setANRListener(new ANRWatchDog.ANRListener() {
                @Override
                public void onAppNotResponding(ANRError error) {
                    try {
                        if (capturedMethod != null) {
                            // logException is static, so the receiver is null; any failure inside
                            // the call is caught below, so the log line after it still runs.
                            capturedMethod.invoke(null, error);
                        }
                    } catch (IllegalAccessException e) {
                        Log.w(TAG, "Crashlytics.logException not acceptable", e);
                    } catch (InvocationTargetException e) {
                        Log.w(TAG, "Crashlytics.logException not available", e);
                    } catch (Throwable e) {
                        Log.w(TAG, "Crashlytics.logException some error", e);
                    }

                    Log.e(TAG, "App not respond", error);
                }
            });
        anrWatchDog.start();
    }

    public static void disableWatchDog() {
        if (anrWatchDog != null) {
            // Interrupting ends the watchdog thread; clearing the field lets enableWatchDog build
            // a new one.
            anrWatchDog.interrupt();
            anrWatchDog = null;
        }
    }

    /**
     * Posts a 10500 ms sleep to the main looper and returns that same number of milliseconds at
     * once, without waiting for the block to start.
     */
    public static long causeAnr() {
        Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Block the main thread long enough to trigger an ANR
                try {
                    Thread.sleep(10500);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Can't cause ANR", e);
                }
            }
        });
        return 10500;
    }

    public static ANRWatchDog getWatchDog() {
        return anrWatchDog;
    }
}
