/*
 * Wraps javax.crypto AES for string and byte payloads. The String methods use the ASCII bytes of
 * strKey directly as the key, with ECB and PKCS5 padding. They carry ciphertext as hex through
 * bin2hex and hex2bin, or as Base64, and throw on any failure. encryptECB and decryptECB use their
 * key bytes as they are, while the ...1 variants and decrypt2222 first derive a 128-bit key
 * through a SecureRandom-seeded KeyGenerator, so data must be decrypted by the same kind of method
 * that encrypted it. The byte[] methods return null instead of throwing.
 */
package com.tormerix.utils;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

public class AESUtil {
    private static final String KEY_ALGORITHM = "AES";
    private static final String ECB_ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String CBC_ALGORITHM = "AES/CBC/PKCS5Padding";
    //ECB
    private static final String AES_KEY_ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * Emits two lowercase hex digits per byte. Masking with 0xFF stops a negative byte from
     * turning into an ffffff.. string, and a single digit gets a leading zero, so {10, -1} becomes
     * 0aff.
     */
    public static String bin2hex(byte[] bArray) {
        StringBuilder sb = new StringBuilder();
        String tmp;
        for (int i = 0; i < bArray.length; i++) {
            tmp = Integer.toHexString(bArray[i] & 0xFF);
            if (tmp.length() == 1) {
                sb.append('0');
            }
            sb.append(tmp);
        }
        return sb.toString();
    }
    /**
     * Reads two characters per byte and ignores a trailing odd character; a non-hex pair throws
     * NumberFormatException. byteValue keeps the low 8 bits, so ff parses to 255 and is stored as
     * -1.
     */
    public static byte[] hex2bin(String hex) {
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            bts[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bts;
    }

    /**
     * 解密十六进制密文
     * @param encryptedData
     * @param strKey
     * @return
     * @throws Exception
     */
    public static String AESDecrypt(String encryptedData, String strKey) throws Exception {
        // strKey's ASCII bytes are the raw key, so it must be 16, 24 or 32 characters long,
        // otherwise init throws InvalidKeyException.
        Key key = new SecretKeySpec(strKey.getBytes("ASCII"), KEY_ALGORITHM);
        Cipher cp = Cipher.getInstance(AES_KEY_ALGORITHM);
        cp.init(Cipher.DECRYPT_MODE, key);
        byte[] tmp2 = hex2bin(encryptedData);
        byte[] ori = cp.doFinal(tmp2);
        // Decoded with the platform default charset, which matches the getBytes() call in
        // AESEncrypt.
        return new String(ori);
    }

    /**
     * Same steps as AESDecrypt: hex input, raw ASCII key, ECB with PKCS5 padding.
     */
    public static String AESDecrypt2(String encryptedData, String strKey) throws Exception {
    Key key = new SecretKeySpec(strKey.getBytes("ASCII"), KEY_ALGORITHM);
    Cipher cp = Cipher.getInstance(AES_KEY_ALGORITHM);
    cp.init(Cipher.DECRYPT_MODE, key);
        byte[] tmp = hex2bin(encryptedData);
    byte[] ori = cp.doFinal(tmp);
        return new String(ori);
    }
    /**
     *
     * @param strIn
     * @param strKey
     * @return
     * @throws Exception
     */
    public static String AESEncrypt(String strIn, String strKey) throws Exception {
    Key key = new SecretKeySpec(strKey.getBytes("ASCII"), KEY_ALGORITHM);
    Cipher cp = Cipher.getInstance(AES_KEY_ALGORITHM);
    cp.init(Cipher.ENCRYPT_MODE, key);
    // PKCS5 padding always adds 1 to 16 bytes. A 20-byte string becomes 32 bytes, or 64 hex
    // characters, and a 16-byte string also grows to 32 bytes.
    byte[] ori = cp.doFinal(strIn.getBytes());
    return bin2hex(ori);
    }

    public static String decrypt2222(String encrypted, String rnFK) {
        // Empty input gives null without touching the cipher. A null encrypted throws
        // NullPointerException here, while every failure inside the try, including a wrong key,
        // returns null.
        if (encrypted.length() < 1) {
            return null;
        }
        byte[] rs = hex2bin(encrypted);
        try {

            KeyGenerator _generator = KeyGenerator.getInstance("AES");
            // The key is not rnFK itself: a KeyGenerator seeded with rnFK's UTF-8 bytes makes a
            // 128-bit key, the same derivation getAESKey applies to its byte input.
            _generator.init(128, new SecureRandom(rnFK.getBytes("UTF-8")));

            SecretKey _key = _generator.generateKey();
            byte[] _raw = _key.getEncoded();
            SecretKeySpec _spec = new SecretKeySpec(_raw, "AES");
            // Plain "AES" leaves mode and padding to the provider default, unlike the explicit ECB
            // strings used elsewhere.
            Cipher _cipher = Cipher.getInstance("AES");

            // 解密
            _cipher.init(Cipher.DECRYPT_MODE, _spec);
            byte[] ciphertextBytes = _cipher.doFinal(rs);

            String decrypted = new String(ciphertextBytes, "UTF-8");

            return decrypted;
        } catch (Exception e) {
            e.toString();
            return null;
        }
    }

    /**
     *
     * @param strIn
     * @param strKey
     * @return
     * @throws Exception
     */
    public static String AESEncryptBase64(String strIn, String strKey) throws Exception {
    Key key = new SecretKeySpec(strKey.getBytes("ASCII"), KEY_ALGORITHM);
    Cipher cp = Cipher.getInstance(AES_KEY_ALGORITHM);
    cp.init(Cipher.ENCRYPT_MODE, key);
    byte[] ori = cp.doFinal(strIn.getBytes());
    // Base64.DEFAULT wraps long output with line breaks; AESDecryptBase64 decodes with the same
    // flag, so the two pair up.
    return Base64.encodeToString(ori, Base64.DEFAULT);
    }

    /**
     * @param encryptedData
     * @param strKey
     * @return
     * @throws Exception
     */
    public static String AESDecryptBase64(String encryptedData, String strKey) throws Exception {
        Key key = new SecretKeySpec(strKey.getBytes("ASCII"), KEY_ALGORITHM);
        Cipher cp = Cipher.getInstance(AES_KEY_ALGORITHM);
        cp.init(Cipher.DECRYPT_MODE, key);
        byte[] tmp2 = Base64.decode(encryptedData, Base64.DEFAULT);
        byte[] ori = cp.doFinal(tmp2);
        return new String(ori);
    }



    /**
     * 生成aesKey
     * @param strKey
     * @return 返回AESKey
     * @throws NoSuchAlgorithmException
     */
    public static SecretKeySpec getAESKey(byte[] strKey) throws NoSuchAlgorithmException {

        // The returned key is generated rather than copied from strKey, so strKey may be any
        // length. encryptECB1 and decryptECB1 both derive their keys through this method.
        KeyGenerator _generator = KeyGenerator.getInstance(KEY_ALGORITHM);
        _generator.init(128, new SecureRandom(strKey));
        SecretKey _key = _generator.generateKey();
        byte[] _raw = _key.getEncoded();
        SecretKeySpec _spec = new SecretKeySpec(_raw, KEY_ALGORITHM);

        return _spec;

    }

    /**
     * 利用AES/ECB/PKCS5Padding加密
     * @param data  需要加密的数据
     * @param key   AESkey
     * @return
     */
    public static byte[] encryptECB(byte[] data ,byte[] key) {
        try {

            // key must be 16, 24 or 32 bytes; otherwise the InvalidKeyException is caught and
            // printed, and null is returned.
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance(ECB_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, so null means encryption failed. Exceptions not
        // listed above still propagate to the caller.
        return null;
    }

    /**
     * 加密，密钥由getAESKey从key派生
     * @param data
     * @param key
     * @return
     */
    public static byte[] encryptECB1(byte[] data ,byte[] key) {
        try {

            // Logs only the lengths, never the data or key contents.
            Log.e("encryptECB1","context len:"+data.length);
            Log.e("encryptECB1","key len:"+key.length);

                // Unlike encryptECB, the bytes in key only seed getAESKey, so this output must be
                // decrypted with decryptECB1, not decryptECB.
                SecretKeySpec keySpec = getAESKey(key);

            Cipher cipher = Cipher.getInstance(ECB_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 解密
     * @param data
     * @param key
     * @return
     */
    public static byte[] decryptECB(byte[] data,byte[] key) {

        try {

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance(ECB_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            // A BadPaddingException here usually means a wrong key or damaged data; it is caught
            // and null is returned, as with the other listed failures.
            return cipher.doFinal(data);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 解密，密钥由getAESKey从key派生
     * @param data
     * @param key
     * @return
     */
    public static byte[] decryptECB1(byte[] data,byte[] key) {

        try {

              // Derives the key the same way as encryptECB1, so it pairs with that method.
              SecretKeySpec keySpec = getAESKey(key);

            Cipher cipher = Cipher.getInstance(ECB_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            return cipher.doFinal(data);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }



}
