/* Stand-in for libReadCard, the terminal's native card kernel. It waits for a card on the
 * terminal's own reader (AbstractTerminal.getInstance().getCardReader(), looked up at run time),
 * runs a plain EMV flow over exchangeAPDU (select, GPO, read records, GENERATE AC, issuer
 * authentication and scripts), asks the crypto device for PIN entry and DK encryption, and
 * returns the command messages the Java side reads. Terminal data comes from conffiles/TAGS.TLV,
 * the accepted AIDs from conffiles/APPS.TLV. */
#include <jni.h>
#include <unistd.h>
#include "emv.h"

#define PKG "com/sdk/common/messages/terminal/"
enum { NONE, ICC, CTLS, MSR, FORM };

static store_t term, card;
static u8 aids[16][16];
static int aidlen[16], naid, mode;
static jobject g_ctx, g_reader;
static char conf_dir[512];

static int exc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/* Public method by name and argument count (return types of the other helpers' classes vary). */
static jmethodID mfind(JNIEnv *env, jobject objOrClass, int isClass, const char *name, int nargs) {
    jmethodID found = NULL;
    if (!objOrClass || (*env)->PushLocalFrame(env, 16) != 0) return NULL;
    jclass cls = isClass ? (jclass)objOrClass : (*env)->GetObjectClass(env, objOrClass);
    jclass ccls = (*env)->FindClass(env, "java/lang/Class");
    jclass mcls = (*env)->FindClass(env, "java/lang/reflect/Method");
    jobjectArray ms = (*env)->CallObjectMethod(env, cls,
        (*env)->GetMethodID(env, ccls, "getMethods", "()[Ljava/lang/reflect/Method;"));
    jmethodID gn = (*env)->GetMethodID(env, mcls, "getName", "()Ljava/lang/String;");
    jmethodID gc = (*env)->GetMethodID(env, mcls, "getParameterCount", "()I");
    for (int i = 0; !exc(env) && ms && !found && i < (*env)->GetArrayLength(env, ms); i++) {
        jobject m = (*env)->GetObjectArrayElement(env, ms, i);
        jstring s = (*env)->CallObjectMethod(env, m, gn);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        if (!strcmp(c, name) && (*env)->CallIntMethod(env, m, gc) == nargs) found = (*env)->FromReflectedMethod(env, m);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, m);
    }
    (*env)->PopLocalFrame(env, NULL);
    return found;
}

static jobject terminal_part(JNIEnv *env, const char *getter) {
    jclass c = (*env)->FindClass(env, "com/torrovik/cardterminal/hal/AbstractTerminal");
    if (exc(env) || !c) return NULL;
    jmethodID gi = mfind(env, c, 1, "getInstance", 0);
    jobject t = gi ? (*env)->CallStaticObjectMethod(env, c, gi) : NULL;
    if (exc(env) || !t || !getter) return t;
    jmethodID g = mfind(env, t, 0, getter, 0);
    jobject r = g ? (*env)->CallObjectMethod(env, t, g) : NULL;
    return exc(env) ? NULL : r;
}

