/*
 * Shares text, a downloaded resource or an in-memory byte array from the current Unity activity
 * through the system share chooser. Text goes straight into an ACTION_SEND intent on the UI
 * thread. Resources and byte arrays go to AsyncTasks that, off the UI thread, copy the bytes into
 * an app-private file through shareDataImpl and attach a content URI under the package's
 * NativeServicesProvider authority. Each task's onPostExecute then opens the chooser on the UI
 * thread, or does nothing when the background step returned null after an I/O error.
 */
package com.zalvera.nativeservices.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zalvera.nativeservices.R;
import com.zalvera.nativeservices.Utils;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class ShareApi {
    private static final String TAG = ShareApi.class.getSimpleName();

    /**
     * Null or empty text is logged and ignored; otherwise runOnUiThread lets callers on any thread
     * build and start the chooser.
     */
    public static void shareText(final String text) {
        if (TextUtils.isEmpty(text)) {
            Utils.logE("NativeServicesShareAPIShareText error: text is empty");
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, UnityPlayer.currentActivity.getString(R.string.com_zalvera_nativeservices_share)));
            }
        });
    }

    /**
     * The text argument is optional, since ShareResourceTask adds it only when non-empty. The task
     * is created and executed inside runOnUiThread because AsyncTask expects both on the main
     * thread, while its download runs in the background.
     */
    public static void shareResource(final String resourceUri, final String text) {
        if (TextUtils.isEmpty(resourceUri)) {
            Utils.logE("NativeServicesShareAPIShareResource error: resourceUri is empty");
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShareResourceTask().execute(resourceUri, text);
            }
        });
    }

    /**
     * mimeType may be null or empty, in which case shareDataImpl falls back to
     * application/octet-stream.
     */
    public static void shareData(final byte[] data, final String mimeType, final String text) {
        if (data == null || data.length == 0) {
            Utils.logE("NativeServicesShareAPIShareData error: data is empty");
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShareDataTask(text, mimeType).execute(data);
            }
        });
    }

    /**
     * Writes the whole stream to a private file and fills sendIntent with the type, the
     * EXTRA_STREAM content URI and the read-grant flag. The caller owns and closes inputStream,
     * and IOExceptions propagate after the output stream is closed.
     */
    private static void shareDataImpl(InputStream inputStream, String mimeType, Intent sendIntent) throws IOException {
        final Context appContext = UnityPlayer.currentActivity.getApplicationContext();

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }

        // dataName is the current millisecond count, a dot and the extension MimeTypeMap maps the
        // type to, so image/png gives the count followed by .png; an unmapped type yields the text
        // null as the extension, because string concatenation prints a null reference that way.
        final String dataName = System.currentTimeMillis() + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // A negative hash prints as eight two's-complement hex digits, so a hash of -1 gives
        // share.clip.ffffffff.
        final String fileName = "share.clip." + Integer.toHexString(dataName.hashCode());

        OutputStream outputStream = null;
        try {
            outputStream = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            copy(inputStream, outputStream);
            outputStream.flush();
            // TODO: Pass provider authority globally
            final Uri dataUri = Uri.parse("content://" + appContext.getPackageName() + ".NativeServicesProvider/shared/" + dataName);
            appContext.grantUriPermission(appContext.getPackageName(), dataUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setType(mimeType);
            sendIntent.putExtra(Intent.EXTRA_STREAM, dataUri);
            // The grant flag on the intent lets the app picked in the chooser read the content
            // URI.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, so 2500 bytes take reads of
     * 1024, 1024 and 452. Neither stream is closed here.
     */
    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        final byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer, 0, 1024)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    private static class ShareDataTask extends AsyncTask<byte[], Void, Intent> {

        private String shareText;
        private String mimeType;

        ShareDataTask(String text, String mimeType) {
            shareText = text;
            this.mimeType = mimeType;
        }

        @Override
        protected Intent doInBackground(byte[]... data) {
            InputStream inputStream = null;
            try {
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                if (!TextUtils.isEmpty(shareText)) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                inputStream = new ByteArrayInputStream(data[0]);
                shareDataImpl(inputStream, mimeType, sendIntent);
                return sendIntent;
            } catch (IOException ex) {
                Log.e(TAG, "File I/O exception for share data " + mimeType, ex);
                Utils.logE("NativeServicesShareAPIShareData error: {0}", ex.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Intent sendIntent) {
            if (sendIntent == null) {
                return;
            }
            Activity currentActivity = UnityPlayer.currentActivity;
            currentActivity.startActivity(Intent.createChooser(sendIntent, currentActivity.getString(R.string.com_zalvera_nativeservices_share)));
        }
    }

    private static class ShareResourceTask extends AsyncTask<String, Void, Intent> {
        @Override
        protected Intent doInBackground(String... args) {
            final String resourceUri = args[0];
            InputStream inputStream = null;
            try {
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                if (args.length > 1 && !TextUtils.isEmpty(args[1])) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, args[1]);
                }
                // The type is guessed from the URL's extension only: a URL ending in /pic.jpg
                // gives jpg and then image/jpeg, while a URL with no extension leaves mimeType
                // null and shareDataImpl uses application/octet-stream.
                final String extension = MimeTypeMap.getFileExtensionFromUrl(resourceUri);
                String mimeType = null;
                if (!TextUtils.isEmpty(extension)) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
                // A malformed URI throws MalformedURLException, which is an IOException, so it
                // ends in the same catch as a failed download.
                final URL resourceUrl = new URL(resourceUri);
                inputStream = resourceUrl.openStream();
                shareDataImpl(inputStream, mimeType, sendIntent);
                return sendIntent;
            } catch (IOException ex) {
                Log.e(TAG, "File I/O exception for " + resourceUri, ex);
                Utils.logE("NativeServicesShareAPIShareResource download error: {0}", ex.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Intent sendIntent) {
            if (sendIntent == null) {
                return;
            }
            Activity currentActivity = UnityPlayer.currentActivity;
            currentActivity.startActivity(Intent.createChooser(sendIntent, currentActivity.getString(R.string.com_zalvera_nativeservices_share)));
        }
    }
}
