/*
 * Checks CountryFetcher against a local GeoServer that answers "DE". The country comes back on the
 * main looper and is fetched once, then cached. A failed answer is retried. With no active network
 * the fetch ends in null, makes no request and caches nothing. Each test starts with a new Unity
 * activity, a new server whose address MRGService is initialised with, and the cached country
 * cleared through reflection.
 */
package ru.pelraro.mrgservice.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import mrgs.GeoServer;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CountryFetcherTest {

    /**
     * Results are compared through String.valueOf, so a null country gives "null" and fails the
     * check instead of throwing.
     */
    private static final String GERMANY = "Country{countryCode='DE'}";

    private GeoServer server;

    @Before
    public void setUp() throws Exception {
        // Setting up the activity fills UnityPlayer.currentActivity, which the init call below
        // reads, so this step must come first.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        server = GeoServer.start("DE");
        MRGService.init(UnityPlayer.currentActivity, server.getAddress());
        // The cached country is static state; each test starts without one.
        final Field instance = CountryFetcher.class.getDeclaredField("INSTANCE");
        final Field country = CountryFetcher.class.getDeclaredField("country");
        instance.setAccessible(true);
        country.setAccessible(true);
        // Field.get takes a null receiver here because INSTANCE is static; the country is then
        // cleared on that instance.
        country.set(instance.get(null), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Calls fetchCountry and runs the main looper until the callback has run there. */
    private static Country fetch() throws Exception {
        // One-element arrays let the anonymous callback write results, since it can only capture
        // effectively final locals.
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        CountryFetcher.fetchCountry(new Consumer<Country>() {
            @Override
            public void accept(Country country) {
                assertSame(getMainLooper(), Looper.myLooper());
                result[0] = country;
                done[0] = true;
            }
        });
        // The loop waits up to 40 seconds. Every 20 ms it idles the main looper so that a callback
        // posted there runs; when the deadline passes, the assert fails with "no callback".
        final long end = System.currentTimeMillis() + 40000;
        while (!done[0]) {
            assertTrue("no callback", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return (Country) result[0];
    }

    @Test
    public void fetchCountryGivesServersCountryOnMainThreadAndCachesIt() throws Exception {
        assertEquals(GERMANY, String.valueOf(fetch()));
        assertEquals(GERMANY, String.valueOf(fetch()));
        // A count of one shows that the second fetch was answered from the cache.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failedAnswerIsRetried() throws Exception {
        server.failNext(1);
        assertEquals(GERMANY, String.valueOf(fetch()));
        // failNext(1) makes the first answer fail, so two requests mean exactly one retry.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void noNetworkEndsInNullAfterRetriesAndIsNotCached() throws Exception {
        final ConnectivityManager manager = (ConnectivityManager) UnityPlayer.currentActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so that it can be restored below.
        final NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        assertNull(fetch());
        // Zero requests: with no network, the server is never reached.
        assertEquals(0, server.getRequestCount());

        shadowOf(manager).setActiveNetworkInfo(network);
        // After the network is restored a country is fetched again, which shows the earlier null
        // was not cached.
        assertEquals(GERMANY, String.valueOf(fetch()));
    }
}
