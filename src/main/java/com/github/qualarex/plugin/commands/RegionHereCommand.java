/*
 * Shows the player which regions contain the block they stand in and which non-default flag values
 * apply there. execute floors the player's position to block coordinates and asks the API for the
 * regions at that point. It sorts them by priority, highest first, and buildRegionMessage lists
 * them. It then asks the API for each flag's value at the same point. If no region is found, a
 * short message with the position is sent and no flag lookup happens.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public class RegionHereCommand extends AbstractPlayerCommand {
    
    private final RegionAPI regionAPI;

    public RegionHereCommand() {
        super("here", "Show regions at your current position");
        this.regionAPI = RegionAPIFactory.getAPI();
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        Player player = store.getComponent(ref, Player.getComponentType());
        assert player != null;

        // The world's UUID from its config scopes both the region lookup and the per-flag lookups.
        UUID worldId = world.getWorldConfig().getUuid();
        // Flooring gives the block the player stands in: x = -0.5 becomes -1.
        int x = (int) Math.floor(playerRef.getTransform().getPosition().x);
        // The same flooring applies to y and z, so all three coordinates name one block.
        int y = (int) Math.floor(playerRef.getTransform().getPosition().y);
        int z = (int) Math.floor(playerRef.getTransform().getPosition().z);

        List<AbstractRegion> regions = regionAPI.getRegionsAt(worldId, x, y, z);

        if (regions.isEmpty()) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("You are not inside any region.").color(Color.WHITE),
                Message.raw("\nPosition: ").color(Color.GRAY),
                Message.raw(x + ", " + y + ", " + z).color(Color.WHITE)
            ));
            return;
        }

        // Sort by priority (highest first)
        regions.sort((r1, r2) -> Integer.compare(r2.getPriority(), r1.getPriority()));

        // Build message
        Message msg = buildRegionMessage(regions, x, y, z, worldId);
        player.sendMessage(msg);
    }

    private Message buildRegionMessage(List<AbstractRegion> regions, int x, int y, int z, UUID worldId) {
        Message msg = Message.join(
            Message.raw("[RegionManager] ").color(Color.YELLOW),
            Message.raw("You are inside ").color(Color.WHITE),
            Message.raw(String.valueOf(regions.size())).color(Color.GREEN),
            Message.raw(" region(s):").color(Color.WHITE),
            Message.raw("\nPosition: ").color(Color.GRAY),
            Message.raw(x + ", " + y + ", " + z).color(Color.WHITE)
        );

        // Entries are numbered from 1, and only the first entry, the highest priority after
        // sorting, has its priority shown in green.
        for (int i = 0; i < regions.size(); i++) {
            AbstractRegion region = regions.get(i);
            msg = Message.join(msg,
                Message.raw("\n  ").color(Color.DARK_GRAY),
                Message.raw((i+1) + ". ").color(Color.GRAY),
                Message.raw(region.getName()).color(Color.BLUE),
                Message.raw(" [Priority: ").color(Color.GRAY),
                Message.raw(String.valueOf(region.getPriority())).color(i == 0 ? Color.GREEN : Color.YELLOW),
                Message.raw("]").color(Color.GRAY)
            );
        }

        // Show applied flags
        msg = Message.join(msg, Message.raw("\n\nApplied flags:").color(Color.GRAY));
        
        // Flag values come from getFlagAt for the point, not from the listed regions. A flag is
        // shown only when its value there is non-null and differs from the flag's default; for
        // example, a boolean flag that defaults to true appears only if it resolves to false.
        for (RegionFlag flag : RegionFlag.getAllFlags()) {
            Object value = regionAPI.getFlagAt(worldId, x, y, z, flag, flag.getValueType());
            if (value != null && !value.equals(flag.getDefaultValue())) {
                msg = Message.join(msg,
                    Message.raw("\n  • ").color(Color.DARK_GRAY),
                    Message.raw(flag.getKey()).color(Color.GREEN),
                    Message.raw(": ").color(Color.GRAY),
                    Message.raw(value.toString()).color(Color.WHITE)
                );
            }
        }

        return msg;
    }
}
