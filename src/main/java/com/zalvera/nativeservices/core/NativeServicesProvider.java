/*
 * A content provider that does two jobs. When created it runs the initializers named by the init
 * key of each .properties asset under native_configs, then deletes leftover files in the app's
 * files directory whose names start with share.clip. For reads it serves file descriptors for URIs
 * whose path starts with /shared/, mapping the rest of the path to a stored file named share.clip.
 * plus the hex hash of that name. getType guesses a MIME type from the URI's extension. Query,
 * insert, update and delete do nothing.
 */
package com.zalvera.nativeservices.core;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

public class NativeServicesProvider extends ContentProvider {

    private static final String TAG = "NativeServicesProvider";
    /**
     * Path prefix a URI must have to be served; everything after it is the requested file name.
     */
    public static final String CONTENT_SUBFOLDER = "/shared/";
    /**
     * Prefix of stored shared files; onCreate deletes every file with it, so these files do not
     * outlive the process that created them.
     */
    public static final String CONTENT_FILE_PREFIX = "share.clip.";
    private static final String CONFIG_DIR = "native_configs";
    private static final String CONFIG_INIT_KEY = "init";

    @Override
    public boolean onCreate() {
        final Context context = getContext();

        if (context == null) {
            return false;
        }

        final Context appContext = context.getApplicationContext();

        // runInitializations needs a real Application so it can register lifecycle callbacks;
        // other contexts skip initialization but still get the cleanup.
        if (appContext instanceof Application) {
            runInitializations((Application) appContext);
        }

        // cleanup shared entries in the app content folder
        String[] fileList = appContext.fileList();
        // Cleanup runs after the initializers, on every provider creation.
        for (String file : fileList) {
            if (file.startsWith(CONTENT_FILE_PREFIX)) {
                getContext().deleteFile(file);
            }
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        String fileName = getFileNameForUri(uri);

        if (!TextUtils.isEmpty(fileName)) {
            // try to determine extension from file name
            String fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

            if (!TextUtils.isEmpty(fileExt)) {
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            } else {
                // defaulting to binary
                return "application/octet-stream";
            }
        }

        // Null for any path outside /shared/.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String fileName = getFileNameForUri(uri);

        // A path outside /shared/, or /shared/ with nothing after it, yields no file.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        ParcelFileDescriptor result = null;
        try {
            // stored files are named by the hash of the requested name
            final String name = CONTENT_FILE_PREFIX + Integer.toHexString(fileName.hashCode());
            FileInputStream inputStream = getContext().openFileInput(name);
            // dup returns an independent descriptor, so closing the stream right after does not
            // close the one handed to the caller.
            result = ParcelFileDescriptor.dup(inputStream.getFD());
            inputStream.close();
        } catch (Throwable e) {
            Log.e(TAG, "Failed to open file for " + uri, e);
            // Only FileNotFoundException is rethrown, as the signature allows; other failures are
            // logged and the method returns null.
            if (e instanceof FileNotFoundException) {
                throw ((FileNotFoundException) e);
            }
        }

        return result;
    }

    /**
     * Returns the part of the path after /shared/, the empty string for /shared/ itself, and null
     * for an empty path or any other prefix.
     */
    private String getFileNameForUri(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith(CONTENT_SUBFOLDER)) {
            return path.substring(CONTENT_SUBFOLDER.length());
        }
        return null;
    }

    /**
     * For each .properties file, a non-empty init value is loaded as a class and built with its
     * no-argument constructor. An ApplicationInitListener gets onInitialized, and an
     * ActivityLifecycleCallbacks is registered, so a class implementing both gets both. A failure
     * in one class is logged and the loop goes on, while an IOException ends the whole scan.
     */
    private void runInitializations(Application application) {
        // collect all "init" commands from native_configs/* and try to execute them
        // place each "init" command into a corresponding "*.properties" file, i.e.:
        // init = com.myapp.package.MyAppLifecycleListener
        InputStream fis = null;
        try {
            final AssetManager assets = application.getAssets();
            final String[] configs = assets.list(CONFIG_DIR);

            // An asset folder that cannot be listed gives null, and then no initializer runs.
            if (configs == null) {
                return;
            }

            for (String cfg : configs) {
                if (!cfg.endsWith(".properties")) {
                    continue;
                }

                fis = application.getAssets().open(CONFIG_DIR + "/" + cfg);
                // Reads the stream in properties format; the key must be exactly init.
                PropertyResourceBundle properties = new PropertyResourceBundle(fis);
                if (properties.containsKey(CONFIG_INIT_KEY)) {
                    String className = properties.getString(CONFIG_INIT_KEY);
                    // call initialization methods
                    if (!TextUtils.isEmpty(className)) {
                        try {
                            Class clazz = CoreUtils.getJavaClass(className);
                            if (clazz != null) {
                                Object result = clazz.newInstance();
                                if (result instanceof ApplicationInitListener) {
                                    ((ApplicationInitListener)result).onInitialized(application);
                                }
                                if (result instanceof Application.ActivityLifecycleCallbacks) {
                                    application.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)result);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to instantiate initialization class " + className, e);
                        }
                    }
                }

                fis.close();
            }
        } catch (IOException e) {
            Log.e(TAG,"Failed to list native configs", e);
        } finally {
            // Closes the last opened stream, including one left open when reading it threw.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close assets stream", e);
                }
            }
        }
    }
}
