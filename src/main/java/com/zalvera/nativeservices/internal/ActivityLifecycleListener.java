/*
 * Tracks the launch activity's lifecycle and screen state, and sends changes through CoreUtils as
 * JSON messages. Because it implements ApplicationInitListener and ActivityLifecycleCallbacks, the
 * provider, when this class is named as an init class, both calls onInitialized and registers it
 * for activity events. onActivityCreated seeds cached values and hooks component callbacks, a
 * layout listener and the runtime receiver. Resume, configuration and layout callbacks compare
 * live values with the static cache and send OnConfigurationChanged only on a difference. Static
 * fields feed the static getters, and waitForActiveApplication blocks on notifyMutex until a
 * resume.
 */
package com.zalvera.nativeservices.internal;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.core.ApplicationInitListener;
import com.zalvera.nativeservices.core.CoreUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifecycleListener
    implements
        ApplicationInitListener,
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks,
        View.OnLayoutChangeListener {

    private static final String TAG = "NativeLifecycleListener";

    /**
     * Written under notifyMutex by resume and pause; waitForActiveApplication reads it under the
     * same lock.
     */
    private static boolean mApplicationActive;
    private static long mApplicationStartTime;
    private static final Object notifyMutex = new Object();
    private static int mWindowWidth;
    private static int mWindowHeight;
    private static int mDisplayDensity;
    private static int mDisplayPhysicalDpi;
    private static int mDisplayWidth;
    private static int mDisplayHeight;
    /**
     * Safe area as fractions of the decor view with y counted from the bottom: top holds the
     * bottom inset and bottom holds one minus the top inset.
     */
    private static RectF mSafeInset;

    /**
     * Unlike the static metrics, these belong to the instance and change only through its activity
     * callbacks.
     */
    private boolean mIsInMultiWindowMode;
    private boolean mHasQwertyKeyboard;
    private NativeServicesRuntimeReceiver mRuntimeReceiver;

    /**
     * Seeds window size, density and physical dpi from the system display metrics so the getters
     * have values before any activity exists; display width and height stay 0 until
     * onActivityCreated.
     */
    public ActivityLifecycleListener() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        mWindowWidth = displayMetrics.widthPixels;
        mWindowHeight = displayMetrics.heightPixels;
        mDisplayDensity = displayMetrics.densityDpi;
        // Physical dpi is the rounded mean of both axes: xdpi 401.2 and ydpi 403.4 average 402.3,
        // stored as 402.
        mDisplayPhysicalDpi = Math.round((displayMetrics.xdpi + displayMetrics.ydpi) / 2f);
        mSafeInset = new RectF(0, 0, 1, 1);
    }

    public static long getApplicationStartTime() {
        return mApplicationStartTime;
    }

    /**
     * 0 until the launch activity has been created, otherwise milliseconds since then.
     */
    public static long getApplicationLifeTime() {
        return mApplicationStartTime > 0 ? System.currentTimeMillis() - mApplicationStartTime : 0;
    }

    public static int getWindowWidth() {
        return mWindowWidth;
    }

    public static int getWindowHeight() {
        return mWindowHeight;
    }

    public static int getDisplayWidth() {
        return mDisplayWidth;
    }

    public static int getDisplayHeight() {
        return mDisplayHeight;
    }

    public static int getDisplayDensity() {
        return mDisplayDensity;
    }

    public static int getDisplayPhysicalDpi() {
        return mDisplayPhysicalDpi;
    }

    public static boolean isApplicationActive() {
        return mApplicationActive;
    }

    public static RectF getSafeInset() {
        return mSafeInset;
    }

    /**
     * Blocks the caller until the launch activity resumes; an interrupt is logged and the wait
     * goes on, so it returns only once the app is active. Activity callbacks run on the main
     * thread, so calling this there while inactive would block the resume that should wake it.
     */
    public static void waitForActiveApplication() {
        synchronized (notifyMutex) {
            while (!isApplicationActive()) {
                try {
                    notifyMutex.wait();
                } catch (InterruptedException e) {
                    Log.w(TAG, "Failed to wait application activate", e);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Uses the activity held by UnityPlayer, not a parameter, so nothing happens until that
        // field is set.
        Activity activity = UnityPlayer.currentActivity;

        if (activity == null) {
            return;
        }

        // Each section below updates its cached value and sets this flag on a change; nothing is
        // sent when everything matches.
        boolean shouldNotify = false;

        // Multi-windows support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean inMultiWindowMode = activity.isInMultiWindowMode();
            if (mIsInMultiWindowMode != inMultiWindowMode) {
                mIsInMultiWindowMode = inMultiWindowMode;
                shouldNotify = true;
            }
        }

        // Physical keyboard realtime connect
        boolean hasQwertyKeyboard =
                newConfig.keyboard == Configuration.KEYBOARD_QWERTY &&
                newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
        if (hasQwertyKeyboard != mHasQwertyKeyboard) {
            mHasQwertyKeyboard = hasQwertyKeyboard;
            shouldNotify = true;
        }

        // Window size changes
        View contentView = activity.getWindow().getDecorView();
        // Window size is the decor view's size in pixels, which is 0 before its first layout.
        if (mWindowWidth != contentView.getWidth() || mWindowHeight != contentView.getHeight()) {
            mWindowWidth = contentView.getWidth();
            mWindowHeight = contentView.getHeight();
            shouldNotify = true;
        }

        // Display cutouts exist from API 28; on older versions the safe inset stays the full unit
        // rectangle.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            RectF safeArea = new RectF(0, 0, 1, 1);
            WindowInsets insets = contentView.getRootWindowInsets();
            if (insets != null) {
                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout != null) {
                    // For a 1080 by 2340 view with an 80 px top cutout and no other insets, this
                    // gives left 0, top 0, right 1 and bottom about 0.966, sent as width 1 and
                    // height about 0.966.
                    safeArea = new RectF(
                        displayCutout.getSafeInsetLeft() / (float) contentView.getWidth(),
                        displayCutout.getSafeInsetBottom() / (float) contentView.getHeight(),
                        1f - displayCutout.getSafeInsetRight() / (float) contentView.getWidth(),
                        1f - displayCutout.getSafeInsetTop() / (float) contentView.getHeight()
                    );
                }
            }
            // RectF.equals compares the four values, so a recomputed but identical area sends
            // nothing.
            if (!safeArea.equals(mSafeInset)) {
                mSafeInset = safeArea;
                shouldNotify = true;
            }
        }

        // getRealSize and getRealMetrics need API 17 and measure the whole display, unlike the
        // window size above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();

                Point size = new Point();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealSize(size);
                display.getRealMetrics(metrics);

                if (size.x != mDisplayWidth || size.y != mDisplayHeight) {
                    mDisplayWidth = size.x;
                    mDisplayHeight = size.y;
                    shouldNotify = true;
                }

                if (mDisplayDensity != metrics.densityDpi) {
                    mDisplayDensity = metrics.densityDpi;
                    shouldNotify = true;
                }

                int displayPhysicalDpi = Math.round((metrics.xdpi + metrics.ydpi) / 2f);
                if (mDisplayPhysicalDpi != displayPhysicalDpi) {
                    mDisplayPhysicalDpi = displayPhysicalDpi;
                    shouldNotify = true;
                }
            }
        }

        if (!shouldNotify) {
            return;
        }

        // The message always carries the full current state, not just what changed; safeInset is
        // sent as left, top, width and height of the bottom-up rectangle.
        try {
            JSONObject json = new JSONObject()
                .put("inMultiWindowMode", mIsInMultiWindowMode)
                .put("hasQwertyKeyboard", mHasQwertyKeyboard)
                .put("displayMetrics", new JSONObject()
                    .put("width", mWindowWidth)
                    .put("height", mWindowHeight)
                    .put("density", mDisplayDensity)
                    .put("physicalDpi", mDisplayPhysicalDpi)
                    .put("displayWidth", mDisplayWidth)
                    .put("displayHeight", mDisplayHeight)
                    .put("safeInset", new JSONObject()
                        .put("left", mSafeInset.left)
                        .put("top", mSafeInset.top)
                        .put("width", mSafeInset.width())
                        .put("height", mSafeInset.height())
                    )
                );
            // Sent through CoreUtils, so it is queued while no listener has registered.
            CoreUtils.sendUnityMessage("OnConfigurationChanged", json.toString());
        } catch (JSONException e) {
            Log.w(TAG, "Failed to serialize configuration", e);
        }
    }

    @Override
    public void onLowMemory() {
        // The null payload becomes an empty string when CoreUtils delivers it straight to a
        // listener.
        CoreUtils.sendUnityMessage("OnMemoryWarning", null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Every callback here ignores activities other than the package's launch activity.
        if (!CoreUtils.isLaunchActivity(activity)) {
            return;
        }

        // Application support
        mApplicationStartTime = System.currentTimeMillis();

        // Java -> Unity messages support
        activity.registerComponentCallbacks(this);

        // Triggers layout changed
        View decorView = activity.findViewById(android.R.id.content);
        if (decorView != null) {
            // Layout changes of the content view rerun the comparison through onLayoutChange; this
            // listener is removed in onActivityDestroyed.
            decorView.addOnLayoutChangeListener(this);
        }

        // Small native api support
        mRuntimeReceiver = new NativeServicesRuntimeReceiver();
        // The receiver made here is reused by resume and pause, so onActivityCreated must run
        // first for the same listener instance.
        mRuntimeReceiver.subscribe(activity);

        // 1-st initialization
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mIsInMultiWindowMode = activity.isInMultiWindowMode();
        }

        // Keyboard and display values are seeded without sending anything, so the first check on
        // resume reports only what differs; window size and safe inset are not seeded here and
        // keep their earlier values.
        Configuration config = activity.getResources().getConfiguration();
        mHasQwertyKeyboard =
            config.keyboard == Configuration.KEYBOARD_QWERTY &&
            config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();

                Point size = new Point();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                display.getRealSize(size);

                mDisplayDensity = metrics.densityDpi;
                mDisplayWidth = size.x;
                mDisplayHeight = size.y;
                mDisplayPhysicalDpi = Math.round((metrics.xdpi + metrics.ydpi) / 2f);
            }
        }
    }

    /**
     * Sets the cutout mode, resubscribes the receiver, cancels notifications, marks the app active
     * and wakes waiters, then runs the configuration check directly. That last step reports state
     * that changed while paused, even when no configuration callback arrives.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (!CoreUtils.isLaunchActivity(activity)) {
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            if (params == null) {
                params = new WindowManager.LayoutParams();
            }

            // Lets the window extend into cutout areas on the short edges of the screen, from API
            // 28.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            activity.getWindow().setAttributes(params);
        }

        // Small native api support
        // To ensure we receive events
        mRuntimeReceiver.subscribe(activity);

        // Hide all notifications on application active state
        NotificationManager notificationManager =
            (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels all notifications this app has posted each time the launch activity comes to
            // the foreground.
            notificationManager.cancelAll();
        }

        // Mark as active
        synchronized (notifyMutex) {
            mApplicationActive = true;
            // Wakes every thread in waitForActiveApplication; each one rechecks the flag under the
            // lock.
            notifyMutex.notifyAll();
        }

        // Force triggers configuration changes
        onConfigurationChanged(activity.getResources().getConfiguration());
    }

    /**
     * Unsubscribes the receiver, marks the app inactive, then sets the activity's intent back to
     * the package launch intent, so a later getIntent does not return the intent that last reached
     * it.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (!CoreUtils.isLaunchActivity(activity)) {
            return;
        }

        // Small native api support
        mRuntimeReceiver.unsubscribe(activity);

        // Mark as inactive
        synchronized (notifyMutex) {
            mApplicationActive = false;
            notifyMutex.notifyAll();
        }

        // Reset the cached intent to the launch intent
        activity.setIntent(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!CoreUtils.isLaunchActivity(activity)) {
            return;
        }

        // Undoes the registrations from onActivityCreated; the runtime receiver was already
        // unsubscribed on pause.
        activity.unregisterComponentCallbacks(this);

        View decorView = activity.findViewById(android.R.id.content);
        if (decorView != null) {
            decorView.removeOnLayoutChangeListener(this);
        }
    }

    /**
     * Any layout change of the content view reruns the comparison, including size changes that
     * come without a configuration change; unchanged values send nothing.
     */
    @Override
    public void onLayoutChange(
        View contentView,
        int left,
        int top,
        int right,
        int bottom,
        int oldLeft,
        int oldTop,
        int oldRight,
        int oldBottom
    ) {
        // Force triggers configuration changes
        onConfigurationChanged(contentView.getResources().getConfiguration());
    }

    /**
     * Runs when the provider builds this class, before any activity exists; reads the settings
     * object from the base context and passes it to notification channel and shortcut setup.
     */
    @Override
    public void onInitialized(Application application) {
        Context context = application.getBaseContext();
        JSONObject settings = Utils.getSettingsObject(context);
        NotificationChannels.setup(context, settings);
        ApplicationShortcuts.setup(context, settings);
    }

    // Not Used follows
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
}
