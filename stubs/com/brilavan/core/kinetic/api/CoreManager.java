// Stand-in for the core SDK, which can't be had here: init keeps the app's Context and its
// settings, which the other stand-ins read.
package com.brilavan.core.kinetic.api;

import android.content.Context;

import com.brilavan.core.common.pattern.SingletonParent;

import java.util.HashMap;
import java.util.Map;

public class CoreManager extends SingletonParent {
    public static CoreManager getInstance() {
        return (CoreManager) getInstance(CoreManager.class);
    }

    private volatile Context context;
    private volatile MMConfig config;

    public void init(Context context, Map<String, String> settings) {
        this.context = context;
        config = new MMConfig(settings);
    }

    public boolean isInited() {
        return config != null;
    }

    public MMConfig getMMConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The setting given at init, "" when absent or before init.
     */
    public String getSetting(String key) {
        MMConfig current = config;
        return current == null ? "" : current.getValue(key, "");
    }

    public static class MMConfig {
        private final Map<String, String> values;

        MMConfig(Map<String, String> values) {
            this.values = new HashMap<>(values);
        }

        public String getValue(String key, String defaultValue) {
            String value = values.get(key);
            return value == null ? defaultValue : value;
        }
    }
}
