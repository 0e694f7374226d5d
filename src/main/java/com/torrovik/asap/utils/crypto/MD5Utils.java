/*
 * Hashes the whole array in one BouncyCastle MD5Digest update and returns its 16-byte digest; a
 * null array throws NullPointerException.
 */
package com.torrovik.asap.utils.crypto;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * MD5 digest of bytes, used for the salted signatures of AUTH, XCHG and data exchange.
 */
public class MD5Utils {

    public static byte[] calculateMD5(byte[] data) {
        MD5Digest digest = new MD5Digest();
        digest.update(data, 0, data.length);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }
}
