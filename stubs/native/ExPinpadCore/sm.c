/* Stand-in for the SM2/SM3/SM4 routines of libExPinpadCore (JFun's secure data area), done by the
 * Bouncy Castle provider on the project's class path: SM2 on curve sm2p256v1 (private key 32
 * bytes, public key x||y 64 bytes, signature r||s 64 bytes, ciphertext C1||C3||C2, the default
 * user id for the Z value), SM3, and SM4 in ECB (mode 1 encrypts, 0 decrypts). Output lengths
 * go to the caller's byte[] little endian. Returns 0 when done, -1 otherwise. */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

#define BC "org/bouncycastle/"

static int bad(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static jobject make(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    if (bad(env) || !c) return NULL;
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", sig);
    if (bad(env) || !m) return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject o = (*env)->NewObjectV(env, c, m, ap);
    va_end(ap);
    return bad(env) ? NULL : o;
}

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    if (!o) return NULL;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    if (bad(env) || !m) return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject r = NULL;
    if (sig[strlen(sig) - 1] == 'V') (*env)->CallVoidMethodV(env, o, m, ap);
    else r = (*env)->CallObjectMethodV(env, o, m, ap);
    va_end(ap);
    return bad(env) ? NULL : r;
}

static jbyteArray bytes(JNIEnv *env, jbyteArray a, int off, int len) {
    int n = a ? (*env)->GetArrayLength(env, a) : -1;
    if (len < 0) len = n - off;
    if (off < 0 || len < 0 || off + len > n) return NULL;
    jbyteArray r = (*env)->NewByteArray(env, len);
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    (*env)->SetByteArrayRegion(env, r, 0, len, p + off);
    (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
    return r;
}

static int give(JNIEnv *env, jbyteArray src, jbyteArray dst, jbyteArray lenOut) {
    if (!src || !dst) return -1;
    int n = (*env)->GetArrayLength(env, src), m = (*env)->GetArrayLength(env, dst);
    if (n > m) return -1;
    jbyte *p = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, dst, 0, n, p);
    (*env)->ReleaseByteArrayElements(env, src, p, JNI_ABORT);
    for (int i = 0; lenOut && i < 4 && i < (*env)->GetArrayLength(env, lenOut); i++) {
        jbyte b = (jbyte)(n >> (8 * i));
        (*env)->SetByteArrayRegion(env, lenOut, i, 1, &b);
    }
    return 0;
}

static jobject x9(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, BC "asn1/gm/GMNamedCurves");
    if (bad(env) || !c) return NULL;
    jobject x = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getByName",
        "(Ljava/lang/String;)L" BC "asn1/x9/X9ECParameters;"), (*env)->NewStringUTF(env, "sm2p256v1"));
    return bad(env) ? NULL : x;
}

static jobject domain(JNIEnv *env) {
    jobject x = x9(env);
    return x ? make(env, BC "crypto/params/ECDomainParameters", "(L" BC "asn1/x9/X9ECParameters;)V", x) : NULL;
}

static jobject private_key(JNIEnv *env, jbyteArray key, int len) {
    jbyteArray k = bytes(env, key, 0, len);
    jobject d = k ? make(env, "java/math/BigInteger", "(I[B)V", 1, k) : NULL, dom = domain(env);
    return d && dom ? make(env, BC "crypto/params/ECPrivateKeyParameters", "(Ljava/math/BigInteger;L" BC "crypto/params/ECDomainParameters;)V", d, dom) : NULL;
}

static jobject public_key(JNIEnv *env, jbyteArray key, int len) {
    int n = key ? (*env)->GetArrayLength(env, key) : 0;
    if (len < 0 || len > n) len = n;
    if (len != 64 && len != 65) return NULL;
    jbyteArray p = (*env)->NewByteArray(env, 65);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL), four = 4;
    (*env)->SetByteArrayRegion(env, p, 0, 1, &four);
    (*env)->SetByteArrayRegion(env, p, 1, 64, k + len - 64);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    jobject dom = domain(env);
    jobject curve = call(env, dom, "getCurve", "()L" BC "math/ec/ECCurve;");
    jobject q = call(env, curve, "decodePoint", "([B)L" BC "math/ec/ECPoint;", p);
    return q ? make(env, BC "crypto/params/ECPublicKeyParameters", "(L" BC "math/ec/ECPoint;L" BC "crypto/params/ECDomainParameters;)V", q, dom) : NULL;
}

static jobject with_random(JNIEnv *env, jobject params) {
    jobject r = make(env, "java/security/SecureRandom", "()V");
    return params && r ? make(env, BC "crypto/params/ParametersWithRandom", "(L" BC "crypto/CipherParameters;Ljava/security/SecureRandom;)V", params, r) : NULL;
}

