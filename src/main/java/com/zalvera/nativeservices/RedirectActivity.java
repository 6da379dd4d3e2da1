/*
 * Forwards each intent it receives to the running Unity activity, or otherwise to the app's
 * launcher activity, and then closes itself. onCreate sends the first intent through onNewIntent,
 * so both paths behave the same.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Forwards the received intent to the running Unity activity,
 * or to the launcher activity when Unity is not running.
 */
public final class RedirectActivity extends Activity {
    private static final String TAG = RedirectActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent newIntent) {
        Activity unityActivity = UnityPlayer.currentActivity;
        // A null intent is replaced with an empty one, so the forwarding below still runs.
        Intent intent = newIntent != null ? newIntent : new Intent();
        if (unityActivity != null) {
            // Unity activity is running
            intent.setClass(getApplicationContext(), unityActivity.getClass());
            // CLEAR_TOP with SINGLE_TOP brings the existing Unity activity forward and delivers
            // the intent to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Setting the intent on the Unity activity lets a later getIntent() there return the
            // forwarded data.
            unityActivity.setIntent(intent);
            startActivity(intent);
            finish();
        } else {
            // Unity is not running, start the launcher activity
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                // The launcher intent takes the original extras, data and action, so the started
                // app still gets the payload.
                launchIntent.putExtras(intent);
                launchIntent.setData(intent.getData());
                launchIntent.setAction(intent.getAction());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(launchIntent);
            }
            finish();
        }
    }
}
