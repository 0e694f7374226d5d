/*
 * Builds and reads ISO 8583 bitmaps held in a byte array of size/8 bytes, so 64 gives 8 bytes and
 * 128 gives 16. addBits(List) ORs in the bits of the listed fields and returns a copy, while the
 * static addBits(byte[]) wraps a copy of the received bytes so that getBit can read them.
 */
package com.tormerix.packet8583.model;

import java.util.List;

/**
 * The bitmap of an ISO 8583 message: bit n (1-based, most significant bit of the first byte is
 * bit 1) tells that field n is present.
 */
public class BitMap {
    private final byte[] bits;

    public BitMap(int size) {
        bits = new byte[size / 8];
    }

    private BitMap(byte[] bits) {
        this.bits = bits.clone();
    }

    /** Sets the bits of the given field numbers and returns the bitmap bytes. */
    public byte[] addBits(List<Integer> fields) {
        for (int f : fields) {
            if (f >= 1 && f <= bits.length * 8) {
                // Field 12 lands in byte (12-1)/8 = 1 with mask 0x80 >> 3 = 0x10; field numbers
                // outside 1..bits*8 are skipped silently.
                bits[(f - 1) / 8] |= (byte) (0x80 >> ((f - 1) % 8));
            }
        }
        return bits.clone();
    }

    /** The bitmap read from its bytes. */
    public static BitMap addBits(byte[] data) {
        return new BitMap(data);
    }

    /** 1 when the bit at 0-based position pos (field pos + 1) is set, else 0. */
    public int getBit(int pos) {
        if (pos < 0 || pos >= bits.length * 8) {
            return 0;
        }
        return (bits[pos / 8] >> (7 - pos % 8)) & 1;
    }
}
