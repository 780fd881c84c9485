package com.github.qualarex.plugin.flag.util;

/**
 * Represents a value associated with a flag.
 *
 * @param <T> The type of the value.
 */
public interface FlagValue<T>
{

    /**
     * Gets the value of the flag.
     *
     * @return The value of the flag.
     */
    T getValue();

    /**
     * Converts the value to a boolean.
     *
     * @return The boolean representation of the value.
     */
    boolean asBoolean();

    /**
     * Returns the string representation of the flag's value.
     *
     * @return The string value of the flag.
     */
    String asString();
}
