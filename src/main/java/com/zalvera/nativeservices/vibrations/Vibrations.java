/*
 * Drives the device vibrator for the current Unity activity with single pulses, waveform patterns
 * and cancellation. Each call looks up the Vibrator through getVibrator, which yields null when
 * there is no activity or the VIBRATE permission is not granted. It uses VibrationEffect on
 * Android O and later, and the older timing-only calls below that.
 */
package com.zalvera.nativeservices.vibrations;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@SuppressWarnings("unused")
public final class Vibrations {
    private static final String TAG = "NativeServices.Vibrate";

    /**
     * timings alternates off and on durations in milliseconds, starting with a delay. repeat is
     * the index to loop from, or -1 to play once. When amplitudes are given, they must match
     * timings in length on Android O and later.
     */
    public static void vibrate(long[] timings, int[] amplitudes, int repeat) {
        if (timings == null || timings.length == 0) {
            return;
        }
        // A single timing becomes a one-shot, so repeat is ignored.
        if (timings.length == 1) {
            long timing = timings[0];
            int amplitude = amplitudes == null || amplitudes.length <= 0 ? VibrationEffect.DEFAULT_AMPLITUDE : amplitudes[0];
            vibrate(timing, amplitude);
            return;
        }
        Vibrator vibrator = getVibrator();
        if (vibrator == null) {
            Log.e(TAG, "Vibrator not available");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (amplitudes == null || amplitudes.length == 0) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, repeat));
            } else {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, repeat));
            }
        } else {
            // Below Android O, amplitudes are dropped and only the timings play.
            vibrator.vibrate(timings, repeat);
        }
    }

    public static void vibrate(long milliseconds, int amplitude) {
        Vibrator vibrator = getVibrator();
        if (vibrator == null) {
            Log.e(TAG, "Vibrator not available");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For createOneShot, amplitude must be 1 to 255 or DEFAULT_AMPLITUDE; it is ignored
            // before Android O.
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    public static void cancel() {
        Vibrator vibrator = getVibrator();
        if (vibrator != null) {
            vibrator.cancel();
        } else {
            Log.e(TAG, "Vibrator not available");
        }
    }

    private static Vibrator getVibrator() {
        Context context = UnityPlayer.currentActivity;
        if (context == null) {
            Log.e(TAG, "Unity activity is null");
            return null;
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            return null;
        }
    }
}
