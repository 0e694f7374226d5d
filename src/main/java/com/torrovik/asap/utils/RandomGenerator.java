/*
 * Returns length bytes from a fresh SecureRandom; a negative length throws
 * NegativeArraySizeException.
 */
package com.torrovik.asap.utils;

import java.security.SecureRandom;

public class RandomGenerator {

    public static byte[] generateRandom(int length) {
        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
