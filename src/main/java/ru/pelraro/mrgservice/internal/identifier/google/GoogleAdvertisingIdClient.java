package ru.pelraro.mrgservice.internal.identifier.google;

import android.content.Context;

import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;

/**
 * Asks Google Play services for the advertising ID. Its exceptions (no Play services, a call
 * from the main thread) reach the caller.
 */
public class GoogleAdvertisingIdClient implements AdvertisingIdClient {

    @Override
    public Info getAdvertisingIdInfo(final Context context) throws Exception {
        final com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info =
                com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
        return new Info() {
            @Override
            public String getId() {
                return info.getId();
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return info.isLimitAdTrackingEnabled();
            }
        };
    }
}
