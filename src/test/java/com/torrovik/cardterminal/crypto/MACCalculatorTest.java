package com.torrovik.cardterminal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.ByteUtils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class MACCalculatorTest {

    /** AES-CMAC of RFC 4493 (example 2), cut to the 8 bytes the messages carry. */
    @Test
    public void aesCmacMatchesRfc4493AndRejectsBadKeys() throws Exception {
        byte[] key = ByteUtils.hexStringToByteArray("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] msg = ByteUtils.hexStringToByteArray("6BC1BEE22E409F96E93D7E117393172A");
        assertArrayEquals(ByteUtils.hexStringToByteArray("070A16B46B4D4144"), MACCalculator.calculateMac(msg, key));
        try {
            MACCalculator.calculateMac(msg, new byte[5]);
            fail();
        } catch (CryptoDeviceException expected) {
        }
    }

    /** X9.19: single DES CBC with the left key over zero-padded data, last block 3DES. */
    @Test
    public void x919MacOverPaddedMessage() throws Exception {
        byte[] key = ByteUtils.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210");
        byte[] msg = "1234567890ABCDEFXYZ".getBytes("US-ASCII");
        byte[] padded = Arrays.copyOf(msg, 24);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        byte[] left = Arrays.copyOf(key, 8), right = Arrays.copyOfRange(key, 8, 16);
        byte[] chain = new byte[8];
        for (int off = 0; off < padded.length; off += 8) {
            for (int i = 0; i < 8; i++) chain[i] ^= padded[off + i];
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
            chain = des.doFinal(chain);
        }
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(right, "DES"));
        chain = des.doFinal(chain);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
        assertArrayEquals(des.doFinal(chain), X919MACCalculator.calculateMAC(msg, key));
    }
}
