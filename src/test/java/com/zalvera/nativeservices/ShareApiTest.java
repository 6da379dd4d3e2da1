/*
 * Tests ShareApi's text, byte-data and downloaded-resource sharing, and the provider that serves
 * shared bytes. Each share ends either in a chooser started on the harness activity or in an
 * OnError message. sharedIntent waits for one of the two, and served reads the shared stream back
 * through the provider as a receiving app would. A local HttpServer supplies one resource to
 * download and answers 404 for another path.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.zalvera.nativeservices.tools.ShareApi;

import java.io.FileInputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareApiTest extends UnityHarness {
    /**
     * The bytes only need to survive the round trip unchanged and be shared under the type
     * image/png.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Idles the main looper until the share task has started the chooser, or reported an error;
     * returns the shared intent.
     */
    private Intent sharedIntent() throws InterruptedException {
        // Runs up to 500 rounds of idle plus a 10 ms sleep, about five seconds, since the share
        // may finish off the main thread. Messages keep every earlier line, so once any OnError
        // has arrived, each later call returns null at once.
        for (int i = 0; i < 500 && !messages.stream().anyMatch(m -> m.startsWith("OnError:")); i++) {
            idle();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser != null) {
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Reads the stream back through the provider, as the app picked in the chooser would. */
    private byte[] served(Intent shared) throws Exception {
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider must report the same MIME type that the share intent carries.
        assertEquals(shared.getType(), provider.getType(uri));
        // Closing the ParcelFileDescriptor itself needs java.io opened to Robolectric; the stream
        // closes the descriptor.
        try (FileInputStream in = new FileInputStream(provider.openFile(uri, "r").getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void sharesTextDataAndDownloadedResource() throws Exception {
        ShareApi.shareText("Play with me");
        assertEquals("Play with me", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        ShareApi.shareData(PNG, "image/png", "Look");
        Intent data = sharedIntent();
        assertEquals("image/png", data.getType());
        assertEquals("Look", data.getStringExtra(Intent.EXTRA_TEXT));
        // Without the read grant, the app picked in the chooser could not open the content URI.
        assertTrue((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(PNG, served(data));

        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // With no type passed, the resource is still shared as image/png.
            ShareApi.shareResource(base + "/pic.png", null);
            Intent resource = sharedIntent();
            assertEquals("image/png", resource.getType());
            assertArrayEquals(PNG, served(resource));

            // No context matches this path, so the server answers 404 and the task reports a
            // download error instead of starting a chooser.
            ShareApi.shareResource(base + "/missing.png", null);
            assertNull(sharedIntent());
            assertTrue(messages.get(messages.size() - 1).startsWith("OnError:NativeServicesShareAPIShareResource download error"));
        } finally {
            // Stopping in finally closes the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void emptyInputsAndForeignPathsAreRefused() throws Exception {
        ShareApi.shareText("");
        ShareApi.shareData(new byte[0], null, null);
        ShareApi.shareResource(null, null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The count is exactly three because the empty text, the empty data and the null URL are
        // each refused on their own.
        assertEquals(3, messages.stream().filter(m -> m.startsWith("OnError:") && m.endsWith("is empty")).count());

        Uri foreign = Uri.parse("content://com.zalvera.nativeservices.NativeServicesProvider/other/a.png");
        // Paths outside the shared folder get no type and no file, while an unknown name inside it
        // is typed as application/octet-stream.
        assertNull(provider.getType(foreign));
        assertNull(provider.openFile(foreign, "r"));
        assertEquals("application/octet-stream",
            provider.getType(Uri.parse("content://com.zalvera.nativeservices.NativeServicesProvider/shared/blob")));
    }
}
