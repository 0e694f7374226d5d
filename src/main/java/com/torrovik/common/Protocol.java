/*
 * Lists the two URL schemes the app knows, each mapped to its text so a scheme string can be
 * turned back into a constant.
 */
package com.torrovik.common;

public enum Protocol
{
    HTTP("http"),
    HTTPS("https");

    /**
     * Lower-case scheme text that lookup compares against exactly, so "HTTPS" is not recognized.
     */
    private final String value;

    Protocol(String value)
    {
        this.value = value;
    }

    /**
     * The URL scheme, as written before "://".
     */
    public String value()
    {
        return value;
    }

    /**
     * Case-sensitive match on the scheme; returns null for unknown or null input.
     */
    public static Protocol lookup(String value)
    {
        for (Protocol protocol : values())
        {
            if (protocol.value.equals(value))
                return protocol;
        }

        return null;
    }
}
