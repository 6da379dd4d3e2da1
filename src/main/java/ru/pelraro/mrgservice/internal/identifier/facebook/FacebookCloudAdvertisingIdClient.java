package ru.pelraro.mrgservice.internal.identifier.facebook;

import android.content.Context;

import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;

/**
 * Facebook's cloud build has no advertising ID service, so there is no Info.
 */
public class FacebookCloudAdvertisingIdClient implements AdvertisingIdClient {

    @Override
    public Info getAdvertisingIdInfo(final Context context) {
        return null;
    }
}