static jstring jstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static const char *cstr(JNIEnv *env, jstring s, char *buf, int n) {
    buf[0] = 0;
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

static void set_s(JNIEnv *env, jobject o, const char *cls, const char *field, const char *v) {
    jclass c = (*env)->FindClass(env, cls);
    jfieldID f = c ? (*env)->GetFieldID(env, c, field, "Ljava/lang/String;") : NULL;
    if (!exc(env) && f && v) (*env)->SetObjectField(env, o, f, jstr(env, v));
}

static void set_tag(JNIEnv *env, jobject o, const char *cls, const char *field, unsigned tag) {
    tlv_t *t = store_get(&card, tag);
    if (!t) t = store_get(&term, tag);
    if (!t) return;
    char h[520];
    bin2hex(t->val, t->len, h);
    set_s(env, o, cls, field, h);
}

/* ErrorCode.CommonErrors.<name>.code(), or "0" for success. */
static void set_err(JNIEnv *env, jobject msg, const char *name) {
    char code[32] = "0";
    if (name && name[0] >= '0' && name[0] <= '9') snprintf(code, sizeof code, "%s", name);
    else if (name) {
        jclass c = (*env)->FindClass(env, "com/torrovik/common/ErrorCode$CommonErrors");
        jfieldID f = c ? (*env)->GetStaticFieldID(env, c, name, "Lcom/torrovik/common/ErrorCode$CommonErrors;") : NULL;
        jobject e = f ? (*env)->GetStaticObjectField(env, c, f) : NULL;
        jmethodID m = e ? mfind(env, e, 0, "code", 0) : NULL;
        jstring s = m ? (*env)->CallObjectMethod(env, e, m) : NULL;
        if (exc(env) || !s) snprintf(code, sizeof code, "5"); else cstr(env, s, code, sizeof code);
    }
    set_s(env, msg, PKG "Message", "errorCode", code);
}

static jobject new_msg(JNIEnv *env, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    jobject o = c ? (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V")) : NULL;
    exc(env);
    return o;
}

/* One APDU through the terminal's reader as a com.torrovik.common.APDUCommand. Returns SW or -1. */
static int xchg1_(JNIEnv *env, const u8 *cmd, int n, u8 *resp, int *rn) {
    jclass ac = (*env)->FindClass(env, "com/torrovik/common/APDUCommand");
    if (exc(env) || !ac || !g_reader || n < 4) return -1;
    int lc = n > 5 ? cmd[4] : 0, le = n == 5 ? cmd[4] : (n > 5 + lc ? cmd[5 + lc] : 0);
    jbyteArray din = (*env)->NewByteArray(env, lc);
    (*env)->SetByteArrayRegion(env, din, 0, lc, (const jbyte *)cmd + 5);
    jmethodID ctor = (*env)->GetMethodID(env, ac, "<init>", "(BBBB[BI)V");
    jobject a;
    if (!exc(env) && ctor) {
        a = (*env)->NewObject(env, ac, ctor, cmd[0], cmd[1], cmd[2], cmd[3], din, le);
    } else {
        static const char *bf[] = {"cla", "ins", "p1", "p2"};
        a = (*env)->AllocObject(env, ac);
        for (int i = 0; i < 4; i++) {
            jfieldID f = (*env)->GetFieldID(env, ac, bf[i], "B");
            if (!exc(env)) (*env)->SetByteField(env, a, f, cmd[i]);
        }
        jfieldID f = (*env)->GetFieldID(env, ac, "dataIn", "[B");
        if (!exc(env)) (*env)->SetObjectField(env, a, f, din);
        f = (*env)->GetFieldID(env, ac, "le", "I");
        if (!exc(env)) (*env)->SetIntField(env, a, f, le);
    }
    jmethodID x = mfind(env, g_reader, 0, "exchangeAPDU", 1);
    if (!a || !x) return -1;
    (*env)->CallIntMethod(env, g_reader, x, a);
    if (exc(env)) return -1;
    jmethodID gs1 = mfind(env, a, 0, "getSwa", 0), gs2 = mfind(env, a, 0, "getSwb", 0);
    jmethodID gd = mfind(env, a, 0, "getDataOut", 0), gl = mfind(env, a, 0, "getDataOutLen", 0);
    if (!gs1 || !gs2 || !gd || !gl) return -1;
    int sw = ((*env)->CallByteMethod(env, a, gs1) & 0xFF) << 8 | ((*env)->CallByteMethod(env, a, gs2) & 0xFF);
    jbyteArray out = (*env)->CallObjectMethod(env, a, gd);
    int len = (*env)->CallIntMethod(env, a, gl);
    if (exc(env)) return -1;
    if (!out || len < 0) len = 0;
    if (out && len > (*env)->GetArrayLength(env, out)) len = (*env)->GetArrayLength(env, out);
    if (len > 258) len = 258;
    if (len) (*env)->GetByteArrayRegion(env, out, 0, len, (jbyte *)resp);
    *rn = len;
    return sw;
}

static int xchg1(JNIEnv *env, const u8 *cmd, int n, u8 *resp, int *rn) {
    if ((*env)->PushLocalFrame(env, 32) != 0) return -1;
    int sw = xchg1_(env, cmd, n, resp, rn);
    (*env)->PopLocalFrame(env, NULL);
    return sw;
}

static int xchg(JNIEnv *env, const u8 *cmd, int n, u8 *resp, int *rn) {
    u8 c[300];
    memcpy(c, cmd, n);
    int sw = xchg1(env, c, n, resp, rn);
    if ((sw >> 8) == 0x6C) { c[n - 1] = sw & 0xFF; sw = xchg1(env, c, n, resp, rn); }
    while ((sw >> 8) == 0x61) {
        u8 gr[5] = {0x00, 0xC0, 0x00, 0x00, sw & 0xFF};
        sw = xchg1(env, gr, 5, resp, rn);
    }
    return sw;
}

static int cmd_apdu(JNIEnv *env, u8 cla, u8 ins, u8 p1, u8 p2, const u8 *d, int lc, int withLe, u8 *r, int *rn) {
    u8 c[300];
    int n = 4;
    c[0] = cla; c[1] = ins; c[2] = p1; c[3] = p2;
    if (lc) { c[n++] = lc; memcpy(c + n, d, lc); n += lc; }
    if (withLe) c[n++] = 0;
    return xchg(env, c, n, r, rn);
}

static void collect_aids(const u8 *p, int n) {
    while (n > 0) {
        unsigned tag; int len, c, h;
        if ((h = tlv_head(p, n, &tag, &len, &c)) < 0) return;
        if (c) collect_aids(p + h, len);
        else if ((tag == 0x9F06 || tag == 0x4F) && len <= 16 && naid < 16) {
            memcpy(aids[naid], p + h, len);
            aidlen[naid++] = len;
        }
        p += h + len; n -= h + len;
    }
}

static int read_file(const char *name, u8 *buf, int max) {
    char path[600];
    snprintf(path, sizeof path, "%s%s", conf_dir, name);
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    int n = (int)fread(buf, 1, max, f);
    fclose(f);
    return n;
}

static void set_default(unsigned tag, const char *hex) {
    u8 b[16];
    if (!store_get(&term, tag)) store_put(&term, tag, b, hex2bin(hex, b, sizeof b));
}

/* Reads the terminal's tags and AIDs from <filesDir>/conffiles. */
static void load_conf(JNIEnv *env, jobject ctx) {
    if (ctx) {
        if (g_ctx) (*env)->DeleteGlobalRef(env, g_ctx);
        g_ctx = (*env)->NewGlobalRef(env, ctx);
        jmethodID fd = mfind(env, ctx, 0, "getFilesDir", 0);
        jobject dir = fd ? (*env)->CallObjectMethod(env, ctx, fd) : NULL;
        jmethodID ap = dir ? mfind(env, dir, 0, "getAbsolutePath", 0) : NULL;
        jstring p = ap ? (*env)->CallObjectMethod(env, dir, ap) : NULL;
        char b[480];
        if (!exc(env) && p) snprintf(conf_dir, sizeof conf_dir, "%s/conffiles/", cstr(env, p, b, sizeof b));
    }
    static u8 buf[65536];
    int n;
    memset(&term, 0, sizeof term);
    naid = 0;
    if ((n = read_file("TAGS.TLV", buf, sizeof buf)) > 0) store_parse(&term, buf, n);
    if ((n = read_file("APPS.TLV", buf, sizeof buf)) > 0) collect_aids(buf, n);
    set_default(0x9F33, "E0F8C8");
    set_default(0x9F35, "22");
    set_default(0x9F1A, "0000");
    set_default(0x9F40, "6000F0A001");
    set_default(0x9F66, "36004000");
    set_default(0x9F09, "0002");
}

/* Amount, currency, type, date, time and a fresh unpredictable number for this transaction. */
static void trx_data(const char *type, const char *amt, const char *other, const char *curr) {
    u8 b[8], d[3], t[3];
    str2bcd(amt, b, 6); store_put(&term, 0x9F02, b, 6);
    str2bcd(other, b, 6); store_put(&term, 0x9F03, b, 6);
    if (curr && *curr) { str2bcd(curr, b, 2); store_put(&term, 0x5F2A, b, 2); }
    if (type && *type) store_put(&term, 0x9C, b, hex2bin(type, b, 1));
    else if (!store_get(&term, 0x9C)) { b[0] = 0; store_put(&term, 0x9C, b, 1); }
    now_bcd(d, t);
    store_put(&term, 0x9A, d, 3);
    store_put(&term, 0x9F21, t, 3);
    random_bytes(b, 4); store_put(&term, 0x9F37, b, 4);
    memset(b, 0, 5); store_put(&term, 0x95, b, 5); store_put(&term, 0x9B, b, 2);
}

static void obj_call_v(JNIEnv *env, jobject o, const char *name) {
    jmethodID m = o ? mfind(env, o, 0, name, 0) : NULL;
    if (m) (*env)->CallVoidMethod(env, o, m);
    exc(env);
}

static jobject g_logic;
static char form_err[32];

/* Shows a form through AbstractLogic.showFormAsync; the logic is kept to read the form's result. */
static void show_form(JNIEnv *env, int id, jobject list) {
    jclass c = (*env)->FindClass(env, "com/sdk/common/AbstractLogic");
    if (g_logic) { (*env)->DeleteGlobalRef(env, g_logic); g_logic = NULL; }
    if (exc(env) || !c || id < 0) return;
    jmethodID gi = mfind(env, c, 1, "getInstance", 0);
    jobject l = gi ? (*env)->CallStaticObjectMethod(env, c, gi) : NULL;
    if (exc(env) || !l) return;
    jmethodID sf = mfind(env, l, 0, "showFormAsync", 2);
    if (sf) (*env)->CallVoidMethod(env, l, sf, id, list);
    if (!exc(env) && sf) g_logic = (*env)->NewGlobalRef(env, l);
}

/* A result on the shown form (a button) ends the wait: its error code, else user cancelled. */
static int form_done(JNIEnv *env, jmethodID gr) {
    jobject r = g_logic && gr ? (*env)->CallObjectMethod(env, g_logic, gr) : NULL;
    if (exc(env) || !r) return 0;
    jmethodID ge = mfind(env, r, 0, "getErrorCode", 0);
    jstring e = ge ? (*env)->CallObjectMethod(env, r, ge) : NULL;
    if (exc(env) || !cstr(env, e, form_err, sizeof form_err) || !strcmp(form_err, "0")) form_err[0] = 0;
    return 1;
}

/* Waits for a card on the enabled interfaces; returns ICC/CTLS/MSR, or NONE on timeout. */
static int wait_card(JNIEnv *env, jlong timeout, int icc, int msr, int ctls) {
    jmethodID en = mfind(env, g_reader, 0, "enable", 4);
    jmethodID tap = mfind(env, g_reader, 0, "ctlsCardTapped", 0), ins = mfind(env, g_reader, 0, "cardInserted", 0);
    jmethodID in = mfind(env, g_reader, 0, "cardInside", 0), swp = mfind(env, g_reader, 0, "magneticCardSwiped", 0);
    jmethodID gr = g_logic ? mfind(env, g_logic, 0, "getResult", 0) : NULL;
    if (!en) return -1;
    (*env)->CallVoidMethod(env, g_reader, en, g_ctx, (jboolean)msr, (jboolean)icc, (jboolean)ctls);
    if (exc(env)) return -1;
#define POLL(m) (m && (*env)->CallBooleanMethod(env, g_reader, m) && !exc(env))
    for (jlong waited = 0; timeout <= 0 || waited < timeout; waited += 50) {
        if (ctls && POLL(tap)) return CTLS;
        exc(env);
        if (icc && (POLL(ins) || POLL(in))) return ICC;
        exc(env);
        if (msr && POLL(swp)) return MSR;
        exc(env);
        if (form_done(env, gr)) return FORM;
        usleep(50000);
    }
    return NONE;
}

static int select_aid(JNIEnv *env, const u8 *aid, int len) {
    u8 r[260]; int rn = 0;
    int sw = cmd_apdu(env, 0x00, 0xA4, 0x04, 0x00, aid, len, 1, r, &rn);
    if (sw != 0x9000) return 0;
    store_parse(&card, r, rn);
    store_put(&card, 0x4F, aid, len);
    return 1;
}

/* Application selection (PSE/PPSE directory, then the AIDs of APPS.TLV), GPO and records. */
static int emv_read(JNIEnv *env) {
    u8 r[260], dol[256]; int rn = 0, sw, ok = 0;
    memset(&card, 0, sizeof card);
    if (mode == ICC) {
        jmethodID rs = mfind(env, g_reader, 0, "resetICC", 0);
        if (!rs || (*env)->CallIntMethod(env, g_reader, rs) != 0 || exc(env)) return 0;
    }
    const char *dir = mode == CTLS ? "2PAY.SYS.DDF01" : "1PAY.SYS.DDF01";
    sw = cmd_apdu(env, 0x00, 0xA4, 0x04, 0x00, (const u8 *)dir, 14, 1, r, &rn);
    if (sw == 0x9000) {
        store_t d; memset(&d, 0, sizeof d);
        store_parse(&d, r, rn);
        tlv_t *sfi = store_get(&d, 0x88), *a = store_get(&d, 0x4F);
        if (!a && sfi) {
            for (int rec = 1; rec < 16 && !a; rec++) {
                if (cmd_apdu(env, 0x00, 0xB2, rec, sfi->val[0] << 3 | 4, NULL, 0, 1, r, &rn) != 0x9000) break;
                store_parse(&d, r, rn);
                a = store_get(&d, 0x4F);
            }
        }
        if (a) ok = select_aid(env, a->val, a->len);
    }
    for (int i = 0; !ok && i < naid; i++) ok = select_aid(env, aids[i], aidlen[i]);
    if (!ok) return 0;
    tlv_t *pdol = store_get(&card, 0x9F38);
    int n = pdol ? dol_build(pdol->val, pdol->len, &card, &term, dol + 2, 252) : 0;
    dol[0] = 0x83; dol[1] = n;
    if (cmd_apdu(env, 0x80, 0xA8, 0x00, 0x00, dol, n + 2, 1, r, &rn) != 0x9000 || rn < 2) return 0;
    if (r[0] == 0x80) {
        if (r[1] < 2 || r[1] + 2 > rn) return 0;
        store_put(&card, 0x82, r + 2, 2);
        store_put(&card, 0x94, r + 4, r[1] - 2);
    } else store_parse(&card, r, rn);
    tlv_t *afl = store_get(&card, 0x94);
    for (int i = 0; afl && i + 3 < afl->len; i += 4) {
        for (int rec = afl->val[i + 1]; rec <= afl->val[i + 2]; rec++) {
            if (cmd_apdu(env, 0x00, 0xB2, rec, (afl->val[i] & 0xF8) | 4, NULL, 0, 1, r, &rn) != 0x9000) return 0;
            store_parse(&card, r, rn);
        }
    }
    return 1;
}

/* PAN and expiry from tracks when the card gave no 5A/5F24; writes PAN digits to pan. */
static int card_pan(char *pan, char *exp) {
    tlv_t *t = store_get(&card, 0x5A), *e = store_get(&card, 0x5F24);
    char h[64] = "";
    pan[0] = exp[0] = 0;
    if (t) { bin2hex(t->val, t->len > 10 ? 10 : t->len, h); strtok(h, "F"); strcpy(pan, h); }
    if (e) { bin2hex(e->val, 2, exp); }
    tlv_t *t2 = store_get(&card, 0x57);
    if ((!t || !e) && t2) {
        char tr[64]; bin2hex(t2->val, t2->len > 19 ? 19 : t2->len, tr);
        char *sep = strchr(tr, 'D');
        if (sep) { *sep = 0; if (!t) snprintf(pan, 20, "%s", tr); if (!e) snprintf(exp, 5, "%s", sep + 1); }
    }
    return pan[0] != 0;
}

static int read_msr(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "com/torrovik/cardterminal/hal/BaseCardReader$MagneticCardInfo");
    if (exc(env) || !c) return 0;
    jobject info = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    jmethodID rd = mfind(env, g_reader, 0, "readMagneticCard", 1);
    if (exc(env) || !rd) return 0;
    (*env)->CallVoidMethod(env, g_reader, rd, info);
    jmethodID g2 = mfind(env, info, 0, "getTrack2", 0);
    jbyteArray t = g2 ? (*env)->CallObjectMethod(env, info, g2) : NULL;
    if (exc(env) || !t) return 0;
    char tr[64] = ""; u8 bcd[20];
    int n = (*env)->GetArrayLength(env, t), k = 0;
    jbyte *b = (*env)->GetByteArrayElements(env, t, NULL);
    for (int i = 0; i < n && k < 38; i++) {
        if (b[i] >= '0' && b[i] <= '9') tr[k++] = b[i];
        else if (b[i] == '=' || b[i] == 'D') tr[k++] = 'D';
        else if (b[i] == '?') break;
    }
    (*env)->ReleaseByteArrayElements(env, t, b, JNI_ABORT);
    if (k & 1) tr[k++] = 'F';
    tr[k] = 0;
    memset(&card, 0, sizeof card);
    store_put(&card, 0x57, bcd, hex2bin(tr, bcd, sizeof bcd));
    return strchr(tr, 'D') != NULL;
}

/* Gets the reader and waits for and reads a card; returns the CommonErrors name on failure. */
static const char *take_card(JNIEnv *env, jlong timeout, int icc, int msr, int ctls) {
    jobject rd = terminal_part(env, "getCardReader");
    if (!rd) return "ERROR_NO_SUPPORT";
    if (g_reader) (*env)->DeleteGlobalRef(env, g_reader);
    g_reader = (*env)->NewGlobalRef(env, rd);
    mode = wait_card(env, timeout, icc, msr, ctls);
    if (g_logic) { (*env)->DeleteGlobalRef(env, g_logic); g_logic = NULL; }
    if (mode < 0) { mode = NONE; return "ERROR_PROCESSING"; }
    if (mode == NONE || mode == FORM) {
        obj_call_v(env, g_reader, "disable");
        int m = mode;
        mode = NONE;
        return m == NONE ? "ERROR_USER_TIMEOUT" : form_err[0] ? form_err : "ERROR_USER_CANCELLED";
    }
    int ok = mode == MSR ? read_msr(env) : emv_read(env);
    if (!ok || mode == MSR) obj_call_v(env, g_reader, mode == ICC ? "powerOffCard" : "disable");
    if (!ok && mode == ICC) obj_call_v(env, g_reader, "disable");
    return ok ? NULL : "ERROR_PROCESSING";
}

static jobject crypto(JNIEnv *env) { return terminal_part(env, "getCryptoDevice"); }

/* Base64(crypto device encryptData(text padded with 'F' to 16 bytes)). */
static int encrypt_b64(JNIEnv *env, const char *text, char *out, int max) {
    jobject cd = crypto(env);
    jmethodID m = cd ? mfind(env, cd, 0, "encryptData", 1) : NULL;
    if (!m) return 0;
    char p[128]; int n = snprintf(p, sizeof p, "%s", text);
    while (n % 16) p[n++] = 'F';
    jbyteArray in = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, in, 0, n, (const jbyte *)p);
    jbyteArray enc = (*env)->CallObjectMethod(env, cd, m, in);
    if (exc(env) || !enc) return 0;
    jclass b = (*env)->FindClass(env, "java/util/Base64");
    jobject e = (*env)->CallStaticObjectMethod(env, b, (*env)->GetStaticMethodID(env, b, "getEncoder", "()Ljava/util/Base64$Encoder;"));
    jclass ec = (*env)->FindClass(env, "java/util/Base64$Encoder");
    jstring s = (*env)->CallObjectMethod(env, e, (*env)->GetMethodID(env, ec, "encodeToString", "([B)Ljava/lang/String;"), enc);
    return !exc(env) && cstr(env, s, out, max);
}

