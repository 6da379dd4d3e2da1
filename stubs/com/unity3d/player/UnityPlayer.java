package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer: only the activity that Unity runs in, which the
 * plug-in reads. The engine itself is not rebuilt.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
