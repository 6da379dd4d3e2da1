package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device state, read through the Context given to MRGService.init.
 */
public class MRGSDevice {

    private static final MRGSDevice INSTANCE = new MRGSDevice();


    private MRGSDevice() {
    }


    public static MRGSDevice instance() {
        return INSTANCE;
    }

    /**
     * 0 when no network is connected, 1 when one is.
     */
    public int getReachability() {
        final ConnectivityManager manager = (ConnectivityManager) MRGService.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected() ? 1 : 0;
    }
}
