/*
 * Rebuilds a region object from its saved JSON form. The "type" string chooses which region class
 * to construct from the shared "name" and "worldId" fields, and a bounded region also reads six
 * integer bounds. The built region then reads the rest of its state from the same object through
 * its own fromJson.
 */
package com.github.qualarex.plugin.region.util;

import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.region.BoundedRegion;
import com.github.qualarex.plugin.region.GlobalRegion;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.util.UUID;

public class RegionFactory {

    private RegionFactory() {
        // Prevent instantiation
    }

    /**
     * Creates a region from a JSON object.
     * The JSON must contain a "type" field to determine the region type.
     */
    public static AbstractRegion fromJson(JsonObject json) {
        if (!json.has("type")) {
            throw new IllegalArgumentException("JSON missing 'type' field");
        }

        String type = json.get("type").getAsString();
        String name = json.get("name").getAsString();
        // UUID.fromString rejects a malformed id with IllegalArgumentException, the same exception
        // type used for a missing or unknown type.
        UUID worldId = UUID.fromString(json.get("worldId").getAsString());

        AbstractRegion region;

        // Type names match exactly and case-sensitively, so "boundedregion" falls to the default
        // branch and throws.
        switch (type) {
            case "BoundedRegion":
                if (!json.has("bounds")) {
                    throw new IllegalArgumentException("BoundedRegion missing 'bounds' field");
                }
                JsonObject boundsJson = json.getAsJsonObject("bounds");

                WorldBounds bounds = new WorldBounds(
                        boundsJson.get("minX").getAsInt(), boundsJson.get("minY").getAsInt(), boundsJson.get("minZ").getAsInt(), boundsJson.get("maxX").getAsInt(), boundsJson.get("maxY").getAsInt(), boundsJson.get("maxZ").getAsInt());
                region = new BoundedRegion(name, worldId, bounds);
                break;

            case "GlobalRegion":
                region = new GlobalRegion(name, worldId);
                break;

            default:
                throw new IllegalArgumentException("Unknown region type: " + type);
        }

        // Deserialize the common region data
        region.fromJson(json);

        return region;
    }
}
