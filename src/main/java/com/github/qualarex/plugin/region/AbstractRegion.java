/*
 * Holds the shared state of a named region in one world: a priority, a value per flag, a separate
 * set of flag values for members, and per-plugin custom data, with subclasses supplying only the
 * geometry. Owners and members are not kept in their own collections but as comma-separated UUID
 * strings inside the flags found by the keys "owners" and "members", so every membership method
 * reads and rewrites those strings through getString and setFlag. getEffectiveFlag combines
 * ownership, membership and the two flag maps into one yes/no answer for a player. toJson and
 * fromJson turn this state into a JSON object and back, but fromJson reads neither name nor
 * worldId, so it fills a region the constructor has already built.
 */
package com.github.qualarex.plugin.region;

import com.github.qualarex.plugin.api.util.RegionCustomData;
import com.github.qualarex.plugin.api.util.RegionCustomDataRegistry;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.util.RegionSerializable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

public abstract class AbstractRegion implements RegionSerializable {

    @Getter
    protected final String name;
    @Getter
    protected final UUID worldId;
    @Setter
    @Getter
    protected int priority = 0;
    /**
     * Region-wide flag values. The constructor puts an entry here for every known flag, so a key
     * is absent only after setFlag(flag, null) removes it.
     */
    protected final Map<RegionFlag, Object> flags = new HashMap<>();
    /**
     * Values used for members when members-use-global-flags is off. Boolean flags start at false
     * rather than at their default, so members get false for a boolean flag until someone sets it
     * here.
     */
    protected final Map<RegionFlag, Object> memberFlags = new HashMap<>();
    /**
     * Custom data keyed by plugin id; storing data for an id that is already present replaces the
     * earlier entry.
     */
    private final Map<String, RegionCustomData> customData = new ConcurrentHashMap<>();

    protected AbstractRegion(String name, UUID worldId) {
        // Lowercasing makes "Spawn" and "spawn" the same region for equals and hashCode, and it is
        // the lowercased form that appears in deny messages.
        this.name = name.toLowerCase();
        this.worldId = worldId;
        // Both maps are filled here, so by the time a subclass constructor body runs every known
        // flag already has a region value and a member value.
        setDefaultFlags();
        setDefaultMemberFlags();
    }

    /**
     * Checks if a point is inside the region
     */
    public abstract boolean contains(int x, int y, int z);

    /**
     * Gets the bounds of the region
     */
    public abstract WorldBounds getBounds();

    /**
     * Checks if the region has bounds
     */
    public abstract boolean hasBounds();

    /**
     * Checks if this is a global region
     */
    public abstract boolean isGlobal();

    // ========== FLAG MANAGEMENT ==========

    private void setDefaultFlags() {
        for (RegionFlag flag : RegionFlag.getAllFlags()) {
            flags.put(flag, flag.getDefaultValue());
        }
    }

    private void setDefaultMemberFlags() {
        for (RegionFlag flag : RegionFlag.getAllFlags()) {
            if (flag.getValueType() == Boolean.class) {
                memberFlags.put(flag, false);
            } else {
                memberFlags.put(flag, flag.getDefaultValue());
            }
        }
    }

    /**
     * Gets a flag value with type safety
     */
    public <T> T getFlag(RegionFlag flag, Class<T> type) {
        // The default fallback only matters for a removed entry. A stored value whose runtime type
        // is not the requested class is reported on standard error and the flag default is
        // returned, while the stored value stays unchanged.
        Object value = flags.getOrDefault(flag, flag.getDefaultValue());
        if (!type.isInstance(value)) {
            System.err.println("Warning: Flag " + flag.getKey() + " has incorrect type. Expected: " +
                    type.getName() + ", Got: " + (value != null ? value.getClass().getName() : "null"));
            return (T) flag.getDefaultValue();
        }
        return (T) value;
    }

    /**
     * Gets a boolean flag value
     */
    public boolean getBoolean(RegionFlag flag) {
        // Goes through getFlag, so a stored value that is not a Boolean comes back as the flag's
        // default.
        return getFlag(flag, Boolean.class);
    }

    /**
     * Gets a string flag value
     */
    public String getString(RegionFlag flag) {
        // Goes through getFlag, so a non-String value comes back as the flag's default.
        return getFlag(flag, String.class);
    }

