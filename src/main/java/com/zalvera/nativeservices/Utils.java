/*
 * Static helpers that connect Unity's current activity to Android platform services. They read the
 * launch intent, build JSON strings describing the session and memory, open settings and email
 * screens, change pointer capture and the pointer icon, run the Play review and in-app update
 * flows, and load a bundled JSON asset. Most methods read UnityPlayer.currentActivity first and
 * return null, 0 or false, or report an error to the callback, when it is absent. Work that
 * touches views or starts activities is posted with runOnUiThread. Results of asynchronous Play
 * tasks go back through CoreUtils.performUnityAction, while early failures invoke the callback
 * directly on the calling thread.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.PointerIcon;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NativeServicesRuntimeReceiver;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class Utils {
    /**
     * Log tag for the logcat errors written by the methods below; logE does not use it.
     */
    private static final String TAG = Utils.class.getSimpleName();

    private static final int APP_UPDATE_REQUEST_CODE = 1001;

    /**
     * Throwing here, rather than only hiding the constructor, also blocks reflective instantiation
     * of this static-only class.
     */
    private Utils() {
        throw new UnsupportedOperationException("Only static usage");
    }

    /**
     * Formats with MessageFormat placeholders and sends the text to Unity as an "OnError" message
     * instead of logcat; for example logE("Failed {0}", 3) sends "Failed 3", and because
     * MessageFormat treats single quotes as quoting, an apostrophe in the message is dropped.
     */
    public static void logE(String message, Object... args) {
        CoreUtils.sendUnityMessage("OnError", MessageFormat.format(message, args));
    }

    /**
     * Toast must be shown from the UI thread, so the call is posted there and reads
     * currentActivity again when it runs.
     */
    public static void showToast(final String message) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns a flat array of alternating keys and values, for example an intent with an action
     * and data yields ["action", action, "launchUri", uriText, ...extras]; null when there is no
     * activity or intent, and an empty array when the intent carries nothing.
     */
    @Nullable
    public static Object[] getLaunchIntent() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent == null) {
                return null;
            }

            List<Object> objects = new ArrayList<>();
            // The action pair is added only for a non-empty action, so every element at an even
            // index is a key.
            if (!TextUtils.isEmpty(intent.getAction())) {
                objects.add("action");
                objects.add(intent.getAction());
            }
            Uri launchUri = intent.getData();
            if (launchUri != null) {
                objects.add("launchUri");
                objects.add(launchUri.toString());
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Extras with an empty key or a null value are skipped as a pair, which keeps keys
                // and values aligned; values are passed as their original objects, not as strings.
                for (String key: extras.keySet()) {
                    Object object = extras.get(key);
                    if (!TextUtils.isEmpty(key) && object != null) {
                        objects.add(key);
                        objects.add(object);
                    }
                }
            }
            return objects.toArray();
        }
        return null;
    }

    /**
     * Builds the JSON string field by field; if a JSONException interrupts it, the error is logged
     * and the fields added so far are still returned.
     */
    @Nullable
    public static String getSessionInfo() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return null;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            object.put("osVersion", Build.VERSION.RELEASE);
            // networkOperator is left out entirely when the telephony service is unavailable.
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                object.put("networkOperator", manager.getNetworkOperatorName());
            }

            // The inset is reported as left, top, width and height; a rect with left 0, top 80,
            // right 1080 and bottom 2200 gives width 1080 and height 2120.
            RectF safeInset = ActivityLifecycleListener.getSafeInset();
            object.put("startTime", ActivityLifecycleListener.getApplicationStartTime());
            object.put("lifeTime", ActivityLifecycleListener.getApplicationLifeTime());
            object.put("networkType", NativeServicesRuntimeReceiver.getNetworkType());
            object.put("libVersion", "4.1.3");
            object.put("displayMetrics", new JSONObject()
                    .put("width", ActivityLifecycleListener.getWindowWidth())
                    .put("height", ActivityLifecycleListener.getWindowHeight())
                    .put("displayWidth", ActivityLifecycleListener.getDisplayWidth())
                    .put("displayHeight", ActivityLifecycleListener.getDisplayHeight())
                    .put("density", ActivityLifecycleListener.getDisplayDensity())
                    .put("physicalDpi", ActivityLifecycleListener.getDisplayPhysicalDpi())
                    .put("safeInset", new JSONObject()
                            .put("left", safeInset.left)
                            .put("top", safeInset.top)
                            .put("width", safeInset.width())
                            .put("height", safeInset.height())
                    )
            );

            // isInMultiWindowMode needs API 24, so older devices always report false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                object.put("inMultiWindowMode", activity.isInMultiWindowMode());
            } else {
                object.put("inMultiWindowMode", false);
            }
            Configuration config = activity.getResources().getConfiguration();
            // True only when the device has a QWERTY keyboard that is also currently exposed.
            object.put("hasQwertyKeyboard", config.keyboard == Configuration.KEYBOARD_QWERTY && config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO);
            // hasPointerCapture needs API 26, and the content view must exist; otherwise false is
            // reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.findViewById(android.R.id.content) != null) {
                object.put("pointerCaptured", activity.findViewById(android.R.id.content).hasPointerCapture());
            } else {
                object.put("pointerCaptured", false);
            }
            // Return information about the default storage location of the application
            File file = getDefaultStorage(activity);
            // Both storage fields are left out when no storage directory is available; freeSpace
            // is the space usable by this app, not the raw free space.
            if (file != null) {
                object.put("totalSpace", file.getTotalSpace());
                object.put("freeSpace", file.getUsableSpace());
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Json serialization error on getting session info", ex);
        }
        return object.toString();
    }

    /**
     * On API 26 and later this opens the system notification settings for this package; older
     * versions fall back to the app's own NotificationSettingsActivity.
     */
    public static void showNotificationSettings() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(new Intent(activity, NotificationSettingsActivity.class));
                }
            }
        });
    }

    /**
     * Copies only the top-level scalar members of a JSON object into a Bundle, so
     * {"a":5,"b":1.5,"c":"x","d":[1]} gives int a, double b and string c, and drops d. Nested
     * objects, arrays and JSON null are skipped. An empty input returns null, and malformed JSON
     * returns the members copied before the parse error.
     */
    public static Bundle jsonToBundle(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        Bundle data = new Bundle();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = object.opt(key);
                if (value instanceof String) {
                    data.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    data.putBoolean(key, (Boolean) value);
                } else if (value instanceof Long) {
                    data.putLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    data.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    // Non-finite numbers are stored as 0, so a Bundle never carries NaN or
                    // infinity.
                    data.putDouble(key, ((Double) value).isInfinite() || ((Double) value).isNaN() ? 0 : (Double) value);
                } else if (value instanceof Float) {
                    data.putFloat(key, ((Float) value).isInfinite() || ((Float) value).isNaN() ? 0 : (Float) value);
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Json deserialization error on converting to bundle", ex);
        }
        return data;
    }

    /**
     * Returns true as soon as the request is posted to the UI thread, not when capture actually
     * takes effect; false below API 26 or without an activity.
     */
    public static boolean setPointerCapture(final boolean isCapture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                return false;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = activity.findViewById(android.R.id.content);
                    if (view != null) {
                        if (isCapture) {
                            view.requestPointerCapture();
                        } else {
                            view.releasePointerCapture();
                        }
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * A negative icon hides the pointer by installing a transparent 1x1 bitmap icon; any other
     * value is passed to PointerIcon.getSystemIcon as a type constant such as
     * PointerIcon.TYPE_HAND. Returns true once posted, false below API 24 or without an activity.
     */
    public static boolean setPointerIcon(final int icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                return false;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = activity.findViewById(android.R.id.content);
                    if (view != null) {
                        if (icon < 0) {
                            view.setPointerIcon(PointerIcon.create(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0, 0));
                        } else {
                            view.setPointerIcon(PointerIcon.getSystemIcon(activity, icon));
                        }
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * The intent is built before the activity check. ACTION_SENDTO with mailto data limits the
     * handlers to email apps, and the chooser uses the platform "untitled" string as its title.
     */
    public static void sendEMail(String addressee, String subject, String text) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:" + addressee));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(android.R.string.untitled)));
                } catch (ActivityNotFoundException ex) {
                    // When no app can handle the chooser, the failure is reported to Unity through
                    // logE instead of crashing the UI thread.
                    logE("No email clients installed");
                }
            }
        });
    }

    /**
     * Reads a millisecond-style long stored under a fixed key in the default shared preferences; 0
     * when the key is missing or there is no activity.
     */
    public static long getNotificationShowTime() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return 0;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getLong("com.zalvera.nativeservices.notification_show_time", 0);
    }

    /**
     * Throws an uncaught exception on the UI thread, so the app terminates through the normal
     * crash path; it is a no-op without an activity.
     */
    public static void crash() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Test exception");
            }
        });
    }

    /**
     * Runs in two stages: it first fetches ReviewInfo, and only after that succeeds does it launch
     * the review flow with it. Success is reported when the launch task completes successfully,
     * and any failure reports the task exception's message.
     */
    public static void requestReview(final UnityAction callback) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            callback.invoke(CallbackData.createStatusError("Activity not found"));
            return;
        }

        final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        // Guards against a null manager before any task is started, so the callback is invoked
        // exactly once on this path.
        if (reviewManager == null) {
            callback.invoke(CallbackData.createStatusError("Review manager can't be created"));
            return;
        }
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Task<Void> flow = reviewManager.launchReviewFlow(activity, task.getResult());
                flow.addOnCompleteListener(innerTask -> {
                    if (innerTask.isSuccessful()) {
                        CoreUtils.performUnityAction(callback, CallbackData.createStatusSuccess());
                    } else {
                        CoreUtils.performUnityAction(callback, CallbackData.createStatusError(innerTask.getException().getMessage()));
                    }
                });
            } else {
                CoreUtils.performUnityAction(callback, CallbackData.createStatusError(task.getException().getMessage()));
            }
        });
    }

    /**
     * Supports only the immediate update type. If no update is available, the callback receives
     * {"Success": false} instead of an error. If an update exists but immediate mode is not
     * allowed, it reports "Update flow denied". A flow result other than RESULT_OK reports the
     * code, and a failure to fetch update info reports its message.
     */
    public static void requestUpdate(final UnityAction callback) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            callback.invoke(CallbackData.createStatusError("Activity not found"));
            return;
        }

        final AppUpdateManager updateManager = AppUpdateManagerFactory.create(activity);
        if (updateManager == null) {
            callback.invoke(CallbackData.createStatusError("App update manager can't be created"));
            return;
        }
        final Task<AppUpdateInfo> appUpdateInfoTask = updateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    updateManager.startUpdateFlow(appUpdateInfo, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
                            .addOnSuccessListener(result -> {
                                // The flow task yields an activity result code; for example a
                                // result of RESULT_CANCELED becomes the error "Update failed with
                                // status 0".
                                if (result != Activity.RESULT_OK) {
                                    CoreUtils.performUnityAction(callback, CallbackData.createStatusError("Update failed with status " + result));
                                } else {
                                    CoreUtils.performUnityAction(callback, CallbackData.createStatusSuccess());
                                }
                            })
                            .addOnFailureListener(e -> {
                                CoreUtils.performUnityAction(callback, CallbackData.createStatusError(e.getMessage()));
                            });
                } else {
                    CoreUtils.performUnityAction(callback, CallbackData.createStatusError("Update flow denied"));
                }
            } else {
                try {
                    CoreUtils.performUnityAction(callback, new JSONObject().put("Success", false));
                } catch (JSONException e) {
                    logE("Request update json error " + e.getMessage());
                    CoreUtils.performUnityAction(callback, CallbackData.createStatusError(e.getMessage()));
                }
            }
        }).addOnFailureListener(e -> {
            CoreUtils.performUnityAction(callback, CallbackData.createStatusError(e.getMessage()));
        });
    }

    /**
     * Returns usable bytes in the app's storage directory, or 0 when there is no activity or no
     * directory.
     */
    public static long getFreeDiskSpace() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return 0;
        }
        // Return information about the default storage location of the application
        File file = getDefaultStorage(activity);
        if (file == null) {
            return 0;
        }

        return file.getUsableSpace();
    }

    /**
     * Returns total, available and used memory in bytes as a JSON string, with used computed as
     * total minus available; for example total 4,000,000,000 and available 1,500,000,000 give used
     * 2,500,000,000. Returns null when no activity or activity manager is found.
     */
    @Nullable
    public static String getMemoryInfo() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "Unity activity not found");
            return null;
        }
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            Log.e(TAG, "Activity manager not found");
            return null;
        }
        JSONObject object = new JSONObject();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        try {
            object.put("total", memoryInfo.totalMem);
            object.put("available", memoryInfo.availMem);
            object.put("used", memoryInfo.totalMem - memoryInfo.availMem);
            return object.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize memory info", e);
            return null;
        }
    }

    /**
     * Loads the asset "native_data" as UTF-8 JSON and never returns null; an I/O error, invalid
     * JSON or an empty asset all yield an empty JSONObject.
     */
    @NonNull
    public static JSONObject getSettingsObject(Context context) {
        InputStream is = null;
        try {
            is = context.getAssets().open("native_data");
            // The buffer is sized from available(), and only the bytes that a single read call
            // returns are decoded.
            int size = is.available();

            byte[] buffer = new byte[size];
            // An empty asset reads 0 bytes and falls through to the empty-object result.
            if(is.read(buffer) > 0) {
                String json = new String(buffer, Charset.forName("UTF-8"));
                return new JSONObject(json);
            }

        } catch (IOException e) {
            Log.e(TAG, "Failed to load embedded data due to I/O error", e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to load embedded data due to wrong json format", e);
        } finally {
            // The finally block closes the stream on every path, including the early return of the
            // parsed object.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Prefers the app-specific external files directory when external storage is mounted, and
     * otherwise uses internal storage; getExternalFilesDir can return null, so callers must check
     * the result.
     */
    @Nullable
    private static File getDefaultStorage(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return context.getExternalFilesDir(null);
        }
        return context.getFilesDir();
    }
}
