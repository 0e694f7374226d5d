/*
 * Encrypts and decrypts app data with 3DES, where the 3DES key is kept hex-encoded in a file under
 * the app's private "conffiles" directory, itself encrypted with an AES-128 ECB key that lives
 * only in AndroidKeyStore. One instance exists per KeyStoreKeyAlias, cached in a static map. The
 * constructor creates the keystore entry and key file on first use, then loads the AES key once.
 * Each operation re-reads the file through getKey, expands the 16-byte key to 24 bytes and builds
 * a fresh BouncyCastle padded DESede cipher. doCrypt keeps the key for 500 ms, and
 * open/write/close share instance fields as a one-file-at-a-time encrypted writer.
 */
package com.sdk.common.rkl;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.BaseTap2PhoneCryptoDevice;
import com.torrovik.common.Files;
import com.torrovik.common.NativeBridge;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.exception.AndroidKeyStoreException;
import com.sdk.common.exception.KeyStoreErrors;
import com.torrovik.asap.utils.RandomGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Each alias gets its own keystore entry and its own key file, so data encrypted through one alias
 * cannot be decrypted through the other.
 */
public class KeyStoreEncrypter implements BaseKeystoreEncrypter {
    //      Класс для шифрования/дешифрования данных при помощи 3des. Ключ 3des хранится в файле
    //      в приватной папке приложения, зашифрованный шифровальщиком ecb-aes128 с ключом,
    //      который хранится в AndroidKeyStore. Ключ 3des получается через getKey()
    private static HashMap<KeyStoreKeyAlias, KeyStoreEncrypter> ourInstance;
    /**
     * Only the constructor fills this map, with the instance's own alias, so it holds at most one
     * entry.
     */
    private HashMap<KeyStoreKeyAlias, KeyStore> keyStores = new HashMap<>();

    private Context context;
    /**
     * Filled once in the constructor; getKey reads the AES key from here instead of querying the
     * keystore each time.
     */
    private HashMap<KeyStoreKeyAlias, SecretKey> masterKeys = new HashMap<>();
    private final KeyStoreKeyAlias alias;
    /**
     * Name of the encrypted 3DES key file for each alias, resolved under the conffiles directory
     * by getFileReader and getFileWriter.
     */
    private final HashMap<KeyStoreKeyAlias, String> paths = new HashMap<KeyStoreKeyAlias, String>(){{
            put(KeyStoreKeyAlias.ASSETS_KEY, "serial_asset_data.txt");
            put(KeyStoreKeyAlias.TOKEN_KEY, "language.txt");
    }};
    /**
     * Bare file names that open() writes unencrypted; the check compares only the last path
     * component.
     */
    private final static ArrayList<String> notEncryptFiles = AbstractTerminal.getNotEncryptFiles(AbstractTerminal.getNoEncFle_t2p());

    /**
     * One-shot timer that wipes tempKey; it is replaced each time doCrypt reloads the key.
     */
    private Timer timer;
    /**
     * Static, so all alias instances share one locker.
     */
    private static DebugTokenLocker debugTokenLocker;

    /**
     * Fallback used by getInstance(String) when the string matches no alias value.
     */
    public static KeyStoreKeyAlias getDefaultKeyStoreKeyAlias()
    {
        return KeyStoreKeyAlias.ASSETS_KEY;
    }

    /**
     * Matches the string against each alias value(), so "KEYSTORE_TOKEN" gives TOKEN_KEY, while an
     * unknown string or null matches nothing and yields the default ASSETS_KEY instance. The
     * lookup and creation run under the class lock.
     */
    public static KeyStoreEncrypter getInstance(String _alias) throws Exception {
        synchronized (KeyStoreEncrypter.class) {
            KeyStoreKeyAlias _keyAlias = null;
            for (KeyStoreKeyAlias keyAlias : KeyStoreKeyAlias.values()){
                if(keyAlias.value().equals(_alias)){
                    _keyAlias = keyAlias;
                    break;
                }
            }
            if(_keyAlias == null) {
                return getInstance();
            }
            return getInstance(_keyAlias);
        }
    }

    public static KeyStoreEncrypter getInstance() throws Exception
    {
        return getInstance(getDefaultKeyStoreKeyAlias());
    }