/* Online PIN through the crypto device's PIN screen, under the session PIN key spin (hex); hex PIN
 * block into out. Returns an error name. */
static const char *enter_pin(JNIEnv *env, const char *pan, const char *spin, jlong timeout, char *out) {
    jobject cd = crypto(env);
    jmethodID st = cd ? mfind(env, cd, 0, "startOnlinePinEntry", 2) : NULL;
    jmethodID en = cd ? mfind(env, cd, 0, "onlinePinEntered", 1) : NULL;
    jmethodID sid = cd ? mfind(env, cd, 0, "getPinScreenId", 0) : NULL;
    if (!st || !en) return "ERROR_NO_SUPPORT";
    if (sid) { int id = (*env)->CallIntMethod(env, cd, sid); if (!exc(env)) show_form(env, id, NULL); }
    if (g_logic) { (*env)->DeleteGlobalRef(env, g_logic); g_logic = NULL; }
    u8 key[64]; int l = hex2bin(spin, key, sizeof key);
    jbyteArray jk = (*env)->NewByteArray(env, l);
    (*env)->SetByteArrayRegion(env, jk, 0, l, (const jbyte *)key);
    (*env)->CallIntMethod(env, cd, st, jstr(env, pan), jk);
    if (exc(env)) return "ERROR_PROCESSING";
    jbyteArray pb = (*env)->NewByteArray(env, 16);
    for (jlong w = 0; timeout <= 0 || w < timeout; w += 50) {
        int r = (*env)->CallIntMethod(env, cd, en, pb);
        if (exc(env) || r == -1) return "ERROR_PROCESSING";
        if (r == 0x2b00) return "ERROR_USER_CANCELLED";
        if (r == 0) {
            u8 b[16]; int n = 16;
            (*env)->GetByteArrayRegion(env, pb, 0, 16, (jbyte *)b);
            while (n > 8 && !b[n - 1]) n--;
            bin2hex(b, n > 8 ? 16 : 8, out);
            return NULL;
        }
        usleep(50000);
    }
    obj_call_v(env, cd, "stopOnlinePinEntry");
    return "ERROR_USER_TIMEOUT";
}

