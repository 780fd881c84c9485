/*
 * Scans the text once, splitting it into Message parts at each recognised '&' code. Each part
 * keeps the colour in force when it was cut, and format joins the parts in order. stripColorCodes
 * removes the same codes from plain text.
 */
package com.github.qualarex.plugin.util;

import com.hypixel.hytale.server.core.Message;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns text with '&' colour codes, such as "&aEntered region: &6{region}", into a Message.
 */
public class MessageFormatter {

    /**
     * Keys are lower-case, and format lowercases the character after '&' before looking it up, so
     * &A and &a match the same entry.
     */
    private static final Map<Character, Color> COLORS = Map.ofEntries(
            Map.entry('0', new Color(0x000000)),
            Map.entry('1', new Color(0x0000AA)),
            Map.entry('2', new Color(0x00AA00)),
            Map.entry('3', new Color(0x00AAAA)),
            Map.entry('4', new Color(0xAA0000)),
            Map.entry('5', new Color(0xAA00AA)),
            Map.entry('6', new Color(0xFFAA00)),
            Map.entry('7', new Color(0xAAAAAA)),
            Map.entry('8', new Color(0x555555)),
            Map.entry('9', new Color(0x5555FF)),
            Map.entry('a', new Color(0x55FF55)),
            Map.entry('b', new Color(0x55FFFF)),
            Map.entry('c', new Color(0xFF5555)),
            Map.entry('d', new Color(0xFF55FF)),
            Map.entry('e', new Color(0xFFFF55)),
            Map.entry('f', new Color(0xFFFFFF))
    );

    /**
     * Formatting codes: &k to &o, and &r, which also resets the colour.
     */
    private static final String FORMAT_CODES = "klmnor";

    private MessageFormatter() {
        // Private constructor to prevent instantiation
    }

    /**
     * Each colour code starts a new part in that colour. Formatting codes are dropped, so no code
     * is left in the text.
     */
    public static Message format(String text) {
        List<Message> parts = new ArrayList<>();
        StringBuilder segment = new StringBuilder();
        // Null means no colour is set, so parts before any colour code, or after &r, are added
        // plain.
        Color color = null;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // When '&' is the last character there is no code, so 0 is used; it is neither a map
            // key nor in FORMAT_CODES, and the '&' stays as text.
            char code = i + 1 < text.length() ? Character.toLowerCase(text.charAt(i + 1)) : 0;

            // For example, "&aHi &lyou" yields "Hi " and "you", both in the &a colour, since &l
            // cuts a part but keeps the colour; "&x" is not a code and stays in the text.
            if (c == '&' && (COLORS.containsKey(code) || FORMAT_CODES.indexOf(code) >= 0)) {
                addPart(parts, segment, color);
                if (COLORS.containsKey(code)) {
                    color = COLORS.get(code);
                } else if (code == 'r') {
                    color = null;
                }
                // Skips the code character so it is not appended.
                i++;
            } else {
                segment.append(c);
            }
        }
        // Adds whatever text follows the last code.
        addPart(parts, segment, color);

        return Message.join(parts.toArray(new Message[0]));
    }

    private static void addPart(List<Message> parts, StringBuilder segment, Color color) {
        // Empty segments are skipped, so adjacent codes such as "&a&l" add no empty part.
        if (segment.isEmpty()) {
            return;
        }
        Message part = Message.raw(segment.toString());
        parts.add(color != null ? part.color(color) : part);
        segment.setLength(0);
    }

    /**
     * Removes colour and formatting codes, for example "&a&lHome" gives "Home".
     */
    public static String stripColorCodes(String text) {
        return text.replaceAll("(?i)&[0-9a-fk-or]", "");
    }
}
