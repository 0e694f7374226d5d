/*
 * Writes both 64-bit halves big-endian, so the 16 bytes follow the hex digits of the UUID's text
 * form in order.
 */
package com.torrovik.asap.utils;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A UUID as the 16-byte exchange id of WTTP: most significant half first, big-endian.
 */
public class UuidUtils {

    public static byte[] asBytes(UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }
}
