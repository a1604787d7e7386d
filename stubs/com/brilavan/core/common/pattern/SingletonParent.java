// Stand-in for the core SDK, which can't be had here: one instance per class.
package com.brilavan.core.common.pattern;

import java.util.HashMap;
import java.util.Map;

public class SingletonParent {
    private static final Map<Class<?>, Object> instances = new HashMap<>();

    /**
     * The instance of the given class, made with its no-argument constructor on the first call.
     */
    public static synchronized Object getInstance(Class<?> clazz) {
        Object instance = instances.get(clazz);
        if (instance == null) {
            try {
                instance = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            instances.put(clazz, instance);
        }
        return instance;
    }
}