    /**
     * Sets a flag value with type validation
     */
    public void setFlag(RegionFlag flag, Object value) {
        // Null removes the entry instead of storing null, so later reads fall back to the flag
        // default through getFlag.
        if (value == null) {
            flags.remove(flag);
            return;
        }

        // The value must pass isInstance against the flag's declared type; for example, an Integer
        // given for a String flag throws, and the old value stays in place.
        if (!flag.getValueType().isInstance(value)) {
            throw new IllegalArgumentException(
                    "Value for flag " + flag.getKey() + " must be of type " +
                            flag.getValueType().getName() + ", got " + value.getClass().getName()
            );
        }

        flags.put(flag, value);
    }

    /**
     * Gets all flags
     */
    public Map<RegionFlag, Object> getAllFlags() {
        // A copy of the map, so callers cannot add or remove region flags through it; the values
        // themselves are shared.
        return new HashMap<>(flags);
    }

    /**
     * Gets all non-default flags
     */
    public Map<RegionFlag, Object> getNonDefaultFlags() {
        // Compares each value with the flag's default, so a flag explicitly set back to its
        // default is left out.
        Map<RegionFlag, Object> nonDefault = new HashMap<>();
        for (Map.Entry<RegionFlag, Object> entry : flags.entrySet()) {
            RegionFlag flag = entry.getKey();
            Object value = entry.getValue();
            Object defaultValue = flag.getDefaultValue();

            // Compare values (handles null)
            if (!Objects.equals(value, defaultValue)) {
                nonDefault.put(flag, value);
            }
        }
        return nonDefault;
    }

