/*
 * Builds region enter and leave messages and delivers them to one player by chat, on-screen title,
 * toast notification, or all three. sendRegionTransitionMessage is the entry point: it takes a
 * ready message or builds a default one through processMessage, picks an icon, then dispatches by
 * MessageMode to the private senders. Modes usually come from config text via parseMessageMode.
 * The title sender flattens the message tree to plain text, and the notification sender falls back
 * to a fixed icon item when the chosen one fails.
 */
package com.github.qualarex.plugin.util;

import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.awt.Color;

public class RegionMessageHelper {

    /**
     * NULL is a real mode, not a missing value: the dispatch switch has no branch for it, so a
     * transition in that mode sends nothing.
     */
    public enum MessageMode {
        CHAT, TITLE, NOTIFICATION, ALL, NULL
    }

    /**
     * Returns null for null or blank input so callers can tell "no message"; a null region leaves
     * any {region} placeholder in the text as written.
     */
    public static Message processMessage(String rawMessage, AbstractRegion region) {
        if (rawMessage == null || rawMessage.trim().isEmpty()) {
            return null;
        }
        String processed = rawMessage;
        if (region != null) {
            processed = processed.replace("{region}", region.getName());
        }
        return MessageFormatter.format(processed);
    }
    
    /**
     * Case-insensitive and trimmed, so " title " gives TITLE and "null" gives NULL; blank or
     * unrecognised text falls back to ALL.
     */
    public static MessageMode parseMessageMode(String modeStr) {
        if (modeStr == null || modeStr.trim().isEmpty()) {
            return MessageMode.ALL;
        }
        String mode = modeStr.trim().toUpperCase();
        try {
            return MessageMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return MessageMode.ALL;
        }
    }
    
    public static void sendRegionTransitionMessage(
            PlayerRef playerRef,
            AbstractRegion region,
            boolean isEntering,
            Message customMessage,
            MessageMode mode,
            String iconItem) {
        // mode must be non-null, because a switch on a null enum throws NullPointerException.
        if (playerRef == null) return;
        
        Message messageToSend;

        // A supplied custom message is used as is, so the {region} placeholder is not replaced
        // here.
        if (customMessage != null) {
            messageToSend = customMessage;
        } else {
            String rawMessage = isEntering ? "&aEntered region: &6{region}" : "&cLeft region: &6{region}";
            messageToSend = processMessage(rawMessage, region);
            if (messageToSend == null) return;
        }

        // A blank iconItem counts as unset, so the enter or leave door item is used instead.
        String iconType = (iconItem != null && !iconItem.trim().isEmpty()) 
                ? iconItem.trim() 
                : (isEntering ? "Furniture_Village_Door" : "Furniture_Ancient_Door");
        
        switch (mode) {
            case CHAT -> sendChatMessage(playerRef, messageToSend, isEntering);
            case TITLE -> sendTitleMessage(playerRef, messageToSend, isEntering, region);
            case NOTIFICATION -> sendNotificationMessage(playerRef, messageToSend, isEntering, iconType);
            case ALL -> {
                sendChatMessage(playerRef, messageToSend, isEntering);
                sendTitleMessage(playerRef, messageToSend, isEntering, region);
                sendNotificationMessage(playerRef, messageToSend, isEntering, iconType);
            }
        }
    }
    
    private static void sendChatMessage(PlayerRef playerRef, Message message, boolean isEntering) {
        // The prefix "[Region] » " is coloured green on enter and red on leave; the caller's
        // message follows unchanged.
        Message chatMessage = Message.join(
                Message.raw("[").color(Color.DARK_GRAY),
                Message.raw("Region").color(isEntering ? Color.GREEN : Color.RED),
                Message.raw("] ").color(Color.DARK_GRAY),
                Message.raw("» ").color(Color.GRAY),
                message
        );
        playerRef.sendMessage(chatMessage);
    }
    
    private static void sendTitleMessage(PlayerRef playerRef, Message message, boolean isEntering, AbstractRegion region) {
        if (message == null) return;
        
        // First line becomes the title, anything after it the subtitle
        String fullText = extractCompleteMessageText(message);
        // The limit of 2 keeps later newlines in the subtitle: "A\nB\nC" gives title "A" and
        // subtitle "B\nC".
        String[] parts = fullText.split("\n", 2);
        String titleText = parts[0];
        String subtitleText = parts.length > 1 ? parts[1] : "";

        titleText = MessageFormatter.stripColorCodes(titleText);
        subtitleText = MessageFormatter.stripColorCodes(subtitleText);
        
        Message title = Message.raw(titleText).color(Color.WHITE);
        Message subtitle = subtitleText.isEmpty() ? 
                Message.empty() : 
                Message.raw(subtitleText).color(Color.GRAY);
        
        // The title is queued on the default world's executor rather than sent on the calling
        // thread; the floats are passed to showEventTitleToPlayer as given.
        Universe.get().getDefaultWorld().execute(() -> {
            EventTitleUtil.showEventTitleToPlayer(
                    playerRef,
                    title,
                    subtitle,
                    false,
                    null,
                    3.0f,
                    0.5f,
                    0.5f
            );
        });
    }

    /**
     * Depth-first walk: a node's raw text comes before its children's, and null raw text adds
     * nothing.
     */
    private static String extractCompleteMessageText(Message message) {
        if (message == null) return "";

        StringBuilder text = new StringBuilder();
        
        String raw = message.getRawText();
        if (raw != null) {
            text.append(raw);
        }

        for (Message child : message.getChildren()) {
            text.append(extractCompleteMessageText(child));
        }
        
        return text.toString();
    }
    
    private static void sendNotificationMessage(PlayerRef playerRef, Message message, boolean isEntering, String iconType) {
        PacketHandler packetHandler = playerRef.getPacketHandler();
        // With no packet handler the notification is skipped silently, while the chat and title
        // senders still run in ALL mode.
        if (packetHandler == null) return;
        
        String primaryText = isEntering ? "Region Entered" : "Region Left";
        Message primaryMessage = MessageFormatter.format(isEntering ? "&a" + primaryText : "&c" + primaryText);
        
        Message secondaryMessage = message;
        
        // Building the stack or its packet for an unknown icon name can throw; any exception here
        // switches to the fixed icon. If that fallback also throws, the exception reaches the
        // caller.
        try {
            ItemStack iconStack = new ItemStack(iconType, 1);
            
            ItemWithAllMetadata icon = iconStack.toPacket();
            
            NotificationUtil.sendNotification(packetHandler, primaryMessage, secondaryMessage, icon);
        } catch (Exception e) {
            // Fall back to a known item when the configured icon cannot be used
            ItemStack defaultIcon = new ItemStack("Weapon_Sword_Mithril", 1);
            ItemWithAllMetadata defaultIconMetadata = defaultIcon.toPacket();
            NotificationUtil.sendNotification(packetHandler, primaryMessage, secondaryMessage, defaultIconMetadata);
        }
    }
}
