/*
 * Keeps a process-wide registry of region flag definitions in one static HashMap, keyed by
 * lower-cased flag name, which every static method reads or writes. Flags form a tree through
 * parentKey. registerStandardFlags builds the fixed set, registerDynamicFluidFlag adds per-fluid
 * children at runtime, and removeDynamic can take those dynamic entries out again. Lookups go
 * through fromKey, and getHierarchy walks from a flag up through its parents to a root.
 * Registration rejects duplicate keys, so registerStandardFlags can succeed only once; a second
 * call throws on the first key it tries.
 */
package com.github.qualarex.plugin.flag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

@Getter
public class RegionFlag {

    private final String key;

    private final String description;

    private final String denyMessage;

    private final Class<?> valueType;

    /**
     * Stored as a plain Object, and nothing here checks that it is an instance of valueType. The
     * standard set pairs its Boolean, String and Integer types with matching defaults.
     */
    private final Object defaultValue;

    private final boolean dynamic;

    /**
     * Lower-cased key of the parent flag, or null for a root. The parent does not have to be
     * registered yet, and a missing parent simply ends the walk in getHierarchy.
     */
    private final String parentKey;

    /**
     * Shared by every instance and static method. Its keys are always lower-case, so lookups are
     * case-insensitive.
     */
    private static final Map<String, RegionFlag> REGISTRY = new HashMap<>();

    private RegionFlag(String key, String description, String denyMessage, Class<?> valueType, Object defaultValue, boolean dynamic, String parentKey) {
        this.key = key.toLowerCase();
        this.description = description;
        this.denyMessage = denyMessage;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.dynamic = dynamic;
        this.parentKey = parentKey != null ? parentKey.toLowerCase() : null;
    }

    /**
     * Null and empty messages both count as absent, so player.keepInventory (empty) and the
     * message flags (null) return false.
     */
    public boolean hasDenyMessage() {
        return denyMessage != null && !denyMessage.isEmpty();
    }

    public static RegionFlag register(String key, String description, String denyMessage, Class<?> valueType, Object defaultValue, String parentKey) {
        return register(key, description, denyMessage, valueType, defaultValue, false, parentKey);
    }

    public static RegionFlag registerDynamic(String key, String description, String denyMessage, Class<?> valueType, Object defaultValue, String parentKey) {
        return register(key, description, denyMessage, valueType, defaultValue, true, parentKey);
    }

    /**
     * Shared by both public register methods; they differ only in the dynamic marker passed
     * through here.
     */
    private static RegionFlag register(String key, String description, String denyMessage, Class<?> valueType, Object defaultValue, boolean dynamic, String parentKey) {
        String normalizedKey = key.toLowerCase();

        // Duplicates are detected after lower-casing, so registering "Player" after "player"
        // throws IllegalArgumentException. The error message shows the key as it was passed in.
        if (REGISTRY.containsKey(normalizedKey)) {
            throw new IllegalArgumentException("Flag already registered: " + key);
        }

        RegionFlag flag = new RegionFlag(normalizedKey, description, denyMessage, valueType, defaultValue, dynamic, parentKey);
        REGISTRY.put(normalizedKey, flag);

        return flag;
    }

    /**
     * For example, "qualarex.regionmanager.flags.modify.action.build".
     */
    public String getModifyPermission() {
        // The key is already lower-case, so player.keepInventory yields the suffix
        // player.keepinventory.
        return "qualarex.regionmanager.flags.modify." + key;
    }

    public String getBypassPermission() {
        return "qualarex.regionmanager.flags.bypass." + key;
    }

