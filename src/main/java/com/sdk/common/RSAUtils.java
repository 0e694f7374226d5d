/*
 * Verifies RSA signatures over SHA-256 digests with Bouncy Castle. The subject public key bits are
 * parsed as a PKCS#1 RSAPublicKey, their modulus and exponent set up a verifying RSADigestSigner,
 * and the data is fed in before checking. Any failure during this, including a key that cannot be
 * parsed, gives false instead of an exception.
 */
package com.sdk.common;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class RSAUtils {

    /**
     * Checks the digital signature
     *
     * @param publicKeyInfo input public key in ASN.1
     * @param signature input signature
     * @param dataToVerify bytearray to be verify
     *
     * @return true - signature ok
     *         false - bad signature
     */
    public static boolean checkSignature(SubjectPublicKeyInfo publicKeyInfo, byte[] signature, byte[] dataToVerify) {
        // RSADigestSigner hashes the data with SHA-256 and compares it with the digest recovered
        // from the PKCS#1 v1.5 signature.
        RSADigestSigner sig = new RSADigestSigner(new SHA256Digest());
        try {
            RSAPublicKey publicKey = null;
            try {
                // If parsing fails, the trace is printed and publicKey stays null; the getModulus
                // call then throws, and the outer catch returns false.
                publicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(publicKeyInfo.getPublicKeyData().getBytes()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // false puts the signer in verification mode, and the key parameters are marked as
            // public.
            sig.init(false, new RSAKeyParameters(
                    false,
                    publicKey.getModulus(),
                    publicKey.getPublicExponent()));
            sig.update(dataToVerify, 0, dataToVerify.length);
            return  sig.verifySignature(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
