package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work in the background or on the UI (main) thread.
 */
public class MRGSThreadUtil {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();


    private MRGSThreadUtil() {
    }


    /**
     * Runs the task on a background thread.
     */
    public static void invokeInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    /**
     * Posts the task to the main looper.
     */
    public static void invokeInUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
