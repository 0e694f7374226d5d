/*
 * Stores and loads encrypted files in the "rkl" directory: one public key plus terminal, root, CAD
 * and KDM certificates and their generic counterparts, all passed through KeyStoreEncrypter. For
 * terminal, root and CAD certificates, the save methods write the text with saveCertificate and
 * then record a HashSum of it. The matching getters check that the file exists, decode it with
 * getCertificate, re-encode it to PEM and compare that against the stored hash. Device and generic
 * certificates use a format of one hex line per encrypted chunk, while the others use one cipher
 * stream, so saveCertificate and getCertificate must agree on which names use which format.
 * Failures reach callers as the typed exceptions.
 */
package com.sdk.common.rkl;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.common.Files;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.dexprotector.loader.ByteWriter;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.KDMCertificateNotExistsException;
import com.sdk.common.rkl.exception.KDMCertificateSaveException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.utils.AssetsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class RKLFilesUtils {

    /**
     * Existence is judged only by FilesUtils.getFile returning non-null; the content is not read
     * or checked.
     */
    static boolean hasPublicKeyPemFile(final Context context) {

        return FilesUtils.getFile(context, "rkl", Files.Name.KEY_FILE_PUBLIC) != null;
    }

    /**
     * Only the PEM body (its DER bytes, without header lines) is encrypted and written, so the key
     * can only be read back through getPublicKeyPEMParser, which adds the "PUBLIC KEY" wrapper
     * again.
     */
    static void savePublicKey(final Context context, final PemObject pem) throws SavePublicKeyException {

        final File keyFile = new File(FilesUtils.getRklDir(context), Files.Name.KEY_FILE_PUBLIC.fileName());

        CipherOutputStream cos = null;

        try {

            cos = new CipherOutputStream(new FileOutputStream(keyFile), KeyStoreEncrypter.getInstance().encryptCipher());

            cos.write(pem.getContent());

        } catch (Exception e) {

            e.printStackTrace();

            throw new SavePublicKeyException();

        } finally {

            // Closing the cipher stream is what finishes the encryption, so a close failure is
            // also reported as SavePublicKeyException.
            if (cos != null) {

                try {

                    cos.close();
                } catch (IOException e) {

                    e.printStackTrace();

                    throw new SavePublicKeyException();
                }
            }
        }
    }

    /**
     * Any failure becomes LoadPublicKeyException: a missing or undecryptable file, a parsed object
     * that is not a SubjectPublicKeyInfo (the cast throws), or a key body that is not RSA.
     */
    static RSAPublicKey getSavedPublicKey(final Context ctx) throws LoadPublicKeyException {

        try {

            final SubjectPublicKeyInfo info = (SubjectPublicKeyInfo) getPublicKeyPEMParser(ctx).readObject();

            return RSAPublicKey.getInstance(info.parsePublicKey());

        } catch (Exception e) {

            throw new LoadPublicKeyException();
        }
    }

    static void deletePublicKeyPemFile(final Context context) {

        FilesUtils.deleteFile(context, "rkl", Files.Name.KEY_FILE_PUBLIC);
    }

    /**
     * The file is written before the hash is stored, so if the write throws an IOException, the
     * previously stored hash is left unchanged.
     */
    static void saveTerminalCertificate(final Context context, final String cert) throws TerminalCertificateSaveException {

        try {

            RKLFilesUtils.saveCertificate(context, cert, Files.Name.CERT_FILE_TERM);

            HashSum.Preferences.save(context, HashSum.Key.TERM_CERT, HashSum.calculate(cert));

        } catch (IOException e) {

            e.printStackTrace();

            throw new TerminalCertificateSaveException();
        }
    }

    static void saveRootCertificate(final Context context, final String cert) throws RootCertificateSaveException {

        try {

            RKLFilesUtils.saveCertificate(context, cert, Files.Name.CERT_FILE_ROOT);

            HashSum.Preferences.save(context, HashSum.Key.ROOT_CERT, HashSum.calculate(cert));

        } catch (IOException e) {

            e.printStackTrace();

            throw new RootCertificateSaveException();
        }
    }

    static void saveCADCertificate(final Context context, final String cert) throws CADCertificateSaveException {

        try {

            RKLFilesUtils.saveCertificate(context, cert, Files.Name.CERT_FILE_CAD);

            HashSum.Preferences.save(context, HashSum.Key.CAD_CERT, HashSum.calculate(cert));

        } catch (IOException e) {

            e.printStackTrace();

            throw new CADCertificateSaveException();
        }
    }

    /**
     * Unlike the terminal, root and CAD saves, no HashSum is recorded here, and getKDMCertificate
     * performs no hash comparison.
     */
    static void saveKDMCertificate(final Context context, final String cert) throws KDMCertificateSaveException {

        try {

            RKLFilesUtils.saveCertificate(context, cert, Files.Name.CERT_FILE_KDM);

        } catch (IOException e) {

            e.printStackTrace();

            throw new KDMCertificateSaveException();
        }
    }

    /**
     * A missing file fails fast without decoding, and any later decode error is reported as the
     * same not-exists exception. A hash mismatch does not stop the method: it calls
     * ByteWriter.writeByte(8, 8) and still returns the certificate.
     */
    public static Certificate getTerminalCertificate(final Context context) throws TerminalCertificateNotExistsException {

        if (!RKLFilesUtils.hasCertificate(context, Files.Name.CERT_FILE_TERM)) {

            throw new TerminalCertificateNotExistsException();
        }

        try {

            final Certificate certificate = RKLFilesUtils.getCertificate(context, Files.Name.CERT_FILE_TERM);

            final String termCertToPem = BaseRKLUtils.getPemFromCertificate(certificate);

            // The compared text is the PEM re-encoded from the parsed certificate, not the raw
            // file bytes or the exact string originally saved.
            if (!HashSum.compare(context, HashSum.Key.TERM_CERT, termCertToPem)) {

                new ByteWriter().writeByte(8, (byte) 8);
            }

            return certificate;

        } catch (Exception e) {

            e.printStackTrace();

            throw new TerminalCertificateNotExistsException();
        }
    }

    public static Certificate getRootCertificate(final Context context) throws RootCertificateNotExistsException {

        if (!RKLFilesUtils.hasCertificate(context, Files.Name.CERT_FILE_ROOT)) {

            throw new RootCertificateNotExistsException();
        }

        try {

            final Certificate certificate = RKLFilesUtils.getCertificate(context, Files.Name.CERT_FILE_ROOT);
            final String rootCertToPem = BaseRKLUtils.getPemFromCertificate(certificate);

            if (!HashSum.compare(context, HashSum.Key.ROOT_CERT, rootCertToPem)) {

                new ByteWriter().writeByte(8, (byte) 8);
            }

            // The returned object comes from a second read and decode of the file, separate from
            // the one whose hash was compared.
            return RKLFilesUtils.getCertificate(context, Files.Name.CERT_FILE_ROOT);

        } catch (Exception e) {

            e.printStackTrace();

            throw new RootCertificateNotExistsException();
        }
    }

    public static Certificate getCADCertificate(final Context context) throws CADCertificateNotExistsException {

        if (!RKLFilesUtils.hasCertificate(context, Files.Name.CERT_FILE_CAD)) {

            throw new CADCertificateNotExistsException();
        }

        try {

            final Certificate certificate = RKLFilesUtils.getCertificate(context, Files.Name.CERT_FILE_CAD);

            final String cadCertToPem = BaseRKLUtils.getPemFromCertificate(certificate);

            if (!HashSum.compare(context, HashSum.Key.CAD_CERT, cadCertToPem)) {

                new ByteWriter().writeByte(8, (byte) 8);
            }

            return certificate;

        } catch (Exception e) {

            e.printStackTrace();

            throw new CADCertificateNotExistsException();
        }
    }

    /**
     * No HashSum check is made, so this only confirms existence and that getCertificate can decode
     * the file.
     */
    static Certificate getKDMCertificate(final Context context) throws KDMCertificateNotExistsException {

        if (!RKLFilesUtils.hasCertificate(context, Files.Name.CERT_FILE_KDM)) {

            throw new KDMCertificateNotExistsException();
        }

        try {

            return RKLFilesUtils.getCertificate(context, Files.Name.CERT_FILE_KDM);

        } catch (Exception e) {

            e.printStackTrace();

            throw new KDMCertificateNotExistsException();
        }
    }

    /**
     * The certificate name chooses the decoding path. Device and generic names read hex lines that
     * are each decrypted separately, and all other names decrypt the whole file as one stream.
     * Both paths end in a PEM reader that BaseRKLUtils parses.
     */
    static Certificate getCertificate(final Context context, Files.Name certName) throws CertificateException, NoSuchProviderException, IOException {

        StringReader certReader;

        if (AssetsUtils.isGenericCert(certName) ||

                AssetsUtils.isDeviceCert(certName)) {

            // these certificates are stored line by line as hex-encoded encrypted chunks
            final BufferedReader br = new BufferedReader(new FileReader(FilesUtils.getFile(context, "rkl", certName)));

            // A one-element array so the anonymous callback can update it. It starts non-null so
            // cancelled() reports false until a readLine returns null at the end of the file.
            final String[] line = {""};

            final StringBuilder decr = new StringBuilder();

            try {

                KeyStoreEncrypter.getInstance().decrypt(new BaseKeystoreEncrypter.DataCallback() {
                    @Override
                    public byte[] dataForPrepare() throws IOException {

                        line[0] = br.readLine();

                        // Each stored line is the hex form of one encrypted chunk, as written by
                        // saveCertificate; a null return signals that no lines remain.
                        return line[0] != null ? ByteUtils.hexStringToByteArray(line[0]) : null;
                    }

                    @Override
                    public boolean cancelled() {

                        return line[0] == null;
                    }

                    @Override
                    public void preparedData(byte[] resedData) {

                        // Each decrypted chunk becomes one trimmed PEM text line, so the lines
                        // split apart at save time are joined again with '\n'.
                        decr.append(new String(resedData).trim()).append('\n');
                    }
                });

            } catch (Exception e) {

                // A decryption failure is not thrown. The writeByte code differs by kind (8 for
                // device, 32 for generic), and whatever text was decrypted before the failure is
                // still handed to the parser.
                if (AssetsUtils.isDeviceCert(certName)) {

                    new ByteWriter().writeByte(8, (byte) 8);
                }

                if (AssetsUtils.isGenericCert(certName)) {

                    new ByteWriter().writeByte(8, (byte) 32);
                }
            }

            certReader = new StringReader(decr.toString());

        } else {

            // If decryption fails, the exception is only printed and this empty array is parsed
            // instead, so the failure surfaces later from the PEM parsing.
            byte[] message = new byte[0];

            final File certFile = FilesUtils.getFile(context, "rkl", certName);

            if (certFile == null) {

                throw new FileNotFoundException();
            }

            try {

                message = RKLFilesUtils.readAndDecryptCertificate(context, certFile);

            } catch (Exception e) {

                e.printStackTrace();
            }

            certReader = new StringReader(new String(message));
        }

        return BaseRKLUtils.getCertificateFromPemReader(certReader);
    }

    /**
     * The certificate type chooses the on-disk format that getCertificate expects for it. Any
     * existing file at that path is replaced, because FileOutputStream truncates it.
     */
    public static void saveCertificate(final Context context, final String cert, final Files.Name certType) throws IOException {

        final File certFile = new File(FilesUtils.getRklDir(context), certType.fileName());

        if (AssetsUtils.isDeviceCert(certType)) {

            OutputStream cos = null;
            try {

                cos = new FileOutputStream(certFile);

                // Splitting drops trailing empty strings, so "A\nB\n" gives two entries, "A" and
                // "B", and produces two hex lines in the file.
                String[] allCert = cert.split("\n");

                for (String s : allCert) {
                    // A line that fails to encrypt stops the save with an IOException.
                    try {

                        // Each PEM line is encrypted on its own and written as one hex line; this
                        // line boundary is what lets the reader in getCertificate decrypt chunk by
                        // chunk.
                        var encrypt = KeyStoreEncrypter.getInstance().encrypt(s.getBytes());
                        var hexEncr = ByteUtils.bytesToHexString(encrypt).getBytes();
                        cos.write(hexEncr);
                        cos.write('\n');

                    } catch (Exception e) {

                        e.printStackTrace();

                        throw new IOException(e);
                    }
                }
            } finally {

                // In this branch a close failure is only printed, whereas the single-stream branch
                // below rethrows it.
                if (cos != null) {

                    try {

                        cos.close();

                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }

        } else {

            CipherOutputStream cos = null;

            try {

                // Non-device certificates are one cipher stream over the whole text. Errors are
                // printed and reported to callers as IOException.
                cos = new CipherOutputStream(new FileOutputStream(certFile), KeyStoreEncrypter.getInstance().encryptCipher());

                cos.write(cert.getBytes());

            } catch (Exception e) {

                e.printStackTrace();

                throw new IOException(e);

            } finally {

                // The cipher stream completes the encrypted data when it is closed, so a close
                // failure is rethrown to the caller as the save's IOException.
                if (cos != null) {

                    try {

                        cos.close();

                    } catch (IOException e) {

                        e.printStackTrace();

                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Only the file is removed; the HashSum entry stored when the certificate was saved is not
     * touched here.
     */
    static void deleteTerminalCertificate(final Context context) {

        FilesUtils.deleteFile(context, "rkl", Files.Name.CERT_FILE_TERM);
    }

    static void deleteRootCertificate(final Context context) {

        FilesUtils.deleteFile(context, "rkl", Files.Name.CERT_FILE_ROOT);
    }

    static void deleteCADCertificate(final Context context) {

        FilesUtils.deleteFile(context, "rkl", Files.Name.CERT_FILE_CAD);
    }

    /**
     * Same sequence as getRootCertificate, but it reads the generic file, checks against
     * ROOT_GENERIC_CERT, and on a mismatch calls writeByte(8, 32), the same code used for generic
     * decryption failures.
     */
    public static Certificate getRootGenericCertificate(final Context context) throws RootCertificateNotExistsException {

        if (!RKLFilesUtils.hasCertificate(context, Files.Name.GENERIC_CERT_FILE_ROOT)) {

            throw new RootCertificateNotExistsException();
        }

        try {

            final Certificate certificate = RKLFilesUtils.getCertificate(context, Files.Name.GENERIC_CERT_FILE_ROOT);

            final String rootCertToPem = BaseRKLUtils.getPemFromCertificate(certificate);

            if (!HashSum.compare(context, HashSum.Key.ROOT_GENERIC_CERT, rootCertToPem)) {

                new ByteWriter().writeByte(8, (byte) 32);
            }

            return certificate;

        } catch (Exception e) {

            e.printStackTrace();

            throw new RootCertificateNotExistsException();
        }
    }

    /**
     * Generic CAD counterpart of getCADCertificate: it checks against CAD_GENERIC_CERT and calls
     * writeByte(8, 32) on a mismatch.
     */
    public static Certificate getCADGenericCertificate(final Context context) throws CADCertificateNotExistsException {

        if (!RKLFilesUtils.hasCertificate(context, Files.Name.GENERIC_CERT_FILE_CAD)) {

            throw new CADCertificateNotExistsException();
        }

        try {

            final Certificate certificate = RKLFilesUtils.getCertificate(context, Files.Name.GENERIC_CERT_FILE_CAD);

            final String cadCertToPem = BaseRKLUtils.getPemFromCertificate(certificate);

            if (!HashSum.compare(context, HashSum.Key.CAD_GENERIC_CERT, cadCertToPem)) {

                new ByteWriter().writeByte(8, (byte) 32);
            }

            return certificate;

        } catch (Exception e) {

            e.printStackTrace();

            throw new CADCertificateNotExistsException();
        }
    }

    /**
     * Generic terminal counterpart of getTerminalCertificate: it checks against TERM_GENERIC_CERT
     * and calls writeByte(8, 32) on a mismatch.
     */
    public static Certificate getTerminalGenericCertificate(final Context context) throws TerminalCertificateNotExistsException {

        if (!RKLFilesUtils.hasCertificate(context, Files.Name.GENERIC_CERT_FILE_TERM)) {

            throw new TerminalCertificateNotExistsException();
        }

        try {

            final Certificate certificate = RKLFilesUtils.getCertificate(context, Files.Name.GENERIC_CERT_FILE_TERM);

            final String termCertToPem = BaseRKLUtils.getPemFromCertificate(certificate);

            if (!HashSum.compare(context, HashSum.Key.TERM_GENERIC_CERT, termCertToPem)) {

                new ByteWriter().writeByte(8, (byte) 32);
            }

            return certificate;
        } catch (Exception e) {

            e.printStackTrace();

            throw new TerminalCertificateNotExistsException();
        }
    }

    /**
     * Decrypts the stored key body and wraps it again as a "PUBLIC KEY" PEM so that PEMParser can
     * return a SubjectPublicKeyInfo. Every error, including decrypted content larger than the 64
     * KiB buffer, becomes LoadPublicKeyException.
     */
    static PEMParser getPublicKeyPEMParser(final Context context) throws LoadPublicKeyException {

        File file = FilesUtils.getFile(context, "rkl", Files.Name.KEY_FILE_PUBLIC);

        CipherInputStream cis = null;

        try {

            cis = new CipherInputStream(new FileInputStream(file), KeyStoreEncrypter.getInstance().decryptCipher());

            byte[] buffer = new byte[64 * 1024];

            int read = 0;

            int size = 0;

            ByteBuffer byteBuffer = ByteBuffer.allocate(64 * 1024);

            while ((read = cis.read(buffer)) != -1) {

                // A full read copies the whole scratch buffer, and a partial read copies only the
                // bytes read, so the accumulated bytes stay contiguous.
                if (buffer.length == read) {

                    byteBuffer.put(buffer);

                } else {

                    byteBuffer.put(buffer, 0, read);
                }

                size += read;
            }

            // Copies only the first size bytes into an array of exactly that size, so a 294-byte
            // key yields a 294-byte PEM body with no trailing zeros from the 64 KiB buffer.
            byte[] outputArray = ByteBuffer.allocate(size).put(byteBuffer.array(), 0, size).array();

            PemObject pem = new PemObject("PUBLIC KEY", outputArray);

            StringWriter writer = new StringWriter();

            PemWriter pemWriter = new PemWriter(writer);

            pemWriter.writeObject(pem);

            pemWriter.flush();

            PEMParser pemParser = new PEMParser(new StringReader(writer.toString()));

            return pemParser;

        } catch (Exception e) {

            throw new LoadPublicKeyException();

        } finally {

            // This runs after the return value is computed; a failing close replaces even a
            // successful result with LoadPublicKeyException.
            if (cis != null) {

                try {
                    cis.close();
                } catch (IOException e) {
                    throw new LoadPublicKeyException();
                }
            }
        }
    }

    /**
     * Used by every typed getter before decoding, so a missing file is reported as not-exists
     * without trying to decrypt it.
     */
    private static boolean hasCertificate(final Context context, Files.Name certFileName) {

        return FilesUtils.getFile(context, "rkl", certFileName) != null;
    }

    /**
     * Decrypts the whole file through the cipher stream, collecting chunks into a 64 KiB
     * ByteBuffer, and returns that buffer's backing array. Exceptions propagate to getCertificate
     * after the stream is closed in finally.
     */
    private static byte[] readAndDecryptCertificate(final Context context, final File certFile) throws Exception {

        CipherInputStream cis = null;

        try {

            cis = new CipherInputStream(new FileInputStream(certFile), KeyStoreEncrypter.getInstance().decryptCipher());

            byte[] buffer = new byte[64 * 1024];

            int read = 0;

            ByteBuffer byteBuffer = ByteBuffer.allocate(64 * 1024);

            while ((read = cis.read(buffer)) != -1) {

                if (buffer.length == read) {

                    byteBuffer.put(buffer);

                } else {

                    byteBuffer.put(buffer, 0, read);
                }
            }

            return byteBuffer.array();

        } finally {

            if (cis != null) {

                cis.close();
            }
        }
    }
}
