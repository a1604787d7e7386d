// Stand-in for the core SDK, which can't be had here: channel values from the core's settings.
package com.brilavan.core.kinetic.jni;

import com.brilavan.core.kinetic.api.CoreManager;

public class MmChnlManager {
    public static String getValueForKey(String key) {
        return CoreManager.getInstance().getSetting(key);
    }
}