    /**
     * Creates the cache map and then the instance lazily. If the constructor throws, nothing is
     * cached, so the next call tries again.
     */
    public static KeyStoreEncrypter getInstance(KeyStoreKeyAlias _alias) throws Exception {
        if (ourInstance==null)
            ourInstance = new HashMap<>();

        KeyStoreEncrypter keyStoreEncrypter = ourInstance.get(_alias);
        if(keyStoreEncrypter == null) {
            keyStoreEncrypter = new KeyStoreEncrypter(_alias);
            ourInstance.put(_alias, keyStoreEncrypter);
        }
        return keyStoreEncrypter;
    }

    /**
     * Order matters: the keystore is stored first, because the key-existence check and the key
     * load both read keyStores through the alias field.
     */
    private KeyStoreEncrypter(KeyStoreKeyAlias _alias) throws Exception
    {
        // KeyStore существует только для версий андроид >=Api23
        if (Build.VERSION.SDK_INT < 23)
            throw new AndroidKeyStoreException(KeyStoreErrors.INCORRECT_OS_VERSION);

        // Инициализация KeyStore
        keyStores.put(_alias, createKeyStore());
        // Must be assigned before notContainsKeystoreEncrypterKey, generateKeystoreEncrypterKey
        // and getEncrypterKey run, since all three read this field.
        alias = _alias;
        // Key file paths are built from this context, so it must be set before any key is
        // generated or read.
        if (AbstractTerminal.getInstance().getContext() != null)
            context = AbstractTerminal.getInstance().getContext();


        // проверяем, существует в keyStore ключ шифрования ключа шифрования данных, и если его нет,
        // то создаем новый, а ключ шифрования данных сохраняем в файле в приватной папке приложения
        // с применением шифровальщика ecb-aes128 с ключом из KeyStore
        if (notContainsKeystoreEncrypterKey(keyStores.get(_alias)))
            generateKeystoreEncrypterKey();

        // Загружаем ключ шифровальщика ключа шифрования данных
        masterKeys.put(_alias, getEncrypterKey());
    }

    /**
     * Each call derives a fresh 24-byte key and returns a new cipher, so streams using it hold
     * their own key copy.
     */
    @Override
    public BufferedBlockCipher encryptCipher() throws Exception {
        return createTempCipher(true, getKey());
    }

    @Override
    public BufferedBlockCipher decryptCipher() throws Exception {
        return createTempCipher(false, getKey());
    }

    /**
     * testData is a path whose last component picks the CertType. DEFAULT input is copied into a
     * zero-filled 256-byte buffer. Other types expect hex text, decrypt it by type, and return a
     * 256-byte buffer ending in '\n' and NUL. On any failure the method returns an empty array.
     */
    @Override
    public byte[] decrypt(byte[] dataToDecrypt, byte[] data, byte[] fileLength, byte[] testData, Context context){
        CertType certType = fileToType(new String(testData));

        if (certType == CertType.DEFAULT){
            byte[] defaultData = new byte[256];
            defaultData[dataToDecrypt.length] = 0;
            System.arraycopy(dataToDecrypt, 0, defaultData, 0, dataToDecrypt.length);
            return defaultData;
        }

        else{
            byte[] result0 = new byte[]{};
            byte[] fin;
            byte[] result;

            try {
                AbstractTerminal t = AbstractTerminal.getInstance();
                BaseCryptoDevice cryptoDevice = t.getCryptoDevice();
                // The hex text may be split across lines, so newlines are removed before parsing.
                String array = new String(dataToDecrypt).replace("\n", "");

                if (certType == CertType.PRIVATE_KEY) {
                    byte[] toDe = ByteUtils.hexStringToByteArray(array);

                    // Tap2Phone devices take the overload with the extra true flag; other devices
                    // take only the data.
                    if (cryptoDevice instanceof BaseTap2PhoneCryptoDevice)
                        result0 = ((BaseTap2PhoneCryptoDevice) cryptoDevice).decryptDataBySymmetricKey(toDe, true);
                    else
                        result0 = cryptoDevice.decryptDataBySymmetricKey(toDe);
                }

                else if (certType == CertType.GENERIC_KEY) {


                    byte[] toDe;
                    toDe = ByteUtils.hexStringToByteArray(array);

                    if (cryptoDevice instanceof BaseTap2PhoneCryptoDevice)
                        result0 = ((BaseTap2PhoneCryptoDevice) cryptoDevice).decryptDataBySymmetricKey(toDe, certType.index(), true);
                    else
                        result0 = cryptoDevice.decryptDataBySymmetricKey(toDe);
                }

                else if (certType == CertType.DEVICE_CERTS) {
                    byte[] toDe = ByteUtils.hexStringToByteArray(array);
                    // Device certificates are not sent to the crypto device; they go through this
                    // class's own 3DES decrypt with the file-stored key.
                    result0 = decrypt(toDe);
                }

                // Each char of the decoded string is narrowed to one byte in a fixed 256-byte
                // buffer, and the unused tail stays zero.
                String result1 = new String(result0);
                result = new byte[256];
                for(int i = 0; i < result1.length(); i++)
                    result[i] = (byte) result1.toCharArray()[i];

                // An empty result0 leaves the buffer all zero, so it returns here as 256 zero
                // bytes with no terminator added.
                if (result[0] == 0 && result[1] == 0 && result[2] == 0)
                    return result;

                // For example, "ABC" becomes 41 42 43 0A 00 followed by zeros.
                result[result1.length()] = 0x0A;
                result[result1.length() + 1] = 0x00;
                fin = result;
            } catch (Exception e) {
                // The byte written through NativeBridge at 8 depends on which CertType failed;
                // afterwards an empty array is returned.
                if (certType == CertType.GENERIC_KEY)
                    new NativeBridge().writeByte(8, (byte)0x20);

                else if (certType == CertType.PRIVATE_KEY)
                    new NativeBridge().writeByte(8, (byte)0x08);

                else
                    new NativeBridge().writeByte(8, (byte)8);

                e.printStackTrace();
                fin = new byte[]{};
            }
            return fin;
        }
    }

