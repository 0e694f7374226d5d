/*
 * Produces a MAC string for a TLV string: it hashes the string's UTF-8 bytes with SHA-256 and
 * passes the 32-byte digest to the terminal crypto device's calcMACStr.
 */
package com.sdk.common.utils;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MACUtils {

    /**
     * Calculate JSON MAC
     *  @param tlv String TLV
     *
     * @return String MAC
     */
    public static String calculateMAC(String tlv) throws CryptoDeviceException {
        // A null TLV, or a hash that could not be computed, yields null without touching the
        // crypto device; a CryptoDeviceException from calcMACStr propagates to the caller.
        if (tlv == null) {
            return null;
        }

        byte[] hashT1 = calculateHash(tlv);
        String T2 = null;
        if (hashT1 != null) {
            T2 = AbstractTerminal.getInstance().getCryptoDevice().calcMACStr(hashT1);
        }

        if (T2 == null) {
            return null;
        }

        return T2;
    }

    /**
     * Get the SHA-256 hash of the tlv param.
     *
     * @param tlv String TLV
     *
     * @return byte[]
     */
    public static byte[] calculateHash(String tlv) {
        if (tlv == null) {
            return null;
        }

        MessageDigest sha256 = null;

        // If the platform lacks SHA-256, the error is only printed and null is returned.
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (sha256 != null) {
            return sha256.digest(tlv.getBytes(StandardCharsets.UTF_8));
        }

        return null;
    }
}
