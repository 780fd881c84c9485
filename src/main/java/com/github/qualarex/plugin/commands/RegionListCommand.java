/*
 * Lists every region in the calling player's current world, sending a header message and then one
 * chat line per region. execute fetches the regions by the world config's UUID and stops with a
 * notice when there are none. It then labels each region GLOBAL or BOUNDED with its priority and,
 * for bounded regions, its low and high corner coordinates. It shows no owners, members or flags
 * and applies no permission checks of its own.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.region.BoundedRegion;
import com.github.qualarex.plugin.region.GlobalRegion;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.awt.Color;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public class RegionListCommand extends AbstractPlayerCommand {
    /**
     * Instance field, so each command object fetches the API when it is constructed, unlike the
     * static field in the info command.
     */
    private final RegionAPI regionAPI = RegionAPIFactory.getAPI();

    public RegionListCommand() {
        super("list", "List all regions in current world");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        Player player = store.getComponent(ref, Player.getComponentType());
        // The assert only runs when the JVM has assertions enabled with -ea; otherwise the check
        // is skipped.
        assert player != null;

        UUID worldId = world.getWorldConfig().getUuid();
        // Regions are listed in the order getRegionsInWorld returns them; nothing is sorted here.
        List<AbstractRegion> regions = regionAPI.getRegionsInWorld(worldId);

        if (regions.isEmpty()) {
            Message msg = Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("No regions found in this world.").color(Color.WHITE)
            );
            player.sendMessage(msg);
            return;
        }

        // Header
        Message header = Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Regions in ").color(Color.WHITE),
                Message.raw(world.getName()).color(Color.GREEN),
                Message.raw(" (").color(Color.WHITE),
                Message.raw(String.valueOf(regions.size())).color(Color.GREEN),
                Message.raw("):").color(Color.WHITE)
        );
        // The header carries the total count, and each region then goes out as its own message, so
        // three regions mean four messages in all.
        player.sendMessage(header);

        // List regions
        for (AbstractRegion region : regions) {
            String type;
            Color typeColor;

            // Any region that is not a GlobalRegion is labeled BOUNDED.
            if (region instanceof GlobalRegion) {
                type = "GLOBAL";
                typeColor = Color.CYAN;
            } else {
                type = "BOUNDED";
                typeColor = Color.GREEN;
            }

            Message regionMsg = Message.join(
                    Message.raw("  • ").color(Color.DARK_GRAY),
                    Message.raw(region.getName()).color(Color.BLUE),
                    Message.raw(" [").color(Color.GRAY),
                    Message.raw(type).color(typeColor),
                    Message.raw(" | Prio: ").color(Color.GRAY),
                    Message.raw(String.valueOf(region.getPriority())).color(Color.YELLOW),
                    Message.raw("]").color(Color.GRAY)
            );

            // Bounded regions show their low then high corners with no size; every other region
            // gets the " (Global)" suffix instead.
            if (region instanceof BoundedRegion boundedRegion) {
                WorldBounds bounds = boundedRegion.getBounds();
                String boundsInfo = String.format(" (%d,%d,%d)-(%d,%d,%d)",
                        bounds.getLowBoundX(), bounds.getLowBoundY(), bounds.getLowBoundZ(),
                        bounds.getHighBoundX(), bounds.getHighBoundY(), bounds.getHighBoundZ()
                );
                regionMsg = Message.join(regionMsg, Message.raw(boundsInfo).color(Color.LIGHT_GRAY));
            } else {
                regionMsg = Message.join(regionMsg, Message.raw(" (Global)").color(Color.CYAN));
            }

            player.sendMessage(regionMsg);
        }
    }
}
