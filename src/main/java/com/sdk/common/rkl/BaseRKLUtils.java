/*
 * Converts X.509 certificates between PEM text and Bouncy Castle Certificate objects, and checks a
 * certificate either by its SHA-1 fingerprint or by verifying its RSA signature against another
 * certificate's key. All methods are static and hold no state, so they can be called in any order.
 */
package com.sdk.common.rkl;

import com.torrovik.common.utils.ByteUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class BaseRKLUtils {

    /**
     * Функция десериализации сертификата из PEM.
     *
     * @param pem источник данных сертификата в формате PEM
     * @return Экземпляр сертификата - Certificate
     */

    public static Certificate getCertificateFromPemReader(Reader pem) throws IOException {
        // Only the first PEM block is read, and closing the PemReader also closes the Reader
        // passed in, so the caller cannot read from it afterwards.
        PemReader reader = new PemReader(pem);
        PemObject pemObject;
        try {
            pemObject = reader.readPemObject();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // PemReader has already Base64-decoded the body, so getContent is the DER encoding that
        // Certificate.getInstance parses.
        return Certificate.getInstance(pemObject.getContent());
    }

    /**
     * Функция сериализации сертификата в строку PEM формата.
     *
     * @param certificate – сертификат
     * @return строка в PEM формате, сериализованный сертификат
     */

    public static String getPemFromCertificate(Certificate certificate) {
        StringWriter stringWriter = new StringWriter();
        try (PemWriter pemWriter = new PemWriter(stringWriter)) {
            // The "CERTIFICATE" label produces the BEGIN and END CERTIFICATE lines around the
            // Base64 of the DER bytes.
            pemWriter.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
            pemWriter.flush();
        } catch (IOException e) {
        }
        return stringWriter.toString();
    }

    /**
     * Returns true only when both arguments are non-null and the fingerprint exactly matches the
     * hex of the SHA-1 digest of the DER encoding; an encoding failure gives false.
     */
    public static boolean checkCertificateFingerprint(Certificate cms, String fingerprint) {
        if (cms != null && fingerprint != null) {
            // SHA-1 digest length
            byte[] result = new byte[20];
            try {
                SHA1Digest digest = new SHA1Digest();
                digest.update(cms.getEncoded(), 0, cms.getEncoded().length);
                digest.doFinal(result, 0);
            } catch (IOException e) {
                return false;
            }
            // String.equals is case-sensitive, so an expected value with colons or in a different
            // letter case from ByteUtils output never matches.
            return fingerprint.equals(ByteUtils.bytesToHexString(result));
        }
        return false;
    }

    /**
     * Builds an RSA verifier from root's public key, with the digest chosen from src's signature
     * algorithm; a bad signature returns false, while an unsupported key or algorithm throws.
     * Validity dates and extensions are not checked.
     */
    public static boolean checkSignature(Certificate src, Certificate root) throws OperatorCreationException, CertException {
        X509CertificateHolder chaildHolder = new X509CertificateHolder(src);
        X509CertificateHolder parentHolder = new X509CertificateHolder(root);
        ContentVerifierProvider contentVerifierProvider =
                new BcRSAContentVerifierProviderBuilder(
                        new DefaultDigestAlgorithmIdentifierFinder())
                        .build(parentHolder);
        return chaildHolder.isSignatureValid(contentVerifierProvider);
    }

}
