/* Stand-in for libExPinpadCore, the host side of the P30 PIN pad protocol behind
 * com.ex.trans.api.jni.JFun. Each device call is one frame of the protocol ExComm speaks
 * (STX, 2-byte length, 2-byte BCD command code from ExComm's table, data, XOR, ETX), written and
 * read through the project's callbacks JCallback.Rs232WriteC / Rs232ReadC (the sign pad through
 * JCallback.SigPadCommandC). Request data: the call's arguments in order, ints as 4 bytes big
 * endian, byte arrays as a 2-byte big-endian length and the bytes. Reply data: a status byte
 * (0 = done), then one 2-byte length + bytes block per output array, in order. The call returns
 * the status, 0xFF when the frame cannot be written and 0xFE when no reply comes (as ExComm).
 * CoveDispAmt, FileCRC32 and the version are done here, SM2/SM3/SM4 in sm.c. The image, JBIG,
 * barcode-image and SSL routines of the real library are not stood in: they return -1. */
#include <jni.h>
#include <string.h>
#include <stdio.h>

typedef unsigned char u8;
typedef struct { u8 d[2100]; int n; } req_t;

static jclass cb;
static int scan_type;

static int exc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static jclass callbacks(JNIEnv *env) {
    if (!cb) {
        jclass c = (*env)->FindClass(env, "com/ex/trans/api/jni/JCallback");
        if (exc(env) || !c) return NULL;
        cb = (*env)->NewGlobalRef(env, c);
    }
    return cb;
}

static jmethodID cbm(JNIEnv *env, const char *name, const char *sig) {
    jclass c = callbacks(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return exc(env) ? NULL : m;
}

static void I(req_t *r, int v) {
    for (int i = 3; i >= 0; i--) r->d[r->n++] = (u8)(v >> (8 * i));
}

static void A(JNIEnv *env, req_t *r, jbyteArray a, int len) {
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (len < 0 || len > n) len = n;
    if (r->n + 2 + len > (int)sizeof r->d - 8) len = (int)sizeof r->d - 8 - r->n - 2;
    r->d[r->n++] = (u8)(len >> 8);
    r->d[r->n++] = (u8)len;
    if (len > 0) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)r->d + r->n);
    r->n += len;
}

/* Sends one frame and waits for the reply of the same command; reply data into rsp. */
static int call(JNIEnv *env, int cmd, req_t *r, int timeout, u8 *rsp, int *rn) {
    jmethodID w = cbm(env, "Rs232WriteC", "([BI)I"), rd = cbm(env, "Rs232ReadC", "(I[B[BI)I");
    u8 f[2112];
    int n = r ? r->n : 0, len = 3 + n, x = 0;
    *rn = 0;
    if (!w || !rd) return 0xFF;
    f[0] = 0x02; f[1] = (u8)(len >> 8); f[2] = (u8)len;
    f[3] = (u8)((cmd / 1000 % 10) << 4 | cmd / 100 % 10); f[4] = (u8)((cmd / 10 % 10) << 4 | cmd % 10);
    if (n) memcpy(f + 5, r->d, n);
    for (int i = 1; i < 5 + n; i++) x ^= f[i];
    f[5 + n] = (u8)x; f[6 + n] = 0x03;
    jbyteArray out = (*env)->NewByteArray(env, 7 + n);
    (*env)->SetByteArrayRegion(env, out, 0, 7 + n, (jbyte *)f);
    int ret = (*env)->CallStaticIntMethod(env, cb, w, out, 7 + n);
    if (exc(env) || ret != 0) return 0xFF;
    jbyteArray in = (*env)->NewByteArray(env, 4208), lenOut = (*env)->NewByteArray(env, 4);
    ret = (*env)->CallStaticIntMethod(env, cb, rd, cmd, in, lenOut, timeout);
    if (exc(env) || ret != 0) return 0xFE;
    u8 l[4];
    (*env)->GetByteArrayRegion(env, lenOut, 0, 4, (jbyte *)l);
    int got = l[0] | l[1] << 8 | l[2] << 16 | l[3] << 24;
    if (got <= 0 || got > 4208) return 0xFE;
    (*env)->GetByteArrayRegion(env, in, 0, got, (jbyte *)rsp);
    *rn = got;
    return rsp[0];
}

/* Copies the next output block of a reply into a Java array; returns its length. */
static int O(JNIEnv *env, jbyteArray a, const u8 *rsp, int rn, int *pos) {
    if (*pos + 2 > rn) return 0;
    int len = rsp[*pos] << 8 | rsp[*pos + 1];
    *pos += 2;
    if (len > rn - *pos) len = rn - *pos;
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n) (*env)->SetByteArrayRegion(env, a, 0, len < n ? len : n, (const jbyte *)rsp + *pos);
    *pos += len;
    return len;
}