    /**
     * Roots are registered before their children, and each child names its direct parent. For
     * example, interact.chest hangs directly under interact rather than under interact.container,
     * and the member and general flags are roots with no parent.
     */
    public static void registerStandardFlags() {
        // --- PLAYER CATEGORY ---
        register("player", "", "", Boolean.class, true, null);
        register("player.pvp", "Allow player vs player combat", "You cannot fight other players in this area.", Boolean.class, true, "player");
        register("player.pve", "Allow player vs entity combat", "You cannot attack entities in this area.", Boolean.class, true, "player");
        register("player.chat", "Allow players to send chat messages", "You cannot send chat messages in this area.", Boolean.class, true, "player");
        register("player.craft", "Allow crafting at crafting stations", "You cannot craft items in this area.", Boolean.class, true, "player");
        register("player.entry", "Allow players to enter the region", "You are not allowed to enter this area.", Boolean.class, true, "player");
        // Stored as player.keepinventory; fromKey lower-cases its argument, so the camel-case
        // spelling still finds it.
        register("player.keepInventory", "It allows the player to not lose their inventory upon dying in this region.", "", Boolean.class, false, "player");
        register("player.command", "Allows the execution of commands in the region", "You cannot use commands in this region.", Boolean.class, true, "player");
        register("player.command.allow", "Comma-separated list of allowed commands", "You cannot use this command in this area.", String.class, "*", "player.command");
        register("player.command.deny", "Comma-separated list of denied commands", "This command is blocked in this area.", String.class, "", "player.command");

        // --- ACTION CATEGORY ---
        register("action" , "", "", Boolean.class, true, null);
        register("action.build", "Allow placing blocks", "You cannot place blocks in this area.", Boolean.class, true, "action");
        register("action.build.fluids", "Allow placing fluids", "You cannot place fluids in this area.", Boolean.class, true, "action.build");
        register("action.build.tools", "Allow using construction tools", "You cannot use construction tools in this area.", Boolean.class, true, "action.build");
        register("action.build.tools.brush", "Allow using brush tool", "You cannot use the brush tool in this area.", Boolean.class, true, "action.build.tools");
        register("action.build.tools.selection", "Allow using selection tool", "You cannot use the selection tool in this area.", Boolean.class, true, "action.build.tools");
        register("action.build.tools.line", "Allow using line tool", "You cannot use the line tool in this area.", Boolean.class, true, "action.build.tools");
        register("action.build.tools.extrude", "Allow using extrude tool", "You cannot use the extrude tool in this area.", Boolean.class, true, "action.build.tools");
        register("action.build.tools.stack", "Allow using stack tool", "You cannot use the stack tool in this area.", Boolean.class, true, "action.build.tools");
        register("action.build.tools.paste", "Allow using paste tool", "You cannot use the paste tool in this area.", Boolean.class, true, "action.build.tools");
        register("action.build.tools.rotate", "Allow using rotate tool", "You cannot use the rotate tool in this area.", Boolean.class, true, "action.build.tools");
        register("action.break", "Allow breaking blocks", "You cannot break blocks in this area.", Boolean.class, true, "action");
        register("action.harvest", "Allow harvest blocks", "You cannot harvest crops in this area.", Boolean.class, true, "action");

        // --- INTERACT CATEGORY ---
        register("interact", "Allow interact", "You cannot interact in this area.", Boolean.class, true, null);
        register("interact.container", "Allow accessing containers", "You cannot access containers in this area.", Boolean.class, true, "interact");
        register("interact.chest", "Allow accessing chest containers", "You cannot access chest containers in this area.", Boolean.class, true, "interact");
        register("interact.bench", "Allow accessing bench and furniture containers", "You cannot access furniture containers in this area.", Boolean.class, true, "interact");
        register("interact.door", "Allow accessing doors", "You cannot access doors in this area.", Boolean.class, true, "interact");
        register("interact.chair", "Allow accessing chairs and stools", "You cannot access chairs and stools in this area.", Boolean.class, true, "interact");
        register("interact.portal", "Allow accessing portals and teleporters", "You cannot access portals and teleporters in this area.", Boolean.class, true, "interact");


        // --- ITEM CATEGORY ---
        register("item", "", "", Boolean.class, true, null);
        register("item.drop", "Allow dropping items", "You cannot drop items in this area.", Boolean.class, true, "item");
        register("item.pickup", "Allow picking up items", "You cannot pick up items in this area.", Boolean.class, true, "item");

        // --- MOB CATEGORY ---
        register("mob", "", "", Boolean.class, true, null);
        register("mob.spawning", "Allow natural mob spawning", "Mobs cannot spawn naturally in this area.", Boolean.class, true, "mob");
        register("mob.damage", "Allow mobs to damage players", "Mobs cannot damage players in this area.", Boolean.class, true, "mob");
        register("mob.entry", "Allow mobs/entities to enter/remain in the region", "Mobs are not allowed in this area.", Boolean.class, true, "mob");
        register("mob.entry.passive", "Allow passive/neutral mobs to stay", "Passive mobs are not allowed here.", Boolean.class, true, "mob.entry");
        register("mob.entry.hostile", "Allow hostile mobs to stay", "Hostile mobs are not allowed here.", Boolean.class, true, "mob.entry");
        // Unlike its siblings, this allow list has a null deny message, so hasDenyMessage reports
        // false for it.
        register("mob.entry.allow", "Comma-separated list of allowed entity types (e.g. COW,PIG,ZOMBIE,SCOUT)", null, String.class, "*", "mob.entry");
        register("mob.entry.deny", "Comma-separated list of denied entity types", "This entity type is not permitted here.", String.class, "", "mob.entry");

        // --- MESSAGE CATEGORY ---
        register("message", "", null, String.class, "", null);
        register("message.greet.title", "Title shown when entering region", null, String.class, "", "message");
        register("message.greet.subtitle", "Subtitle shown when entering region", null, String.class, "", "message");
        register("message.greet.actionbar", "Action bar message shown when entering region", null, String.class, "", "message");
        register("message.greet.chat", "Chat message shown when entering region", null, String.class, "", "message");
        register("message.greet.notification", "Notification message shown when entering region", null, String.class, "", "message");
        register("message.farewell.title", "Title shown when leaving region", null, String.class, "", "message");
        register("message.farewell.subtitle", "Subtitle shown when leaving region", null, String.class, "", "message");
        register("message.farewell.actionbar", "Action bar message shown when leaving region", null, String.class, "", "message");
        register("message.farewell.chat", "Chat message shown when leaving region", null, String.class, "", "message");
        register("message.farewell.notification", "Notification message shown when leaving region", null, String.class, "", "message");
        register("message.notification.icon", "Icon for region notifications", null, String.class, "Weapon_Sword_Mithril", "message");
        // The only Integer-typed flag in the standard set.
        register("message.notification.duration", "Duration of notifications in seconds", null, Integer.class, 3, "message");



        // --- MEMBER CATEGORY ---
        register("owners", "Comma-separated list of owner UUIDs", "You are not an owner of this region.", String.class, "", null);
        register("members", "Comma-separated list of member UUIDs", "You are not a member of this region.", String.class, "", null);
        // This is the key that RegionToggleMemberFlagsCommand looks up and writes.
        register("members-use-global-flags",
                "If true, members use global flags; if false, members have separate flag values",
                null, Boolean.class, true, null);

        register("owners-modify-flags", "Allow owners to modify region flags", null, Boolean.class, true, null);
        register("members-can-invite", "Allow members to invite other players", null, Boolean.class, false, null);
        register("members-bypass-all", "" , null , Boolean.class, false, null);


        // --- GENERAL CATEGORY ---
        register("permission-group", "Permission group required to access", "You don't have permission to access this area.", String.class, "", null);
    }