/* GENERATE AC with CDOL1 (p1 0x80 ARQC, 0x40 TC) or CDOL2; the answer goes to the card store. */
static int gen_ac(JNIEnv *env, u8 p1, unsigned cdol) {
    tlv_t *c = store_get(&card, cdol);
    u8 d[256], r[260]; int rn = 0;
    if (store_get(&card, 0x9F26) && mode == CTLS) return 1; /* contactless: cryptogram came with GPO */
    int n = c ? dol_build(c->val, c->len, &card, &term, d, 255) : 0;
    if (mode != ICC || cmd_apdu(env, 0x80, 0xAE, p1, 0x00, d, n, 1, r, &rn) != 0x9000 || rn < 2) return 0;
    if (r[0] == 0x80 && rn >= 13) {
        store_put(&card, 0x9F27, r + 2, 1);
        store_put(&card, 0x9F36, r + 3, 2);
        store_put(&card, 0x9F26, r + 5, 8);
        if (r[1] > 11) store_put(&card, 0x9F10, r + 13, r[1] - 11);
    } else store_parse(&card, r, rn);
    return 1;
}

static void card_off(JNIEnv *env) {
    if (mode == ICC) obj_call_v(env, g_reader, "powerOffCard");
    obj_call_v(env, g_reader, "disable");
}