static void put_len(JNIEnv *env, jbyteArray a, int v) {
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (int i = 0; i < n && i < 4; i++) { jbyte b = (jbyte)(v >> (8 * i)); (*env)->SetByteArrayRegion(env, a, i, 1, &b); }
}

#define F(ret, name, ...) JNIEXPORT ret JNICALL Java_com_ex_trans_api_jni_JFun_##name(JNIEnv *env, jclass jc, ##__VA_ARGS__)
#define GO(cmd, t) u8 rsp[4208]; int rn, pos = 1, st = call(env, cmd, &r, t, rsp, &rn); (void)pos
#define REQ req_t r; r.n = 0
#define SIMPLE(name, cmd) F(jint, name) { REQ; GO(cmd, 3000); return st; }
#define SIMPLE_V(name, cmd) F(void, name) { REQ; GO(cmd, 3000); }
#define ONE_INT(name, cmd) F(jint, name, jint a) { REQ; I(&r, a); GO(cmd, 3000); return st; }
#define ONE_INT_V(name, cmd) F(void, name, jint a) { REQ; I(&r, a); GO(cmd, 3000); }
#define ONE_OUT(name, cmd, t) F(jint, name, jbyteArray o) { REQ; GO(cmd, t); if (!st) O(env, o, rsp, rn, &pos); return st; }

/* ExComm's command codes */
enum { PICCOPEN = 0x00, PICCCLOSE, PICCCHECK, PICCISO, PICCREMOVE, ICCDETECT, ICCINIT, ICCPOWEROFF, ICCISO,
       SCRCLS, SCRCLRLINE, SCRGRAY, SCRBACKLIGHT, SCRFONTSET, SCRDISP, PPGETPWD, PPGETEXPRESS, PPWRITEMKEY,
       PPWRITEWKEY, PPMAC, PPWRITEICBCKEY, PPDES, PPSAVESN, PPREADSN, QPBOCSALE, QPBOCBALANCE, QPBOCDETAIL,
       FILERENAME = 0x1d, FILEREAD, FILEWRITE, FILEGETSIZE, FILEDEL, FILESAVEWHOLE, LEDON = 0x31, LEDOFF,
       PPPREGETPWD = 0x35, PPPOWERON = 35, PPPOWEROFF, PPGETVERSION, SPADCAL = 42, PPWRITEKEY,
       SYSCONFIG = 0x2e, SETBAUD = 51, SCANOPEN = 54, SCANGETDATA, SCANCLOSE, SCRDISPSET = 58, SCRFRAMECOLOR };

F(void, InitJFun_1jni) { callbacks(env); }

F(void, GetJFunVersion_1jni, jbyteArray out) {
    static const char v[] = "ExPinpadCore stand-in 1.0";
    int n = out ? (*env)->GetArrayLength(env, out) : 0;
    if (n) (*env)->SetByteArrayRegion(env, out, 0, n < (int)sizeof v ? n : (int)sizeof v, (const jbyte *)v);
}

F(jint, SaveWholeFileEx_1jni, jbyteArray name, jbyteArray buf, jint len) {
    REQ; A(env, &r, name, -1); A(env, &r, buf, len); GO(FILESAVEWHOLE, 5000); return st;
}
F(jint, WriteFileEx_1jni, jbyteArray name, jbyteArray buf, jint off, jint len) {
    REQ; A(env, &r, name, -1); I(&r, off); A(env, &r, buf, len); GO(FILEWRITE, 5000); return st;
}
F(jint, ReadFileEx_1jni, jbyteArray name, jbyteArray out, jint len, jbyteArray realLen) {
    REQ; A(env, &r, name, -1); I(&r, len); GO(FILEREAD, 5000);
    if (!st) put_len(env, realLen, O(env, out, rsp, rn, &pos));
    return st;
}
F(jint, ReNameFileEx_1jni, jbyteArray from, jbyteArray to) {
    REQ; A(env, &r, from, -1); A(env, &r, to, -1); GO(FILERENAME, 3000); return st;
}
F(jint, DelFileEx_1jni, jbyteArray name) { REQ; A(env, &r, name, -1); GO(FILEDEL, 3000); return st; }
F(jint, GetFileSizeEx_1jni, jbyteArray name) {
    REQ; A(env, &r, name, -1); GO(FILEGETSIZE, 3000);
    if (st || rn < 7) return -(st ? st : 1);
    return rsp[3] << 24 | rsp[4] << 16 | rsp[5] << 8 | rsp[6];
}

