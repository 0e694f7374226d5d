/* Stand-in helpers shared by the card-kernel stand-ins (ReadCard, BW_POS_Kernel_v1.0): hex and
 * BER-TLV coding, a tag store for card and terminal data, and EMV data object lists (DOL). */
#ifndef EMV_STANDIN_H
#define EMV_STANDIN_H
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef unsigned char u8;
typedef struct { unsigned tag; int len; u8 val[256]; } tlv_t;
typedef struct { int n; tlv_t t[160]; } store_t;

static int hex2bin(const char *s, u8 *out, int max) {
    int n = 0, hi = -1;
    for (; s && *s && n < max; s++) {
        int v = (*s >= '0' && *s <= '9') ? *s - '0' : (*s >= 'a' && *s <= 'f') ? *s - 'a' + 10
              : (*s >= 'A' && *s <= 'F') ? *s - 'A' + 10 : -1;
        if (v < 0) continue;
        if (hi < 0) hi = v; else { out[n++] = (u8)(hi << 4 | v); hi = -1; }
    }
    return n;
}

static void bin2hex(const u8 *b, int n, char *out) {
    static const char d[] = "0123456789ABCDEF";
    for (int i = 0; i < n; i++) { out[2 * i] = d[b[i] >> 4]; out[2 * i + 1] = d[b[i] & 15]; }
    out[2 * n] = 0;
}

/* Reads one TLV header at p; returns the header length or -1. */
static int tlv_head(const u8 *p, int n, unsigned *tag, int *len, int *constructed) {
    int i = 0;
    if (n < 2) return -1;
    *constructed = p[0] & 0x20;
    *tag = p[i++];
    if ((*tag & 0x1F) == 0x1F) {
        do { if (i >= n) return -1; *tag = *tag << 8 | p[i]; } while (p[i++] & 0x80);
    }
    if (i >= n) return -1;
    if (p[i] & 0x80) {
        int k = p[i++] & 0x7F;
        if (k > 2 || i + k > n) return -1;
        *len = 0;
        while (k--) *len = *len << 8 | p[i++];
    } else *len = p[i++];
    return i + *len <= n ? i : -1;
}

static tlv_t *store_get(store_t *s, unsigned tag) {
    for (int i = 0; i < s->n; i++) if (s->t[i].tag == tag) return &s->t[i];
    return NULL;
}

static void store_put(store_t *s, unsigned tag, const u8 *v, int len) {
    tlv_t *t = store_get(s, tag);
    if (!t) { if (s->n >= (int)(sizeof s->t / sizeof s->t[0])) return; t = &s->t[s->n++]; t->tag = tag; }
    if (len > (int)sizeof t->val) len = sizeof t->val;
    memcpy(t->val, v, len);
    t->len = len;
}

/* Stores every primitive object of a TLV buffer (constructed ones are walked into). */
static void store_parse(store_t *s, const u8 *p, int n) {
    while (n > 0) {
        unsigned tag; int len, c, h;
        if (*p == 0x00 || *p == 0xFF) { p++; n--; continue; }
        if ((h = tlv_head(p, n, &tag, &len, &c)) < 0) return;
        if (c) store_parse(s, p + h, len); else store_put(s, tag, p + h, len);
        p += h + len; n -= h + len;
    }
}

static int tlv_put(u8 *out, unsigned tag, const u8 *v, int len) {
    int i = 0;
    if (tag > 0xFFFF) out[i++] = tag >> 16;
    if (tag > 0xFF) out[i++] = tag >> 8;
    out[i++] = tag;
    if (len > 255) { out[i++] = 0x82; out[i++] = len >> 8; }
    else if (len > 127) out[i++] = 0x81;
    out[i++] = len;
    memcpy(out + i, v, len);
    return i + len;
}

/* Fills a data object list from the stores (card first, then terminal); numbers right-aligned.
 * Stops before more than max bytes. */
static int dol_build(const u8 *dol, int n, store_t *a, store_t *b, u8 *out, int max) {
    int o = 0;
    while (n > 0) {
        unsigned tag = *dol++; n--;
        if ((tag & 0x1F) == 0x1F) while (n > 0) { tag = tag << 8 | *dol; n--; if (!(*dol++ & 0x80)) break; }
        if (n <= 0) break;
        int len = *dol++; n--;
        if (o + len > max) break;
        tlv_t *t = store_get(a, tag);
        if (!t && b) t = store_get(b, tag);
        memset(out + o, 0, len);
        if (t) {
            int numeric = tag == 0x9F02 || tag == 0x9F03 || tag == 0x5F2A || tag == 0x9F1A || tag == 0x9A || tag == 0x9F21;
            if (numeric && t->len <= len) memcpy(out + o + len - t->len, t->val, t->len);
            else memcpy(out + o, t->val, t->len < len ? t->len : len);
        }
        o += len;
    }
    return o;
}

/* Decimal digit string to right-aligned BCD of n bytes. */
static void str2bcd(const char *s, u8 *out, int n) {
    char buf[64] = {0};
    int l = s ? (int)strlen(s) : 0, k = 0;
    memset(out, 0, n);
    for (int i = 0; i < l && k < 63; i++) if (s[i] >= '0' && s[i] <= '9') buf[k++] = s[i];
    for (int i = 0; i < k && i < 2 * n; i++) {
        int pos = 2 * n - 1 - i, d = buf[k - 1 - i] - '0';
        out[pos / 2] |= (pos & 1) ? d : d << 4;
    }
}

static void random_bytes(u8 *b, int n) {
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(b, 1, n, f) != (size_t)n) for (int i = 0; i < n; i++) b[i] = rand();
    if (f) fclose(f);
}

/* Date (9A) and time (9F21) of now, BCD. */
static void now_bcd(u8 *date, u8 *tm) {
    time_t t = time(NULL);
    struct tm l;
    localtime_r(&t, &l);
    int v[6] = {l.tm_year % 100, l.tm_mon + 1, l.tm_mday, l.tm_hour, l.tm_min, l.tm_sec};
    for (int i = 0; i < 3; i++) { date[i] = (v[i] / 10) << 4 | v[i] % 10; tm[i] = (v[i + 3] / 10) << 4 | v[i + 3] % 10; }
}
#endif
