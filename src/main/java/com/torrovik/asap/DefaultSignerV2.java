/*
 * Implements the RSA signer operations with Bouncy Castle's lightweight API. Signing uses SHA-1
 * digests and the local private key, and verification uses the public key inside a sender's X.509
 * certificate. Decryption uses PKCS#1 v1.5 with the private key, and public-key encryption is
 * handed to RSAUtils. Public keys are always taken from the certificate's SubjectPublicKeyInfo and
 * parsed as a PKCS#1 RSAPublicKey sequence of modulus and exponent. The private key is held by the
 * DefaultSigner superclass: sign and decrypt reject a null key, while verify and encrypt need only
 * the peer certificate.
 */
package com.torrovik.asap;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.crypto.MD5Utils;
import com.torrovik.asap.utils.crypto.RSAUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * ASAP协议V2RSA加解密处理器<br>
 * <p>本处理器基于Bouncy Castle密码框架<br>
 */
public class DefaultSignerV2 extends DefaultSigner {

    // 密码框架提供者
    static final String BC_PROVIDER = "BC";
    // 签名算法
    static final String DIGEST_SHA1 = "SHA1withRSA";
    
    /**
     * 构造
     *
     * @param privateKey 本机的RSA私钥。
     */
    public DefaultSignerV2(RSAPrivateKey privateKey) {
        // The key is stored by the superclass, where sign and decrypt read it as privateKey; null
        // is accepted here but makes those two methods throw IncorrectKeyException.
        super(privateKey);
    }

    /**
     * 发送包签名 **RSA REQUIRED**
     * <p>用RSA私钥对PRE签名</p>
   
     * @param src 要发送的新明文（包、PRE等）
     * @see #verify(byte[], byte[], org.bouncycastle.asn1.x509.Certificate)
     */
    @Override
    public byte[] sign(byte[] src) throws IncorrectKeyException, EncryptException {
        // Checked before any key setup so a missing key gives IncorrectKeyException rather than a
        // NullPointerException from getModulus.
        if (privateKey == null) {
            throw new IncorrectKeyException("Private key is null");
        }
        // RSADigestSigner hashes the input with SHA-1, wraps the hash in a DigestInfo and applies
        // PKCS#1 v1.5 padding. Only the modulus and private exponent are passed, so no CRT
        // parameters are used.
        RSADigestSigner rsaDigestSigner = new RSADigestSigner(new SHA1Digest());
        rsaDigestSigner.init(true, new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent()));
        rsaDigestSigner.update(src, 0, src.length);

