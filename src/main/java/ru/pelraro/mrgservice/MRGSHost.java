package ru.pelraro.mrgservice;

/**
 * Addresses of the MRGS host's services.
 */
public class MRGSHost {

    private final String host;


    MRGSHost(String host) {
        this.host = host;
    }


    /**
     * Address of the GEO service that tells the user's country.
     */
    public String getGEO() {
        return host + "/geo";
    }
}
