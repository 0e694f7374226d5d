/*
 * Converts between PEM text and lists of BouncyCastle Certificates, and validates a chain ordered
 * leaf first with the root last. The root is accepted only if its SHA-1 fingerprint equals a fixed
 * constant. Each adjacent pair must then match by issuer, CA flag, signature and validity dates.
 * hourValidationDate is static state set through setHourCertValidationStock and read by every date
 * check. cloneCetificates makes a copy by writing a list to PEM and parsing it back.
 */
package com.torrovik.asap.utils.crypto;

import com.torrovik.asap.exception.IncompleteCertChainException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.VerifyCertChainException;
import com.torrovik.asap.utils.HexUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class X509Utils {

    /**
     * Compared by exact string equality with HexUtils output, so case and formatting must match
     * what HexUtils produces.
     */
    private final static String WHITELIST_SHA1 = "9778BDE289549DD6558A3DC90CE069090954D11A";
    /**
     * Hours by which a certificate's start date may lie in the future; it stays 0 until the setter
     * is called.
     */
    private static int hourValidationDate;

    public static void setHourCertValidationStock(int hourValidation) {
        // Clamps to 0..24: 30 becomes 24 and -5 becomes 0.
        if(hourValidation > 24)
            hourValidationDate = 24;
        else if(hourValidation < 0)
            hourValidationDate = 0;
        else {
            hourValidationDate = hourValidation;
        }
    }

    public static void checkChainValid(List<Certificate> ceriChain)
                                throws IncorrectCertChainException {

        // At least two certificates are needed, because the root is checked separately and the
        // loop validates pairs.
        if(ceriChain.isEmpty() || ceriChain.size() == 1)
            throw new IncompleteCertChainException("Certificate chain is empty");

        // A null last element also fails here, since the fingerprint check returns false for null.
        if(!checkCertificateFingerprint(ceriChain.get(ceriChain.size() - 1)))
            throw new VerifyCertChainException("Root certificate not whitelisted");


        // Walks pairs from the root down. For [leaf, intermediate, root], it checks (intermediate,
        // root) first, then (leaf, intermediate).
        int n = ceriChain.size() - 1;
        while (n >= 1) {
            if((ceriChain.get(n - 1) == null) || (ceriChain.get(n) == null))
                throw new IncompleteCertChainException("Empty or invalid certificate in chain");

            X509CertificateHolder certificateChild  = new X509CertificateHolder(ceriChain.get(n));
            X509CertificateHolder certificateParent = new X509CertificateHolder(ceriChain.get(n - 1));

            // Both certificates of each pair are date-checked, so inner certificates are checked
            // twice.
            if (certIsNotValid(certificateChild) || certIsNotValid(certificateParent))
                throw new IncorrectCertChainException("Certificate expired");

            // The certificate at n - 1 must name the certificate at n as its issuer.
            if (!certificateParent.getIssuer().equals(certificateChild.getSubject()))
                throw new VerifyCertChainException("Incorrect certificate chain (issuer name mismatch)");

            // The certificate at n must carry the CA basic constraint unless it is the last one,
            // the root accepted by fingerprint. In a three-certificate chain, only the
            // intermediate is checked.
            if (n < ceriChain.size() - 1 && !isCaCertificate(certificateChild))
                throw new VerifyCertChainException("Incorrect certificate chain (issuer is not a CA)");

            try {
                // Verifies the signature on the certificate at n - 1 with the RSA public key of
                // the certificate at n.
                if (!certificateParent.isSignatureValid(
                        new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(certificateChild))) {
                    throw new VerifyCertChainException("Incorrect certificate chain (cannot verify signature)");
                }
            } catch (Exception ex) {
                // This catch also receives the exception thrown just above and rethrows it with
                // the same message; any other verifier failure, such as a non-RSA key, ends the
                // same way.
                throw new VerifyCertChainException("Incorrect certificate chain (cannot verify signature)");
            }
            n--;
        }
    }


    public static List<Certificate> certificatesFromPem(String pemChain)
                                        throws IncorrectCertChainException {

        // A string with no PEM blocks is rejected later, by getPemObjects.
        if(pemChain.isEmpty())
            throw new IncompleteCertChainException("Certificate chain (PEM string) is empty");

        List<PemObject> pemObjects = getPemObjects(pemChain);

        List<Certificate> certChain = new ArrayList<>();
        try {
            for(PemObject pemObj : pemObjects) {
                // Each block's content is parsed as a DER Certificate whatever its PEM header
                // says; any failure is reported as unreadable PEM.
                certChain.add(Certificate.getInstance(pemObj.getContent()));
            }

        } catch (Exception ex) {
            throw new IncorrectCertChainException("Incorrect certificate chain (cannot read PEM)");
        }
        return certChain;
    }


    public static String pemFromCertificates(List<Certificate> certChain)
                                        throws IncorrectCertChainException {

        if(certChain.isEmpty())
            throw new IncompleteCertChainException("Certificate chain is empty");

        StringBuilder strBld = new StringBuilder();
        // Blocks are concatenated in list order, so the output can be parsed back into the same
        // order.
        for(Certificate certificate : certChain) {
            if(certificate == null)
                throw new IncompleteCertChainException("Empty or invalid certificate in chain");

            strBld.append(pemFromCertificate(certificate));
        }

        return strBld.toString();
    }


    public static List<Certificate> cloneCetificates(List<Certificate> certificates)
            throws IncorrectCertChainException {
        // Makes a copy by encoding to PEM and parsing it back; an empty list throws before any
        // parsing.
        return certificatesFromPem(pemFromCertificates(certificates));
    }

    /*****************************************************************************************
     * PRIVATE
     ******************************************************************************************/

    private static boolean isCaCertificate(X509CertificateHolder certificate) {
        try {
            Extension ext = certificate.getExtension(Extension.basicConstraints);
            // A missing extension, or one that cannot be parsed, counts as not a CA.
            return ext != null && BasicConstraints.getInstance(ext.getParsedValue()).isCA();
        } catch (Exception ex) {
            return false;
        }
    }

    private static String pemFromCertificate(Certificate certificate) {
        StringWriter sw = new StringWriter();

        try (PemWriter pemWriter = new PemWriter(sw)) {
            // Writes the DER encoding between BEGIN CERTIFICATE and END CERTIFICATE lines, in
            // base64.
            pemWriter.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
            pemWriter.flush();
        } catch (IOException ex) {
            // whatever was written so far is returned
        }
        return sw.toString();
    }


    private static List<PemObject> getPemObjects(String pemChain)
            throws IncorrectCertChainException {

        StringReader sr = new StringReader(pemChain);
        PemReader pemReader = new PemReader(sr);
        List<PemObject> pemObjects = new ArrayList<>();

        try {
            while (true) {
                // readPemObject returns null once no further block is found; text outside blocks
                // is skipped.
                PemObject pemObject = pemReader.readPemObject();
                if (pemObject == null)
                    break;
                pemObjects.add(pemObject);
            }

        } catch (IOException ex) {
            throw new IncorrectCertChainException("Cannot read PemObject from PEM string");
        } finally {
            // Closing in finally releases both readers even when reading fails.
            try {
                pemReader.close();
            } catch (IOException e) {}
            sr.close();
        }

        // Input that contains no PEM block at all lands here.
        if(pemObjects.isEmpty()) {
            throw new IncompleteCertChainException("Incorrect or empty PEM string (PemObject list empty)");
        }
        return pemObjects;
    }

    private static boolean checkCertificateFingerprint(Certificate certificate) {
        if(certificate == null) return false;

        byte[] digest = null;
        try {
            // The fingerprint is SHA-1 over the certificate's DER encoding, the same bytes written
            // to PEM.
            digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        } catch (IOException ex) {
            return false;
        } catch (NoSuchAlgorithmException ex) {
            return false;
        }
        if(digest == null) return false;

        String certHexFingerPrint = HexUtils.bytesToHexString(digest);

        if(!WHITELIST_SHA1.equals(certHexFingerPrint))
            return false;

        return true;
    }

    private static boolean certIsNotValid(X509CertificateHolder certificate) {
        Calendar checkDate = Calendar.getInstance();
        // Captured before add() moves the calendar, so expiry is checked against the real current
        // time.
        Date dateNow = checkDate.getTime();

        if(hourValidationDate != 0)
            checkDate.add(Calendar.HOUR, hourValidationDate);

        Date dateNowWithPreBil = checkDate.getTime();

        Certificate x509Sequence = certificate.toASN1Structure();
        // Example: with hourValidationDate 2, a certificate starting one hour from now passes, but
        // one that expired a minute ago fails, because expiry uses no tolerance.
        return x509Sequence.getStartDate().getDate().after(dateNowWithPreBil)
                || x509Sequence.getEndDate().getDate().before(dateNow);
    }
}
