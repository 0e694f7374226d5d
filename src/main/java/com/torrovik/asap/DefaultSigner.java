/*
 * Implements the ASAPSigner operations with raw BouncyCastle RSA and PKCS#1 v1.5 padding: encrypt
 * and verify use the RSA public key read from a peer certificate, decrypt and sign use the local
 * private key, and md5 hashes the salt bytes followed by the answer's UTF-8 bytes.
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
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * ASAP security version 2.0 (RSA encryption): the signature is the data itself encrypted with
 * the private key (one PKCS#1 v1.5 block), checked by decrypting it with the sender's public key.
 */
public class DefaultSigner implements ASAPSigner {

    // the local RSA private key; null when a subclass signs with a device
    protected RSAPrivateKey privateKey;

    public DefaultSigner(RSAPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public byte[] encrypt(byte[] src, Certificate destCert) throws IncorrectKeyException, EncryptException {
        try {
            // Key parsing and encryption failures both reach the caller as EncryptException
            // carrying the original message.
            return RSAUtils.encryptByPublicKey(publicKey(destCert), src);
        } catch (ASAPException | IOException e) {
            throw new EncryptException(e.getMessage());
        }
    }

    @Override
    public byte[] decrypt(byte[] msg) throws IncorrectKeyException, DecryptException {
        try {
            return processWithPrivateKey(false, msg);
        } catch (InvalidCipherTextException e) {
            throw new DecryptException("Illegal block size/bad padding");
        }
    }

    @Override
    public byte[] sign(byte[] src) throws IncorrectKeyException, EncryptException {
        try {
            // One block only: with a 2048-bit key (256 bytes), PKCS#1 padding leaves room for at
            // most 245 data bytes, and longer data fails with a runtime exception that becomes
            // EncryptException.
            return processWithPrivateKey(true, src);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new EncryptException("Cannot generate RSA signature. " + e.getMessage());
        }
    }

    /**
     * Throws DecryptException when the signature does not give back msg.
     */
    @Override
    public boolean verify(byte[] msg, byte[] signature, Certificate clientCert) throws IncorrectKeyException, DecryptException {
        byte[] signed;
        try {
            // Runtime failures, such as a signature that does not decrypt, are also reported as
            // DecryptException.
            signed = RSAUtils.decryptByPublicKey(publicKey(clientCert), signature);
        } catch (IOException | RuntimeException e) {
            throw new DecryptException(e.getMessage());
        }
        // The whole recovered block must equal msg byte for byte; this method never returns false.
        if (!Arrays.equals(msg, signed)) {
            throw new DecryptException("Signature incorrect");
        }
        return true;
    }

    /**
     * md5 = md5(bytes(salt hex + hex(UTF-8(answer))))
     */
    @Override
    public byte[] md5(String salt, String answer) {
        // Example: salt "0A0B" and answer "hi" give the hex 0A0B6869, hashed as the four bytes 0A
        // 0B 68 69; an odd-length salt would shift every answer nibble.
        return MD5Utils.calculateMD5(HexUtils.hexStringToByteArray(salt
                + HexUtils.bytesToHexString(answer.getBytes(StandardCharsets.UTF_8))));
    }

    @Override
    public boolean verifyMD5(String salt, String answer, String encodedMd5Digest) {
        // bytesToHexString writes upper case and equals is case-sensitive, so a lower-case digest
        // does not match.
        return HexUtils.bytesToHexString(md5(salt, answer)).equals(encodedMd5Digest);
    }

    private byte[] processWithPrivateKey(boolean forEncryption, byte[] data) throws IncorrectKeyException, InvalidCipherTextException {
        if (privateKey == null) {
            throw new IncorrectKeyException("Private key is null");
        }
        PKCS1Encoding engine = new PKCS1Encoding(new RSAEngine());
        // Only the modulus and private exponent are used, with no CRT parameters; PKCS1Encoding
        // with a private key and forEncryption set pads as a signature block.
        engine.init(forEncryption, new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent()));
        return engine.processBlock(data, 0, data.length);
    }

    private static RSAPublicKey publicKey(Certificate certificate) throws IOException {
        // Reads the certificate's subject public key bits as a PKCS#1 RSAPublicKey sequence of
        // modulus and exponent.
        return RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(
                certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
    }
}
