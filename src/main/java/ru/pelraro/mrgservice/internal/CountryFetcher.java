/*
 * Resolves the user's country once per process and delivers it to callbacks on the UI thread. A
 * non-null cached value is delivered immediately. Otherwise a background task runs while holding
 * the singleton's monitor. It performs a GET to the geo host, retrying with growing delays, and
 * parses the JSON body into a Country stored in the shared volatile field. A failed fetch leaves
 * that field null, so the callback receives null and the next request tries the network again.
 */
package ru.pelraro.mrgservice.internal;

import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Execute request to mrgs to receive country definition
 * providing user country data
 */
public class CountryFetcher {

    private static final String TAG = CountryFetcher.class.getSimpleName();

    private static final int MAX_TRIES = 3;
    /**
     * The delay before an attempt is this value times the attempt index.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    private static final CountryFetcher INSTANCE = new CountryFetcher();


    /**
     * Read without a lock on the caller's thread and written only inside the synchronized block,
     * so volatile makes a stored result visible to the fast path.
     */
    private volatile Country country = null;


    CountryFetcher() {
    }


    /**
     * User country fetcher
     */
    public static void fetchCountry(Consumer<Country> callback) {
        MRGSLog.function();

        if (callback != null) {
            INSTANCE.fetchCountryInternal(callback);
        }
    }


    // --------------------------------------------------------------------------------
    // Internal methods


    private void fetchCountryInternal(Consumer<Country> callback) {
        // Copied to a local so that the null check and the delivered value are the same read.
        final Country cachedCountry = this.country;
        if (cachedCountry != null) {
            notifyListener(cachedCountry, callback);
        } else {
            MRGSThreadUtil.invokeInBackground(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Serializes concurrent background fetches. A task that waited on the
                            // lock finds the country already set and reuses it instead of querying
                            // again.
                            synchronized (CountryFetcher.this) {
                                if (country == null) {
                                    country = fetchCountry(RETRY_DELAY, 0);
                                }

                                // Runs even when every attempt failed, so the callback may get
                                // null.
                                notifyListener(country, callback);
                            }
                        }
                    }
            );
        }
    }

    private Country fetchCountry(long retryDelay, int attempts) {
        try {
            // The first call sleeps 0 ms because attempts is 0.
            Thread.sleep(retryDelay * attempts);
            checkNetworkAccessible();

            MRGSRestClient restClient = new MRGSRestClient(MRGService.getMRGSHost().getGEO());

            restClient.setConnectionTimeout(5000);
            restClient.setSocketTimeout(5000);
            restClient.Execute(MRGSRestClient.RequestMethod.GET);

            // Any non-200 status becomes an IOException so it takes the same retry path as network
            // errors.
            if (restClient.getResponseCode() == 200) {
                return parseResponse(restClient.getResponse());
            } else {
                final int statusCode = restClient.getResponseCode();
                final String reasonPhrase = restClient.getErrorMessage();

                throw new IOException("status code: " + statusCode + " reason phrase: " + reasonPhrase);
            }
        } catch (Throwable e) {
            MRGSLog.error(TAG + " cannot fetch country cause: " + e.getMessage(), e);

            // Attempts 0 to 3 give four tries in total, sleeping 0, 3000, 6000 and 9000 ms before
            // each, before giving up with null.
            if (attempts < MAX_TRIES) {
                MRGSLog.vp(TAG + " retry fetch country.");
                return fetchCountry(retryDelay, attempts + 1);
            } else {
                return null;
            }
        }
    }

    private void checkNetworkAccessible() throws IOException {
        // A reachability of 0 is treated as having no network.
        if (MRGSDevice.instance().getReachability() == 0)
            throw new IOException(TAG + " The network is not accessible.");
    }

    /**
     * Returns null, rather than throwing, for an empty or unparseable body, so those cases skip
     * the retry path.
     */
    private Country parseResponse(final String response) {
        if (TextUtils.isEmpty(response)) {
            MRGSLog.vp(TAG + " Cannot fetch country cause: The response is empty.");
            return null;
        }

        MRGSMap result = MRGSJson.mapWithString(response);
        if (result == null) {
            MRGSLog.vp(TAG + " Cannot convert response: " + response);
            return null;
        } else {
            final Country country = Country.fromMap(result);
            MRGSLog.vp(TAG + " fetching country result: " + country.toString());
            return country;
        }
    }

    private void notifyListener(
            final Country country,
            final Consumer<Country> callback
    ) {
        // Posts the callback to the UI thread, so it runs after the synchronized block has
        // released the lock.
        MRGSThreadUtil.invokeInUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        MRGSLog.vp(TAG + " fetchCountry result: " + country);
                        callback.accept(country);
                    }
                }
        );
    }
}
