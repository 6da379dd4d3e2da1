/*
 * Checks that creating NativeServicesProvider alone, with no activity, runs the app's startup.
 * Afterwards a "main" notification channel and a "daily bonus" dynamic shortcut exist, and a file
 * named share.clip.61 in the app's files has been deleted.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.pm.ShortcutManager;

import org.robolectric.RuntimeEnvironment;

import com.zalvera.nativeservices.core.NativeServicesProvider;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void providerRunsInitClassFromAssets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file is written before the provider is set up, so its absence at the end shows that
        // startup removed it.
        app.openFileOutput("share.clip.61", Context.MODE_PRIVATE).close();

        Robolectric.setupContentProvider(NativeServicesProvider.class, "com.zalvera.nativeservices.NativeServicesProvider");

        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("main"));
        assertEquals("daily bonus", app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
        assertFalse(Arrays.asList(app.fileList()).contains("share.clip.61"));
    }
}
