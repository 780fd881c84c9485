/*
 * Converts a region's state to a JSON object and restores it from one.
 */
package com.github.qualarex.plugin.region.util;

import com.google.gson.JsonObject;

public interface RegionSerializable {

    JsonObject toJson();

    void fromJson(JsonObject json);
}