    /**
     * Checks if a player is an owner of this region
     */
    public boolean isOwner(UUID playerId) {
        // If no flag has the key "owners", nobody counts as an owner.
        RegionFlag ownersFlag = RegionFlag.fromKey("owners");
        if (ownersFlag == null) {
            return false;
        }
        String ownersList = getString(ownersFlag);
        if (ownersList == null || ownersList.trim().isEmpty()) {
            return false;
        }
        String playerIdStr = playerId.toString();
        // Each entry is trimmed and compared ignoring case, so a list with spaces after the commas
        // or with uppercase hex digits still matches the lowercase form UUID.toString produces.
        String[] owners = ownersList.split(",");
        for (String owner : owners) {
            if (owner.trim().equalsIgnoreCase(playerIdStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a player is a member of this region
     */
    public boolean isMember(UUID playerId) {
        // Same parsing and matching as isOwner, applied to the members flag.
        RegionFlag membersFlag = RegionFlag.fromKey("members");
        if (membersFlag == null) {
            return false;
        }
        String membersList = getString(membersFlag);
        if (membersList == null || membersList.trim().isEmpty()) {
            return false;
        }
        String playerIdStr = playerId.toString();
        String[] members = membersList.split(",");
        for (String member : members) {
            if (member.trim().equalsIgnoreCase(playerIdStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the effective flag value for a specific player
     */
    public boolean getEffectiveFlag(RegionFlag flag, UUID playerId) {
        // Owners always have all permissions
        if (isOwner(playerId)) {
            // Except some specific flags
            RegionFlag entryFlag = RegionFlag.fromKey("entry");
            RegionFlag ownersCanModifyFlag = RegionFlag.fromKey("owners-modify-flags");

            // Ownership is checked before membership, so a player listed in both is treated as an
            // owner. For an owner, entry is always true, owners-modify-flags returns the region's
            // own value, and every other flag is true whatever its setting.
            if (entryFlag != null && flag.equals(entryFlag)) {
                return true; // Owners can always enter
            } else if (ownersCanModifyFlag != null && flag.equals(ownersCanModifyFlag)) {
                return getBoolean(flag); // This flag depends on region setting
            } else {
                return true; // Most flags are allowed for owners
            }
        }

        // Members logic
        if (isMember(playerId)) {
            // Reached only for non-owners. When members-use-global-flags is missing or false,
            // members are judged by the member map instead of the region map.
            RegionFlag useGlobalFlag = RegionFlag.fromKey("members-use-global-flags");
            if (useGlobalFlag != null && getBoolean(useGlobalFlag)) {
                return getBoolean(flag); // Use region flags
            } else {
                // Worked case: if the member map is untouched, a member asking about any Boolean
                // flag gets false from the value set by setDefaultMemberFlags, while a non-member
                // gets the region value.
                return getMemberBoolean(flag); // Use member-specific flags
            }
        }

        // Non-member logic
        return getBoolean(flag);
    }

    /**
     * Adds a player as owner to this region
     */
    public void addOwner(UUID playerId) {
        // Does nothing when no "owners" flag exists.
        RegionFlag ownersFlag = RegionFlag.fromKey("owners");
        if (ownersFlag == null) {
            return;
        }
        String currentOwners = getString(ownersFlag);
        String playerIdStr = playerId.toString();

        // An empty list simply becomes this id. Otherwise the id is appended only after an isOwner
        // check, so adding the same player twice leaves one entry.
        if (currentOwners == null || currentOwners.trim().isEmpty()) {
            setFlag(ownersFlag, playerIdStr);
        } else {
            if (!isOwner(playerId)) {
                setFlag(ownersFlag, currentOwners + "," + playerIdStr);
            }
        }
    }

    /**
     * Removes a player from owners
     */
    public void removeOwner(UUID playerId) {
        RegionFlag ownersFlag = RegionFlag.fromKey("owners");
        if (ownersFlag == null) {
            return;
        }
        String currentOwners = getString(ownersFlag);
        if (currentOwners == null || currentOwners.trim().isEmpty()) {
            return;
        }

        String playerIdStr = playerId.toString();
        // Rebuilds the list without the player's id and trims the entries it keeps. Removing the
        // last owner stores an empty string rather than clearing the flag, and isOwner and
        // getOwners read that as no owners.
        String[] owners = currentOwners.split(",");
        StringBuilder newOwners = new StringBuilder();

        for (String owner : owners) {
            if (!owner.trim().equalsIgnoreCase(playerIdStr)) {
                if (newOwners.length() > 0) {
                    newOwners.append(",");
                }
                newOwners.append(owner.trim());
            }
        }

        setFlag(ownersFlag, newOwners.toString());
    }

    /**
     * Adds a player as member to this region
     */
    public void addMember(UUID playerId) {
        // Same rules as addOwner, applied to the members flag.
        RegionFlag membersFlag = RegionFlag.fromKey("members");
        if (membersFlag == null) {
            return;
        }
        String currentMembers = getString(membersFlag);
        String playerIdStr = playerId.toString();

        if (currentMembers == null || currentMembers.trim().isEmpty()) {
            setFlag(membersFlag, playerIdStr);
        } else {
            if (!isMember(playerId)) {
                setFlag(membersFlag, currentMembers + "," + playerIdStr);
            }
        }
    }

    /**
     * Removes a player from members
     */
    public void removeMember(UUID playerId) {
        // Same rebuild as removeOwner; removing the last member leaves an empty string.
        RegionFlag membersFlag = RegionFlag.fromKey("members");
        if (membersFlag == null) {
            return;
        }
        String currentMembers = getString(membersFlag);
        if (currentMembers == null || currentMembers.trim().isEmpty()) {
            return;
        }

        String playerIdStr = playerId.toString();
        String[] members = currentMembers.split(",");
        StringBuilder newMembers = new StringBuilder();

        for (String member : members) {
            if (!member.trim().equalsIgnoreCase(playerIdStr)) {
                if (newMembers.length() > 0) {
                    newMembers.append(",");
                }
                newMembers.append(member.trim());
            }
        }

        setFlag(membersFlag, newMembers.toString());
    }

    /**
     * Gets all owners as UUID list
     */
    public List<UUID> getOwners() {
        List<UUID> owners = new ArrayList<>();
        RegionFlag ownersFlag = RegionFlag.fromKey("owners");
        if (ownersFlag == null) {
            return owners;
        }
        String ownersList = getString(ownersFlag);

        if (ownersList == null || ownersList.trim().isEmpty()) {
            return owners;
        }

        // Entries that do not parse as UUIDs are skipped rather than failing the whole list, so a
        // list of one invalid entry and one valid UUID yields one owner.
        String[] ownerStrings = ownersList.split(",");
        for (String ownerStr : ownerStrings) {
            try {
                owners.add(UUID.fromString(ownerStr.trim()));
            } catch (IllegalArgumentException ignored) {
            }
        }

        return owners;
    }

    /**
     * Gets all members as UUID list
     */
    public List<UUID> getMembers() {
        List<UUID> members = new ArrayList<>();
        RegionFlag membersFlag = RegionFlag.fromKey("members");
        if (membersFlag == null) {
            return members;
        }
        String membersList = getString(membersFlag);

        if (membersList == null || membersList.trim().isEmpty()) {
            return members;
        }

        // Same tolerant parsing as getOwners.
        String[] memberStrings = membersList.split(",");
        for (String memberStr : memberStrings) {
            try {
                members.add(UUID.fromString(memberStr.trim()));
            } catch (IllegalArgumentException ignored) {
            }
        }

        return members;
    }

    /**
     * Gets a member flag value with type safety
     */
    public <T> T getMemberFlag(RegionFlag flag, Class<T> type) {
        // A missing member entry reads as false for a Boolean and as null for other types.
        Object value = memberFlags.getOrDefault(flag, false);
        // A stored value of another type also reads as false for a Boolean request and as null for
        // any other type.
        if (!type.isInstance(value)) {
            return type == Boolean.class ? (T) (Boolean) false : null; // Default to false for boolean
        }
        return (T) value;
    }

    /**
     * Gets a boolean member flag value
     */
    public boolean getMemberBoolean(RegionFlag flag) {
        // For a Boolean request getMemberFlag returns either a stored Boolean or false, never
        // null, so the unboxing here cannot fail.
        return getMemberFlag(flag, Boolean.class);
    }

    /**
     * Gets a string member flag value
     */
    public String getMemberString(RegionFlag flag) {
        return getMemberFlag(flag, String.class);
    }

    /**
     * Sets a member flag value
     */
    public void setMemberFlag(RegionFlag flag, Object value) {
        // Null clears the member override, and getMemberFlag then reads false, or null for a
        // non-Boolean flag.
        if (value == null) {
            memberFlags.remove(flag);
            return;
        }
        // Same type check as setFlag but on the member map, so the region value and the member
        // value of one flag can differ.
        if (flag.getValueType().isInstance(value)) {
            memberFlags.put(flag, value);
        } else {
            throw new IllegalArgumentException(
                    "Value for member flag " + flag.getKey() + " must be of type " +
                            flag.getValueType().getName() + ", got " + value.getClass().getName()
            );
        }
    }

    /**
     * Gets all member flags
     */
    public Map<RegionFlag, Object> getAllMemberFlags() {
        // A copy, so changes made to it do not reach the member map.
        return new HashMap<>(memberFlags);
    }

    /**
     * Gets the deny message for a flag
     */
    public String getDenyMessageForFlag(RegionFlag flag) {
        // Every "{region}" in the flag's message is replaced; for a region created as "Spawn",
        // "You can't build in {region}" reads "You can't build in spawn", because the name was
        // lowercased.
        if (!flag.hasDenyMessage()) {
            return "Action not allowed in this area.";
        }
        return flag.getDenyMessage().replace("{region}", getName());
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("worldId", worldId.toString());
        // The runtime class's simple name is written, for example "BoundedRegion"; fromJson does
        // not read this field.
        json.addProperty("type", getClass().getSimpleName());
        json.addProperty("priority", priority);

        // Serialize non-default flags
        JsonObject flagsJson = new JsonObject();
        for (Map.Entry<RegionFlag, Object> entry : flags.entrySet()) {
            RegionFlag flag = entry.getKey();
            Object value = entry.getValue();
            Object defaultValue = flag.getDefaultValue();

            // Only serialize non-default values
            if (!Objects.equals(value, defaultValue)) {
                if (value instanceof Boolean fValue) {
                    flagsJson.addProperty(flag.getKey(), fValue);
                } else if (value instanceof String fValue) {
                    flagsJson.addProperty(flag.getKey(), fValue);
                } else if (value instanceof Number fValue) {
                    flagsJson.addProperty(flag.getKey(), fValue);
                }
            }
        }
        // The "flags" key is omitted entirely when every flag is at its default.
        if (flagsJson.size() > 0) {
            json.add("flags", flagsJson);
        }

        // Serialize plugin custom data
        if (!customData.isEmpty()) {
            JsonObject customDataJson = new JsonObject();
            for (Map.Entry<String, RegionCustomData> entry : customData.entrySet()) {
                Object serializedData = entry.getValue().serialize();
                // Custom data is written only when serialize returns a Map. Inside it, only
                // entries with String keys and String, Number or Boolean values are kept, so
                // nested structures are lost in a round trip.
                if (serializedData instanceof Map<?, ?> dataMap) {
                    JsonObject pluginData = new JsonObject();
                    for (Map.Entry<?, ?> dataEntry : dataMap.entrySet()) {
                        if (dataEntry.getKey() instanceof String dataKey) {
                            Object value = dataEntry.getValue();
                            if (value instanceof String fValue) {
                                pluginData.addProperty(dataKey, fValue);
                            } else if (value instanceof Number fValue) {
                                pluginData.addProperty(dataKey, fValue);
                            } else if (value instanceof Boolean fValue) {
                                pluginData.addProperty(dataKey, fValue);
                            }
                        }
                    }
                    customDataJson.add(entry.getKey(), pluginData);
                }
            }
            if (customDataJson.size() > 0) {
                json.add("customData", customDataJson);
            }
        }

        // Serialize member flags if any exist
        JsonObject memberFlagsJson = new JsonObject();
        for (Map.Entry<RegionFlag, Object> entry : memberFlags.entrySet()) {
            RegionFlag flag = entry.getKey();
            Object value = entry.getValue();
            // The baseline matches setDefaultMemberFlags: false for Boolean flags and the flag
            // default otherwise, so only member values that differ from their starting point are
            // saved.
            Object defaultValue = flag.getValueType() == Boolean.class ? false : flag.getDefaultValue();

            if (!Objects.equals(value, defaultValue)) {
                if (value instanceof Boolean fValue) {
                    memberFlagsJson.addProperty(flag.getKey(), fValue);
                } else if (value instanceof String fValue) {
                    memberFlagsJson.addProperty(flag.getKey(), fValue);
                } else if (value instanceof Number fValue) {
                    memberFlagsJson.addProperty(flag.getKey(), fValue);
                }
            }
        }
        if (memberFlagsJson.size() > 0) {
            json.add("memberFlags", memberFlagsJson);
        }

        // Serialize owners and members
        JsonArray ownersArray = new JsonArray();
        // Owners and members go out as arrays of parsed UUIDs, alongside any string the owners and
        // members flags already contributed to "flags". Entries that are not valid UUIDs are
        // dropped by getOwners and getMembers.
        for (UUID owner : getOwners()) {
            ownersArray.add(owner.toString());
        }
        if (ownersArray.size() > 0) {
            json.add("owners", ownersArray);
        }

        JsonArray membersArray = new JsonArray();
        for (UUID member : getMembers()) {
            membersArray.add(member.toString());
        }
        if (membersArray.size() > 0) {
            json.add("members", membersArray);
        }

        return json;
    }

    @Override
    public void fromJson(JsonObject json) {
        // Keys that are absent keep their current values, so a sparse object leaves the
        // constructor's defaults in place.
        if (json.has("priority")) {
            priority = json.get("priority").getAsInt();
        }

        // Load flags
        if (json.has("flags")) {
            JsonObject flagsJson = json.getAsJsonObject("flags");
            for (Map.Entry<String, JsonElement> entry : flagsJson.entrySet()) {
                RegionFlag flag = RegionFlag.fromKey(entry.getKey());
                if (flag != null) {
                    Object value = parseJsonValue(entry.getValue(), flag.getValueType());
                    if (value != null) {
                        // Unknown keys and values that parse to null are skipped. Values go
                        // straight into the map, without setFlag's type check.
                        flags.put(flag, value);
                    }
                }
            }
        }

        // Load member flags if exist
        if (json.has("memberFlags")) {
            JsonObject memberFlagsJson = json.getAsJsonObject("memberFlags");
            for (Map.Entry<String, JsonElement> entry : memberFlagsJson.entrySet()) {
                RegionFlag flag = RegionFlag.fromKey(entry.getKey());
                if (flag != null) {
                    Object value = parseJsonValue(entry.getValue(), flag.getValueType());
                    if (value != null) {
                        memberFlags.put(flag, value);
                    }
                }
            }
        }

        // Load owners and members
        if (json.has("owners")) {
            // Runs after flags are loaded, so if the owners string was already restored from
            // "flags", the isOwner check in addOwner keeps each id from being appended a second
            // time. Elements that are not valid UUIDs are ignored.
            JsonArray ownersArray = json.getAsJsonArray("owners");
            for (JsonElement element : ownersArray) {
                try {
                    addOwner(UUID.fromString(element.getAsString()));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        if (json.has("members")) {
            JsonArray membersArray = json.getAsJsonArray("members");
            for (JsonElement element : membersArray) {
                try {
                    addMember(UUID.fromString(element.getAsString()));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Load plugin custom data
        if (json.has("customData")) {
            JsonObject customDataJson = json.getAsJsonObject("customData");
            for (Map.Entry<String, JsonElement> entry : customDataJson.entrySet()) {
                String pluginId = entry.getKey();
                // Nested arrays and objects inside a plugin's entry are dropped, which matches
                // what toJson writes.
                JsonObject pluginDataJson = entry.getValue().getAsJsonObject();

                // Convert JsonObject back to Map<String, Object>
                Map<String, Object> dataMap = new HashMap<>();
                for (Map.Entry<String, JsonElement> dataEntry : pluginDataJson.entrySet()) {
                    JsonElement value = dataEntry.getValue();
                    if (value.isJsonPrimitive()) {
                        if (value.getAsJsonPrimitive().isBoolean()) {
                            dataMap.put(dataEntry.getKey(), value.getAsBoolean());
                        } else if (value.getAsJsonPrimitive().isNumber()) {
                            dataMap.put(dataEntry.getKey(), value.getAsNumber());
                        } else if (value.getAsJsonPrimitive().isString()) {
                            dataMap.put(dataEntry.getKey(), value.getAsString());
                        }
                    }
                }

                // Deserialize plugin-specific data
                RegionCustomData regionCustomData = RegionCustomDataRegistry.deserialize(pluginId, dataMap);
                // A null result from the registry leaves no entry for that plugin id.
                if (regionCustomData != null) {
                    customData.put(pluginId, regionCustomData);
                }
            }
        }
    }

    /**
     * Converts a JSON element to the type a flag declares and accepts both wrapper and primitive
     * classes. JSON null or any other target type gives null, which fromJson treats as "skip".
     */
    private Object parseJsonValue(JsonElement element, Class<?> targetType) {
        if (element.isJsonNull()) {
            return null;
        }

        if (targetType == Boolean.class || targetType == boolean.class) {
            return element.getAsBoolean();
        } else if (targetType == String.class) {
            return element.getAsString();
        } else if (targetType == Integer.class || targetType == int.class) {
            return element.getAsInt();
        } else if (targetType == Double.class || targetType == double.class) {
            return element.getAsDouble();
        } else if (targetType == Float.class || targetType == float.class) {
            return element.getAsFloat();
        }

        return null;
    }

    /**
     * Adds custom plugin data to the region
     */
    public void addCustomData(RegionCustomData data) {
        // Keyed by the data's own plugin id, replacing any earlier entry for that id; null is
        // ignored.
        if (data != null) {
            customData.put(data.getPluginId(), data);
        }
    }

    /**
     * Gets custom plugin data by plugin ID
     */
    public RegionCustomData getCustomData(String pluginId) {
        return customData.get(pluginId);
    }

    /**
     * Removes custom data for a specific plugin
     */
    public void removeCustomData(String pluginId) {
        customData.remove(pluginId);
    }

    /**
     * Gets all custom data
     */
    public Map<String, RegionCustomData> getAllCustomData() {
        // A copy, so adding or removing entries through it does not change the region.
        return new ConcurrentHashMap<>(customData);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractRegion region = (AbstractRegion) o;
        // Only the runtime class and the lowercased name are compared, not worldId, flags or
        // bounds, so two BoundedRegion objects named "spawn" in different worlds are equal and
        // hash alike.
        return name.equals(region.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // Produces, for example, BoundedRegion{name='spawn', world=..., priority=1}, with the
        // world id printed by UUID.toString.
        return String.format("%s{name='%s', world=%s, priority=%d}",
                getClass().getSimpleName(), name, worldId, priority);
    }
}
