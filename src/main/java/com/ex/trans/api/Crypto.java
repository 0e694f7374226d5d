/*
 * Runs single and triple DES in ECB mode without padding through the standard javax.crypto Cipher,
 * and forwards certificate request, PKCS7 signing, signature parsing and certificate saving to
 * native JFun calls. The DES methods check their arguments first and return silently on any bad
 * input, leaving outData untouched; on success the result is copied into the caller's outData. The
 * SSL methods encode the password and copy it into a zero-filled array one byte longer, so the
 * native side receives a NUL-terminated string.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    /*** DES 运算 */
    public static void DesCalc_Api(byte[] inData, byte[] outData, byte[] key, int mode) {
        try {

            byte[] desKey = key;
            int cipherMode;

            // NoPadding accepts only whole 8-byte blocks: 16 bytes passes, while 12 or 0 bytes
            // returns with nothing written.
            if (inData.length == 0 || (inData.length % 8) != 0) {
                return;
            }

            // ECB without padding produces exactly inData.length bytes, so this check keeps the
            // later arraycopy inside outData.
            if (outData.length < inData.length) {
                return;
            }

            if (key.length != 8) {
                return;
            }

            // Any mode other than 0 or 1 returns without touching outData.
            if (mode == 0)        // DECRYPT
            {
                cipherMode = Cipher.DECRYPT_MODE;
            } else if (mode == 1)    // ENCRYPT
            {
                cipherMode = Cipher.ENCRYPT_MODE;
            } else {
                return;
            }

            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");

            SecretKeySpec k = new SecretKeySpec(desKey, "DES");
            cipher.init(cipherMode, k);

            byte[] decryptData = cipher.doFinal(inData);
            System.arraycopy(decryptData, 0, outData, 0, decryptData.length);
        } catch (Exception e) {
            // Cipher errors are printed and swallowed, and outData keeps whatever it held before.
            e.printStackTrace();
        }
    }

    public static void Des3Calc_Api(byte[] inData, byte[] outData, byte[] key, int mode) {
        try {

            int cipherMode;

            if (inData.length == 0 || (inData.length % 8) != 0) {
                return;
            }

            if (outData.length < inData.length) {
                return;
            }

            byte[] desKey;
            if (key.length == 16) {
                // 双倍长密钥扩展为 K1K2K1
                desKey = new byte[24];
                // Bytes 0-15 fill the first two key slots, then bytes 0-7 are copied again at
                // offset 16, giving the 24-byte layout DESede takes.
                System.arraycopy(key, 0, desKey, 0, 16);
                System.arraycopy(key, 0, desKey, 16, 8);
            } else if (key.length == 24) {
                desKey = key;
            } else {
                return;
            }

            if (mode == 0)        // DECRYPT
            {
                cipherMode = Cipher.DECRYPT_MODE;
            } else if (mode == 1)    // ENCRYPT
            {
                cipherMode = Cipher.ENCRYPT_MODE;
            } else {
                return;
            }

            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            SecretKeySpec k = new SecretKeySpec(desKey, "DESede");
            cipher.init(cipherMode, k);

            byte[] decryptData = cipher.doFinal(inData);
            System.arraycopy(decryptData, 0, outData, 0, decryptData.length);
        } catch (Exception e) {
            // Unlike DesCalc_Api, failures here are dropped without printing.
            return;
        }
    }

    /*****生成CSR证书*/
    public static int SslGenCSR_Api(String PEM_PW, int keyLen, long serial, int verFlag, byte[] country,
                                    byte[] common) {
        byte[] sData;

        try {
            sData = PEM_PW.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 1;
        }

        // The extra byte stays 0 after the copy: a 6-byte password gives a 7-byte array whose last
        // byte terminates the string for native code.
        byte[] szData = new byte[sData.length + 1];
        ByteUtils.memset(szData, 0, szData.length);
        ByteUtils.memcpy(szData, sData);

        // The native result is not checked, so reaching this point always returns 0.
        JFun.SslGenCSR_jni(szData, keyLen, serial, verFlag, country, common);

        return 0;
    }

    /*****对数据进行PKCS7格式签名*/
    public static int SslSignPKCS7_Api(String PEM_PW, byte[] srcData, int algMode, byte[] privateKey,
                                       byte[] PKCS7SignedOut) {
        byte[] sData;

        try {
            sData = PEM_PW.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 1;
        }

        byte[] szData = new byte[sData.length + 1];
        ByteUtils.memset(szData, 0, szData.length);
        ByteUtils.memcpy(szData, sData);

        // The native call fills PKCS7SignedOut, and its status is returned to the caller as is.
        return JFun.SslSignPKCS7_Api(szData, srcData, algMode, privateKey, PKCS7SignedOut);
    }

    /*****解析PKCS7格式签名*/
    public static int SslParsePKCS7_Api(byte[] signInfo, int signInfoLen) {
        return JFun.SslParsePKCS7_Api(signInfo, signInfoLen);
    }

    /*****保存证书*/
    public static int SslSaveCertS_Api(String PEM_PW) {
        byte[] sData;

        try {
            sData = PEM_PW.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 1;
        }

        byte[] szData = new byte[sData.length + 1];
        ByteUtils.memset(szData, 0, szData.length);
        ByteUtils.memcpy(szData, sData);

        // The same NUL-terminated password form is passed, and the native status is returned.
        return JFun.SslSaveCertS_Api(szData);
    }
}
