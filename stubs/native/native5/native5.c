/* Stand-in for libnative5: the tap2phone HTTP client to the Aria and CA servers
 * (com.sdk.common.services.aria.NativeHttpBridge) and the byte store of
 * com.torrovik.common.NativeBridge. HTTP goes through Debian's libcurl (libcurl4), opened at run
 * time; without it plain http:// requests are made here over a socket (HTTP/1.0), others report
 * curl code 1 (CURLE_UNSUPPORTED_PROTOCOL). The status codes set with
 * NativeHttpBridge.setCode travel with each request in the X-Terminal-Codes header. The key
 * material the real NativeBridge hands out is not recovered: its bytes are random ones of this
 * library, which a caller may overwrite with writeByte. */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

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

enum { O_WRITEDATA = 10001, O_URL = 10002, O_PROXY = 10004, O_POSTFIELDS = 10015, O_HTTPHEADER = 10023, O_COOKIEFILE = 10031,
       O_TIMEOUT = 13, O_POSTFIELDSIZE = 60, O_CONNECTTIMEOUT = 78, O_HTTPGET = 80, O_WRITEFUNCTION = 20011,
       I_RESPONSE_CODE = 0x200002, E_UNSUPPORTED = 1, E_FAILED_INIT = 2, E_RESOLVE = 6, E_CONNECT = 7,
       E_WEIRD_REPLY = 8, E_WRITE_ERROR = 23, E_SEND = 55, E_RECV = 56 };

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


static void codes_header(char *hdr) {
    strcpy(hdr, "X-Terminal-Codes: ");
    for (int i = 0; i < 32; i++) sprintf(hdr + 18 + 2 * i, "%02X", codes[i]);
}

/* Without libcurl: one HTTP/1.0 exchange over a socket, for http:// addresses only. */
static int plain_http(const char *url, const char *body, sink_t *sink, long *status) {
    char host[256], port[8] = "80", hdr[96], *colon;
    if (strncmp(url, "http://", 7)) return E_UNSUPPORTED;
    const char *h = url + 7, *path = strchr(h, '/');
    snprintf(host, sizeof host, "%.*s", (int)(path ? path - h : (long)strlen(h)), h);
    if ((colon = strrchr(host, ':'))) { *colon = 0; snprintf(port, sizeof port, "%s", colon + 1); }
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai)) return E_RESOLVE;
    int fd = -1;
    for (struct addrinfo *a = ai; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen)) { close(fd); fd = -1; }
    }
    freeaddrinfo(ai);
    if (fd < 0) return E_CONNECT;
    struct timeval tv = {120, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    codes_header(hdr);
    size_t bl = body ? strlen(body) : 0, n = strlen(path ? path : "/") + strlen(host) + bl + 256;
    char *req = malloc(n), buf[4096];
    int len = snprintf(req, n, "%s %s HTTP/1.0\r\nHost: %s\r\n%s\r\n", body ? "POST" : "GET", path ? path : "/", host, hdr);
    if (body) len += snprintf(req + len, n - len, "Content-Type: application/json\r\nContent-Length: %zu\r\n", bl);
    len += snprintf(req + len, n - len, "\r\n%s", body ? body : "");
    int rc = send(fd, req, len, 0) == len ? 0 : E_SEND;
    free(req);
    sink_t raw = {0};
    ssize_t got;
    while (!rc && (got = recv(fd, buf, sizeof buf, 0)) > 0) on_data(buf, 1, got, &raw);
    close(fd);
    char *end = raw.p ? strstr(raw.p, "\r\n\r\n") : NULL;
    if (!rc && (!end || sscanf(raw.p, "HTTP/%*s %ld", status) != 1)) rc = raw.n ? E_WEIRD_REPLY : E_RECV;
    if (!rc && raw.n > (size_t)(end + 4 - raw.p)) on_data(end + 4, 1, raw.n - (end + 4 - raw.p), sink);
    free(raw.p);
    return rc;
}

/* One request on the session handle of the destination (0 CA, 1 Aria); returns the curl code. */
static int http(JNIEnv *env, jstring addr, jstring path, jstring body, int type, sink_t *sink, long *status) {
    type = type == 1;
    const char *a = addr ? (*env)->GetStringUTFChars(env, addr, NULL) : "";
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : "";
    const char *b = body ? (*env)->GetStringUTFChars(env, body, NULL) : NULL;
    char *url = malloc(strlen(a) + strlen(p) + 2), hdr[96];
    strcpy(url, a);
    /* the callers give the address and the path each without the slash between them */
    if (*a && a[strlen(a) - 1] != '/' && *p && *p != '/') strcat(url, "/");
    strcat(url, p);
    int rc;
    *status = 0;
    if (!load_curl()) rc = plain_http(url, b, sink, status);
    else if (!handles[type] && !(handles[type] = cu.init())) rc = E_FAILED_INIT;
    else {
        CURL *h = handles[type];
        codes_header(hdr);
        struct slist *hs = cu.append(NULL, hdr);
        if (b) hs = cu.append(hs, "Content-Type: application/json");
        cu.setopt(h, O_URL, url);
        cu.setopt(h, O_COOKIEFILE, "");
        cu.setopt(h, O_PROXY, ""); /* direct, whatever the environment says */
        cu.setopt(h, O_HTTPHEADER, hs);
        cu.setopt(h, O_CONNECTTIMEOUT, 30L);
        cu.setopt(h, O_TIMEOUT, 120L);
        if (b) { cu.setopt(h, O_POSTFIELDSIZE, (long)strlen(b)); cu.setopt(h, O_POSTFIELDS, b); }
        else cu.setopt(h, O_HTTPGET, 1L);
        cu.setopt(h, O_WRITEFUNCTION, on_data);
        cu.setopt(h, O_WRITEDATA, sink);
        rc = cu.perform(h);
        cu.getinfo(h, I_RESPONSE_CODE, status);
        cu.setopt(h, O_HTTPHEADER, NULL);
        cu.setopt(h, O_POSTFIELDS, NULL);
        cu.slfree(hs);
    }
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
