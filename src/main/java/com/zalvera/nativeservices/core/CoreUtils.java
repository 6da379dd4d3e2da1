/*
 * Routes messages and runnables from any thread to one handler thread, and buffers them until that
 * handler exists. Until registerUnityMessageListener creates unityMainThreadHandler,
 * sendUnityMessage and runOnUnityThread only add to the two concurrent queues. Registration then
 * installs the listener, creates the handler on the caller's looper, posts a drain of the queued
 * messages and posts each queued runnable in order. The synchronized static methods share one
 * class lock, so a send or run cannot interleave with that hand-over. Two small helpers load
 * classes by name and detect the launch activity.
 */
package com.zalvera.nativeservices.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public final class CoreUtils {

    private static final String TAG = "CoreUtils";
    private static Handler unityMainThreadHandler;
    private static Queue<Pair<String, String>> unityMessageQueue = new ConcurrentLinkedQueue<>();
    private static Queue<Runnable> unityRunnableQueue = new ConcurrentLinkedQueue<>();
    private static UnityMessageListener unityMessageListener;

    private CoreUtils() {
        throw new UnsupportedOperationException("Only static usage");
    }

    public static synchronized void sendUnityMessage(final String method, final String message) {
        if (unityMainThreadHandler != null) {
            // The listener is checked on the handler thread when the runnable runs; if it is null
            // by then, the message goes back to the queue for the next registration.
            unityMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (unityMessageListener != null) {
                        // On this path a null payload is delivered as the empty string.
                        unityMessageListener.OnMessage(method, message == null ? "" : message);
                    } else {
                        unityMessageQueue.offer(new Pair<>(method, message));
                    }
                }
            });
        } else {
            unityMessageQueue.offer(new Pair<>(method, message));
        }
    }

    public static synchronized void runOnUnityThread(Runnable action) {
        if (action == null) {
            return;
        }

        if (unityMainThreadHandler != null) {
            unityMainThreadHandler.post(action);
        } else {
            // Runnables keep their arrival order; registration posts them in that same order.
            unityRunnableQueue.offer(action);
        }
    }

    public static void performUnityAction(final UnityAction action) {
        if (action == null) {
            return;
        }

        runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                action.invoke();
            }
        });
    }

    public static void performUnityAction(final UnityAction action, final JSONObject params) {
        if (action == null) {
            return;
        }

        runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                action.invoke(params);
            }
        });
    }

    public static synchronized void registerUnityMessageListener(UnityMessageListener listener) {
        unityMessageListener = listener;

        if (unityMainThreadHandler == null) {
            // Handler() binds to the looper of the calling thread, so the first registration must
            // happen on the thread that should receive messages and runnables; later registrations
            // reuse this handler.
            unityMainThreadHandler = new Handler();
        }

        // The drain is posted, not run inline, so queued messages reach the listener on the
        // handler thread, ahead of any message posted after this point.
        unityMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (unityMessageListener != null) {
                    Pair<String, String> message;
                    while ((message = unityMessageQueue.poll()) != null) {
                        unityMessageListener.OnMessage(message.first, message.second);
                    }
                }
            }
        });

        if (unityRunnableQueue != null) {
            Runnable action;
            while ((action = unityRunnableQueue.poll()) != null) {
                unityMainThreadHandler.post(action);
            }
            // Null marks the hand-over as done: runOnUnityThread no longer reaches the queue
            // because the handler is now set, and the check above skips this block on later
            // registrations.
            unityRunnableQueue = null;
        }
    }

    /**
     * Loads through this class's own class loader; when the name is not found it logs and returns
     * null.
     */
    public static Class getJavaClass(String fullName) {
        ClassLoader classLoader = CoreUtils.class.getClassLoader();

        try {
            return classLoader.loadClass(fullName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Failed to load class '" + fullName + "'. Not found", e);
        }

        return null;
    }

    /**
     * Compares the activity's class name with the component of the package's launch intent; the
     * result is false when there is no launch intent or it names no component.
     */
    public static boolean isLaunchActivity(Activity activity) {
        final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        return
            intent != null && intent.getComponent() != null &&
                activity.getClass().getName().equals(intent.getComponent().getClassName());
    }
}
