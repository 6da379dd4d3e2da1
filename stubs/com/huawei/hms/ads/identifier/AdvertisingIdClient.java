package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Huawei HMS Core's OAID (advertising ID) service, which no registry serves. The
 * OAID is made once per install and kept in the app's preferences. Without HMS Core (see
 * setHmsCoreAvailable) the call fails with an IOException.
 */
public class AdvertisingIdClient {

    private static volatile boolean hmsCoreAvailable = true;


    /**
     * Switches the stand-in's HMS Core on or off, as on a device with or without it.
     */
    public static void setHmsCoreAvailable(boolean available) {
        hmsCoreAvailable = available;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (!hmsCoreAvailable) {
            throw new IOException("HMS Core is not available");
        }
        final SharedPreferences preferences =
                context.getSharedPreferences("hms_stand_in", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String oaid = preferences.getString("oaid", null);
            if (oaid == null) {
                oaid = UUID.randomUUID().toString();
                preferences.edit().putString("oaid", oaid).commit();
            }
            return new Info(oaid, false);
        }
    }


    public static final class Info {

        private final String id;
        private final boolean isLimitAdTrackingEnabled;

        Info(String id, boolean isLimitAdTrackingEnabled) {
            this.id = id;
            this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }
    }
}
