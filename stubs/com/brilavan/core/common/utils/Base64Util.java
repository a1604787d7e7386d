// Stand-in for the core SDK, which can't be had here: Base64 of a string's UTF-8 bytes.
package com.brilavan.core.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
