/*
 * Generates, stores and uses an RSA key pair for remote key loading. A 2048-bit pair is created in
 * memory. The public key is stored as PEM through RKLFilesUtils. The private key is PEM-encoded as
 * PKCS#8, encrypted by the terminal's crypto device under a symmetric key and saved as hex text.
 * Loading reverses these steps, and the recovered RSA key then drives PKCS#1 encryption and
 * decryption, SHA-1 signing and CSR creation. AbstractLogic.isTap2Phone() chooses between two file
 * layouts, so a key must be loaded under the same mode that saved it.
 */
package com.sdk.common.rkl;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.BaseTap2PhoneCryptoDevice;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.EncryptException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.common.Files;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.common.NativeBridge;
import com.sdk.common.AbstractLogic;
import com.torrovik.asap.utils.RandomGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcContentSignerBuilder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Implements the crypto device's remote key loading contract with BouncyCastle lightweight
 * primitives; it keeps no fields, so every call reads the key files again through the Context it
 * is given.
 */
public class BCRemoteKeyLoading implements BaseCryptoDevice.RemoteKeyLoading {

    @Override
    public boolean hasPrivateKey(Context context) {
        // Only checks that the private key file exists; it does not decrypt it, so a true result
        // does not guarantee that a later getSavedPrivateKey call succeeds.
        return FilesUtils.getFile(context, "", Files.Name.KEY_FILE_PRIVATE) != null;
    }

    @Override
    public void generateKeyPair(Context context) throws GenerateKeyPairException, SavePublicKeyException, SavePrivateKeyException {
        // The pair exists only in memory until both saves below finish; the public key is written
        // in clear, while the private key goes through symmetric encryption.
        PEMKeyPair keyPair = generateClearKeyPair();

        PemObject publicKeyPem;
        try {
            // getEncoded yields the DER SubjectPublicKeyInfo, which the "PUBLIC KEY" PEM label
            // wraps unchanged.
            publicKeyPem = new PemObject("PUBLIC KEY", keyPair.getPublicKeyInfo().getEncoded());
        } catch (IOException e) {
            throw new SavePublicKeyException();
        }
        RKLFilesUtils.savePublicKey(context, publicKeyPem);

        saveEncryptedPrivateKeyPem(context, keyPair.getPrivateKeyInfo());
    }

    @Override
    public PEMKeyPair getSavedKeyPair(Context context) throws LoadPublicKeyException, LoadPrivateKeyException {
        // Rebuilds the pair from disk, decrypting the private key file on each call.
        return getPEMKeyPair(context);
    }