F(jint, FileCRC32_1jni, jbyteArray in, jint len, jbyteArray out) {
    int n = in ? (*env)->GetArrayLength(env, in) : 0;
    if (len < 0 || len > n) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, in, NULL);
    unsigned c = 0xFFFFFFFFu;
    for (int i = 0; i < len; i++) {
        c ^= (u8)b[i];
        for (int k = 0; k < 8; k++) c = c >> 1 ^ (0xEDB88320u & -(c & 1));
    }
    (*env)->ReleaseByteArrayElements(env, in, b, JNI_ABORT);
    c = ~c;
    u8 o[4] = {(u8)(c >> 24), (u8)(c >> 16), (u8)(c >> 8), (u8)c};
    if (out && (*env)->GetArrayLength(env, out) >= 4) (*env)->SetByteArrayRegion(env, out, 0, 4, (jbyte *)o);
    return 0;
}

SIMPLE_V(PPPowerOn_1jni, PPPOWERON)
SIMPLE_V(PPPowerOff_1jni, PPPOWEROFF)
ONE_OUT(PPGetExpress_1jni, PPGETEXPRESS, 60000)
F(jint, PPGetVersion_1jni, jbyteArray ver, jbyteArray info) {
    REQ; GO(PPGETVERSION, 3000);
    if (!st) { O(env, ver, rsp, rn, &pos); O(env, info, rsp, rn, &pos); }
    return st;
}
ONE_OUT(PPReadPinPadSn_1jni, PPREADSN, 3000)
F(jint, PPSavePinPadSn_1jni, jbyteArray sn) { REQ; A(env, &r, sn, -1); GO(PPSAVESN, 3000); return st; }
SIMPLE_V(PPScrCls_1jni, SCRCLS)
F(jint, PPSetBaude_1jni, jint baud) {
    REQ; I(&r, baud); GO(SETBAUD, 3000);
    jmethodID m = st ? NULL : cbm(env, "PPPortSetBaudC", "(IIII)I");
    if (m) { (*env)->CallStaticIntMethod(env, cb, m, 0, baud, 0, 1); exc(env); }
    return st;
}
F(jint, PPWriteIcBcKey_1jni, jbyteArray alg, jint algLen, jint extKek, jint kek, jint extType, jint idx, jbyteArray key) {
    REQ; A(env, &r, alg, algLen); I(&r, extKek); I(&r, kek); I(&r, extType); I(&r, idx); A(env, &r, key, -1);
    GO(PPWRITEICBCKEY, 5000); return st;
}
F(jint, PPWriteKey_1jni, jint flag, jint mode, jbyteArray keyInfo, jint idx, jint len, jbyteArray msg) {
    REQ; I(&r, flag); I(&r, mode); A(env, &r, keyInfo, -1); I(&r, idx); I(&r, len); A(env, &r, msg, -1);
    GO(PPWRITEKEY, 5000); if (!st) O(env, msg, rsp, rn, &pos); return st;
}
F(jint, PPWriteMKey_1jni, jint flag, jint type, jbyteArray msg) {
    REQ; I(&r, flag); I(&r, type); A(env, &r, msg, -1); GO(PPWRITEMKEY, 5000); return st;
}
F(jint, PPWriteWKey_1jni, jint flag, jint type, jint len, jbyteArray buf) {
    REQ; I(&r, flag); I(&r, type); I(&r, len); A(env, &r, buf, -1); GO(PPWRITEWKEY, 5000); return st;
}
F(jint, PPPreGetPwd_1jni, jbyteArray buf, jint timeout, jbyteArray count, jint clear) {
    REQ; A(env, &r, buf, -1); I(&r, timeout); A(env, &r, count, -1); I(&r, clear); GO(PPPREGETPWD, 5000); return st;
}
F(jint, PPGetPwd_1jni, jint keyIdx, jint key, jint waitSec, jbyteArray pan, jbyteArray out, jint clear) {
    REQ; I(&r, keyIdx); I(&r, key); I(&r, waitSec); A(env, &r, pan, -1); I(&r, clear);
    GO(PPGETPWD, 125000); if (!st) O(env, out, rsp, rn, &pos); return st;
}
F(jint, PPDes_1jni, jint keyIdx, jint op, jint mode, jbyteArray data, jint len, jbyteArray out) {
    REQ; I(&r, keyIdx); I(&r, op); I(&r, mode); A(env, &r, data, len); GO(PPDES, 5000);
    if (!st) O(env, out, rsp, rn, &pos);
    return st;
}
SIMPLE_V(ScrClsEx_1jni, SCRCLS)
F(void, ScrDispEx_1jni, jint x, jint y, jbyteArray s, jint attr) {
    REQ; I(&r, x); I(&r, y); A(env, &r, s, -1); I(&r, attr); GO(SCRDISP, 3000);
}
F(jint, ScrDispSetEx_1jni, jint clear, jbyteArray add, jbyteArray out) {
    REQ; I(&r, clear); A(env, &r, add, -1); GO(SCRDISPSET, 3000); if (!st) O(env, out, rsp, rn, &pos); return st;
}

