package ru.pelraro.mrgservice.data;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * The user's country as the GEO service gives it: {"country": "<ISO 3166-1 alpha-2 code>"}.
 */
public class Country {

    private final String countryCode;


    private Country(String countryCode) {
        this.countryCode = countryCode;
    }


    public static Country fromMap(MRGSMap map) {
        final Object code = map.get("country");
        return new Country(code == null ? null : code.toString());
    }

    @Override
    public String toString() {
        return "Country{" +
                "countryCode='" + countryCode + '\'' +
                '}';
    }
}