JNIEXPORT void JNICALL Java_com_sdk_pos_PaymentLogic_InitNative(JNIEnv *env, jclass c, jobject ctx) {
    load_conf(env, ctx);
}

JNIEXPORT void JNICALL Java_com_sdk_common_messages_aria_commands_CheckFilesCommand_ReloadResources(JNIEnv *env, jobject o, jobject ctx) {
    load_conf(env, ctx);
}

/* A new INIT message starts a new session: the card data of the last one is dropped. */
JNIEXPORT void JNICALL Java_com_sdk_common_messages_terminal_InitMessage_CreateInitMessage(JNIEnv *env, jclass c) {
    memset(&card, 0, sizeof card);
    mode = NONE;
}

/* Self-test: TLV and DOL coding on the library's own data, reported to the log. */
JNIEXPORT void JNICALL Java_com_sdk_common_Test_TestMethod(JNIEnv *env, jobject o, jobject ctx) {
    store_t s; memset(&s, 0, sizeof s);
    u8 t[] = {0x70, 0x08, 0x5F, 0x2A, 0x02, 0x09, 0x80, 0x9C, 0x01, 0x00}, dol[] = {0x5F, 0x2A, 0x02}, out[4];
    store_parse(&s, t, 10);
    int ok = dol_build(dol, 3, &s, NULL, out, 4) == 2 && out[0] == 0x09 && out[1] == 0x80 && store_get(&s, 0x9C);
    jclass l = (*env)->FindClass(env, "android/util/Log");
    if (exc(env) || !l) return;
    (*env)->CallStaticIntMethod(env, l, (*env)->GetStaticMethodID(env, l, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
        jstr(env, "ReadCard"), jstr(env, ok ? "self-test passed" : "self-test failed"));
    exc(env);
}

JNIEXPORT jobject JNICALL Java_com_sdk_common_messages_aria_commands_ReadCardCommand_ReadCard(JNIEnv *env, jobject self,
        jobject ctx, jlong formId, jlong timeout, jstring jtype, jstring jamt, jstring jother, jstring jcurr,
        jboolean icc, jboolean msr, jboolean ctls, jboolean manual, jstring jdk, jboolean isFlow,
        jboolean ignoreMsrError, jobjectArray options) {
    const char *C = PKG "ReadCardMessage";
    char type[8], amt[32], other[32], curr[8], dk[8], pan[24], exp[8], buf[256];
    jobject msg = new_msg(env, C);
    if (!msg) return NULL;
    if (!g_ctx || !conf_dir[0]) load_conf(env, ctx);
    trx_data(cstr(env, jtype, type, 8), cstr(env, jamt, amt, 32), cstr(env, jother, other, 32), cstr(env, jcurr, curr, 8));
    jmethodID co = mfind(env, self, 0, "createOptions", 1);
    jobject list = co ? (*env)->CallObjectMethod(env, self, co, ctx) : NULL;
    if (exc(env) || !list) {
        jclass ar = (*env)->FindClass(env, "java/util/Arrays");
        list = options ? (*env)->CallStaticObjectMethod(env, ar,
            (*env)->GetStaticMethodID(env, ar, "asList", "([Ljava/lang/Object;)Ljava/util/List;"), options) : NULL;
        exc(env);
    }
    show_form(env, (int)formId, list);
    const char *err = take_card(env, timeout, icc, msr, ctls);
    if (err && !(mode == MSR && ignoreMsrError)) { set_err(env, msg, err); return msg; }
    set_s(env, msg, C, "entryMode", mode == ICC ? "05" : mode == CTLS ? "07" : "90");
    set_tag(env, msg, C, "AID", 0x4F);
    set_tag(env, msg, C, "AIP", 0x82);
    set_tag(env, msg, C, "country", 0x5F28);
    set_tag(env, msg, C, "ATC", 0x9F36);
    set_tag(env, msg, C, "currency", 0x9F42);
    set_tag(env, msg, C, "issuerCodeTableIndex", 0x9F11);
    set_tag(env, msg, C, "formFactor", 0x9F6E);
    tlv_t *t;
    if ((t = store_get(&card, 0x50))) { snprintf(buf, sizeof buf, "%.*s", t->len, t->val); set_s(env, msg, C, "appLabel", buf); }
    if ((t = store_get(&card, 0x9F12))) { snprintf(buf, sizeof buf, "%.*s", t->len, t->val); set_s(env, msg, C, "appPrefName", buf); }
    if ((t = store_get(&card, 0x5F20))) { snprintf(buf, sizeof buf, "%.*s", t->len, t->val); set_s(env, msg, C, "cardHolderName", buf); }
    set_tag(env, msg, C, "panSn", 0x5F34);
    if (card_pan(pan, exp)) {
        int l = (int)strlen(pan);
        snprintf(buf, sizeof buf, "%s", pan);
        for (int i = 6; i < l - 4; i++) buf[i] = '*';
        set_s(env, msg, C, "panMasked", buf);
        if (cstr(env, jdk, dk, 8)) {
            if (encrypt_b64(env, pan, buf, sizeof buf)) set_s(env, msg, C, "encryptedPan", buf);
            if (encrypt_b64(env, exp, buf, sizeof buf)) set_s(env, msg, C, "encryptedExpDate", buf);
            if ((t = store_get(&card, 0x57))) {
                char h[80]; bin2hex(t->val, t->len, h);
                if (encrypt_b64(env, h, buf, sizeof buf)) set_s(env, msg, C, "encryptedCardData", buf);
            }
        } else {
            set_s(env, msg, C, "pan", pan);
            set_s(env, msg, C, "expDate", exp);
        }
    }
    set_err(env, msg, NULL);
    return msg;
}

static void pin_cvm(JNIEnv *env, jobject msg, const char *cls, const char *field, const char *spin, jlong timeout, const char **err) {
    u8 cvm[3] = {0x1F, 0x00, 0x02};
    char pan[24], exp[8], blk[40];
    if (spin && !strcmp(spin, "1") && card_pan(pan, exp)) {
        *err = enter_pin(env, pan, spin, timeout, blk);
        if (!*err) { set_s(env, msg, cls, field, blk); cvm[0] = 0x02; cvm[2] = 0x00; }
        tlv_t *tsi = store_get(&term, 0x9B);
        if (tsi) tsi->val[0] |= 0x40;
    }
    store_put(&term, 0x9F34, cvm, 3);
}

static void ac_fields(JNIEnv *env, jobject msg, const char *C, const char *ac, const char *cid) {
    set_tag(env, msg, C, ac, 0x9F26);
    set_tag(env, msg, C, "ATC", 0x9F36);
    set_tag(env, msg, C, cid, 0x9F27);
    set_tag(env, msg, C, "CVMRes", 0x9F34);
    set_tag(env, msg, C, "issuerAppData", 0x9F10);
    set_tag(env, msg, C, "RND", 0x9F37);
    set_tag(env, msg, C, "trxDate", 0x9A);
    set_tag(env, msg, C, "TSI", 0x9B);
    set_tag(env, msg, C, "TVR", 0x95);
}

JNIEXPORT jobject JNICALL Java_com_sdk_common_messages_aria_commands_BeginEmvTransactionCommand_BeginTransaction(JNIEnv *env,
        jobject self, jobject ctx, jlong timeout, jstring jtype, jstring jamt, jstring jother, jstring jcurr, jstring jspin) {
    const char *C = PKG "BeginEmvTransactionMessage", *err = NULL;
    char type[8], amt[32], other[32], curr[8], spin[8];
    jobject msg = new_msg(env, C);
    if (!msg) return NULL;
    trx_data(cstr(env, jtype, type, 8), cstr(env, jamt, amt, 32), cstr(env, jother, other, 32), cstr(env, jcurr, curr, 8));
    if (mode != ICC && mode != CTLS) { set_err(env, msg, "ERROR_INVALID_ARG"); return msg; }
    pin_cvm(env, msg, C, "pinBlock", cstr(env, jspin, spin, 8), timeout, &err);
    if (!err && !gen_ac(env, 0x80, 0x8C)) err = "ERROR_PROCESSING";
    tlv_t *tsi = store_get(&term, 0x9B);
    if (tsi) tsi->val[0] |= 0x20;
    ac_fields(env, msg, C, "AC1", "CID1");
    set_tag(env, msg, C, "termCaps", 0x9F33);
    set_tag(env, msg, C, "termType", 0x9F35);
    set_tag(env, msg, C, "termCountry", 0x9F1A);
    set_tag(env, msg, C, "trxTime", 0x9F21);
    set_s(env, msg, C, "amountOther", other[0] ? other : NULL);
    set_err(env, msg, err);
    return msg;
}

JNIEXPORT jobject JNICALL Java_com_sdk_common_messages_aria_commands_CompleteEmvTransactionCommand_CompleteTransaction(JNIEnv *env,
        jobject self, jobject ctx, jstring jcid2, jstring jrc, jstring jiad, jstring jauth, jstring jscr) {
    const char *C = PKG "CompleteEmvTransactionMessage", *err = NULL;
    char rc[8] = "", cid2[8], s[1024], res[128] = "";
    u8 b[512], r[260]; int n, rn, nres = 0;
    jobject msg = new_msg(env, C);
    if (!msg) return NULL;
    cstr(env, jrc, rc, sizeof rc);
    int approved = !strcmp(rc, "00") || !strcmp(rc, "10") || !strcmp(rc, "11");
    if (mode == ICC) {
        store_put(&card, 0x8A, (const u8 *)rc, 2);
        if (cstr(env, jiad, s, sizeof s) && (n = hex2bin(s, b, sizeof b)) > 0) {
            store_put(&card, 0x91, b, n);
            if (cmd_apdu(env, 0x00, 0x82, 0x00, 0x00, b, n, 0, r, &rn) != 0x9000) store_get(&term, 0x95)->val[4] |= 0x40;
            store_get(&term, 0x9B)->val[0] |= 0x10;
        }
        if (cstr(env, jscr, s, sizeof s) && (n = hex2bin(s, b, sizeof b)) > 0) {
            store_t t; memset(&t, 0, sizeof t);
            for (int i = 0; i < n;) { /* each 71/72 template: its 86 commands in order */
                unsigned tag; int len, c, h = tlv_head(b + i, n - i, &tag, &len, &c), ok = 1;
                if (h < 0) break;
                for (int j = i + h; j < i + h + len;) {
                    unsigned t2; int l2, c2, h2 = tlv_head(b + j, i + h + len - j, &t2, &l2, &c2);
                    if (h2 < 0) break;
                    if (t2 == 0x86 && ok) { int sw = xchg(env, b + j + h2, l2, r, &rn); ok = (sw >> 8) == 0x90 || (sw >> 8) == 0x62 || (sw >> 8) == 0x63; }
                    j += h2 + l2;
                }
                if (nres < 60) { u8 sr[5] = {ok ? 0x20 : 0x10, 0, 0, 0, 0}; bin2hex(sr, 5, res + nres * 2); nres += 5; }
                store_get(&term, 0x9B)->val[0] |= 0x04;
                i += h + len;
            }
            if (nres) set_s(env, msg, C, "scriptRes", res);
        }
        u8 p1 = approved ? 0x40 : 0x00;
        if (cstr(env, jcid2, cid2, sizeof cid2) && hex2bin(cid2, b, 1) == 1) p1 = b[0] & 0xC0;
        if (!gen_ac(env, p1, 0x8D)) err = "ERROR_PROCESSING";
        set_tag(env, msg, C, "AC2", 0x9F26);
        set_tag(env, msg, C, "CID2", 0x9F27);
    } else if (mode == CTLS) {
        set_s(env, msg, C, "CID2", approved ? "40" : "00");
    } else err = "ERROR_INVALID_ARG";
    set_tag(env, msg, C, "TVR", 0x95);
    set_tag(env, msg, C, "TSI", 0x9B);
    set_tag(env, msg, C, "iappData", 0x9F10);
    card_off(env);
    set_err(env, msg, err);
    return msg;
}

JNIEXPORT jobject JNICALL Java_com_sdk_common_messages_aria_commands_BeginOfflineTrxCommand_BeginOfflineTransaction(JNIEnv *env,
        jobject self, jobject ctx, jlong timeout, jstring jtype, jstring jamt, jstring jcurr) {
    const char *C = PKG "BeginOfflineTrxMessage";
    char type[8], amt[32], curr[8];
    jobject msg = new_msg(env, C);
    if (!msg) return NULL;
    if (!g_ctx || !conf_dir[0]) load_conf(env, ctx);
    trx_data(cstr(env, jtype, type, 8), cstr(env, jamt, amt, 32), NULL, cstr(env, jcurr, curr, 8));
    const char *err = take_card(env, timeout, 1, 0, 1);
    if (!err) {
        u8 cvm[3] = {0x1F, 0x00, 0x02};
        store_put(&term, 0x9F34, cvm, 3);
        if (!gen_ac(env, 0x40, 0x8C)) err = "ERROR_PROCESSING";
        tlv_t *cid = store_get(&card, 0x9F27);
        if (!err) set_s(env, msg, C, "RC", cid && (cid->val[0] & 0xC0) == 0x40 ? "Y1" : "Z1");
        ac_fields(env, msg, C, "AC1", "CID1");
        card_off(env);
    }
    set_err(env, msg, err);
    return msg;
}

JNIEXPORT jobject JNICALL Java_com_sdk_common_messages_aria_commands_EnterPinCommand_EnterPin(JNIEnv *env, jobject self,
        jobject ctx, jstring jamt, jstring jcurr, jstring jlang, jstring jmsg, jstring jspin, jstring jpan) {
    const char *C = PKG "EnterPinMessage", *err;
    char pan[24], exp[8], blk[40], spin[80];
    jobject msg = new_msg(env, C);
    if (!msg) return NULL;
    if (!cstr(env, jpan, pan, sizeof pan) && !card_pan(pan, exp)) { set_err(env, msg, "ERROR_INVALID_ARG"); return msg; }
    err = enter_pin(env, pan, cstr(env, jspin, spin, sizeof spin), 30000, blk);
    if (!err) set_s(env, msg, C, "pinblock", blk);
    set_err(env, msg, err);
    return msg;
}
