package ru.pelraro.mrgservice.utils;

/**
 * String helpers.
 */
public class MRGSStringUtils {

    private MRGSStringUtils() {
    }


    /**
     * True when the string is neither null nor empty.
     */
    public static boolean isNotEmpty(String string) {
        return string != null && !string.isEmpty();
    }
}
