/*
 * Spec reads the caller's KeyGenParameterSpec, a generator makes ordinary JCA keys from it and
 * files an Entry under the alias in entries(), and Store reads that same map once loaded. Factory
 * finds an entry by the identity of its key to build KeyInfo. Unlike keys in the Android keystore,
 * these keys expose their material.
 */
package stubs.keystore;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks. It is put in force
 * for the test JVM by stubs/keystore.security (-Djava.security.properties), so no project code
 * registers it.
 *
 * Keys are generated in software from the KeyGenParameterSpec the caller gives (alias, key size,
 * StrongBox request, attestation challenge) and kept per application instance: each Robolectric
 * test starts, like a fresh install, with an empty keystore. The keys are ordinary JCA keys, so the
 * platform ciphers use them; KeyInfo reports them as outside secure hardware. There is no StrongBox:
 * a StrongBox request fails at generation with StrongBoxUnavailableException, as on a device
 * without one. A key pair generated with an attestation challenge gets a chain of its certificate,
 * which carries the challenge in the key-description extension with software security level, and a
 * self-signed stand-in attestation root.
 *
 * The provider is loaded by the system class loader while its callers live in Robolectric's
 * sandbox, so the Android classes (KeyGenParameterSpec, KeyInfo, StrongBoxUnavailableException)
 * are reached through reflection on the caller's own objects.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    private static final String KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17";

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Software stand-in for the Android keystore");
        String p = AndroidKeyStoreProvider.class.getName();
        put("KeyStore.AndroidKeyStore", p + "$Store");
        put("KeyGenerator.AES", p + "$AesGenerator");
        put("KeyPairGenerator.RSA", p + "$RsaGenerator");
        put("KeyPairGenerator.EC", p + "$EcGenerator");
        put("SecretKeyFactory.AES", p + "$Factory");
        // the platform providers have no PKCS7 padding name; for AES it is PKCS5 padding
        put("Cipher.AES/ECB/PKCS7Padding", p + "$EcbPkcs7");
        put("Cipher.AES/CBC/PKCS7Padding", p + "$CbcPkcs7");
    }

    /** One keystore entry: a secret key, or a private key with its certificate chain. */
    static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();
        final int size;
        final int purposes;

        Entry(Key key, Certificate[] chain, int size, int purposes) {
            this.key = key;
            this.chain = chain;
            this.size = size;
            this.purposes = purposes;
        }
    }

    private static final Map<Object, Map<String, Entry>> STORES = new WeakHashMap<>();
    private static final Map<String, Entry> JVM_STORE = new LinkedHashMap<>();

    /** The entries of the running application (the Robolectric test's), or of the JVM outside one. */
    static Map<String, Entry> entries() {
        Object app = null;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            app = Class.forName("org.robolectric.RuntimeEnvironment", true, loader)
                    .getMethod("getApplication").invoke(null);
        } catch (Throwable ignored) {
        }
        if (app == null) return JVM_STORE;
        synchronized (STORES) {
            return STORES.computeIfAbsent(app, a -> Collections.synchronizedMap(new LinkedHashMap<>()));
        }
    }

    /** A KeyGenParameterSpec read through reflection. */
    static final class Spec {
        final String alias;
        final int size;
        final int purposes;
        final boolean strongBox;
        final byte[] challenge;
        final AlgorithmParameterSpec params;
        final ClassLoader loader;

        Spec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
            if (spec == null || !spec.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            alias = (String) call(spec, "getKeystoreAlias");
            size = (Integer) call(spec, "getKeySize");
            purposes = (Integer) call(spec, "getPurposes");
            strongBox = (Boolean) call(spec, "isStrongBoxBacked");
            challenge = (byte[]) call(spec, "getAttestationChallenge");
            params = (AlgorithmParameterSpec) call(spec, "getAlgorithmParameterSpec");
            loader = spec.getClass().getClassLoader();
        }

        void checkStrongBox() {
            if (!strongBox) return;
            try {
                throw (ProviderException) loader.loadClass("android.security.keystore.StrongBoxUnavailableException")
                        .getConstructor(String.class).newInstance("No StrongBox on this device");
            } catch (ReflectiveOperationException e) {
                throw new ProviderException("No StrongBox on this device");
            }
        }
    }

    static Object call(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new ProviderException(e);
        }
    }

    public static final class Store extends KeyStoreSpi {
        private Map<String, Entry> entries = JVM_STORE;

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            entries = entries();
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            entries = entries();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android keystore is not written to streams");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = entries.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry e = entries.get(alias);
            if (e == null) return null;
            if (e.key instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) e.key);
            if (e.key instanceof PrivateKey) return new KeyStore.PrivateKeyEntry((PrivateKey) e.key, e.chain);
            return new KeyStore.TrustedCertificateEntry(e.chain[0]);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = entries.get(alias);
            return e == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = entries.get(alias);
            return e == null || e.chain == null ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = entries.get(alias);
            return e == null ? null : e.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The Android keystore rejects a non-empty password here with KeyStoreException; this
            // stub ignores it. The entry is stored with size and purposes 0, so KeyInfo for an
            // imported key reports 0 for both.
            entries.put(alias, new Entry(key, chain, 0, 0));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            // The Android keystore throws KeyStoreException here rather than
            // UnsupportedOperationException.
            throw new UnsupportedOperationException("Encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            entries.put(alias, new Entry(null, new Certificate[]{cert}, 0, 0));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new java.util.ArrayList<>(entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = entries.get(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = entries.get(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (entries) {
                for (Map.Entry<String, Entry> e : entries.entrySet())
                    if (e.getValue().chain != null && e.getValue().chain[0].equals(cert)) return e.getKey();
            }
            return null;
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private Spec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = new Spec(params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            spec.checkStrongBox();
            int bits = spec.size > 0 ? spec.size : 128;
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            // getEncoded on this key returns the raw bytes; an AES key from the Android keystore
            // never exposes its material and gives null there.
            SecretKey key = new SecretKeySpec(raw, "AES");
            entries().put(spec.alias, new Entry(key, null, bits, spec.purposes));
            return key;
        }
    }

    abstract static class PairGenerator extends java.security.KeyPairGeneratorSpi {
        private final String algorithm;
        private Spec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = new Spec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            spec.checkStrongBox();
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                AlgorithmParameterSpec params = spec.params;
                if (params == null) params = algorithm.equals("RSA")
                        ? new RSAKeyGenParameterSpec(spec.size > 0 ? spec.size : 2048, RSAKeyGenParameterSpec.F4)
                        : new ECGenParameterSpec("secp256r1");
                generator.initialize(params);
                // The spec's certificate subject, serial number and validity are ignored: the
                // certificate made below takes its serial from the clock and is valid from a
                // minute ago for about ten years.
                KeyPair pair = generator.generateKeyPair();
                Certificate[] chain;
                if (spec.challenge != null) {
                    KeyPair root = attestationRoot();
                    X509Certificate rootCert = certificate("CN=Keystore stand-in attestation root", root.getPublic(), root.getPrivate(), "CN=Keystore stand-in attestation root", null);
                    chain = new Certificate[]{
                            certificate("CN=Android Keystore Key", pair.getPublic(), root.getPrivate(), "CN=Keystore stand-in attestation root", spec.challenge),
                            rootCert};
                } else {
                    chain = new Certificate[]{certificate("CN=fake", pair.getPublic(), pair.getPrivate(), "CN=fake", null)};
                }
                // For EC the size is always recorded as 256, even when the spec names another
                // curve such as secp384r1, where the Android keystore's KeyInfo would report 384.
                int bits = params instanceof RSAKeyGenParameterSpec ? ((RSAKeyGenParameterSpec) params).getKeysize() : 256;
                entries().put(spec.alias, new Entry(pair.getPrivate(), chain, bits, spec.purposes));
                return pair;
            } catch (Exception e) {
                throw new ProviderException("Key pair generation failed", e);
            }
        }
    }

    public static final class RsaGenerator extends PairGenerator {
        public RsaGenerator() {
            super("RSA");
        }
    }

    public static final class EcGenerator extends PairGenerator {
        public EcGenerator() {
            super("EC");
        }
    }

    private static KeyPair attestationRoot;

    private static synchronized KeyPair attestationRoot() throws Exception {
        if (attestationRoot == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            attestationRoot = generator.generateKeyPair();
        }
        return attestationRoot;
    }

    /** An X.509 certificate; with a challenge it carries the key description (software level). */
    private static X509Certificate certificate(String subject, java.security.PublicKey key, PrivateKey signer,
                                               String issuer, byte[] challenge) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 3650L * 86_400_000L),
                new X500Name(subject), key);
        if (challenge != null) {
            // Both authorization lists are empty sequences. A device's key description lists the
            // key's properties there, such as its purposes, algorithm and size.
            ASN1Encodable[] description = {
                    new ASN1Integer(3), new ASN1Enumerated(0), new ASN1Integer(4), new ASN1Enumerated(0),
                    new DEROctetString(challenge), new DEROctetString(new byte[0]),
                    new DERSequence(), new DERSequence()};
            builder.addExtension(new ASN1ObjectIdentifier(KEY_DESCRIPTION_OID), false, new DERSequence(description));
        } else if (subject.equals(issuer) && !subject.equals("CN=fake")) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        String algorithm = signer.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
        byte[] encoded = builder.build(new JcaContentSignerBuilder(algorithm).build(signer)).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** Answers KeyInfo for the keystore's own keys: software keys, never inside secure hardware. */
    public static final class Factory extends SecretKeyFactorySpi {
        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) {
            throw new UnsupportedOperationException("Keys are generated in the keystore");
        }

        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws java.security.spec.InvalidKeySpecException {
            if (keySpec == null || !keySpec.getName().equals("android.security.keystore.KeyInfo"))
                throw new java.security.spec.InvalidKeySpecException("Only KeyInfo is given");
            String alias = null;
            Entry entry = null;
            synchronized (entries()) {
                for (Map.Entry<String, Entry> e : entries().entrySet())
                    if (e.getValue().key == key) {
                        alias = e.getKey();
                        entry = e.getValue();
                    }
            }
            if (entry == null) throw new java.security.spec.InvalidKeySpecException("Not a keystore key");
            try {
                Constructor<?> longest = null;
                for (Constructor<?> c : keySpec.getConstructors())
                    if (longest == null || c.getParameterCount() > longest.getParameterCount()) longest = c;
                Class<?>[] types = longest.getParameterTypes();
                Object[] args = new Object[types.length];
                // ints in order: origin (generated), key size, purposes, then 0 (auth durations,
                // software security level) and -1 (no usage limit) last
                int[] ints = {1, entry.size, entry.purposes};
                int n = 0, intCount = 0;
                for (Class<?> t : types) if (t == int.class) intCount++;
                for (int i = 0; i < types.length; i++) {
                    // Every String[] gets an empty array and every boolean gets false. The spec's
                    // block modes, paddings and digests are never reported, and KeyInfo never
                    // shows user authentication as required, even when the spec asked for it.
                    if (types[i] == String.class) args[i] = alias;
                    else if (types[i] == boolean.class) args[i] = false;
                    else if (types[i] == String[].class) args[i] = new String[0];
                    else if (types[i] == int.class) {
                        args[i] = n < ints.length ? ints[n] : (n == intCount - 1 ? -1 : 0);
                        n++;
                    }
                }
                return (KeySpec) longest.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new java.security.spec.InvalidKeySpecException(e);
            }
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            throw new InvalidKeyException("Keys are generated in the keystore");
        }
    }

    /** AES with PKCS7 padding, done by the platform's AES with PKCS5 padding (the same for AES). */
    abstract static class Pkcs7 extends CipherSpi {
        private final Cipher cipher;

        Pkcs7(String transformation) {
            try {
                // SunJCE accepts any AES key, not only keys from this keystore. A caller-supplied
                // IV is also accepted when encrypting, whereas a device key with randomized
                // encryption required, the default, refuses one with
                // InvalidAlgorithmParameterException.
                cipher = Cipher.getInstance(transformation, "SunJCE");
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, len, output, outOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outOffset);
        }
    }

    public static final class EcbPkcs7 extends Pkcs7 {
        public EcbPkcs7() {
            super("AES/ECB/PKCS5Padding");
        }
    }

    public static final class CbcPkcs7 extends Pkcs7 {
        public CbcPkcs7() {
            super("AES/CBC/PKCS5Padding");
        }
    }
}