/* "12345" -> "123.45" (minor units, two decimals), NUL-terminated; returns the text length. */
F(jint, CoveDispAmt, jbyteArray amt, jbyteArray out) {
    char d[32], t[40];
    int n = 0, k = 0, len = amt ? (*env)->GetArrayLength(env, amt) : 0;
    jbyte *b = len ? (*env)->GetByteArrayElements(env, amt, NULL) : NULL;
    for (int i = 0; i < len && b[i] && n < 30; i++) if (b[i] >= '0' && b[i] <= '9' && (n || b[i] != '0')) d[n++] = b[i];
    if (b) (*env)->ReleaseByteArrayElements(env, amt, b, JNI_ABORT);
    while (n < 3) { memmove(d + 1, d, n++); d[0] = '0'; }
    for (int i = 0; i < n; i++) { if (i == n - 2) t[k++] = '.'; t[k++] = d[i]; }
    t[k] = 0;
    int m = out ? (*env)->GetArrayLength(env, out) : 0;
    if (m) (*env)->SetByteArrayRegion(env, out, 0, k + 1 < m ? k + 1 : m, (jbyte *)t);
    return k;
}
F(jint, PPDisAmt_1jni, jbyteArray text, jint len) {
    REQ; I(&r, 2); I(&r, 1); A(env, &r, text, len); I(&r, 0); GO(SCRDISP, 3000); return st;
}
ONE_INT_V(ScrBackLightEx_1jni, SCRBACKLIGHT)
ONE_INT_V(ScrFontSetEx_1jni, SCRFONTSET)
ONE_INT_V(ScrGrayEx_1jni, SCRGRAY)
F(void, ScrFrameSetColorEx_1jni, jint line, jint fg, jint bg) { REQ; I(&r, line); I(&r, fg); I(&r, bg); GO(SCRFRAMECOLOR, 3000); }
F(void, ScrClrLineEx_1jni, jint from, jint to) { REQ; I(&r, from); I(&r, to); GO(SCRCLRLINE, 3000); }
ONE_INT(LedLightOnEx_1jni, LEDON)
ONE_INT(LedLightOffEx_1jni, LEDOFF)
F(jint, PPMac_1jni, jint keyIdx, jint op, jbyteArray data, jint len, jbyteArray mac, jint mode) {
    REQ; I(&r, keyIdx); I(&r, op); A(env, &r, data, len); I(&r, mode); GO(PPMAC, 5000);
    if (!st) O(env, mac, rsp, rn, &pos);
    return st;
}

F(jint, SslGenCSR_1jni, jbyteArray a, jint b, jlong c, jint d, jbyteArray e, jbyteArray f) { return -1; }
F(jint, SslSignPKCS7_1Api, jbyteArray a, jbyteArray b, jint c, jbyteArray d, jbyteArray e) { return -1; }
F(jint, SslParsePKCS7_1Api, jbyteArray a, jint b) { return -1; }
F(jint, SslSaveCertS_1Api, jbyteArray a) { return -1; }

F(jint, IccInitEx_1jni, jint slot, jint mode, jbyteArray atr, jbyteArray atrLen) {
    REQ; I(&r, slot); I(&r, mode); GO(ICCINIT, 5000);
    if (!st) put_len(env, atrLen, O(env, atr, rsp, rn, &pos));
    return st;
}
ONE_INT(IccDetectEx_1jni, ICCDETECT)
F(void, IccIsoCommandEx_1jni, jint slot, jbyteArray send, jbyteArray resp) {
    REQ; I(&r, slot); A(env, &r, send, -1); GO(ICCISO, 10000); if (!st) O(env, resp, rsp, rn, &pos);
}
ONE_INT_V(IccPowerOffEx_1jni, ICCPOWEROFF)
F(jint, PiccCheckEx_1jni, jint mode, jbyteArray type, jbyteArray atq) {
    REQ; I(&r, mode); GO(PICCCHECK, 3000);
    if (!st) { O(env, type, rsp, rn, &pos); O(env, atq, rsp, rn, &pos); }
    return st;
}
SIMPLE(PiccOpenEx_1jni, PICCOPEN)
SIMPLE(PiccCloseEx_1jni, PICCCLOSE)
SIMPLE(PiccRemoveEx_1jni, PICCREMOVE)
F(void, PiccIsoCommandEx_1jni, jbyteArray send, jbyteArray resp) {
    REQ; A(env, &r, send, -1); GO(PICCISO, 10000); if (!st) O(env, resp, rsp, rn, &pos);
}
ONE_OUT(PiccQPBOCBalanceEx_1jni, QPBOCBALANCE, 10000)
ONE_OUT(PiccQPBOCDetailEx_1jni, QPBOCDETAIL, 10000)
F(jint, PiccQPBOCSaleEx_1jni, jint amount, jbyteArray out) {
    REQ; I(&r, amount); GO(QPBOCSALE, 30000); if (!st) O(env, out, rsp, rn, &pos); return st;
}

