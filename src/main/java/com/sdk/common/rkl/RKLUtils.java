package com.sdk.common.rkl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.NativeBridge;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.dexprotector.loader.ByteWriter;
import com.sdk.common.entities.CertificateInfo;
import com.sdk.common.entities.CertificateStatus;
import com.sdk.common.entities.CertificateType;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.CADCertificateSignatureException;
import com.sdk.common.rkl.exception.KDMCertificateNotExistsException;
import com.sdk.common.rkl.exception.KDMCertificateSaveException;
import com.sdk.common.rkl.exception.KDMCertificateSignatureException;
import com.sdk.common.rkl.exception.RootCertificateBlacklistException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateSignatureException;
import com.sdk.common.utils.CertUtils;
import com.torrovik.asap.utils.RandomGenerator;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

/**
 * Класс обёртка для работы с файлами RKL
 */
public class RKLUtils {

    private static final String TAG = RKLUtils.class.getCanonicalName();

    /**
     * SHA-1 fingerprint, as 40 hex characters, that the stored root certificate must match in
     * verifyRootCertificate and checkCertificateFingerprint. Changing it changes which root is
     * accepted.
     */
    private static final String WHITELIST_SHA1 = "9778BDE289549DD6558A3DC90CE069090954D11A";

    /**
     * Функция для получения сертификата цетра регистрации карт из файла
     * <p/>
     *
     * @param context контекст приложения
     * @return сертификат цетра регистрации карт в формате PEM
     * @throws CADCertificateNotExistsException выбрасывается в случае отсутствия сертификата цетра регистрации карт
     */
    public static String getCADCert(Context context) throws CADCertificateNotExistsException {
        // Reads the stored CAD certificate and turns it into PEM text. A missing file surfaces as
        // CADCertificateNotExistsException.
        Certificate certificate = RKLFilesUtils.getCADCertificate(context);
        return BaseRKLUtils.getPemFromCertificate(certificate);
    }


    /**
     * Функция для получения сертификата терминала из файла
     * <p/>
     *
     * @param context контекст приложения
     * @return сертификат терминала в формате PEM
     * @throws TerminalCertificateNotExistsException выбрасывается в случае отсутствия сертификата
     */
    public static String getTerminalCert(Context context) throws TerminalCertificateNotExistsException {
        Certificate terminalCertificate = RKLFilesUtils.getTerminalCertificate(context);
        return BaseRKLUtils.getPemFromCertificate(terminalCertificate);
    }

    /**
     * Функция для получения корневого сертификата из файла
     * <p/>
     *
     * @param context контекст приложения
     * @return корневой сертификат в формате PEM
     * @throws RootCertificateNotExistsException выбрасывается в случае отсутствия сертификата
     */
    public static String getRootCert(Context context) throws RootCertificateNotExistsException {
        Certificate rootCertificate = RKLFilesUtils.getRootCertificate(context);
        return BaseRKLUtils.getPemFromCertificate(rootCertificate);
    }


    /**
     * Returns the stored terminal certificate in Bouncy Castle ASN.1 form, without any signature
     * check.
     */
    public static Certificate getTerminalCertX509(Context context) throws TerminalCertificateNotExistsException {
        return RKLFilesUtils.getTerminalCertificate(context);
    }

    public static Certificate getKKDMCertX509(Context context) throws KDMCertificateNotExistsException {
        return RKLFilesUtils.getKDMCertificate(context);
    }

    public static Certificate getRootCertX509(Context context) throws RootCertificateNotExistsException {
        return RKLFilesUtils.getRootCertificate(context);
    }

    public static Certificate getCADCertX509(Context context) throws CADCertificateNotExistsException {
        return RKLFilesUtils.getCADCertificate(context);
    }

    /**
     * Accepts the stored root certificate only if its fingerprint equals WHITELIST_SHA1. It does
     * not check any signature; checkRootCertificates does that for the next link.
     */
    public static void verifyRootCertificate(Context context) throws RootCertificateNotExistsException, RootCertificateBlacklistException {
        Certificate rootCertificate = RKLFilesUtils.getRootCertificate(context);
        if (!BaseRKLUtils.checkCertificateFingerprint(rootCertificate, WHITELIST_SHA1)) {
            // An integrity token is written before the exception is thrown, so the flag is
            // recorded even if the caller swallows the exception.
            new ByteWriter().writeByte(Token.Bytes.INTEGRITY_CHECK_1, Token.Bits.BREAK_TORROVIK_CERT_CHAIN);
            throw new RootCertificateBlacklistException();
        }
    }


