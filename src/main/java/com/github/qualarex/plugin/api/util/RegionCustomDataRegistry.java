/*
 * Static, non-instantiable lookup table that maps a plugin id to the function rebuilding that
 * plugin's RegionCustomData from serialized data. The map is a ConcurrentHashMap, so registration
 * and lookup may run from different threads.
 */
package com.github.qualarex.plugin.api.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class RegionCustomDataRegistry {

    private RegionCustomDataRegistry() {}

    private static final Map<String, Function<Object, RegionCustomData>> deserializers = new ConcurrentHashMap<>();

    public static void registerDeserializer(String pluginId, Function<Object, RegionCustomData> deserializer) {
        // A second registration for the same plugin id replaces the earlier deserializer.
        deserializers.put(pluginId, deserializer);
    }

    public static RegionCustomData deserialize(String pluginId, Object data) {
        Function<Object, RegionCustomData> deserializer = deserializers.get(pluginId);
        if (deserializer != null) {
            return deserializer.apply(data);
        }
        // Returns null when no deserializer is registered for the id, so callers must handle a
        // missing result.
        return null;
    }

    public static String[] getRegisteredPlugins() {
        // Returns a new array of the ids present at call time, and later registrations do not
        // change it.
        return deserializers.keySet().toArray(new String[0]);
    }
}