static jobject plain_signer(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, BC "crypto/signers/PlainDSAEncoding");
    if (bad(env) || !c) return NULL;
    jobject enc = (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, "INSTANCE", "L" BC "crypto/signers/PlainDSAEncoding;"));
    return bad(env) ? NULL : make(env, BC "crypto/signers/SM2Signer", "(L" BC "crypto/signers/DSAEncoding;)V", enc);
}

#define F(ret, name, ...) JNIEXPORT ret JNICALL Java_com_ex_trans_api_jni_JFun_##name(JNIEnv *env, jclass jc, __VA_ARGS__)

F(void, sm2_1sign, jbyteArray pri, jint priLen, jbyteArray data, jbyteArray sig, jbyteArray sigLen) {
    jobject s = plain_signer(env), k = with_random(env, private_key(env, pri, priLen));
    if (!s || !k) return;
    call(env, s, "init", "(ZL" BC "crypto/CipherParameters;)V", JNI_TRUE, k);
    int n = data ? (*env)->GetArrayLength(env, data) : 0;
    call(env, s, "update", "([BII)V", data, 0, n);
    give(env, call(env, s, "generateSignature", "()[B"), sig, sigLen);
}

F(jint, sm2_1verify, jbyteArray pub, jint pubLen, jbyteArray data, jint len, jbyteArray sig) {
    jobject s = plain_signer(env), k = public_key(env, pub, pubLen);
    jbyteArray rs = bytes(env, sig, 0, 64);
    int n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (!s || !k || !rs || len < 0 || len > n) return -1;
    call(env, s, "init", "(ZL" BC "crypto/CipherParameters;)V", JNI_FALSE, k);
    call(env, s, "update", "([BII)V", data, 0, len);
    jmethodID v = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "verifySignature", "([B)Z");
    jboolean ok = v ? (*env)->CallBooleanMethod(env, s, v, rs) : JNI_FALSE;
    return !bad(env) && ok ? 0 : -1;
}

F(void, sm2_1keygen, jbyteArray outPri, jbyteArray outPub) {
    jobject g = make(env, BC "crypto/generators/ECKeyPairGenerator", "()V"), dom = domain(env), r = make(env, "java/security/SecureRandom", "()V");
    jobject p = dom && r ? make(env, BC "crypto/params/ECKeyGenerationParameters", "(L" BC "crypto/params/ECDomainParameters;Ljava/security/SecureRandom;)V", dom, r) : NULL;
    if (!g || !p) return;
    call(env, g, "init", "(L" BC "crypto/KeyGenerationParameters;)V", p);
    jobject kp = call(env, g, "generateKeyPair", "()L" BC "crypto/AsymmetricCipherKeyPair;");
    jobject d = call(env, call(env, kp, "getPrivate", "()L" BC "crypto/params/AsymmetricKeyParameter;"), "getD", "()Ljava/math/BigInteger;");
    jobject q = call(env, call(env, kp, "getPublic", "()L" BC "crypto/params/AsymmetricKeyParameter;"), "getQ", "()L" BC "math/ec/ECPoint;");
    jclass u = (*env)->FindClass(env, BC "util/BigIntegers");
    if (bad(env) || !d || !q || !u) return;
    jbyteArray db = (*env)->CallStaticObjectMethod(env, u, (*env)->GetStaticMethodID(env, u, "asUnsignedByteArray", "(ILjava/math/BigInteger;)[B"), 32, d);
    jbyteArray qb = call(env, q, "getEncoded", "(Z)[B", JNI_FALSE);
    if (bad(env)) return;
    give(env, db, outPri, NULL);
    give(env, bytes(env, qb, 1, 64), outPub, NULL);
}

static int sm2_crypt(JNIEnv *env, int enc, jobject key, jbyteArray in, jint len, jbyteArray out, jbyteArray outLen) {
    jclass mc = (*env)->FindClass(env, BC "crypto/engines/SM2Engine$Mode");
    if (bad(env) || !mc || !key) return -1;
    jobject mode = (*env)->GetStaticObjectField(env, mc, (*env)->GetStaticFieldID(env, mc, "C1C3C2", "L" BC "crypto/engines/SM2Engine$Mode;"));
    jobject e = bad(env) ? NULL : make(env, BC "crypto/engines/SM2Engine", "(L" BC "crypto/engines/SM2Engine$Mode;)V", mode);
    int n = in ? (*env)->GetArrayLength(env, in) : 0;
    if (!e || len < 0 || len > n) return -1;
    call(env, e, "init", "(ZL" BC "crypto/CipherParameters;)V", (jboolean)enc, key);
    return give(env, call(env, e, "processBlock", "([BII)[B", in, 0, len), out, outLen);
}

