package com.brilavan.kafka.util;

import com.brilavan.core.kinetic.api.CoreManager;

/**
 * Whether the core holds its config, so that the server lists may be asked for.
 */
public class CfgUtils {
    public static boolean isCfgEnable() {
        // Only whether a config exists counts; none of its values are checked.
        return CoreManager.getInstance().getMMConfig() != null;
    }
}
