/*
 * Holds a flag's text value, which getValue and asString both return unchanged, while asBoolean
 * reads that same text as an on or off switch.
 */
package com.github.qualarex.plugin.flag.util;

/**
 * Implementation of FlagValue<String>
 */
public class StringFlagValue implements FlagValue<String> {

    private final String value;

    /**
     * Creates a new StringFlagValue.
     *
     * @param value The string value of the flag. If null, defaults to "".
     */
    public StringFlagValue(String value) {
        // Because null is stored as "", no method here can return null, and a null input reads as
        // false.
        this.value = value != null ? value : "";
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Any non-empty value counts as true. For example, "*" gives true, and "" gives false.
     */
    @Override
    public boolean asBoolean() {
        return !value.isEmpty();
    }

    @Override
    public String asString() {
        return value;
    }

}
