/*
 * Builds a self-signed EC certificate and takes the SHA-1 of its DER encoding as hex. It checks
 * that checkCertificateFingerprint accepts the upper-case form and rejects the same digest in
 * lower case.
 */
package com.sdk.common.rkl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HexFormat;

public class BaseRKLUtilsTest {

    @Test
    public void fingerprintIsComparedAsUpperCaseHex() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=test");
        Certificate cert = new JcaX509v1CertificateBuilder(name, BigInteger.ONE, new Date(0),
                new Date(86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()))
                .toASN1Structure();
        // HexFormat.of() writes lower-case digits, so the raw string serves as the case that must
        // be rejected.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));

        assertTrue(BaseRKLUtils.checkCertificateFingerprint(cert, sha1.toUpperCase()));
        assertFalse(BaseRKLUtils.checkCertificateFingerprint(cert, sha1));
    }
}
