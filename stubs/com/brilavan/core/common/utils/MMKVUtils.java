// Stand-in for the core SDK, which can't be had here: MMKV's native store does not load on the
// JVM, so the values are kept for the life of the process.
package com.brilavan.core.common.utils;

import java.util.concurrent.ConcurrentHashMap;

public class MMKVUtils {
    private static final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public static String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static void putString(String key, String value) {
        values.put(key, value);
    }

    public static long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }
}
