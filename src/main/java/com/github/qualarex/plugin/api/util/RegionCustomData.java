/*
 * Plugin-owned region data, tagged by plugin id and serialized to a plain Object.
 */
package com.github.qualarex.plugin.api.util;

public interface RegionCustomData {

    String getPluginId();

    Object serialize();

    void deserialize(Object data);
}
