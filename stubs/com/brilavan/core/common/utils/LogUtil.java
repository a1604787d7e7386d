// Stand-in for the core SDK, which can't be had here: logs through android.util.Log.
package com.brilavan.core.common.utils;

import android.util.Log;

public class LogUtil {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
