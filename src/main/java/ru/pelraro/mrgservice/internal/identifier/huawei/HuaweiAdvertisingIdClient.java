/*
 * Supplies the advertising ID on Huawei devices. It first asks the HMS ads identifier API for the
 * OAID and falls back to the ODID from the open-device API. IDs that are empty or equal to the
 * constant are rejected as absent. The first non-null result is cached on the instance, and the
 * method is synchronized on the instance monitor, so concurrent callers share a single lookup.
 */
package ru.pelraro.mrgservice.internal.identifier.huawei;

import android.content.Context;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class HuaweiAdvertisingIdClient implements AdvertisingIdClient {

    private static final String TAG = HuaweiAdvertisingIdClient.class.getSimpleName();

    private static final String ID_NONE = "00000000-0000-0000-0000-000000000000";


    /**
     * Stays null while no lookup has produced an ID, so a later call repeats the OAID query.
     */
    private Info info = null;

    private final OdidFetcher odidFetcher = new OdidFetcher();


    @Override
    public synchronized Info getAdvertisingIdInfo(final Context context) throws Exception {
        if (info != null) {
            return info;
        }

        Info info = retrieveOaid(context);
        if (info == null) {
            info = retrieveOdid(context);
        }

        this.info = info;
        return info;
    }

    private Info retrieveOaid(final Context context) {
        MRGSLog.function();

        String id = null;
        // These defaults are used when the HMS call throws.
        boolean isLimitAdTrackingEnabled = false;
        try {
            final com.huawei.hms.ads.identifier.AdvertisingIdClient.Info info =
                    com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
            id = info.getId();
            isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        } catch (Throwable e) {
            MRGSLog.vp(TAG + " getAdvertisingIdInfo oaid failed: " + e);
        }

        // Rejects a null or empty ID and the constant ID alike.
        if (!MRGSStringUtils.isNotEmpty(id) || ID_NONE.equals(id)) {
            MRGSLog.vp(TAG+ " getAdvertisingIdInfo oaid is null");
            return null;
        } else {
            return new InfoImpl(id, isLimitAdTrackingEnabled);
        }
    }

    private Info retrieveOdid(final Context context) {
        MRGSLog.function();

        final String id = this.odidFetcher.fetchOdidSync(context);

        if (!MRGSStringUtils.isNotEmpty(id) || ID_NONE.equals(id)) {
            MRGSLog.vp(TAG+ " getAdvertisingIdInfo odid is null");
            return null;
        } else {
            // The ODID comes with no tracking preference, so limit-ad-tracking is reported as
            // false.
            return new InfoImpl(id, false);
        }
    }


    /**
     * Immutable holder for one ID and its tracking flag.
     */
    public static final class InfoImpl implements Info {

        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private InfoImpl(final String advertisingId, boolean isLimitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }

        @Override
        public String getId() {
            return this.advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return this.isLimitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "InfoImpl{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
