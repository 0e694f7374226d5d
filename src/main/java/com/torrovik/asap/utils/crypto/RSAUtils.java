/*
 * Wraps BouncyCastle RSA with PKCS#1 v1.5 padding. It loads a private key from PEM text and runs
 * single-block encryption and decryption with a public key. Each block method builds a fresh
 * RSAEngine, so calls share no cipher state. Parse and padding failures surface as the project's
 * key, encrypt and decrypt exceptions, without the underlying cause.
 */
package com.torrovik.asap.utils.crypto;

import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectKeyException;

import java.io.IOException;
import java.io.StringReader;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.openssl.PEMParser;

public class RSAUtils {

    public static RSAPrivateKey privateKeyFromPem(String pem) throws IncorrectKeyException {
        RSAPrivateKey privateKey = null;

        try(StringReader stringReader = new StringReader(pem)) {
            try(PEMParser pemParser = new PEMParser(stringReader)) {
                try {
                    // PEMParser yields a PrivateKeyInfo for a PKCS#8 "PRIVATE KEY" block. Any
                    // other object fails the cast, and input with no PEM block gives null, which
                    // fails on parsePrivateKey; both are caught below.
                    privateKey =
                            RSAPrivateKey.getInstance(((PrivateKeyInfo)(pemParser.readObject())).parsePrivateKey());
                } catch (Exception e) {
                    // Wrong block types, non-RSA keys and malformed content all become the same
                    // IncorrectKeyException.
                    throw new IncorrectKeyException("Incorrect key exception");
                }
            } catch (IOException ex) {
                // Covers IOExceptions from reading the PEM text or from closing the parser.
                throw new IncorrectKeyException("Incorrect key exception");
            }
        }
        return privateKey;
    }

    /**
     * RSAKeyParameters(false, ...) marks the key as public. In decrypt mode, PKCS1Encoding with a
     * public key expects type-1 padding, as produced by the matching private key. data must be
     * non-null and hold one whole block.
     */
    public static byte[] decryptByPublicKey(RSAPublicKey rsaPublicKey, byte[] data)
                                                throws DecryptException, IncorrectKeyException {

        if (rsaPublicKey == null) {
            throw new IncorrectKeyException("Public key is null");
        }

        PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());
        AsymmetricKeyParameter akp = new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
        cipher.init(false, akp);

        try {
            return cipher.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException ex) {
            // Bad padding, or a block made with a different key, ends here.
            throw new DecryptException("Illegal block size/bad padding");
        }
    }

    /**
     * Applies PKCS#1 v1.5 random padding, then encrypts with the public key. Input may be at most
     * the modulus length in bytes minus 11 (245 bytes for a 2048-bit key), and the output is one
     * modulus-length block.
     */
    public static byte[] encryptByPublicKey(RSAPublicKey rsaPublicKey, byte[] data)
                                                throws EncryptException, IncorrectKeyException {

        if(rsaPublicKey == null) {
            throw new IncorrectKeyException("Public key is null");
        }

        PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());
        AsymmetricKeyParameter akp = new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
        cipher.init(true, akp);

        try {
            return cipher.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException ex) {
            throw new EncryptException("Illegal block size/bad padding");
        }
    }
}
