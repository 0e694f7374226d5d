/* Stand-in for libnative5: the tap2phone HTTP client to the Aria and CA servers
 * (com.sdk.common.services.aria.NativeHttpBridge) and the byte store of
 * com.torrovik.common.NativeBridge. HTTP goes through Debian's libcurl (libcurl4), opened at run
 * time; without it a request reports curl code 2 (CURLE_FAILED_INIT). The status codes set with
 * NativeHttpBridge.setCode travel with each request in the X-Terminal-Codes header. The key
 * material the real NativeBridge hands out is not recovered: its bytes are random ones of this
 * library, which a caller may overwrite with writeByte. */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

typedef void CURL;
struct slist;
static struct {
    void *lib;
    CURL *(*init)(void);
    int (*setopt)(CURL *, int, ...);
    int (*perform)(CURL *);
    int (*getinfo)(CURL *, int, ...);
    void (*cleanup)(CURL *);
    struct slist *(*append)(struct slist *, const char *);
    void (*slfree)(struct slist *);
} cu;

enum { O_WRITEDATA = 10001, O_URL = 10002, O_POSTFIELDS = 10015, O_HTTPHEADER = 10023, O_COOKIEFILE = 10031,
       O_TIMEOUT = 13, O_POSTFIELDSIZE = 60, O_CONNECTTIMEOUT = 78, O_HTTPGET = 80, O_WRITEFUNCTION = 20011,
       I_RESPONSE_CODE = 0x200002, E_FAILED_INIT = 2, E_WRITE_ERROR = 23 };

static CURL *handles[2];
static unsigned char codes[32];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int load_curl(void) {
    if (cu.lib) return 1;
    void *l = dlopen("libcurl.so.4", RTLD_NOW);
    if (!l) l = dlopen("libcurl-gnutls.so.4", RTLD_NOW);
    if (!l) return 0;
    *(void **)&cu.init = dlsym(l, "curl_easy_init");
    *(void **)&cu.setopt = dlsym(l, "curl_easy_setopt");
    *(void **)&cu.perform = dlsym(l, "curl_easy_perform");
    *(void **)&cu.getinfo = dlsym(l, "curl_easy_getinfo");
    *(void **)&cu.cleanup = dlsym(l, "curl_easy_cleanup");
    *(void **)&cu.append = dlsym(l, "curl_slist_append");
    *(void **)&cu.slfree = dlsym(l, "curl_slist_free_all");
    if (!cu.init || !cu.setopt || !cu.perform || !cu.getinfo || !cu.cleanup || !cu.append || !cu.slfree) return 0;
    cu.lib = l;
    return 1;
}

typedef struct { char *p; size_t n; FILE *f; } sink_t;

static size_t on_data(char *d, size_t sz, size_t nm, void *u) {
    sink_t *s = u;
    size_t n = sz * nm;
    if (s->f) return fwrite(d, 1, n, s->f);
    char *q = realloc(s->p, s->n + n + 1);
    if (!q) return 0;
    memcpy(q + s->n, d, n);
    s->p = q; s->n += n; s->p[s->n] = 0;
    return n;
}

/* One request on the session handle of the destination (0 CA, 1 Aria); returns the curl code. */
static int http(JNIEnv *env, jstring addr, jstring path, jstring body, int type, sink_t *sink, long *status) {
    if (!load_curl()) return E_FAILED_INIT;
    type = type == 1;
    if (!handles[type] && !(handles[type] = cu.init())) return E_FAILED_INIT;
    CURL *h = handles[type];
    const char *a = addr ? (*env)->GetStringUTFChars(env, addr, NULL) : "";
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : "";
    const char *b = body ? (*env)->GetStringUTFChars(env, body, NULL) : NULL;
    char *url = malloc(strlen(a) + strlen(p) + 1), hdr[96] = "X-Terminal-Codes: ";
    strcpy(url, a); strcat(url, p);
    for (int i = 0; i < 32; i++) sprintf(hdr + 18 + 2 * i, "%02X", codes[i]);
    struct slist *hs = cu.append(NULL, hdr);
    if (b) hs = cu.append(hs, "Content-Type: application/json");
    cu.setopt(h, O_URL, url);
    cu.setopt(h, O_COOKIEFILE, "");
    cu.setopt(h, O_HTTPHEADER, hs);
    cu.setopt(h, O_CONNECTTIMEOUT, 30L);
    cu.setopt(h, O_TIMEOUT, 120L);
    if (b) { cu.setopt(h, O_POSTFIELDSIZE, (long)strlen(b)); cu.setopt(h, O_POSTFIELDS, b); }
    else cu.setopt(h, O_HTTPGET, 1L);
    cu.setopt(h, O_WRITEFUNCTION, on_data);
    cu.setopt(h, O_WRITEDATA, sink);
    int rc = cu.perform(h);
    *status = 0;
    cu.getinfo(h, I_RESPONSE_CODE, status);
    cu.setopt(h, O_HTTPHEADER, NULL);
    cu.setopt(h, O_POSTFIELDS, NULL);
    cu.slfree(hs);
    free(url);
    if (addr) (*env)->ReleaseStringUTFChars(env, addr, a);
    if (path) (*env)->ReleaseStringUTFChars(env, path, p);
    if (body) (*env)->ReleaseStringUTFChars(env, body, b);
    return rc;
}

