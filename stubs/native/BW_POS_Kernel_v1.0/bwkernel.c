/* Stand-in for libBW_POS_Kernel_v1.0, the contactless EMV kernel behind com.bw.jni.BwKernel. It
 * runs one contactless transaction per StartKernel: PPSE and application selection, GPO with the
 * PDOL, the records of the AFL, GENERATE AC when the card gave no cryptogram with GPO, and reports
 * each step to the Java side through IKernelFun.CallbackProcessKernel (the instance BwKernel keeps
 * in a static field, else a new com.bw.jni.KernelFun) with the command ids KernelFun handles:
 * -30 APDU, -29 kernel type, -47 random number, -25/-24/-26 the GPO, read-record and GAC hooks,
 * -40 online PIN, -42 authorisation request, -44 outcome. Data goes both ways as hex TLV text. */
#include <jni.h>
#include "../ReadCard/emv.h"

static store_t trx, card;
static u8 aids[16][16];
static int aidlen[16], naid, ncapk; /* AIDs and CAPK count from the parameters */
static jobject kfun;

static int exc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/* The IKernelFun held in a static field of BwKernel, else a new KernelFun. */
static jobject kernel_fun(JNIEnv *env, jclass bw) {
    jclass ik = (*env)->FindClass(env, "com/bw/jni/IKernelFun");
    if (exc(env)) ik = NULL;
    jclass cc = (*env)->FindClass(env, "java/lang/Class"), fc = (*env)->FindClass(env, "java/lang/reflect/Field");
    jobjectArray fs = (*env)->CallObjectMethod(env, bw, (*env)->GetMethodID(env, cc, "getDeclaredFields", "()[Ljava/lang/reflect/Field;"));
    for (int i = 0; ik && fs && i < (*env)->GetArrayLength(env, fs); i++) {
        jobject f = (*env)->GetObjectArrayElement(env, fs, i);
        jclass t = (*env)->CallObjectMethod(env, f, (*env)->GetMethodID(env, fc, "getType", "()Ljava/lang/Class;"));
        if (!(*env)->IsAssignableFrom(env, t, ik)) continue;
        (*env)->CallVoidMethod(env, f, (*env)->GetMethodID(env, fc, "setAccessible", "(Z)V"), JNI_TRUE);
        jobject v = (*env)->CallObjectMethod(env, f, (*env)->GetMethodID(env, fc, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), NULL);
        if (!exc(env) && v) return v;
    }
    exc(env);
    if (kfun) return kfun;
    jclass k = (*env)->FindClass(env, "com/bw/jni/KernelFun");
    jobject o = k ? (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "()V")) : NULL;
    if (exc(env) || !o) return NULL;
    return kfun = (*env)->NewGlobalRef(env, o);
}

