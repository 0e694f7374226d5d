/*
 * Converts Bouncy Castle ASN.1 objects into java.security types by encoding them and parsing the
 * bytes with the JCA factories. Both methods print the exception and return null on failure
 * instead of throwing.
 */
package com.sdk.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CertUtils {

    /**
     * Round-trips through the encoded form: the bytes from cert.getEncoded are parsed by the X.509
     * CertificateFactory.
     */
    public static Certificate convertFromBouncyToJava(org.bouncycastle.asn1.x509.Certificate cert) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream inputStream = new ByteArrayInputStream(cert.getEncoded());
            Certificate javaCert = cf.generateCertificate(inputStream);

            return javaCert;
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The algorithm identifier is rsaEncryption with NULL parameters, which is the form a PKCS#8
     * RSA key carries. The resulting bytes are parsed by the RSA KeyFactory.
     */
    public static PrivateKey convertRSAPrivateKeyToJava(RSAPrivateKey privateKey) {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // The DER of an ASN.1 RSAPrivateKey is PKCS#1, not PKCS#8, so it is wrapped in a
            // PrivateKeyInfo before being passed to generatePrivate.
            EncodedKeySpec epks = new PKCS8EncodedKeySpec(new PrivateKeyInfo(
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    privateKey).getEncoded());

            return kf.generatePrivate(epks);
        } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
    }
}
