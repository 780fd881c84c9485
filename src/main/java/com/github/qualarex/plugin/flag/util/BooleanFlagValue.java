package com.github.qualarex.plugin.flag.util;

/**
 * Implementation of {@link FlagValue FlagValue&lt;Boolean&gt;}
 */
public class BooleanFlagValue implements FlagValue<Boolean>
{
    /**
     * Stored as given. Unlike IntegerFlagValue, no default is applied when the argument is null.
     */
    private final Boolean value;

    /**
     * Creates a new BooleanFlagValue.
     *
     * @param value The boolean value of the flag.
     */
    public BooleanFlagValue(Boolean value)
    {
        this.value = value;
    }

    @Override
    public Boolean getValue()
    {
        return value;
    }

    @Override
    public boolean asBoolean()
    {
        return value;
    }

    /**
     * Converts the boolean value to a String representation.
     *
     * @return String representation of the boolean value.
     */
    @Override
    public String asString()
    {
        return value.toString();
    }
}