F(jint, sm2_1encrypt, jbyteArray in, jint len, jbyteArray pub, jbyteArray out, jbyteArray outLen) {
    return sm2_crypt(env, 1, with_random(env, public_key(env, pub, -1)), in, len, out, outLen);
}

F(jint, sm2_1decrypt, jbyteArray in, jint len, jbyteArray pri, jbyteArray out, jbyteArray outLen) {
    return sm2_crypt(env, 0, private_key(env, pri, -1), in, len, out, outLen);
}

static jobject sm3_of(JNIEnv *env, jbyteArray *parts, const int *lens, int n, jbyteArray out) {
    jobject d = make(env, BC "crypto/digests/SM3Digest", "()V");
    for (int i = 0; d && i < n; i++) call(env, d, "update", "([BII)V", parts[i], 0, lens[i]);
    jmethodID f = d ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, d), "doFinal", "([BI)I") : NULL;
    if (!f || !out || (*env)->GetArrayLength(env, out) < 32) return NULL;
    (*env)->CallIntMethod(env, d, f, out, 0);
    return bad(env) ? NULL : d;
}

F(void, sm3, jbyteArray in, jint len, jbyteArray out) {
    int n = in ? (*env)->GetArrayLength(env, in) : 0;
    if (len >= 0 && len <= n) sm3_of(env, &in, &len, 1, out);
}

/* SM3(Z || M), Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
F(jint, sm3_1e, jbyteArray id, jint idLen, jbyteArray pub, jbyteArray in, jint len, jbyteArray out) {
    jobject x = x9(env), k = public_key(env, pub, -1);
    int ni = id ? (*env)->GetArrayLength(env, id) : 0, n = in ? (*env)->GetArrayLength(env, in) : 0;
    if (!x || !k || idLen < 0 || idLen > ni || idLen > 8191 || len < 0 || len > n) return -1;
    jobject curve = call(env, x, "getCurve", "()L" BC "math/ec/ECCurve;"), g = call(env, x, "getG", "()L" BC "math/ec/ECPoint;");
    jobject q = call(env, k, "getQ", "()L" BC "math/ec/ECPoint;");
    jbyteArray parts[8], z = (*env)->NewByteArray(env, 32);
    int lens[8] = {2, idLen, 32, 32, 64, 64};
    jbyte entl[2] = {(jbyte)((idLen * 8) >> 8), (jbyte)(idLen * 8)};
    parts[0] = (*env)->NewByteArray(env, 2);
    (*env)->SetByteArrayRegion(env, parts[0], 0, 2, entl);
    parts[1] = id;
    parts[2] = call(env, call(env, curve, "getA", "()L" BC "math/ec/ECFieldElement;"), "getEncoded", "()[B");
    parts[3] = call(env, call(env, curve, "getB", "()L" BC "math/ec/ECFieldElement;"), "getEncoded", "()[B");
    parts[4] = bytes(env, call(env, g, "getEncoded", "(Z)[B", JNI_FALSE), 1, 64);
    parts[5] = bytes(env, call(env, q, "getEncoded", "(Z)[B", JNI_FALSE), 1, 64);
    for (int i = 2; i < 6; i++) if (!parts[i]) return -1;
    if (!sm3_of(env, parts, lens, 6, z)) return -1;
    jbyteArray m[2] = {z, in};
    int ml[2] = {32, len};
    return sm3_of(env, m, ml, 2, out) ? 0 : -1;
}

F(jint, Sm4Calc_1jni, jbyteArray in, jint len, jbyteArray key, jbyteArray out, jint mode) {
    int n = in ? (*env)->GetArrayLength(env, in) : 0, m = out ? (*env)->GetArrayLength(env, out) : 0;
    jbyteArray k = bytes(env, key, 0, 16);
    jobject e = make(env, BC "crypto/engines/SM4Engine", "()V"), p = k ? make(env, BC "crypto/params/KeyParameter", "([B)V", k) : NULL;
    if (!e || !p || len < 0 || len % 16 || len > n || len > m) return -1;
    call(env, e, "init", "(ZL" BC "crypto/CipherParameters;)V", (jboolean)(mode == 1), p);
    jmethodID b = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e), "processBlock", "([BI[BI)I");
    for (int i = 0; i < len; i += 16) (*env)->CallIntMethod(env, e, b, in, i, out, i);
    return bad(env) ? -1 : 0;
}
