/*
 * Keeps a message's fields as a list in wire order; fields can be looked up by id, counted when
 * checked, and copied whole. bit64 starts true and gives the width of the bitmap. deepClone copies
 * through Java serialization, so every field, child package and value array is duplicated and
 * changes to the copy leave the template untouched.
 */
package com.tormerix.packet8583.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The fields of an ISO 8583 message in wire order (message type, "bitmap", then the numbered
 * fields); bit64 tells that the bitmap has 64 bits until a field above 64 is packed.
 */
public class IsoPackage extends ArrayList<IsoField> {
    private static final long serialVersionUID = 1L;
    private boolean bit64 = true;

    public boolean isBit64() {
        return bit64;
    }

    public void setBit64(boolean bit64) {
        this.bit64 = bit64;
    }

    /** The field of id, or null. */
    public IsoField getIsoField(String id) {
        for (IsoField f : this) {
            // The match ignores case, so "MTI" finds "mti"; when ids repeat, the first one found
            // wins.
            if (f.getId().equalsIgnoreCase(id)) {
                return f;
            }
        }
        return null;
    }

    /** How many fields carry a value. */
    public int getCheckedSize() {
        int n = 0;
        for (IsoField f : this) {
            if (f.isChecked()) {
                n++;
            }
        }
        return n;
    }

    /** A full copy (fields and values) of this package. */
    public IsoPackage deepClone() throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(this);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
            return (IsoPackage) in.readObject();
        }
    }
}
