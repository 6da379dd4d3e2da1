package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

/**
 * A source of the advertising ID.
 */
public interface AdvertisingIdClient {

    /**
     * The advertising ID, or null when the source has none.
     */
    Info getAdvertisingIdInfo(Context context) throws Exception;


    interface Info {

        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}
