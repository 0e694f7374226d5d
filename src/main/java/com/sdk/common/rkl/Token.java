/*
 * Byte and bit codes that RKLUtils passes to ByteWriter.writeByte when a root, CAD or terminal
 * certificate check fails. Bytes gives the position and Bits gives the flag value.
 */
package com.sdk.common.rkl;

/**
 * Codes for breaking integrity of app
 */
public class Token {

    public static class Bits {
        public static final byte BREAK_TORROVIK_CERT_CHAIN = 8;
        public static final byte MAGISK_DETECTED = 64;
        public static final byte MAGISK_DETECTOR_SERVICE_ERROR = 8;
        public static final byte BREAK_FILES_SYMETRIC_KEYS = 4;
        public static final byte BREAK_FILE_CA = 64;
        /**
         * Each value is a single bit of a byte; -128 is how Java's signed byte holds 0x80.
         */
        public static final byte BREAK_FILE_HOST_ARIA = -128;
        public static final byte BREAK_INTEGRITY_APP_DNATIVE = 1;
        public static final byte BREAK_INTEGRITY_APP_DEX = 2;
        public static final byte BREAK_FILES_ASAP = 16;
        public static final byte BREAK_FILES_GENERIC_CERT_CHAIN = 32;
    }

    public static class Bytes {
        public static final int ROOT_OR_EMULATION = 7;
        public static final int INTEGRITY_CHECK_1 = 8;
    }

}
