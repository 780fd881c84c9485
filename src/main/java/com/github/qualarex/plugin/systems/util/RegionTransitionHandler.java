package com.github.qualarex.plugin.systems.util;

import com.github.qualarex.plugin.RegionManager;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.util.MessageFormatter;
import com.github.qualarex.plugin.util.RegionMessageHelper;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.UUID;

/**
 * Handles detection and messaging for region transitions.
 */
public class RegionTransitionHandler {

    /**
     * Used only to look up the exited region again by its stored name.
     */
    private final RegionManager regionManager;

    public RegionTransitionHandler(RegionManager regionManager) {
        this.regionManager = regionManager;
    }

    /**
     * Detects if the player has entered or exited a region.
     *
     * @param playerRef The player reference
     * @param playerId The player UUID
     * @param currentRegion The current region the player is in
     * @param previousRegion The previous region the player was in
     */
    public void detectRegionTransition(
            PlayerRef playerRef,
            UUID playerId,
            AbstractRegion currentRegion,
            PreviousRegionTracker.PreviousRegion previousRegion
    ) {
        String currentRegionName = currentRegion != null ? currentRegion.getName() : null;
        String previousRegionName = previousRegion != null ? previousRegion.regionName() : null;

        // No change
        if (currentRegionName != null && currentRegionName.equals(previousRegionName)) {
            return;
        }

        // Player exited a region
        if (previousRegionName != null && (currentRegionName == null || !currentRegionName.equals(previousRegionName))) {
            // Exit runs before entry, so a direct move from region A to region B shows A's
            // farewell before B's greeting.
            handleRegionExit(playerRef, previousRegionName);
        }

        // Player entered a region
        if (currentRegionName != null && (previousRegionName == null || !currentRegionName.equals(previousRegionName))) {
            // Entry uses the live region object, while exit has only the stored name.
            handleRegionEntry(playerRef, currentRegion);
        }
    }

    /**
     * Handles when a player enters a region.
     * Processes greeting messages from region flags.
     */
    private void handleRegionEntry(PlayerRef playerRef, AbstractRegion region) {
        // Get message flags
        String greetChat = region.getString(RegionFlag.fromKey("message.greet.chat"));
        String greetTitle = region.getString(RegionFlag.fromKey("message.greet.title"));
        String greetSubtitle = region.getString(RegionFlag.fromKey("message.greet.subtitle"));
        String greetNotification = region.getString(RegionFlag.fromKey("message.greet.notification"));
        String iconItem = region.getString(RegionFlag.fromKey("message.notification.icon"));
        
        // Check which message types have content
        boolean sendChat = greetChat != null && !greetChat.trim().isEmpty();
        // Each channel is decided on its own, and a string of only whitespace counts as unset.
        boolean sendTitle = greetTitle != null && !greetTitle.trim().isEmpty();
        boolean sendNotification = greetNotification != null && !greetNotification.trim().isEmpty();
        
        // A subtitle or icon set without any other greet message sends nothing. The subtitle is
        // shown only as part of the title.
        if (!sendChat && !sendTitle && !sendNotification) {
            return; // No messages to send
        }

        // Process and send chat message (if set)
        if (sendChat) {
            Message chatMessage = RegionMessageHelper.processMessage(greetChat, region);
            // A null result drops only this channel, and the other channels are still sent.
            if (chatMessage != null) {
                RegionMessageHelper.MessageMode mode = RegionMessageHelper.MessageMode.CHAT;
                // true marks an entry message, and handleRegionExit passes false.
                RegionMessageHelper.sendRegionTransitionMessage(playerRef, region, true, chatMessage, mode, iconItem);
            }
        }
        
        // Process and send title+subtitle (if set) - combine greet + subtitle as title text
        if (sendTitle) {
            // greetTitle is already known to be non-blank here, so titleText is always greetTitle.
            String titleText = greetTitle != null && !greetTitle.trim().isEmpty() ? greetTitle : "";
            String subtitleText = greetSubtitle != null && !greetSubtitle.trim().isEmpty() ? greetSubtitle : "";
            
            // Combine title and subtitle with newline if both exist
            String combinedTitleText = titleText;
            if (!subtitleText.isEmpty()) {
                // For example, title "Welcome" and subtitle "Spawn" become "Welcome\nSpawn",
                // processed as one message.
                combinedTitleText = combinedTitleText + "\n" + subtitleText;
            }
            
            Message titleMessage = RegionMessageHelper.processMessage(combinedTitleText, region);
            if (titleMessage != null) {
                RegionMessageHelper.MessageMode mode = RegionMessageHelper.MessageMode.TITLE;
                RegionMessageHelper.sendRegionTransitionMessage(playerRef, region, true, titleMessage, mode, iconItem);
            }
        }
        
        // Process and send notification (if set)
        if (sendNotification) {
            Message notificationMessage = RegionMessageHelper.processMessage(greetNotification, region);
            if (notificationMessage != null) {
                RegionMessageHelper.MessageMode mode = RegionMessageHelper.MessageMode.NOTIFICATION;
                RegionMessageHelper.sendRegionTransitionMessage(playerRef, region, true, notificationMessage, mode, iconItem);
            }
        }
    }