SIMPLE(ScanOpenEx_1jni, SCANOPEN)
SIMPLE(ScanCloseEx_1jni, SCANCLOSE)
F(jint, ScanGetDataEx_1jni, jbyteArray data, jint mode) {
    REQ; I(&r, mode); I(&r, scan_type); GO(SCANGETDATA, 30000); if (!st) O(env, data, rsp, rn, &pos); return st;
}
F(void, ScanSetTypeEx_1jni, jint type) { scan_type = type; }

/* Sign pad: one JCallback.SigPadCommandC exchange; reply frame STX LEN(2) CMD status data ETX LRC. */
static int spad(JNIEnv *env, int cmd, const u8 *data, int n, jbyteArray out, int timeout) {
    jmethodID m = cbm(env, "SigPadCommandC", "(I[B[BI)I");
    if (!m) return 0xFF;
    jbyteArray buf = (*env)->NewByteArray(env, 4096), len = (*env)->NewByteArray(env, 4);
    if (n) (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)data);
    put_len(env, len, n);
    int ret = (*env)->CallStaticIntMethod(env, cb, m, cmd, buf, len, timeout);
    if (exc(env)) return 0xFE;
    if (ret) return ret;
    u8 l[4], f[4096];
    (*env)->GetByteArrayRegion(env, len, 0, 4, (jbyte *)l);
    int got = l[0] | l[1] << 8;
    if (got < 7 || got > 4096) return 0xFE;
    (*env)->GetByteArrayRegion(env, buf, 0, got, (jbyte *)f);
    int pos = 5, rn = got - 2;
    if (out) O(env, out, f, rn, &pos);
    return f[4];
}
F(jint, SPadOpenEx_1jni, jint x, jint y) { u8 d[2] = {(u8)x, (u8)y}; return spad(env, 0xE1, d, 2, NULL, 3000); }
F(jint, SPadCloseEx_1jni) { return spad(env, 0xE2, NULL, 0, NULL, 3000); }
F(jint, SPadCalEx_1jni) { return spad(env, 0xE0, NULL, 0, NULL, 60000); }
F(jint, SPadStatusEx_1jni, jbyteArray status, jbyteArray info) { return spad(env, 0xE3, NULL, 0, status, 3000); }
F(jint, SPadMakeSignEx_1jni, jbyteArray code, jint len, jbyteArray sign, jint timeout) {
    u8 d[256];
    int n = code ? (*env)->GetArrayLength(env, code) : 0;
    if (len < 0 || len > n) len = n;
    if (len > 256) len = 256;
    if (len) (*env)->GetByteArrayRegion(env, code, 0, len, (jbyte *)d);
    return spad(env, 0xE4, d, len, sign, timeout > 0 ? timeout * 1000 : 60000);
}

F(jint, ImageLower_1jni, jbyteArray a, jbyteArray b) { return -1; }
F(jint, BmpTurn240To80_1jni, jbyteArray a, jbyteArray b) { return -1; }
F(jint, ToMakeBimap_1jni, jbyteArray a, jbyteArray b) { return -1; }
F(jint, JBIGEncode_1jni, jbyteArray a, jint b, jbyteArray c, jbyteArray d) { return -1; }
F(jint, JBIGMemDecode_1jni, jbyteArray a, jint b, jbyteArray c, jbyteArray d, jbyteArray e, jbyteArray f) { return -1; }
F(jint, ScanBcr128BmpEx_1jni, jbyteArray a, jbyteArray b) { return -1; }
F(jint, ScanBcr39BmpEx_1jni, jbyteArray a, jbyteArray b) { return -1; }

F(jint, SystemInit_1jni, jint type, jbyteArray minVol) {
    REQ; I(&r, type); GO(SYSCONFIG, 3000); if (!st) O(env, minVol, rsp, rn, &pos); return st;
}
