/*
 * Mutable holder with public fields, which callers fill and read directly.
 */
package com.tormerix.define;

/**
 * One ISO 8583 field being built (e.g. field 55): its bytes, their length, and whether it is set.
 */
public class FieldInfo {
    public byte[] content;
    public int contentLen;
    public boolean isSet;
}