        try {

            // The signature is as long as the modulus, e.g. 256 bytes for a 2048-bit key.
            return rsaDigestSigner.generateSignature();

        } catch (Exception e) {

            // Any failure from the signer is rewrapped as EncryptException; only the cause's
            // message text is kept, not its stack trace.
            throw new EncryptException("Cannot generate RSA signature. " + e.getMessage());
        }
    }

    /**
     * 接收包验证签名 **RSA REQUIRED**
     * <p>用发送方数字证书公钥验证收到的PRE签名</p>

     * @param msg 接收到的新PRE(包、PRE)
     * @param signature 包的签名
     * @param clientCert 发送方数字证书（包含公钥）
     * @see #sign(byte[])
     */
    @Override
    public boolean verify(byte[] msg, byte[] signature, org.bouncycastle.asn1.x509.Certificate clientCert) throws IncorrectKeyException, DecryptException {
        // The certificate's public key bit string holds a DER RSAPublicKey sequence; it is decoded
        // here into modulus and exponent for the lightweight engine.
        SubjectPublicKeyInfo pki = clientCert.getSubjectPublicKeyInfo();
        RSAPublicKey publicKey;
        try {
            publicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(pki.getPublicKeyData().getBytes()));

            RSADigestSigner rsaDigestSigner = new RSADigestSigner(new SHA1Digest());
            rsaDigestSigner.init(false, new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent()));
            rsaDigestSigner.update(msg, 0, msg.length);

            // A mismatch is reported by throwing, not by returning false, so callers see either
            // true or an exception; SignerFactory catches this to try another version.
            if (!rsaDigestSigner.verifySignature(signature)) {

                throw  new DecryptException("Подпись неверна");
            }
            return true;

        } catch (IOException e) {
            // Only the IOException from decoding the key bytes is mapped to DecryptException;
            // other runtime exceptions propagate unchanged.
            throw new DecryptException(e.getMessage());
        }
    }

    /**
     * 发送包加密 **RSA ONLY**
     * <p>用RSA接收方公钥加密明文</p>
     *
     * @param src 要加密的新明文（包）
     * @param destCert 接收方数字证书（包含公钥）
     * @see #decrypt(byte[])
     */
    @Override
    public byte[] encrypt(byte[] src, org.bouncycastle.asn1.x509.Certificate destCert) throws IncorrectKeyException, EncryptException {
        
    	// Key extraction mirrors verify. Padding and block handling are left to
    	// RSAUtils.encryptByPublicKey, and its ASAPException is folded into EncryptException
    	// together with decoding errors.
    	SubjectPublicKeyInfo pki = destCert.getSubjectPublicKeyInfo();
        RSAPublicKey publicKey;
        byte[] ted = null;
        try {
            publicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(pki.getPublicKeyData().getBytes()));
            ted = RSAUtils.encryptByPublicKey(publicKey, src);
        } catch (ASAPException | IOException e) {
            throw new EncryptException(e.getMessage());
        }

        return ted;
    }

    /**
     * 接收包解密 **RSA ONLY**
     * <p>用本机RSA私钥解密收到的密文</p>

     * @param msg 要解密的密文（包）
     * @see #encrypt(byte[], org.bouncycastle.asn1.x509.Certificate)
     */
    @Override
    public byte[] decrypt(byte[] msg) throws IncorrectKeyException, DecryptException {
        // Same null guard as sign, for the same reason.
        if (privateKey == null) {
            throw new IncorrectKeyException("Private key is null");
        }
        // PKCS1Encoding with init(false) removes PKCS#1 v1.5 encryption padding. processBlock
        // treats msg as a single RSA block, so it must fit the modulus size, e.g. at most 256
        // bytes for a 2048-bit key.
        PKCS1Encoding encryptEngine = new PKCS1Encoding(new RSAEngine());
        encryptEngine.init(false, new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent()));
        byte[] ted;
        // 解密
        try {
            ted = encryptEngine.processBlock(msg, 0, msg.length);

        } catch (InvalidCipherTextException e) {

            // Every padding or length error collapses to one fixed message, so the specific cause
            // is not passed back to the caller.
            throw new DecryptException("Illegal block size/bad padding");
        }
        return ted;
    }


    /**
     * 计算MD5摘要<br>
     * <p>md5摘要 = md5(bytes(salt hex + hex(UTF-8(answer))))
     * @param salt 盐（hex字符串）
     * @param answer 答案
     * @return md5摘要
     */
    @Override
    public byte[] md5(String salt, String answer) {
        // Salt and answer are joined as hex and decoded back to bytes before hashing. For example,
        // salt "0a" and answer "A" (byte 0x41) become "0a" followed by the hex of 0x41, which
        // decodes to the bytes 0x0a 0x41. The salt must be an even-length hex string so the joined
        // text decodes on byte boundaries.
        byte[] md5Digest = MD5Utils.calculateMD5(HexUtils.hexStringToByteArray(salt
                + HexUtils.bytesToHexString(answer.getBytes(StandardCharsets.UTF_8))));

        return md5Digest;
    }

    /**
     * 验证盐和密码
     *
     * @param salt             盐
     * @param answer           密码
     * @param encodedMd5Digest md5摘要hex
     * @return 成功true, 失败false
     */
    @Override
    public boolean verifyMD5(String salt, String answer, String encodedMd5Digest) {
        // The expected digest is recomputed and hex-encoded with the same HexUtils routine, so
        // encodedMd5Digest must use that routine's letter case; String.equals is case-sensitive.
        byte[] md5Digest = md5(salt, answer);
        String checkEncodedMd5Digest = HexUtils.bytesToHexString(md5Digest);
        // A null encodedMd5Digest throws NullPointerException here.
        if (!encodedMd5Digest.equals(checkEncodedMd5Digest)) {
            return false;
        }
        return true;
    }

}
