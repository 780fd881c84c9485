package com.github.qualarex.plugin.systems;

import com.github.qualarex.plugin.RegionManager;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Cancels damage caused by an entity when a region flag denies it at the target's position. The
 * flag is player.pve for player on non-player, player.pvp for player on player, and mob.damage for
 * non-player on player.
 */
public class DamageProtectionEventSystem extends DamageEventSystem {

    @Override
    public void handle(int index, @NonNullDecl ArchetypeChunk<EntityStore> archetypeChunk,
            @NonNullDecl Store<EntityStore> store, @NonNullDecl CommandBuffer<EntityStore> commandBuffer,
            @NonNullDecl Damage damage) {

        // Check if damage source is an entity
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) {
            return;
        }

        // Get the entity that received damage
        Ref<EntityStore> targetRef = archetypeChunk.getReferenceTo(index);
        TransformComponent targetTransform = store.getComponent(targetRef, TransformComponent.getComponentType());

        if (targetTransform == null) {
            return;
        }

        // Get position where damage occurred
        Vector3d position = targetTransform.getPosition();
        // Flooring maps x = -0.5 to block -1, the block the target stands in. The position
        // checked is the target's, never the attacker's.
        int x = (int) Math.floor(position.getX());
        int y = (int) Math.floor(position.getY());
        int z = (int) Math.floor(position.getZ());

        // Get world UUID
        // First try to get world from target entity (if it's a player)
        UUID worldId = null;
        Player targetPlayer = store.getComponent(targetRef, Player.getComponentType());
        if (targetPlayer != null) {
            assert targetPlayer.getWorld() != null;
            worldId = targetPlayer.getWorld().getWorldConfig().getUuid();
        } else {
            // If target is not a player, try to get world from attacker
            Ref<EntityStore> attackerRef = entitySource.getRef();
            if (attackerRef.isValid()) {
                Player attackerPlayer = store.getComponent(attackerRef, Player.getComponentType());
                if (attackerPlayer != null) {
                    assert attackerPlayer.getWorld() != null;
                    worldId = attackerPlayer.getWorld().getWorldConfig().getUuid();
                }
            }
        }

        if (worldId == null) {
            return;
        }

        // Get RegionManager
        RegionManager manager = RegionManager.getInstance();

        // An attacker whose Ref is no longer valid skips every check, so the damage goes through.
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (!attackerRef.isValid()) {
            return;
        }

        PlayerRef attackerPlayerRef = store.getComponent(attackerRef, PlayerRef.getComponentType());
        PlayerRef targetPlayerRef = store.getComponent(targetRef, PlayerRef.getComponentType());

        // Check for player attacking entities (PvE)
        if (attackerPlayerRef != null && targetPlayerRef == null) {
            // Player attacking something that's not a player (PvE)
            RegionFlag pveFlag = RegionFlag.fromKey("player.pve");
            if (pveFlag == null) {
                return;
            }

            // An attacker with PlayerRef but no Player component gets no bypass check and no
            // message. The flag is still enforced.
            Player attacker = store.getComponent(attackerRef, Player.getComponentType());
            if (attacker != null) {
                // Check bypass permission
                String bypassPermission = pveFlag.getBypassPermission();
                if (attacker.hasPermission(bypassPermission)) {
                    return;
                }
            }

            // Check if PvE is allowed at the position for this specific player
            boolean pveAllowed = manager.isAllowedAt(worldId, x, y, z, pveFlag, attackerPlayerRef.getUuid());
            if (!pveAllowed) {
                // Block the PvE damage
                damage.setCancelled(true);

                // Send deny message to the attacker player
                if (attacker != null) {
                    // Try to get a more descriptive message from the region if possible
                    AbstractRegion region = manager.getApplicableRegionAt(worldId, x, y, z);
                    String denyMessage;
                    if (region != null) {
                        // Use the specific message that region provides
                        denyMessage = region.getDenyMessageForFlag(pveFlag);
                    } else {
                        // Fallback to default message
                        denyMessage = "No puedes atacar entidades en esta área.";
                    }

                    attacker.sendMessage(Message.join(
                            Message.raw("[RegionManager] ").color(Color.YELLOW),
                            Message.raw("» ").color(Color.DARK_GRAY),
                            Message.raw(denyMessage).color(Color.RED)));
                }
            }

            return;
        }

        // Check for player attacking another player (PvP)
        if (attackerPlayerRef != null && targetPlayerRef != null) {
            // Player attacking another player (PvP)
            RegionFlag pvpFlag = RegionFlag.fromKey("player.pvp");
            if (pvpFlag == null) {
                return;
            }

            // Same rules as the PvE branch, with the target also being a player.
            Player attacker = store.getComponent(attackerRef, Player.getComponentType());
            if (attacker != null) {
                // Check bypass permission
                String bypassPermission = pvpFlag.getBypassPermission();
                if (attacker.hasPermission(bypassPermission)) {
                    return;
                }
            }

            // Check if PvP is allowed at the position for this specific player
            boolean pvpAllowed = manager.isAllowedAt(worldId, x, y, z, pvpFlag, attackerPlayerRef.getUuid());
            if (!pvpAllowed) {
                // Block the PvP damage
                damage.setCancelled(true);

                // Send deny message to the attacker player
                if (attacker != null) {
                    // Try to get a more descriptive message from the region if possible
                    AbstractRegion region = manager.getApplicableRegionAt(worldId, x, y, z);
                    String denyMessage;
                    if (region != null) {
                        // Use the specific message that region provides
                        denyMessage = region.getDenyMessageForFlag(pvpFlag);
                    } else {
                        // Fallback to default message
                        denyMessage = "No puedes atacar otros jugadores en esta área.";
                    }

                    attacker.sendMessage(Message.join(
                            Message.raw("[RegionManager] ").color(Color.YELLOW),
                            Message.raw("» ").color(Color.DARK_GRAY),
                            Message.raw(denyMessage).color(Color.RED)));
                }
            }

            return;
        }

        // Check for entity attacking player (MobDamage)
        if (attackerPlayerRef == null && targetPlayerRef != null) {
            // Entity attacking a player (MobDamage)
            RegionFlag mobDamageFlag = RegionFlag.fromKey("mob.damage");
            if (mobDamageFlag == null) {
                return;
            }

            // For mob damage the target player's bypass permission and UUID decide, since the
            // attacker is not a player.
            Player target = store.getComponent(targetRef, Player.getComponentType());
            if (target != null) {
                // Check bypass permission
                String bypassPermission = mobDamageFlag.getBypassPermission();
                if (target.hasPermission(bypassPermission)) {
                    return;
                }
            }

            // Check if MobDamage is allowed at the position for this specific player
            boolean mobDamageAllowed = manager.isAllowedAt(worldId, x, y, z, mobDamageFlag, targetPlayerRef.getUuid());
            // The target gets no message when mob damage is blocked.
            if (!mobDamageAllowed) {
                // Block the mob damage; no message is sent
                damage.setCancelled(true);
            }

            return;
        }
    }

    /**
     * Returns the query for this system. We query for all entities.
     * This system listens to ECS Damage events from all sources:
     * - PvP (player vs player)
     * - PvE (player vs entity)
     * - MobDamage (entity vs player)
     */
    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity, because PvE targets carry no PlayerRef.
        return Query.any();
    }

    /**
     * Returns the dependencies of this system.
     */
    @NonNullDecl
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return Collections.singleton(RootDependency.first());
    }
}
