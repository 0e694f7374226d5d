/*
 * Holds one ISO 8583 field's definition and value, converting between text and the bytes placed in
 * the message. setValue picks the byte coding from the type, and for variable types it also
 * records the length that the prefix will carry. getValue turns the bytes back into text or hex. A
 * non-null value marks the field checked. A BITMAPCHILD field instead holds a nested IsoPackage,
 * which is packed and unpacked with a factory that writes no length header.
 */
package com.tormerix.packet8583.model;

import com.tormerix.packet8583.factory.AbstractIsoMsgFactory;
import com.tormerix.utils.BCDHelper;

import java.io.Serializable;

/**
 * One field of an ISO 8583 message: its id (a field number, or a name such as "mti" or
 * "bitmap"), type, length (bytes; digits for the numeric variable types), the coding of its
 * length prefix ("ascii", "hex" or BCD otherwise) and its value. A field with a value is
 * "checked" and goes into the message. A BITMAPCHILD field holds a child message.
 */
public class IsoField implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final IsoType isoType;
    private int length;
    private final String lengthType;
    private byte[] byteValue;
    private boolean checked;
    private IsoPackage child;

    public IsoField(String id, IsoType isoType, int length, String lengthType) {
        this.id = id;
        this.isoType = isoType;
        this.length = length;
        // A null length coding falls back to "bcd", so getLengthType never returns null.
        this.lengthType = lengthType == null ? "bcd" : lengthType;
    }

    /** A BITMAPCHILD field carrying the child message child. */
    public IsoField(String id, IsoPackage child) {
        this(id, IsoType.BITMAPCHILD, 0, null);
        this.child = child;
        // A child field counts as checked at once, before its child holds any values.
        this.checked = true;
    }

    public String getId() {
        return id;
    }

    public IsoType getIsoType() {
        return isoType;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getLengthType() {
        return lengthType;
    }

    /** A numbered field (application data, present when its bitmap bit is set). */
    public boolean isAppData() {
        return id.matches("[0-9]+");
    }

    public boolean isChecked() {
        return checked;
    }

    public byte[] getByteValue() {
        return byteValue;
    }

    public void setByteValue(byte[] value) {
        this.byteValue = value;
        // Passing null clears both the value and the checked mark.
        this.checked = value != null;
    }

    private boolean digits() {
        return isoType == IsoType.NUMERIC || isoType == IsoType.LLVAR_NUMERIC || isoType == IsoType.LLLVAR_NUMERIC
                || isoType == IsoType.LLTRACK || isoType == IsoType.LLLTRACK;
    }

    /**
     * Sets the value from text: digits for the numeric and track types (packed two a byte), hex
     * for BINARY types, text otherwise; a variable field takes the length of the value.
     */
    public void setValue(String value) {
        byte[] bytes;
        if (digits()) {
            // Track separators '=' become 'D' so that every character is a hex nibble; the count
            // passed is the length of the original text.
            bytes = BCDHelper.stringToBcd(value.replace('=', 'D'), value.length());
        } else if (isoType == IsoType.BINARY || isoType == IsoType.LLBINARY || isoType == IsoType.LLLBINARY) {
            bytes = BCDHelper.StrToBCD(value);
        } else {
            bytes = value.getBytes();
        }
        // Fixed types keep the length from their definition; only variable types take it from the
        // value.
        if (isoType != IsoType.CHAR && isoType != IsoType.NUMERIC && isoType != IsoType.BINARY) {
            // Numeric variable types count digits, track types count two nibbles per packed byte,
            // and text and binary count bytes; for example LLVAR_NUMERIC "12345" gives 5 and LLVAR
            // "ABC" gives 3.
            length = digits() && isoType != IsoType.LLTRACK && isoType != IsoType.LLLTRACK ? value.length()
                    : isoType == IsoType.LLTRACK || isoType == IsoType.LLLTRACK ? bytes.length * 2 : bytes.length;
        }
        setByteValue(bytes);
    }

    /** The value as text (CHAR and variable text types) or hex (the others). */
    public String getValue() {
        if (byteValue == null) {
            return null;
        }
        // Only the text types come back as characters; numeric, binary and track values come back
        // as hex read from their bytes.
        if (isoType == IsoType.CHAR || isoType == IsoType.LLVAR || isoType == IsoType.LLLVAR) {
            return new String(byteValue);
        }
        return BCDHelper.bcdToString(byteValue, 0, byteValue.length);
    }

    private static AbstractIsoMsgFactory childFactory() {
        return new AbstractIsoMsgFactory() {
            @Override
            protected byte[] msgLength(int len) {
                // The child message carries no length header of its own, so this factory writes
                // none.
                return new byte[0];
            }
        };
    }

    /** The child message packed with its bitmap. */
    public byte[] packChild() throws Exception {
        return childFactory().pack(child);
    }

    /** Reads the child message from data at pos; returns the bytes it took. */
    public int unpackChild(byte[] data, int pos) throws Exception {
        // The child is unpacked from all bytes after pos. It is then repacked with merge to find
        // how many bytes it used, which is the count returned for the caller to advance by.
        byte[] rest = new byte[data.length - pos];
        System.arraycopy(data, pos, rest, 0, rest.length);
        childFactory().unpack(rest, child);
        checked = true;
        return childFactory().merge(child).length;
    }

    @Override
    public String toString() {
        return id + "[" + isoType + "," + length + "]=" + getValue();
    }
}