    /**
     * Creates a dynamic child of action.build.fluids for one fluid id. For example, "Water" gives
     * the key action.build.fluids.water and the description "Allow placing fluid: Water", with a
     * parent chain up to action. The id is lower-cased only in the key, so registering the same id
     * again in any letter case throws, because the key would repeat.
     */
    public static RegionFlag registerDynamicFluidFlag(String fluidId) {
        String key = "action.build.fluids." + fluidId.toLowerCase();
        String description = "Allow placing fluid: " + fluidId;
        String denyMessage = "You cannot place " + fluidId + " in this area.";

        return registerDynamic(key, description, denyMessage, Boolean.class, true, "action.build.fluids");
    }

    /**
     * Returns null both for a null key and for an unknown one. getHierarchy relies on the null
     * case to stop at a root whose parentKey is null.
     */
    public static RegionFlag fromKey(String key) {
        if (key == null) return null;
        return REGISTRY.get(key.toLowerCase());
    }

    /**
     * Matches case-insensitively like fromKey, but has no null check, so a null key throws
     * NullPointerException from toLowerCase.
     */
    public static boolean exists(String key) {
        return REGISTRY.containsKey(key.toLowerCase());
    }

    /**
     * Returns this flag first and its root last; for action.build.fluids.water the order is water,
     * action.build.fluids, action.build, action. The visited set stops the loop if a parent chain
     * leads back to a key already seen, so a cycle yields each flag once instead of looping
     * forever.
     */
    public List<RegionFlag> getHierarchy() {
        List<RegionFlag> hierarchy = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        RegionFlag current = this;
        while (current != null) {
            if (!visited.add(current.getKey())) break;
            hierarchy.add(current);
            current = fromKey(current.parentKey);
        }
        return hierarchy;
    }

    /**
     * A read-only live view of the registry values, so later registrations and removals show
     * through it. Iteration order follows the HashMap, not registration order.
     */
    public static Collection<RegionFlag> getAllFlags() {
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    /**
     * Unlike getAllFlags, this method and getDynamicFlags return a snapshot list that does not
     * change when the registry does.
     */
    public static Collection<RegionFlag> getStandardFlags() {
        return REGISTRY.values().stream()
                .filter(flag -> !flag.isDynamic())
                .toList();
    }

    public static Collection<RegionFlag> getDynamicFlags() {
        return REGISTRY.values().stream()
                .filter(RegionFlag::isDynamic)
                .toList();
    }

    /**
     * Removes the key only when it names a dynamic flag. A standard key or an unknown key returns
     * false and leaves the registry unchanged. Once removed, the same key may be registered again.
     */
    public static boolean removeDynamic(String key) {
        String normalizedKey = key.toLowerCase();

        RegionFlag flag = REGISTRY.get(normalizedKey);
        if (flag != null && flag.isDynamic()) {
            REGISTRY.remove(normalizedKey);
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegionFlag that = (RegionFlag) o;
        // Equality and hashing use only the lower-cased key, which matches how the registry
        // identifies a flag.
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        // Shows the simple class name, such as Boolean, rather than the fully qualified name.
        return String.format("RegionFlag{key='%s', type=%s, dynamic=%s}",
                key, valueType.getSimpleName(), dynamic);
    }
}