/* One callback: data (TLV) goes as hex text; the hex answer is decoded into out. Returns its length or -1. */
static int cb(JNIEnv *env, jobject k, int id, const u8 *data, int n, u8 *out, int max) {
    static char hex[8200];
    jclass kc = (*env)->GetObjectClass(env, k);
    jmethodID m = (*env)->GetMethodID(env, kc, "CallbackProcessKernel", "(I[BI)Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, kc);
    if (exc(env) || !m) return -1;
    if (n > 4096) n = 4096;
    bin2hex(data, n, hex);
    jbyteArray a = (*env)->NewByteArray(env, 2 * n);
    (*env)->SetByteArrayRegion(env, a, 0, 2 * n, (jbyte *)hex);
    jstring s = (*env)->CallObjectMethod(env, k, m, id, a, 2 * n);
    (*env)->DeleteLocalRef(env, a);
    if (exc(env)) return -1;
    if (!s) return 0;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    int r = out ? hex2bin(c, out, max) : 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    return r;
}

/* APDU through callback -30 (DF01 command; answer DF06 data, DF07 SW, DF05 restart). Returns SW or -1. */
static int apdu(JNIEnv *env, jobject k, const u8 *c, int n, store_t *into) {
    u8 req[300], ans[600];
    int l = tlv_put(req, 0xDF01, c, n), r = cb(env, k, -30, req, l, ans, sizeof ans);
    store_t s; memset(&s, 0, sizeof s);
    if (r <= 0) return -1;
    store_parse(&s, ans, r);
    tlv_t *sw = store_get(&s, 0xDF07), *d = store_get(&s, 0xDF06);
    if (store_get(&s, 0xDF05) || !sw || sw->len < 2) return -1;
    if (d && into && sw->val[0] == 0x90) store_parse(into, d->val, d->len);
    return sw->val[0] << 8 | sw->val[1];
}

static int cmd(JNIEnv *env, jobject k, u8 cla, u8 ins, u8 p1, u8 p2, const u8 *d, int lc, store_t *into) {
    u8 c[300] = {cla, ins, p1, p2};
    int n = 4;
    if (lc) { c[n++] = lc; memcpy(c + n, d, lc); n += lc; }
    c[n++] = 0;
    return apdu(env, k, c, n, into);
}

static int kernel_of(const u8 *aid) {
    static const struct { u8 rid[5]; int kernel; } t[] = {
        {{0xA0, 0, 0, 0x03, 0x33}, 1}, {{0xA0, 0, 0, 0, 0x03}, 2}, {{0xA0, 0, 0, 0, 0x04}, 3}, {{0xA0, 0, 0, 0x01, 0x52}, 4},
        {{0xA0, 0, 0, 0, 0x25}, 5}, {{0xA0, 0, 0, 0, 0x65}, 6}, {{0xA0, 0, 0, 0x06, 0x58}, 7}, {{0xA0, 0, 0, 0x05, 0x24}, 8}};
    for (unsigned i = 0; i < sizeof t / sizeof *t; i++) if (!memcmp(aid, t[i].rid, 5)) return t[i].kernel;
    return 2;
}

static int allowed(const u8 *aid, int len) {
    if (!naid) return 1;
    for (int i = 0; i < naid; i++) if (aidlen[i] <= len && !memcmp(aids[i], aid, aidlen[i])) return 1;
    return 0;
}

static int all_data(u8 *out, int max) {
    int n = 0;
    store_t *st[2] = {&trx, &card};
    for (int s = 0; s < 2; s++)
        for (int i = 0; i < st[s]->n && n + st[s]->t[i].len + 6 < max; i++)
            n += tlv_put(out + n, st[s]->t[i].tag, st[s]->t[i].val, st[s]->t[i].len);
    return n;
}

/* Terminal data: the transaction TLV of StartKernel (amounts as digit text) and the parameters. */
static void load_trx(JNIEnv *env, jbyteArray dataIn, jint len, jbyteArray paramIn) {
    static u8 buf[8192];
    memset(&trx, 0, sizeof trx);
    jbyteArray in[2] = {paramIn, dataIn};
    for (int i = 0; i < 2; i++) {
        int n = in[i] ? (*env)->GetArrayLength(env, in[i]) : 0;
        if (i == 1 && len >= 0 && len < n) n = len;
        if (n > (int)sizeof buf) n = sizeof buf;
        if (n) (*env)->GetByteArrayRegion(env, in[i], 0, n, (jbyte *)buf);
        store_parse(&trx, buf, n);
        if (i == 0) {
            for (int j = 0; j < trx.n; j++) {
                if (trx.t[j].tag == 0x9F06 && naid < 16 && trx.t[j].len <= 16) {
                    memcpy(aids[naid], trx.t[j].val, trx.t[j].len); aidlen[naid++] = trx.t[j].len;
                }
                if (trx.t[j].tag == 0x9F22) ncapk++;
            }
        }
    }
    unsigned amounts[2] = {0x9F02, 0x9F03};
    for (int i = 0; i < 2; i++) {
        tlv_t *t = store_get(&trx, amounts[i]);
        char d[32] = "0";
        u8 b[6];
        if (t && t->len && t->val[0] >= '0' && t->val[0] <= '9') snprintf(d, sizeof d, "%.*s", t->len < 31 ? t->len : 31, t->val);
        else if (t && t->len == 6) continue;
        str2bcd(d, b, 6);
        store_put(&trx, amounts[i], b, 6);
    }
    u8 d[3], tm[3], z[5] = {0};
    now_bcd(d, tm);
    if (!store_get(&trx, 0x9A) || store_get(&trx, 0x9A)->len != 3) store_put(&trx, 0x9A, d, 3);
    if (!store_get(&trx, 0x9F21) || store_get(&trx, 0x9F21)->len != 3) store_put(&trx, 0x9F21, tm, 3);
    if (!store_get(&trx, 0x9C)) store_put(&trx, 0x9C, z, 1);
    if (!store_get(&trx, 0x95)) store_put(&trx, 0x95, z, 5);
    if (!store_get(&trx, 0x9F66)) { u8 ttq[4] = {0x36, 0x00, 0x40, 0x00}; store_put(&trx, 0x9F66, ttq, 4); }
}

/* Outcome to callback -44: 9F72 outcome parameters, 9F73 UI request, 9F71 the transaction's data. */
static void outcome(JNIEnv *env, jobject k, int status, int msg, int cvm) {
    static u8 out[8192], rec[7000];
    u8 op[8] = {(u8)status, 0xF0, 0xF0, (u8)cvm, 0x00, 0xF0, 0xF0, 0x00}, ui[22] = {(u8)msg, status == 0x40 ? 5 : 4};
    int rn = all_data(rec, sizeof rec), n = tlv_put(out, 0x9F72, op, 8);
    n += tlv_put(out + n, 0x9F73, ui, 22);
    out[n++] = 0x9F; out[n++] = 0x71; out[n++] = 0x82; out[n++] = rn >> 8; out[n++] = rn;
    memcpy(out + n, rec, rn);
    cb(env, k, -44, out, n + rn, NULL, 0);
}

static int run(JNIEnv *env, jobject k) {
    u8 b[512], dol[256];
    int n, sw;
    memset(&card, 0, sizeof card);
    store_t dir; memset(&dir, 0, sizeof dir);
    if (cmd(env, k, 0x00, 0xA4, 0x04, 0x00, (const u8 *)"2PAY.SYS.DDF01", 14, &dir) != 0x9000) return 0;
    tlv_t *a = store_get(&dir, 0x4F);
    if (!a || !allowed(a->val, a->len) || cmd(env, k, 0x00, 0xA4, 0x04, 0x00, a->val, a->len, &card) != 0x9000) return 0;
    store_put(&card, 0x4F, a->val, a->len);
    u8 mode = (u8)kernel_of(a->val);
    n = tlv_put(b, 0xDF0F, &mode, 1);
    cb(env, k, -29, b, n, NULL, 0);
    u8 rl = 4;
    n = tlv_put(b, 0xDF03, &rl, 1);
    if (cb(env, k, -47, b, n, dol, 8) >= 4) store_put(&trx, 0x9F37, dol, 4);
    else { random_bytes(dol, 4); store_put(&trx, 0x9F37, dol, 4); }
    n = all_data(b, sizeof b);
    if ((n = cb(env, k, -25, b, n, dol, sizeof dol)) > 0) store_parse(&trx, dol, n);
    tlv_t *pdol = store_get(&card, 0x9F38);
    n = pdol ? dol_build(pdol->val, pdol->len, &card, &trx, dol + 2, 252) : 0;
    dol[0] = 0x83; dol[1] = n;
    store_t gpo; memset(&gpo, 0, sizeof gpo);
    u8 c[300] = {0x80, 0xA8, 0x00, 0x00, (u8)(n + 2)};
    memcpy(c + 5, dol, n + 2); c[7 + n] = 0;
    if ((sw = apdu(env, k, c, n + 8, &card)) != 0x9000) return 0;
    tlv_t *f80 = store_get(&card, 0x80);
    if (f80 && f80->len >= 2) { store_put(&card, 0x82, f80->val, 2); store_put(&card, 0x94, f80->val + 2, f80->len - 2); }
    tlv_t *afl = store_get(&card, 0x94);
    for (int i = 0; afl && i + 3 < afl->len; i += 4)
        for (int r = afl->val[i + 1]; r <= afl->val[i + 2]; r++)
            if (cmd(env, k, 0x00, 0xB2, r, (afl->val[i] & 0xF8) | 4, NULL, 0, &card) != 0x9000) return 0;
    n = all_data(b, sizeof b);
    if ((n = cb(env, k, -24, b, n, dol, sizeof dol)) > 0) store_parse(&trx, dol, n);
    if (!store_get(&card, 0x9F26)) {
        n = all_data(b, sizeof b);
        if ((n = cb(env, k, -26, b, n, dol, sizeof dol)) > 0) store_parse(&trx, dol, n);
        tlv_t *cdol = store_get(&card, 0x8C);
        n = cdol ? dol_build(cdol->val, cdol->len, &card, &trx, dol, 255) : 0;
        if (cmd(env, k, 0x80, 0xAE, 0x80, 0x00, dol, n, &card) != 0x9000) return 0;
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_StartKernel(JNIEnv *env, jclass bw, jint len, jbyteArray dataIn, jbyteArray paramIn) {
    jobject k = kernel_fun(env, bw);
    if (!k) return -1;
    load_trx(env, dataIn, len, paramIn);
    if (!run(env, k)) { outcome(env, k, 0x40, 0x1C, 0xF0); return -1; }
    tlv_t *cid = store_get(&card, 0x9F27), *ctq = store_get(&card, 0x9F6C);
    int ac = cid ? cid->val[0] & 0xC0 : 0x80, cvm = 0x00;
    u8 b[600], ans[64];
    if (ac == 0x80 && ctq && (ctq->val[0] & 0x80)) {
        char pan[24] = "";
        tlv_t *p = store_get(&card, 0x5A);
        if (p) { bin2hex(p->val, p->len > 10 ? 10 : p->len, pan); strtok(pan, "F"); }
        int n = tlv_put(b, 0xDF09, (const u8 *)pan, (int)strlen(pan));
        if ((n = cb(env, k, -40, b, n, ans, sizeof ans)) > 0) store_parse(&trx, ans, n);
        cvm = 0x20;
    }
    if (ac == 0x80) {
        int n = all_data(b, sizeof b);
        store_t r; memset(&r, 0, sizeof r);
        if ((n = cb(env, k, -42, b, n, ans, sizeof ans)) > 0) store_parse(&r, ans, n);
        tlv_t *rc = store_get(&r, 0xDF0B);
        if (rc && kernel_of(store_get(&card, 0x4F)->val) == 8) {
            store_put(&trx, 0x8A, rc->val, rc->len);
            int ok = rc->len == 2 && rc->val[0] == '0' && rc->val[1] == '0';
            outcome(env, k, ok ? 0x10 : 0x20, ok ? 0x03 : 0x07, cvm);
        } else outcome(env, k, 0x30, 0x1B, cvm);
    } else outcome(env, k, ac == 0x40 ? 0x10 : 0x20, ac == 0x40 ? 0x03 : 0x07, cvm);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_bw_jni_BwKernel_GetKernelVersion(JNIEnv *env, jclass bw, jint type) {
    char v[48];
    snprintf(v, sizeof v, "BW-STANDIN-%d.0", type);
    return (*env)->NewStringUTF(env, v);
}

JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_ClearAidFun(JNIEnv *env, jclass bw) { naid = 0; return 0; }

JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_ClearCapkFun(JNIEnv *env, jclass bw) { ncapk = 0; return 0; }