JNIEXPORT jobject JNICALL Java_com_sdk_common_services_aria_NativeHttpBridge_c(JNIEnv *env, jobject self,
        jstring addr, jstring path, jstring body, jint type, jobject ctx) {
    sink_t s = {0};
    long status = 0;
    pthread_mutex_lock(&lock);
    int rc = http(env, addr, path, body, type, &s, &status);
    pthread_mutex_unlock(&lock);
    jclass c = (*env)->FindClass(env, "com/sdk/common/services/aria/RemoteResult");
    if (!c) { free(s.p); return NULL; }
    jstring text = s.p ? (*env)->NewStringUTF(env, s.p) : NULL;
    free(s.p);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(IILjava/lang/String;)V"),
                             (jint)status, (jint)rc, text);
}

JNIEXPORT jboolean JNICALL Java_com_sdk_common_services_aria_NativeHttpBridge_d(JNIEnv *env, jobject self,
        jstring addr, jstring path, jstring save, jint type, jobject ctx) {
    const char *f = (*env)->GetStringUTFChars(env, save, NULL);
    char tmp[1024];
    snprintf(tmp, sizeof tmp, "%s.part", f);
    sink_t s = {0};
    long status = 0;
    int rc = E_WRITE_ERROR;
    if ((s.f = fopen(tmp, "wb"))) {
        pthread_mutex_lock(&lock);
        rc = http(env, addr, path, NULL, type, &s, &status);
        pthread_mutex_unlock(&lock);
        fclose(s.f);
    }
    int ok = rc == 0 && status == 200 && rename(tmp, f) == 0;
    if (!ok) remove(tmp);
    (*env)->ReleaseStringUTFChars(env, save, f);
    return ok;
}

/* Drops both sessions (connections and cookies); the next request opens a new one. */
JNIEXPORT void JNICALL Java_com_sdk_common_services_aria_NativeHttpBridge_e(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 2; i++) if (handles[i]) { cu.cleanup(handles[i]); handles[i] = NULL; }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sdk_common_services_aria_NativeHttpBridge_g(JNIEnv *env, jobject self, jint n, jbyte v) {
    if (n >= 0 && n < 32) codes[n] = (unsigned char)v;
}

/* NativeBridge: 16 bytes of this library's own, made once from /dev/urandom. */
static unsigned char store[64];
static int store_len;

static void store_init(void) {
    if (store_len) return;
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(store, 1, 16, f) != 16) for (int i = 0; i < 16; i++) store[i] = (unsigned char)rand();
    if (f) fclose(f);
    store_len = 16;
}

JNIEXPORT void JNICALL Java_com_torrovik_common_NativeBridge_c(JNIEnv *env, jobject self, jint pos, jbyte b) {
    pthread_mutex_lock(&lock);
    store_init();
    if (pos >= 0 && pos < (int)sizeof store) {
        store[pos] = (unsigned char)b;
        if (pos >= store_len) store_len = pos + 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL Java_com_torrovik_common_NativeBridge_b(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    store_init();
    jbyteArray a = (*env)->NewByteArray(env, store_len);
    (*env)->SetByteArrayRegion(env, a, 0, store_len, (const jbyte *)store);
    pthread_mutex_unlock(&lock);
    return a;
}