    @Override
    public PEMKeyPair generateClearKeyPair() throws GenerateKeyPairException {
        try {
            RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
            // Public exponent 0x10001 is 65537; the key is 2048 bits, and 80 is the certainty used
            // for the prime tests during generation.
            generator.init(new RSAKeyGenerationParameters(new BigInteger("10001", 16), new SecureRandom(), 2048, 80));

            AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
            RSAKeyParameters publicKey = (RSAKeyParameters) keyPair.getPublic();
            // The generator yields CRT private parameters, so the cast holds;
            // PrivateKeyInfoFactory then produces a PKCS#8 structure that includes the CRT values.
            RSAPrivateCrtKeyParameters privateKey = (RSAPrivateCrtKeyParameters) keyPair.getPrivate();

            SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicKey);
            PrivateKeyInfo privateKeyInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(privateKey);

            return new PEMKeyPair(subjectPublicKeyInfo, privateKeyInfo);
        } catch (Exception e) {
            throw new GenerateKeyPairException();
        }
    }

    @Override
    public String generateCSR(Context context) throws CSRGenerationException, LoadPublicKeyException, LoadPrivateKeyException {
        // Loads and decrypts the stored pair first, so the load exceptions can come before any CSR
        // work begins.
        return generateCSR(getPEMKeyPair(context));
    }

    @Override
    public String generateCSR(PEMKeyPair keyPair) throws CSRGenerationException {
        PrivateKeyInfo pk = keyPair.getPrivateKeyInfo();
        SubjectPublicKeyInfo pubKey = keyPair.getPublicKeyInfo();

        PKCS10CertificationRequestBuilder p10Builder
                = new PKCS10CertificationRequestBuilder(new X500Name(String.format("CN=%1$s, OU=SAMPLEDEPT, O=SAMPLECORP, C=RU", AbstractTerminal.getInstance().getSN())), pubKey);
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("");
        // The digest algorithm is derived from the chosen signature algorithm, so the two
        // identifiers always stay consistent.
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

        BcContentSignerBuilder signer = new BcRSAContentSignerBuilder(sigAlgId, digAlgId);
        ContentSigner csrSigner;
        try {
            RSAPrivateKey tmp = RSAPrivateKey.getInstance(pk.parsePrivateKey());
            // Only the modulus and private exponent are passed to the signer, so signing uses
            // plain modular exponentiation rather than the CRT values.
            RSAKeyParameters key = new RSAKeyParameters(true, tmp.getModulus(), tmp.getPrivateExponent());
            csrSigner = signer.build(key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CSRGenerationException();
        }

        // The request is signed with the private key, which proves possession of the key matching
        // pubKey.
        PKCS10CertificationRequest csr = p10Builder.build(csrSigner);

        PemObject pemObject;
        try {
            pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
        } catch (IOException e) {
            e.printStackTrace();
            throw new CSRGenerationException();
        }
        StringWriter stringWriter = new StringWriter();
        // The PEM text builds up in stringWriter; closing pemWriter in the finally block flushes
        // it before the string is read.
        PemWriter pemWriter = new PemWriter(stringWriter);
        try {
            pemWriter.writeObject(pemObject);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CSRGenerationException();
        } finally {
            try {
                pemWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                stringWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty result, for example from a flush that never reached the StringWriter, is
        // reported as a failure instead of returning a blank CSR.
        if (stringWriter.toString().isEmpty())
            throw new CSRGenerationException();

        return stringWriter.toString();
    }

    @Override
    public void deletePrivateKey(Context context) {
        // Removes only the encrypted private key file; the public key file and the symmetric key
        // held by the crypto device are left in place.
        FilesUtils.deleteFile(context, "", Files.Name.KEY_FILE_PRIVATE);
    }

    @Override
    public byte[] decrypt(Context context, byte[] bytes) throws LoadPrivateKeyException, DecryptException {
        // Loading the key runs the full decrypt-and-parse path, so each decrypt call reads the
        // file and calls the crypto device again.
        RSAPrivateKey privateKey = getSavedPrivateKey(context);

        PKCS1Encoding pkcs1Encoding = new PKCS1Encoding(new RSAEngine());
        // Decryption with a private key expects PKCS#1 v1.5 type 2 padding. The input must be a
        // single RSA block, for example 256 bytes for a 2048-bit key.
        pkcs1Encoding.init(false, new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent()));

        byte[] result;
        try {
            result = pkcs1Encoding.processBlock(bytes, 0, bytes.length);
        } catch (InvalidCipherTextException e) {
            throw new DecryptException();
        }

        return result;
    }

    @Override
    public byte[] encrypt(Context context, byte[] bytes) throws LoadPrivateKeyException, EncryptException {
        RSAPrivateKey privateKey = getSavedPrivateKey(context);
        // Uses the stored private key, so the padding is PKCS#1 block type 1 and anyone holding
        // the public key can reverse the result.
        return encrypt(context, bytes, privateKey);
    }

    @Override
    public byte[] encrypt(Context context, byte[] data, ASN1Object asn1Object) throws EncryptException {
        PKCS1Encoding pkcs1Encoding = new PKCS1Encoding(new RSAEngine());

        RSAKeyParameters keyParameters;
        // The argument must be an RSAPrivateKey or an RSAPublicKey; any other ASN1Object fails the
        // cast below with a ClassCastException.
        if (asn1Object instanceof RSAPrivateKey) {
            RSAPrivateKey key = (RSAPrivateKey) asn1Object;
            keyParameters = new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent());
        } else {
            RSAPublicKey key = (RSAPublicKey) asn1Object;
            keyParameters = new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
        }

        // With a 2048-bit key, PKCS#1 v1.5 padding leaves at most 256 - 11 = 245 bytes of input
        // per call, since processBlock handles one block only.
        pkcs1Encoding.init(true, keyParameters);
        byte[] result;
        try {
            result = pkcs1Encoding.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new EncryptException();
        }
        return result;
    }

    @Override
    public byte[] sign(Context context, byte[] bytes) throws LoadPrivateKeyException, EncryptException {
        RSAPrivateKey privateKey = getSavedPrivateKey(context);

        // RSADigestSigner hashes the data with SHA-1, wraps the hash in a DigestInfo and pads it
        // with PKCS#1 v1.5; a failure is reported as EncryptException, not as a signing error.
        RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
        try {
            signer.init(true, new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent()));
            signer.update(bytes, 0, bytes.length);
            return signer.generateSignature();
        } catch (Exception e) {
            throw new EncryptException();
        }
    }

    @Override
    public RSAPrivateKey getPrivateKey(Context context) throws LoadPrivateKeyException {
        // The key is read and decrypted from disk on each call, so the caller gets a fresh
        // RSAPrivateKey every time.
        return getSavedPrivateKey(context);
    }

    @Override
    public void saveKeyPair(Context context, PEMKeyPair keyPair) throws SavePublicKeyException, SavePrivateKeyException {
        // Same two-step save as generateKeyPair: the clear public PEM is written first, then the
        // private key is encrypted and written.
        PemObject publicKeyPem;
        try {
            publicKeyPem = new PemObject("PUBLIC KEY", keyPair.getPublicKeyInfo().getEncoded());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SavePublicKeyException();
        }
        RKLFilesUtils.savePublicKey(context, publicKeyPem);

        saveEncryptedPrivateKeyPem(context, keyPair.getPrivateKeyInfo());
    }

    /**
     * Reads the encrypted private key file, decrypts it with the crypto device's symmetric key,
     * then extracts the inner RSAPrivateKey from the PKCS#8 PEM. Every failure, including a
     * missing file, ends in LoadPrivateKeyException.
     */
    private RSAPrivateKey getSavedPrivateKey(Context context) throws LoadPrivateKeyException {
        FileReader fileReader = FilesUtils.getFileReader(context, "", Files.Name.KEY_FILE_PRIVATE);
        if (fileReader == null) {
            throw new LoadPrivateKeyException();
        }
        final BufferedReader bufferedReader = new BufferedReader(fileReader);
        // One-element arrays let the anonymous callback below assign values that stay visible
        // after it returns.
        final byte[] decryptedPrivateKeyBytes[] = {null};
        try {
            if (AbstractLogic.isTap2Phone()) {
                try {

                    final String line[] = {""};
                    final int length[] = {0};
                    BaseTap2PhoneCryptoDevice cryptoDevice = (BaseTap2PhoneCryptoDevice) AbstractTerminal.getInstance().getCryptoDevice();

                    // The device pulls input through dataForPrepare and pushes each decrypted
                    // piece to preparedData until cancelled reports true. This matches the write
                    // layout of one hex line per encrypted chunk.
                    cryptoDevice.decryptDataBySymmetricKey(new BaseKeystoreEncrypter.DataCallback() {
                        @Override
                        public byte[] dataForPrepare() throws IOException {
                            // A null line marks the end of the file; cancelled reads the same slot
                            // to stop the loop.
                            line[0] = bufferedReader.readLine();
                            return line[0] != null ? ByteUtils.hexStringToByteArray(line[0]) : null;
                        }

                        @Override
                        public boolean cancelled() {
                            return line[0] == null;
                        }

                        @Override
                        public void preparedData(byte[] bytes) {
                            // Each piece grows the buffer by its length plus a newline. For pieces
                            // of 64 and 10 bytes, the first call gives length 65 with '\n' at
                            // index 64, and the second copies those 65 bytes, adds 10 more and
                            // puts '\n' at index 75.
                            length[0] += bytes.length + 1;
                            byte[] result = new byte[length[0]];

                            if (decryptedPrivateKeyBytes[0] != null)
                                System.arraycopy(decryptedPrivateKeyBytes[0], 0, result, 0, decryptedPrivateKeyBytes[0].length);

                            System.arraycopy(bytes, 0, result, decryptedPrivateKeyBytes[0] == null ? 0 : decryptedPrivateKeyBytes[0].length, bytes.length);
                            System.arraycopy("\n".getBytes(), 0, result, result.length - 1, 1);
                            decryptedPrivateKeyBytes[0] = new byte[length[0]];
                            System.arraycopy(result, 0, decryptedPrivateKeyBytes[0], 0, length[0]);
                        }
                    });
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The non-Tap2Phone file is one hex string. Reading joins all lines without
                // separators, then decrypts the whole buffer in one call.
                StringBuilder encryptedPrivateKeyBytes = new StringBuilder();
                try {
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        encryptedPrivateKeyBytes.append(line);
                        line = bufferedReader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new LoadPrivateKeyException();
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                byte[] decrypted = ByteUtils.hexStringToByteArray(encryptedPrivateKeyBytes.toString());
                decryptedPrivateKeyBytes[0] = AbstractTerminal.getInstance().getCryptoDevice().decryptDataBySymmetricKey(decrypted);
            }
        } catch (CryptoDeviceException e) {
            e.printStackTrace();
        }
        if (decryptedPrivateKeyBytes[0] == null) {
            throw new LoadPrivateKeyException();
        }

        String privateKeyStr = new String(decryptedPrivateKeyBytes[0]);
        StringReader stringReader = new StringReader(privateKeyStr);
        PEMParser pemParser = new PEMParser(stringReader);

        try {
            // The PEM content is the DER PrivateKeyInfo. Its top-level sequence holds the version,
            // the algorithm identifier and an octet string that holds the RSAPrivateKey.
            try (ASN1InputStream asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(pemParser.readPemObject().getContent()))) {
                ASN1Sequence seq = (ASN1Sequence) asn1InputStream.readObject();

                // the RSA key itself is wrapped in the first octet string of the PKCS#8 structure
                for (int i = 0; i < seq.size(); i++) {
                    ASN1Encodable asn1Encodable = seq.getObjectAt(i);
                    if (asn1Encodable instanceof DEROctetString) {
                        DEROctetString privateKeyOctetString = (DEROctetString) asn1Encodable;
                        try (ASN1InputStream asn1InputStream1 = new ASN1InputStream(privateKeyOctetString.getOctets())) {
                            // Returns from inside both try-with-resources blocks, so the streams
                            // are closed before the key reaches the caller.
                            return RSAPrivateKey.getInstance((ASN1Sequence) asn1InputStream1.readObject());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also reached when the sequence contains no octet string.
        throw new LoadPrivateKeyException();
    }

    /**
     * Turns decrypted PEM bytes into a JCA PrivateKey through a PKCS#8 key spec, unlike
     * getSavedPrivateKey, which returns the BouncyCastle ASN.1 structure.
     */
    private PrivateKey generatePrivateKey(byte[] decryptedPrivateKeyBytes) throws LoadPrivateKeyException, InvalidKeySpecException {
        if (decryptedPrivateKeyBytes == null) {
            throw new LoadPrivateKeyException();
        }

        String privateKeyStr = new String(decryptedPrivateKeyBytes);
        StringReader stringReader = new StringReader(privateKeyStr);
        PemReader pemReader = new PemReader(stringReader);
        PemObject pemObject;
        try {
            pemObject = pemReader.readPemObject();
        } catch (IOException e) {
            e.printStackTrace();
            throw new LoadPrivateKeyException();
        } finally {
            try {
                pemReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // readPemObject returns null when no PEM block is present, so a non-PEM input is reported
        // as a load failure.
        if (pemObject == null) {
            throw new LoadPrivateKeyException();
        }

        byte[] privateKeyBytes = pemObject.getContent();
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);

        KeyFactory keyFactory;
        try {
            keyFactory = RKLUtils.isEnableBC() ? KeyFactory.getInstance("RSA", "") : KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            throw new LoadPrivateKeyException();
        }

        // InvalidKeySpecException is passed to the caller instead of being mapped to
        // LoadPrivateKeyException.
        return keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * Encrypts the PKCS#8 private key PEM under a symmetric key that is first stored in the crypto
     * device, and writes it as hex text in the layout that getSavedPrivateKey expects for the
     * current mode.
     */
    private void saveEncryptedPrivateKeyPem(Context context, PrivateKeyInfo privateKey) throws SavePrivateKeyException {
        PemObject keyPem;
        try {
            keyPem = new PemObject("PRIVATE KEY", privateKey.getEncoded());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SavePrivateKeyException();
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream);
        // The chain is PemWriter, then OutputStreamWriter, then the byte buffer; closing keyWriter
        // flushes all PEM text into byteArrayOutputStream, and closing a ByteArrayOutputStream
        // keeps its contents readable.
        PemWriter keyWriter = new PemWriter(outputStreamWriter);
        try {
            keyWriter.writeObject(keyPem);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SavePrivateKeyException();
        } finally {
            try {
                keyWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                byteArrayOutputStream.close();
                outputStreamWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (AbstractLogic.isTap2Phone()) {
                NativeBridge nativeBridge = new NativeBridge();
                byte bytes[] = nativeBridge.readBytes();
                // The symmetric key must be stored before encryption, because the device encrypts
                // with the key it holds; each save installs a new key.
                AbstractTerminal.getInstance().getCryptoDevice().saveSymmetricKey(bytes);
                // wipe the local copy of the symmetric key
                System.arraycopy(new byte[16], 0, bytes, 0, 16);
                byte bytes2[] = byteArrayOutputStream.toByteArray();
                final ArrayList finalSplitted;
                if (ByteUtils.contains(bytes2, "".getBytes())) {
                    finalSplitted = ByteUtils.split(bytes2, "".getBytes());
                } else if (ByteUtils.contains(bytes2, '\n')) {
                    // Splitting on newlines makes each PEM line a separate chunk for the device to
                    // encrypt.
                    finalSplitted = ByteUtils.split(bytes2, '\n');
                } else {
                    // When no separator is found, finalSplitted stays null; the save below is then
                    // skipped and the method returns without writing a file or throwing.
                    finalSplitted = null;
                }

                if (finalSplitted != null && finalSplitted.size() > 0) {
                    final StringBuffer buffer = new StringBuffer();
                    BaseTap2PhoneCryptoDevice cryptoDevice = (BaseTap2PhoneCryptoDevice) AbstractTerminal.getInstance().getCryptoDevice();
                    final int i[] = {0};
                    // The device calls dataForPrepare for each chunk until cancelled is true, and
                    // passes each encrypted chunk to preparedData.
                    cryptoDevice.encryptDataBySymmetricKey(new BaseKeystoreEncrypter.DataCallback() {
                        @Override
                        public byte[] dataForPrepare() throws IOException {
                            final byte bytes[] = (byte[]) finalSplitted.get(i[0]);
                            i[0]++;
                            return bytes;
                        }

                        @Override
                        public boolean cancelled() {
                            // Checked against the index that dataForPrepare has already advanced,
                            // so every chunk is handed over exactly once.
                            return i[0] >= finalSplitted.size();
                        }

                        @Override
                        public void preparedData(byte[] bytes) {
                            // Each encrypted chunk becomes one hex line, which is the
                            // line-per-chunk format that the Tap2Phone read path decodes.
                            buffer.append(ByteUtils.bytesToHexString(bytes));
                            buffer.append('\n');
                        }
                    });
                    if (!savePrivateKey(context, buffer.toString())) {
                        throw new SavePrivateKeyException();
                    }
                }
            } else {
                // Outside Tap2Phone mode, a new random 16-byte symmetric key is generated for each
                // save and kept only inside the crypto device.
                byte bytes[] = RandomGenerator.generateRandom(16);
                AbstractTerminal.getInstance().getCryptoDevice().saveSymmetricKey(bytes);
                // wipe the local copy of the symmetric key
                System.arraycopy(new byte[16], 0, bytes, 0, 16);
                // The whole PEM is encrypted in one call, and its hex form is written as a single
                // line with no newline.
                byte encryptedPrivateKeyRaw[] = AbstractTerminal.getInstance().getCryptoDevice().encryptDataBySymmetricKey(byteArrayOutputStream.toByteArray());
                if (encryptedPrivateKeyRaw == null) {
                    throw new SavePrivateKeyException();
                }
                if (!savePrivateKey(context, ByteUtils.bytesToHexString(encryptedPrivateKeyRaw))) {
                    throw new SavePrivateKeyException();
                }
            }
        } catch (CryptoDeviceException e) {
            e.printStackTrace();
            throw new SavePrivateKeyException();
        }
    }

    private PEMKeyPair getPEMKeyPair(Context context) throws LoadPublicKeyException, LoadPrivateKeyException {
        // The public key comes from its own PEM file; the private key is then decrypted
        // separately, and the two are joined into one PEMKeyPair.
        PEMParser publicKeyParser = RKLFilesUtils.getPublicKeyPEMParser(context);
        SubjectPublicKeyInfo subjectPublicKeyInfo;
        try {
            // A file holding another PEM type, or no PEM object at all, fails this cast with a
            // ClassCastException rather than LoadPublicKeyException.
            subjectPublicKeyInfo = (SubjectPublicKeyInfo) publicKeyParser.readObject();
        } catch (IOException e) {
            throw new LoadPublicKeyException();
        }

        RSAPrivateKey privateKey = getSavedPrivateKey(context);
        PrivateKeyInfo privateKeyInfo = null;
        try {
            // Re-wraps the bare RSAPrivateKey into PKCS#8 using the rsaEncryption identifier with
            // DER NULL parameters, so callers receive the same structure that generateClearKeyPair
            // produces.
            privateKeyInfo = new PrivateKeyInfo(
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    privateKey
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null instead of throwing when the PrivateKeyInfo cannot be built, so callers
        // such as generateCSR must handle a null pair.
        return privateKeyInfo == null ? null : new PEMKeyPair(subjectPublicKeyInfo, privateKeyInfo);
    }

    private boolean savePrivateKey(Context context, String content) {
        // Writes to the same private key file that hasPrivateKey, deletePrivateKey and
        // getSavedPrivateKey use.
        FileWriter fileWriter = FilesUtils.getFileWriter(context, "", Files.Name.KEY_FILE_PRIVATE, false);
        if (fileWriter == null) {
            return false;
        }
        try {
            fileWriter.write(content);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns false, and the callers turn that into
            // SavePrivateKeyException; errors while closing are only logged.
            return false;
        } finally {
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
