// Stand-in for the game server's API: a chat text made of a raw text and child messages.
package com.hypixel.hytale.server.core;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A text node with optional children. Its plain text is its raw text followed by its children's
 * plain texts, depth first; colours are kept but never printed.
 */
public class Message {

    private final String rawText;
    private final List<Message> children;
    private Color color;

    private Message(String rawText, List<Message> children) {
        this.rawText = rawText;
        this.children = children;
    }

    public static Message raw(String text) {
        return new Message(text, Collections.emptyList());
    }

    public static Message join(Message... parts) {
        List<Message> children = new ArrayList<>();
        for (Message part : parts) {
            if (part != null) {
                children.add(part);
            }
        }
        return new Message(null, Collections.unmodifiableList(children));
    }

    public static Message empty() {
        return new Message(null, Collections.emptyList());
    }

    public Message color(Color color) {
        this.color = color;
        return this;
    }

    public Color getColor() {
        return color;
    }

    public String getRawText() {
        return rawText;
    }

    public List<Message> getChildren() {
        return children;
    }

    /** Raw text followed by the children's texts, recursively; a null raw text adds nothing. */
    public String toPlainText() {
        StringBuilder text = new StringBuilder();
        appendTo(text);
        return text.toString();
    }

    private void appendTo(StringBuilder text) {
        if (rawText != null) {
            text.append(rawText);
        }
        for (Message child : children) {
            child.appendTo(text);
        }
    }

    @Override
    public String toString() {
        return toPlainText();
    }
}