    /**
     * Handles when a player exits a region.
     * Processes farewell messages from region flags.
     */
    private void handleRegionExit(PlayerRef playerRef, String previousRegionName) {
        // Get the previous region to check for farewell messages
        AbstractRegion previousRegion = regionManager.getRegion(previousRegionName);
        
        // Null when the region was removed after the player entered it, because the tracker keeps
        // only the name.
        if (previousRegion != null) {
            // Get message flags
            String farewellChat = previousRegion.getString(RegionFlag.fromKey("message.farewell.chat"));
            String farewellTitle = previousRegion.getString(RegionFlag.fromKey("message.farewell.title"));
            String farewellSubtitle = previousRegion.getString(RegionFlag.fromKey("message.farewell.subtitle"));
            String farewellNotification = previousRegion.getString(RegionFlag.fromKey("message.farewell.notification"));
            // The icon comes from the exited region, not from any region the player moves into.
            String iconItem = previousRegion.getString(RegionFlag.fromKey("message.notification.icon"));
            
            // Check which message types have content
            boolean sendChat = farewellChat != null && !farewellChat.trim().isEmpty();
            boolean sendTitle = farewellTitle != null && !farewellTitle.trim().isEmpty();
            boolean sendNotification = farewellNotification != null && !farewellNotification.trim().isEmpty();
            
            // A farewell subtitle or icon alone sends nothing, the same rule as for entry.
            if (!sendChat && !sendTitle && !sendNotification) {
                return; // No messages to send
            }

            // Process and send chat message (if set)
            if (sendChat) {
                Message chatMessage = RegionMessageHelper.processMessage(farewellChat, previousRegion);
                if (chatMessage != null) {
                    RegionMessageHelper.MessageMode mode = RegionMessageHelper.MessageMode.CHAT;
                    // false marks an exit message.
                    RegionMessageHelper.sendRegionTransitionMessage(playerRef, previousRegion, false, chatMessage, mode, iconItem);
                }
            }
            
            // Process and send title+subtitle (if set) - combine farewell + subtitle as title text
            if (sendTitle) {
                // farewellTitle is already known to be non-blank here, so titleText is always
                // farewellTitle.
                String titleText = farewellTitle != null && !farewellTitle.trim().isEmpty() ? farewellTitle : "";
                String subtitleText = farewellSubtitle != null && !farewellSubtitle.trim().isEmpty() ? farewellSubtitle : "";
                
                // Combine title and subtitle with newline if both exist
                String combinedTitleText = titleText;
                if (!subtitleText.isEmpty()) {
                    combinedTitleText = combinedTitleText + "\n" + subtitleText;
                }
                
                Message titleMessage = RegionMessageHelper.processMessage(combinedTitleText, previousRegion);
                if (titleMessage != null) {
                    RegionMessageHelper.MessageMode mode = RegionMessageHelper.MessageMode.TITLE;
                    RegionMessageHelper.sendRegionTransitionMessage(playerRef, previousRegion, false, titleMessage, mode, iconItem);
                }
            }
            
            // Process and send notification (if set)
            if (sendNotification) {
                Message notificationMessage = RegionMessageHelper.processMessage(farewellNotification, previousRegion);
                if (notificationMessage != null) {
                    RegionMessageHelper.MessageMode mode = RegionMessageHelper.MessageMode.NOTIFICATION;
                    RegionMessageHelper.sendRegionTransitionMessage(playerRef, previousRegion, false, notificationMessage, mode, iconItem);
                }
            }
        } else {
            // Fallback: send simple message if region no longer exists
            Message simpleMessage = MessageFormatter.format(
                "&e[RegionManager] &8» &7Left region: " + previousRegionName
            );
            // This fallback is sent on every exit from a region that no longer exists, with no
            // farewell settings applied.
            playerRef.sendMessage(simpleMessage);
        }
    }
}
