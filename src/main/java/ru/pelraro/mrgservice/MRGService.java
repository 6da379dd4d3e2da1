package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * MRGS entry point: the host app calls init with its Context and the MRGS host address.
 */
public class MRGService {

    private static Context context;
    private static MRGSHost host;


    private MRGService() {
    }


    /**
     * @param context the app's Context
     * @param host    base address of the MRGS host, e.g. "http://127.0.0.1:8080"
     */
    public static void init(Context context, String host) {
        MRGService.context = context.getApplicationContext();
        MRGService.host = new MRGSHost(host);
    }

    public static MRGSHost getMRGSHost() {
        return host;
    }

    static Context getContext() {
        return context;
    }
}
