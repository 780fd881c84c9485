package com.github.qualarex.plugin.flag.util;

/**
 * Implementation of FlagValue<Integer>
 */
public class IntegerFlagValue implements FlagValue<Integer> {

    private final Integer value;

    /**
     * Creates a new IntegerFlagValue.
     *
     * @param value The integer value of the flag. If null, defaults to 0.
     */
    public IntegerFlagValue(Integer value) {
        // A null argument becomes 0, so getValue never returns null.
        this.value = value != null ? value : 0;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    /**
     * Any non-zero value counts as true. For example, 5 and -1 give true, and 0 gives false.
     */
    @Override
    public boolean asBoolean() {
        return value != 0;
    }

    /**
     * Converts the integer value to a String representation.
     *
     * @return String representation of the integer value.
     */
    @Override
    public String asString() {
        return value.toString();
    }

}