    /**
     * Функция для проверки валидности цепи сертификации.<br>
     * Получаем сертификат цетра регистрации карт<br>
     * А также корневой сертификат, и проверяем подпись цетра регистрации карт корневым сертификатом<br>
     *
     * @param context контекст приложения
     * @throws CADCertificateSignatureException выбрасывается в случае не валидного сертификата цетра регистрации карт
     * @throws RootCertificateNotExistsException выбрасывается в случае отсутствия корневого сертификата
     * @throws CADCertificateNotExistsException  выбрасывается в случае отсутствия сертификата цетра регистрации карт
     */
    public static void checkRootCertificates(Context context) throws RootCertificateNotExistsException, CADCertificateNotExistsException, CADCertificateSignatureException {
        // The root certificate is the parent and the CAD certificate is the child. Either missing
        // file propagates as its own NotExists exception, because both reads happen before the try
        // block.
        Certificate certCADProv = RKLFilesUtils.getRootCertificate(context);
        Certificate CAMCert = RKLFilesUtils.getCADCertificate(context);
        try {
            X509CertificateHolder certChild = new X509CertificateHolder(CAMCert);
            X509CertificateHolder certParent = null;
            certParent = new X509CertificateHolder(certCADProv);

            // Bouncy Castle picks the digest from the child's signature algorithm. The parent's
            // public key is used as RSA only, so a non-RSA parent fails inside the try block.
            boolean verify = certChild.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(certParent));
            if (!verify) {
                new ByteWriter().writeByte(Token.Bytes.INTEGRITY_CHECK_1, Token.Bits.BREAK_TORROVIK_CERT_CHAIN);
                throw new CADCertificateSignatureException();
            }

        } catch (Exception e) {
            // Every failure inside the try becomes CADCertificateSignatureException: a bad
            // encoding, a non-RSA key, or the exception thrown just above. Callers therefore
            // cannot tell a parse error from a bad signature.
            e.printStackTrace();
            throw new CADCertificateSignatureException();
        }
    }


    /**
     * Функция для проверки серфиката цетра регистрации карт.<br>
     * Получаем сертификат цетра регистрации карт и проверяем подпись корневым сертификатом<br>
     *
     * @param context контекст приложения
     * @throws CADCertificateNotExistsException  выбрасывается в случае отсутствия сертификата цетра регистрации карт
     * @throws CADCertificateSignatureException  выбрасывается в случае не валидного сертификата цетра регистрации карт
     */
    public static void checkCADCertificate(Context context) throws CADCertificateSignatureException, CADCertificateNotExistsException {
        // Does the same check as checkRootCertificates, except that a missing root is reported as
        // a signature failure rather than RootCertificateNotExistsException. getCADStatus relies
        // on this narrower set of exceptions.
        Certificate CAMCert = RKLFilesUtils.getCADCertificate(context);
        Certificate certCADProv;
        try {
            certCADProv = RKLFilesUtils.getRootCertificate(context);
        } catch (RootCertificateNotExistsException e) {
            throw new CADCertificateSignatureException();
        }

        try {

            X509CertificateHolder certChild = new X509CertificateHolder(CAMCert);
            X509CertificateHolder certParent = null;
            certParent = new X509CertificateHolder(certCADProv);

            boolean verify = certChild.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(certParent));
            if (!verify) {
                new ByteWriter().writeByte(Token.Bytes.INTEGRITY_CHECK_1, Token.Bits.BREAK_TORROVIK_CERT_CHAIN);
                throw new CADCertificateSignatureException();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new CADCertificateSignatureException();
        }
    }

    /**
     * Функция для проверки серфиката терминала.<br>
     * Получаем сертификат терминала и проверяем подпись сертификатом центра регистрации карт<br>
     *
     * @param context контекст приложения
     * @throws CADCertificateNotExistsException         выбрасывается в случае отсутствия сертификата цетра регистрации карт
     * @throws TerminalCertificateNotExistsException    выбрасывается в случае отсутствия сертификата терминала
     * @throws TerminalCertificateSignatureException выбрасывается в случае не валидного сертификата терминала
     */
    public static void checkTerminalCertificate(Context context) throws TerminalCertificateSignatureException, CADCertificateNotExistsException, TerminalCertificateNotExistsException {
        // The terminal certificate is checked against the CAD certificate, not the root. A full
        // chain check needs checkRootCertificates first, as checkCertificatesAndKeys does.
        Certificate CAMCert = RKLFilesUtils.getTerminalCertificate(context);
        Certificate certCADProv;
        certCADProv = RKLFilesUtils.getCADCertificate(context);
        try {

            X509CertificateHolder certChild = new X509CertificateHolder(CAMCert);
            X509CertificateHolder certParent = null;
            certParent = new X509CertificateHolder(certCADProv);

            boolean verify = certChild.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(certParent));
            if (!verify) {
                new ByteWriter().writeByte(Token.Bytes.INTEGRITY_CHECK_1, Token.Bits.BREAK_TORROVIK_CERT_CHAIN);
                throw new TerminalCertificateSignatureException();
            }


        } catch (Exception e) {
            e.printStackTrace();
            throw new TerminalCertificateSignatureException();
        }
    }

    /**
     * Checks the KDM certificate directly against the root certificate. No integrity token is
     * written on failure, unlike the other chain checks.
     */
    private static void checkKDMCertificate(Context context) throws RootCertificateNotExistsException, KDMCertificateSignatureException, KDMCertificateNotExistsException {
        Certificate CAMCert = RKLFilesUtils.getKDMCertificate(context);
        Certificate certCADProv = RKLFilesUtils.getRootCertificate(context);
        try {

            X509CertificateHolder certChild = new X509CertificateHolder(CAMCert);
            X509CertificateHolder certParent = null;
            certParent = new X509CertificateHolder(certCADProv);

            boolean verify = certChild.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(certParent));
            if (!verify) throw new KDMCertificateSignatureException();

        } catch (Exception e) {
            e.printStackTrace();
            throw new KDMCertificateSignatureException();
        }
    }


    /**
     * Функция для сохранения сертификата терминала в файл <br\>
     * Получаем сертификат цетра регистрации карт и проверяем валидность сертификата терминала<br>
     *
     * @param context              контекст приложения
     * @param terminalCertByteCode сертификат в формате PEM
     * @throws TerminalCertificateSaveException      выбрасывается в случае некорректного сохранения сертификата терминала
     * @throws CADCertificateNotExistsException      выбрасывается в случае отсутствия сертификата цетра регистрации карт
     * @throws TerminalCertificateSignatureException выбрасывается в случае не валидного сертификата терминала
     */
    public static void saveTerminalCertificate(Context context, String terminalCertByteCode) throws TerminalCertificateSaveException,
            CADCertificateNotExistsException, TerminalCertificateSignatureException, TerminalCertificateNotExistsException {
        //Save
        RKLFilesUtils.saveTerminalCertificate(context, terminalCertByteCode);

        //Check
        checkTerminalCertificate(context);
    }


    /**
     * Функция для сохранения корневого сертификата в файл <br\>
     *
     * @param context          контекст приложения
     * @param rootCertByteCode сертификат в формате PEM
     * @throws RootCertificateSaveException      выбрасывается не удается сохранить сертификат
     */
    public static void saveRootCertificate(Context context, String rootCertByteCode) throws RootCertificateSaveException {
        // Stores the root certificate without any check. Call verifyRootCertificate afterwards to
        // apply the fingerprint rule.
        RKLFilesUtils.saveRootCertificate(context, rootCertByteCode);
    }


    /**
     * Функция для сохранения сертификата CAD в файл <br\>
     * Получаем корневой сертификат и проверяем валидность подписи сертификата цетра регистрации карт<br>
     *
     * @param context          контекст приложения
     * @param cadCertByteCode сертификат в формате PEM
     * @throws CADCertificateSaveException      выбрасывается не удается сохранить сертификат
     * @throws RootCertificateNotExistsException        выбрасывается в случае отсутствия корневого сертификата
     * @throws CADCertificateSignatureException выбрасывается в случае не валидного сертификата цетра регистрации карт
     * @throws CADCertificateNotExistsException выбрасывается в случае отсутствия сертификата цетра регистрации карт
     */
    public static void saveCADCertificate(Context context, String cadCertByteCode) throws RootCertificateNotExistsException,
            CADCertificateNotExistsException, CADCertificateSignatureException, CADCertificateSaveException {
        //Save
        RKLFilesUtils.saveCADCertificate(context, cadCertByteCode);
        //Check
        checkRootCertificates(context);
    }


    /**
     * Saves first and verifies second, so an invalid KDM certificate stays on disk after the
     * signature exception is thrown.
     */
    public static void saveKDMCertificate(Context context, String rootCertByteCode) throws KDMCertificateSaveException, KDMCertificateSignatureException, RootCertificateNotExistsException, KDMCertificateNotExistsException {
        //Save
        RKLFilesUtils.saveKDMCertificate(context, rootCertByteCode);

        //Check
        checkKDMCertificate(context);
    }


    /**
     * Функция для проверки корректности пары ключей
     * <p/>
     * На данный момент эта функция проверяет наличие приватного ключа (в защищенной обасти) и наличие публичного ключа (в файле)
     * Далее шифрует рандомные байтики на публичном ключе и дешифрует на приватном. Далее сверяет расшифрованные данные с исходными
     * в случае успеха все ок.
     *
     * @param context контекст приложения
     * @return true - в случае успеха false - при любой отрицательной проверке
     */
    public static boolean checkKeyPair(Context context) {
        // The method returns true only when a private key exists and a round trip through it gives
        // back the same bytes. Any exception leaves both flags false.
        boolean result = false;
        boolean keysEqual = false;

        //checking key pair
        boolean encodedRsaPublicKeyFile = RKLFilesUtils.hasPublicKeyPemFile(context);
        // The secure private key is only looked up when the public key PEM file exists. With no
        // file, the result is always false.
        boolean isRSAKeyExist = false;
        if (encodedRsaPublicKeyFile) {
            isRSAKeyExist = AbstractTerminal.getInstance().getCryptoDevice().getRKL().hasPrivateKey(context);
        }

        try {
            RSAPublicKey rsaPublicKey = RKLFilesUtils.getSavedPublicKey(context);
            byte[] randomBytes = null;
            // In Tap2Phone mode the challenge bytes come from NativeBridge.readBytes; otherwise 16
            // random bytes are used. They must fit PKCS#1 v1.5 padding, which allows up to the
            // modulus length in bytes minus 11.
            if (AbstractLogic.isTap2Phone()){
                randomBytes = new NativeBridge().readBytes();
            } else {
                randomBytes = RandomGenerator.generateRandom(16);
            }

            // This null check comes after the random bytes are produced, so a missing key is
            // caught here and ends in the catch block with false.
            if (rsaPublicKey == null) {
                throw new IncorrectKeyException("Public key is null");
            }
            // The bytes are encrypted with the file's public key using PKCS#1 v1.5 and then
            // decrypted by the crypto device. Matching output proves the two halves belong to one
            // key pair.
            PKCS1Encoding eng = new PKCS1Encoding(new RSAEngine());
            eng.init(true, new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent()));
            byte[] encryptedBytes = eng.processBlock(randomBytes, 0, randomBytes.length);

            byte[] decryptedBytes = AbstractTerminal.getInstance().getCryptoDevice().getRKL().decrypt(context, encryptedBytes);
            // A null result from the device is treated as a mismatch.
            if (decryptedBytes != null) {
                keysEqual = Arrays.equals(randomBytes, decryptedBytes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isRSAKeyExist && keysEqual) {
            result = true;
        }

        return result;
    }


    /**
     * Removes the private key from the crypto device and then the public key file, so checkKeyPair
     * returns false afterwards.
     */
    public static void clearKeyPair(Context context) {
        AbstractTerminal.getInstance().getCryptoDevice().getRKL().deletePrivateKey(context);
        RKLFilesUtils.deletePublicKeyPemFile(context);
    }


    /**
     * Order matters here: root fingerprint, then CAD signed by root, then terminal signed by CAD,
     * then the key-pair round trip. Finally, the terminal certificate's public key must equal the
     * saved key. Any failure returns false.
     */
    public static boolean checkCertificatesAndKeys(Context context) {
        boolean result = false;
        try {
            verifyRootCertificate(context);
            checkRootCertificates(context);
            checkTerminalCertificate(context);

            if (RKLUtils.checkKeyPair(context)) {
                // Получить уже сохраненный ключ и сравниваем с публичным ключом из сертификата терминала

                ASN1BitString publicKeyFromTerminalCert = RKLUtils.getTerminalCertX509(context).getSubjectPublicKeyInfo().getPublicKeyData();
                // The saved public key cannot be null at this point, because checkKeyPair already
                // returned true for it.
                RSAPublicKey pubKeyFromFile = RKLFilesUtils.getSavedPublicKey(context);

                // The certificate's subject public key bit string and the file key's DER encoding
                // are compared as hex. Both are PKCS#1 RSAPublicKey encodings, so equal keys give
                // equal strings.
                String encodedPubKeyFromCert = ByteUtils.bytesToHexString(publicKeyFromTerminalCert.getBytes());
                String encodedPubKey = ByteUtils.bytesToHexString(pubKeyFromFile.getEncoded());

                if (encodedPubKey.equals(encodedPubKeyFromCert)) {
                    result = true;
                } else {
                    Logger.instance().d(TAG, "Public keys is not equals");
                    Logger.instance().d(TAG, "encodedPubKeyFromCert = " + encodedPubKeyFromCert);
                    Logger.instance().d(TAG, "encodedPubKey = " + encodedPubKey);
                }
            }
        } catch (RootCertificateNotExistsException | TerminalCertificateNotExistsException e) {
            // Only a missing root or terminal certificate is reported as not loaded. A missing CAD
            // certificate falls through to the generic handler below.
            String type = "";
            if (e instanceof RootCertificateNotExistsException){
                type = "Root";
            } else {
                type = "Terminal";
            }
            Logger.instance().d(TAG, String.format("%s certificate is not existed. Must be loaded new one", type));
        } catch (Exception e) {
            Logger.instance().d(TAG, "While checking certificates and keys has happened exception: " + Log.getStackTraceString(e));
        }

        return result;
    }


    /**
     * Функция для проверки соответствия CN терминального сертификата CN терминала
     *
     * @param context контекст приложения
     * @return true - в случае успеха false - при любой отрицательной проверке
     */
    public static boolean checkTerminalCertificateCN(Context context) {
        // Passes only when the first CN of the terminal certificate subject equals the terminal
        // serial number from AbstractTerminal.getSN.
        boolean result = false;
        try {
            X509Certificate cert = (X509Certificate) CertUtils.convertFromBouncyToJava(RKLFilesUtils.getTerminalCertificate(context));
            String sn = "";
            if (cert != null) {
                X509CertificateHolder x509CertificateHolder = new JcaX509CertificateHolder(cert);
                org.bouncycastle.asn1.x500.X500Name x500name = x509CertificateHolder.getSubject();
                // Index 0 takes the first CN. A subject with no CN throws
                // ArrayIndexOutOfBoundsException, which the generic catch turns into false.
                RDN cn = x500name.getRDNs(BCStyle.CN)[0];
                sn = IETFUtils.valueToString(cn.getFirst().getValue());
            } else {
                return false;
            }
            if (AbstractTerminal.getInstance().getSN().equals(sn)) {
                result = true;
            } else {
                result = false;
            }
        } catch (TerminalCertificateNotExistsException e) {
            Logger.instance().w(TAG, "Terminal certificate is not exists");
        } catch (Exception e){
            Logger.instance().w(TAG, "While checking terminal certificate has happened exception: " + Log.getStackTraceString(e));
        }
        return result;
    }


    /**
     * Maps the root fingerprint check to an error code. ERROR_OK means the file exists and its
     * fingerprint matches.
     */
    public static ErrorCode getRootStatus(Context context) {
        try {
            verifyRootCertificate(context);
        } catch (RootCertificateNotExistsException | RootCertificateBlacklistException e) {
            return e.getErrorCode();
        }
        return ErrorCode.CommonErrors.ERROR_OK;
    }


    /**
     * checkCADCertificate reports a missing root as a signature error, so only these two exception
     * types can arrive here.
     */
    public static ErrorCode getCADStatus(Context context) {
        try {
            checkCADCertificate(context);
        } catch (CADCertificateSignatureException | CADCertificateNotExistsException e) {
            return e.getErrorCode();
        }
        return ErrorCode.CommonErrors.ERROR_OK;
    }

    /**
     * A missing CAD certificate is reported as RKLErrors.ERROR_VERIFY_CERT, because the terminal
     * certificate cannot be verified without its parent.
     */
    public static ErrorCode getTerminalStatus(Context context) {
        try {
            checkTerminalCertificate(context);
        } catch (TerminalCertificateSignatureException | TerminalCertificateNotExistsException e) {
            return e.getErrorCode();
        } catch (CADCertificateNotExistsException e) {
            return RKLErrors.ERROR_VERIFY_CERT;
        }
        return ErrorCode.CommonErrors.ERROR_OK;
    }


    public static boolean isEnableBC() {
        // True on API level 23 and below.
        return Build.VERSION.SDK_INT <= 23;
    }

    public static void deleteTerminalCertificate(Context context) {
        RKLFilesUtils.deleteTerminalCertificate(context);
    }

    public static void deleteRootCertificate(Context context) {
        RKLFilesUtils.deleteRootCertificate(context);
    }

    public static void deleteCADCertificate(Context context) {
        RKLFilesUtils.deleteCADCertificate(context);
    }

    public static boolean checkCertificateFingerprint(Certificate certificate) {
        return BaseRKLUtils.checkCertificateFingerprint(certificate, WHITELIST_SHA1);
    }

    /**
     * Deletes the root, CAD and terminal certificates and the key pair, in that order. The KDM
     * certificate is not deleted. An exception part way through returns false, and the earlier
     * deletions stay done.
     */
    public static boolean format(Context context){
        try{
            deleteRootCertificate(context);
            deleteCADCertificate(context);
            deleteTerminalCertificate(context);
            clearKeyPair(context);
            return true;
        } catch(Exception e){
        }
        return false;
    }

    /**
     * Any certType other than ROOT, CAD or TERMINAL leaves certificate null and is reported as
     * MISSING.
     */
    public static CertificateInfo createCertificationInfo(CertificateType certType, Context context){
        CertificateInfo certificateInfo = new CertificateInfo();
        certificateInfo.setType(certType);
        Certificate certificate = null;
        try {
            if (certType == CertificateType.ROOT){
                certificate = getRootCertX509(context);
            } else if (certType == CertificateType.CAD){
                certificate = getCADCertX509(context);
            } else if (certType == CertificateType.TERMINAL){
                certificate = getTerminalCertX509(context);
            }
            if (certificate == null){
                certificateInfo.setStatus(CertificateStatus.MISSING);
            } else {
                // Expiration date comes from the certificate's notAfter field. notBefore is not
                // checked.
                certificateInfo.setStatus(getCertificateStatus(certificate));
                certificateInfo.setExpirationDate(certificate.getEndDate().getDate());
            }
        } catch (BaseCodeException e){
            // Any BaseCodeException counts as missing. The name logged falls back to Terminal for
            // every type not matched above.
            certificateInfo.setStatus(CertificateStatus.MISSING);
            String certName;
            if (e instanceof RootCertificateNotExistsException){
                certName = "Root";
            } else if (e instanceof CADCertificateNotExistsException){
                certName = "CAD";
            } else {
                certName = "Terminal";
            }
            Logger.instance().i(TAG, String.format("%s certificate is not existed. Must be loaded new one", certName));
        }
        return certificateInfo;
    }

    private static CertificateStatus getCertificateStatus(Certificate cert){
        // Compares notAfter with the device clock, so a wrong system time changes the result. The
        // exact notAfter millisecond still counts as OK.
        long systemDateMilis = new Date().getTime();
        boolean isExpired = cert.getEndDate().getDate().getTime() < systemDateMilis;
        return isExpired ? CertificateStatus.EXPIRED : CertificateStatus.OK;
    }
}
