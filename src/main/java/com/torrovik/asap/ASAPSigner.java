/*
 * Defines the crypto that one ASAP security version supplies: encrypting for a peer's certificate,
 * decrypting with the local key, signing INIT and checking that signature, and a salted MD5 with
 * its check. The peer certificate is passed on each call rather than held by the signer.
 */
package com.torrovik.asap;

import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectKeyException;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Crypto of one ASAP security version: encryption for the peer, decryption, the signature of
 * INIT and the salted MD5 that signs AUTH, XCHG and data exchange messages.
 */
public interface ASAPSigner {

    byte[] encrypt(byte[] src, Certificate destCert) throws IncorrectKeyException, EncryptException;

    byte[] decrypt(byte[] msg) throws IncorrectKeyException, DecryptException;

    byte[] sign(byte[] src) throws IncorrectKeyException, EncryptException;

    boolean verify(byte[] msg, byte[] signature, Certificate clientCert) throws IncorrectKeyException, DecryptException;

    byte[] md5(String saltHex, String answer);

    boolean verifyMD5(String saltHex, String answer, String encodedMd5Digest);
}