    /**
     * Goes through doCrypt, so repeated calls within 500 ms reuse one cached key.
     */
    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        return doCrypt(Mode.DECRYPT, data);
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        return doCrypt(Mode.ENCRYPT, data);
    }

    /**
     * Pulls chunks until the callback cancels or returns null. cipherData finalizes every chunk,
     * so each chunk is padded and decrypted on its own and must match chunks encrypted the same
     * way.
     */
    @Override
    public void decrypt(DataCallback callback) throws Exception {
        byte[] key = getKey();
        PaddedBufferedBlockCipher cipher = createTempCipher(false, key);
        try {
            while (!callback.cancelled()) {
                byte[] data = callback.dataForPrepare();
                if (data != null) {
                    callback.preparedData(cipherData(cipher, data));
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_DECRYPT, e.getMessage());
        }

        // Zeroes this method's key copy once the loop ends normally.
        System.arraycopy(new byte[key.length], 0, key, 0, key.length);
    }

    /**
     * Counterpart of the streaming decrypt: every chunk gets its own padding because cipherData
     * finalizes each one.
     */
    @Override
    public void encrypt(DataCallback callback) throws Exception {
        PaddedBufferedBlockCipher cipher = createTempCipher(true, getKey());
        try {
            while (!callback.cancelled()) {
                byte[] data = callback.dataForPrepare();
                if (data != null) {
                    callback.preparedData(cipherData(cipher, data));
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_DECRYPT, e.getMessage());
        }
    }

    /**
     * Non-null only while an encrypted file is open; write() prefers it over outputFile.
     */
    private CipherOutputStream outputStream = null;
    /**
     * Opens one file per instance at a time; call open, then write, then close. Names in
     * notEncryptFiles get a raw stream, and everything else is wrapped in a 3DES
     * CipherOutputStream. On failure, close() releases whatever was opened.
     */
    public void open(String path){
        try {
            File file = new File(path);
            if(!notEncryptFiles.contains(file.getName())) {
                outputFile = new FileOutputStream(file);
                outputStream = new CipherOutputStream(outputFile, encryptCipher());
            }else {
                outputFile = new FileOutputStream(file);
            }
        }catch (Exception e){
            e.printStackTrace();
            close();
        }
    }

    /**
     * Closes the cipher stream first so its final padded block reaches the file, then the file
     * handle. Both fields are nulled so the next open starts clean.
     */
    public void close(){
        try {
            if(outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
            if(outputFile != null) {
                outputFile.flush();
                outputFile.close();
                outputFile = null;
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    private FileOutputStream outputFile = null;
    /**
     * Returns the number of bytes accepted, or 0 when nothing is open or the write fails.
     */
    public long write(byte[] buffer){
        try {
            if(outputStream != null)
                outputStream.write(buffer, 0, buffer.length);
            else if(outputFile != null)
                outputFile.write(buffer, 0, buffer.length);
            else
                return 0;
        }catch (IOException e){
            e.printStackTrace();
            return 0;
        }
        return buffer.length;
    }

    /**
     * Always decrypts, without consulting notEncryptFiles, reading in 64 KiB chunks. Because res
     * is assigned only after the full read, any error yields an empty array.
     */
    public byte[] read(String path){
        byte[] res = new byte[0];
        CipherInputStream inputStream = null;
        try {
            File file = new File(path);
            inputStream = new CipherInputStream(new FileInputStream(file), decryptCipher());
            byte[] buffer = new byte[65536];
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int read = 0;
            while ( (read = inputStream.read(buffer)) != -1){
                byteBuffer.write(buffer, 0, read);
            }
            res = byteBuffer.toByteArray();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return res;
    }

    /**
     * Plain 3DES key shared between doCrypt and the wipe task, both guarded by this instance's
     * monitor.
     */
    private byte[] tempKey = null;
    /**
     * Empty input is returned as-is without loading a key. The first call loads the key and
     * schedules a wipe after 500 ms, and later calls reuse it without extending the window. For
     * example, calls at 0 ms and 300 ms share one key, and a call at 600 ms reloads it.
     */
    private synchronized byte[] doCrypt(Mode mode, byte[] data) throws Exception {
        if (data.length == 0) return data;
        if (tempKey == null) {
            tempKey = getKey();

            // Stops any earlier timer thread before a new one replaces it.
            if (timer!= null)
                timer.cancel();

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (KeyStoreEncrypter.this) {
                        if (tempKey != null)
                            System.arraycopy(new byte[tempKey.length], 0, tempKey, 0, tempKey.length);

                        tempKey = null;
                        // The task runs once, so cancelling ends this timer's thread.
                        timer.cancel();
                    }
                }
            }, 500);
        }

        // A new cipher per call keeps no state between calls; only the key is cached.
        PaddedBufferedBlockCipher t = createTempCipher(mode == Mode.ENCRYPT, tempKey);
        try {
            return cipherData(t, data);
        } catch (Exception e) {
            throw new AndroidKeyStoreException(mode == Mode.DECRYPT ? KeyStoreErrors.CANNOT_DECRYPT : KeyStoreErrors.CANNOT_ENCRYPT, e.getMessage());
        }
    }

    // Инициализация KeyStore
    private KeyStore createKeyStore() throws AndroidKeyStoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with no stream, before any alias lookup or entry
            // access.
            keyStore.load(null);
            return keyStore;
        } catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_INIT_KEYSTORE, e.getMessage());
        }
    }

    /**
     * A null keystore is reported as containing the key, so no generation happens, and
     * getEncrypterKey later fails instead.
     */
    private boolean notContainsKeystoreEncrypterKey(KeyStore keyStore) throws AndroidKeyStoreException {
        if(keyStore == null)
            return false;
        boolean contains;
        try {
            contains = keyStore.containsAlias(alias.value());
        } catch (KeyStoreException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_INIT_KEYSTORE, e.getMessage());
        }
        return !contains;
    }

    //При первом запуске андроид сгенерирует ключ и положит его в приватную папку приложения,
    //а потом, когда нужно будет использовать ключ использует AndroidKeyStore для расшифровки ключа
    private void generateKeystoreEncrypterKey() throws AndroidKeyStoreException {
        KeyGenerator keyGenerator;
        try {
            //Объект для генерации случайного ключа для AES с помощью AndroidKeyStore
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_TYPE);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // Any missing algorithm or provider is reported as an OS version error.
            throw new AndroidKeyStoreException(KeyStoreErrors.INCORRECT_OS_VERSION);
        }

        //Для генерации ключа используются параметры AES
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias.value(),
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        // ECB and PKCS7 here must match the transformation in createCipher. Randomized encryption
        // is disabled because AndroidKeyStore otherwise refuses ECB encryption; with no IV, the
        // stored ciphertext decrypts the same way every time.
        KeyGenParameterSpec keySpec = builder.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(128)
                .build();

        //Использование параметров генерации ключа
        try {
            keyGenerator.init(keySpec);
        } catch (InvalidAlgorithmParameterException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GET_KEYSTORE_ENCRYPTER_KEY, e.getMessage());
        }

        //Генерация ключа
        keyGenerator.generateKey();
        // Opens the key file for overwrite, so regenerating the entry replaces the old encrypted
        // key.
        try (FileWriter writer = getFileWriter()) {//получаем writer с помощью которого мы запишем ключ в файл

            //генерируем 128 битный ключ
            byte[] randomKey;
            if(AbstractLogic.isTap2Phone()){
                NativeBridge nativeBridge = new NativeBridge();
                // On Tap2Phone the key bytes come from NativeBridge; otherwise 16 random bytes are
                // generated.
                randomKey = nativeBridge.readBytes();
            }else {
                randomKey = RandomGenerator.generateRandom(16);
            }

            //получаем зашифровальщик, готовый шифровать ecb-aes128
            Cipher cipher = createCipher(getEncrypterKey(), Mode.ENCRYPT);
            try {
                //шифруем ключ который мы сгенерировали
                byte[] cipherRandomKey = cipher.doFinal(randomKey);
                // Sixteen key bytes plus a full PKCS7 padding block give 32 ciphertext bytes, that
                // is 64 hex chars, which is exactly what getKey reads back.
                writer.write(ByteUtils.bytesToHexString(cipherRandomKey));
                // Zeroes the first 16 bytes of the plaintext key after writing.
                System.arraycopy(new byte[16], 0, randomKey, 0, 16);
            } catch (Exception e) {
                throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_ENCRYPT, e.getMessage());
            }
        } catch (IOException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_WRITE_ENCRYPTION_KEY, e.getMessage());
        }
    }

    /**
     * If the alias entry is missing, getEntry yields null and the NullPointerException branch maps
     * it to CANNOT_GET_KEYSTORE_ENCRYPTER_KEY.
     */
    private SecretKey getEncrypterKey() throws AndroidKeyStoreException {
        try {
            SecretKey secretKey;
            if(keyStores.containsKey(alias) && keyStores.get(alias) != null) {
                KeyStore keyStore = keyStores.get(alias);
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias.value(), null);
                secretKey = secretKeyEntry.getSecretKey();
            }
            else
                throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GET_KEYSTORE_ENCRYPTER_KEY);
            return secretKey;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GET_KEYSTORE_ENCRYPTER_KEY, e.getMessage());
        } catch (NullPointerException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GET_KEYSTORE_ENCRYPTER_KEY, e.getMessage());
        }
    }

    /**
     * The transformation must match the block mode and padding given when the key was generated,
     * or the keystore rejects the key at init.
     */
    private Cipher createCipher(SecretKey key, Mode onMode) throws AndroidKeyStoreException {
        try {
            javax.crypto.Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(onMode == Mode.DECRYPT ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (InvalidKeyException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_INIT_CIPHER_FOR_KEYSTORE_ENCRYPTER_KEY, e.getMessage());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_CREATE_CIPHER_FOR_KEYSTORE_ENCRYPTER_KEY, e.getMessage());
        }
    }

    /**
     * Maps the path's file name to a CertType; any name not listed falls back to DEFAULT.
     */
    private CertType fileToType(String _key) {
        CertType _s = CertType.DEFAULT;
        String fName = findFileName(_key);
        Files.Name name = Files.Name.lookupByFileName(fName);


        if (name == Files.Name.GENERIC_KEY)
            _s = CertType.GENERIC_KEY;

        else if (name == Files.Name.KEY_FILE_PRIVATE)
            _s = CertType.PRIVATE_KEY;

        else if (isGenericCert(name) || isDeviceCert(name))
            _s = CertType.DEVICE_CERTS;

        return _s;
    }

    /**
     * "a/b/c.pem" gives "c.pem", and a string without '/' is returned whole. Input such as "/"
     * splits into an empty array and gives null.
     */
    private String findFileName(String str){
        String[] split = str.split("/");
        if (split.length == 0)
            return null;

        return split[split.length-1];
    }

    private boolean isGenericCert(Files.Name name){
        return name == Files.Name.GENERIC_CERT_FILE_ROOT || name == Files.Name.GENERIC_CERT_FILE_CAD ||
                name == Files.Name.GENERIC_CERT_FILE_TERM;
    }

    private boolean isDeviceCert(Files.Name name){
        return name == Files.Name.CERT_FILE_ROOT || name == Files.Name.CERT_FILE_CAD || name == Files.Name.CERT_FILE_TERM;
    }

    /**
     * Returns a new 24-byte 3DES key each call; callers own it and may wipe it.
     */
    private byte[] getKey() throws AndroidKeyStoreException {
        //Не работает для версий ниже API 23
        if (Build.VERSION.SDK_INT < 23)
            throw new AndroidKeyStoreException(KeyStoreErrors.INCORRECT_OS_VERSION);

        // Uses the AES key loaded in the constructor to decrypt the stored key.
        Cipher cipher = createCipher(masterKeys.get(alias), Mode.DECRYPT);

        byte[] key = new byte[24];
        // 64 chars is the hex form of the 32-byte encrypted key written by
        // generateKeystoreEncrypterKey.
        char[] temp = new char[64];
        try (FileReader reader = getFileReader()) {
            // A missing key file surfaces here, because getFileReader returns null instead of
            // throwing.
            if (reader == null)
                throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_READ_ENCRYPTION_KEY);

            //читаем зашифрованный ключ из файла и делаем его копию
            reader.read(temp);
            byte[] cipherRandomKey = ByteUtils.hexStringToByteArray(new String(temp));

            //расшифровываем его при помощи Cipher, который мы создали в начале
            byte[] randomKey;
            try {
                randomKey = cipher.doFinal(cipherRandomKey);
            } catch (Exception e) {
                throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_DECRYPT, e.getMessage());
            }

            //ключ 3DES представлен как 16 байт ключ, и еще 8 байт которые являются первыми 8-ми байтами
            //ключа

            System.arraycopy(randomKey, 0, key, 0, 16);
            // The layout is k0..k15 followed by k0..k7 again, so the first and third DES keys are
            // equal.
            System.arraycopy(randomKey, 0, key, 16, 8);
        } catch (IOException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_READ_ENCRYPTION_KEY, e.getMessage());
        }
        return key;
    }

    //функция в которую передается data вместе с Cipher и возвращается готовая зашифрованная или расшифрованная информация
    private byte[] cipherData(BufferedBlockCipher cipher, byte[] data) throws Exception {
        byte[] buf = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, buf, 0);
        len += cipher.doFinal(buf, len);

        byte[] out = new byte[len];
        System.arraycopy(buf, 0, out, 0, len);
        return out;
    }

    /**
     * PaddedBufferedBlockCipher defaults to PKCS7 padding, and DESede here runs in plain ECB with
     * the 24-byte key from getKey.
     */
    private PaddedBufferedBlockCipher createTempCipher(boolean forEncryption, byte[] data) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new DESedeEngine());
        cipher.init(forEncryption, new KeyParameter(data));
        return cipher;
    }

    private enum Mode {
        ENCRYPT, DECRYPT
    }

    /**
     * Returns null when the key file is absent or cannot be opened.
     */
    private FileReader getFileReader(){
        File doc = new File(context.getFilesDir(), FILE_DIR);
        File file = new File(doc, paths.get(alias));
        boolean exist = file.exists();
        if (!exist)
            return null;
        FileReader reader = null;
        try {
            reader = new FileReader(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reader;

    }

    /**
     * Creates the conffiles directory (one level) and an empty key file if needed, then truncates
     * it. Returns null if the file cannot be created.
     */
    public FileWriter getFileWriter() {
        File dir = new File(context.getFilesDir(), FILE_DIR);
        if (!dir.exists())
            dir.mkdir();

        File file = new File(dir, paths.get(alias));

        if (!file.exists()) {
            try {
                if (!file.createNewFile())
                    return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        FileWriter fw = null;
        try {
            fw = new FileWriter(file, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fw;
    }

    private static final String FILE_DIR = "conffiles";

    private static final String KEYSTORE_TYPE = "AndroidKeyStore";
    /**
     * value() is both the AndroidKeyStore entry alias and the string matched by
     * getInstance(String).
     */
    public enum KeyStoreKeyAlias{
        ASSETS_KEY("KEYSTORE_ASSETS"),
        TOKEN_KEY("KEYSTORE_TOKEN");

        private String value;
        KeyStoreKeyAlias(String _value){
            this.value = _value;
        }

        public String value() {
            return value;
        }
    }
    /**
     * The index is forwarded to the Tap2Phone device only for GENERIC_KEY.
     */
    enum CertType{
        GENERIC_KEY(1),
        PRIVATE_KEY(0),
        DEVICE_CERTS(2),
        DEFAULT(-1);

        private int index;
        CertType(int i) {
            index = i;
        }

        public int index() {
            return index;
        }
    }

    /**
     * Lazily creates one locker around a ReentrantLock, shared by every instance through the
     * static field.
     */
    public DebugTokenLocker getLocker(){
        if (debugTokenLocker == null)
            debugTokenLocker = new DebugTokenLocker(new ReentrantLock());
        return debugTokenLocker;
    }

    /**
     * Stores the token's HashSum under HashSum.Key.TOKEN in preferences through the instance
     * context.
     */
    public void saveTokenHash(byte[] _token){
        HashSum.Preferences.save(context, HashSum.Key.TOKEN, HashSum.calculate(_token));
    }
}
