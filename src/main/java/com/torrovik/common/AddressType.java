/*
 * Address kinds. lookup matches constant names exactly and case-sensitively, and returns null
 * instead of throwing.
 */
package com.torrovik.common;

public enum AddressType
{
    IP,
    DNS;

    public static AddressType lookup(String name)
    {
        for (AddressType addressType : values())
        {
            if (addressType.name().equals(name))
                return addressType;
        }

        return null;
    }
}
