package ru.pelraro.mrgservice;

import java.util.HashMap;

/**
 * Key-value map of MRGS data, e.g. a parsed JSON object.
 */
public class MRGSMap extends HashMap<Object, Object> {
}
