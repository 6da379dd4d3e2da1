/*
 * Picks an advertising-ID provider from the "billing" entry of the init options and routes every
 * later lookup to it through a static instance. getAdvertisingIdInfo relies on a successful init
 * having run earlier. Options that are null, empty, or lack the key leave any previous instance
 * unchanged.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.facebook.FacebookCloudAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.google.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.huawei.HuaweiAdvertisingIdClient;

public class MRGSAdvertisingIdClient {

    private static final String TAG = MRGSAdvertisingIdClient.class.getSimpleName();

    /**
     * Replaced on each successful init.
     */
    private static MRGSAdvertisingIdClient instance;

    private final AdvertisingIdClient advertisingIdClient;


    private MRGSAdvertisingIdClient(AdvertisingIdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }


    public static void init(final Bundle options) {
        MRGSLog.function();

        if (checkOptions(options)) {
            // The option value is cast to String before it selects the provider.
            final AdvertisingIdClient advertisingIdClient = createInstance((String) options.get("billing"));
            MRGSAdvertisingIdClient.instance = new MRGSAdvertisingIdClient(advertisingIdClient);
        }
    }

    private static boolean checkOptions(final Bundle options) {
        if (options == null) {
            MRGSLog.vp(TAG + " cannot init, cause options is null");
            return false;
        }
        if (options.isEmpty()) {
            MRGSLog.vp(TAG + " cannot init, cause options is empty");
            return false;
        }
        if (!options.containsKey("billing")) {
            MRGSLog.vp(TAG + " cannot init, cause billing type not found");
            return false;
        }
        return true;
    }

    /**
     * "huawei" selects the Huawei client and "facebook-cloud" selects the Facebook cloud client.
     * Any other value, including null, selects the Google client.
     */
    private static AdvertisingIdClient createInstance(final String billingType) {
        if ("huawei".equals(billingType)) {
            return new HuaweiAdvertisingIdClient();
        } else if ("facebook-cloud".equals(billingType)) {
            return new FacebookCloudAdvertisingIdClient();
        } else {
            return new GoogleAdvertisingIdClient();
        }
    }


    public static AdvertisingIdClient.Info getAdvertisingIdInfo(final Context context) throws Exception {
        return instance.advertisingIdClient.getAdvertisingIdInfo(context);
    }
}
