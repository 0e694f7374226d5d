/* Stand-in for libbw_printer_collecter, the receipt renderer behind com.tormerix.print.DataCollecter:
 * turns GB18030 text or an android.graphics.Bitmap into printer dot rows, 384 dots (48 bytes) a
 * row, most significant bit leftmost. Printable ASCII is drawn from an 8x16 cell font rendered
 * from DejaVu Sans Mono for this stand-in, scaled to the font format (DataCollecter.FONT_*: 16, 24,
 * 32 dots high, bold +10) and the zoom; the font types (ST, FS, KT) all print with this one font.
 * Other characters (two or four GB18030 bytes) print as a full-width box. Each
 * text line is followed by linespace blank rows unless the NoFeed variant is used. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define ROW 48
#define DOTS 384

static const char font[] =
    "00000000000000000000000000000000000008080808080800000808000000000000141414140000000000000000000000001212167F2424FE28484800000000"
    "0008083E4948683E0B09493E080800000000609090620C30460909060000000000001C20203030494545623D0000000000000808080800000000000000000000"
    "000C080810101010101008080400000000301010080808080808101030000000000008493E1C6B080000000000000000000000000808087F0808080000000000"
    "0000000000000000000018181020000000000000000000003C000000000000000000000000000000000018180000000000000204040408081010202020400000"
    "00001C22414149414141221C0000000000001828080808080808083E0000000000003E43010102060C10207F0000000000003E4101031C030101433E00000000"
    "0000060A1A1222427F0202020000000000007E40407C42010101423C0000000000001E3160405E634141231E0000000000007F03020404080810102000000000"
    "00003E4141413E634141633E0000000000003C624141633D0103463C000000000000000000181800000018180000000000000000001818000000181810200000"
    "00000000010E3840380E01000000000000000000007F00007F000000000000000000000040380E010E3840000000000000003844040C18101000101000000000"
    "00001E332147494949494720300E000000000814141414223E2241410000000000007E4141417E434141437E0000000000001E21404040404040211E00000000"
    "00007C42414141414141427C0000000000007F4040407F404040407F0000000000007F4040407F40404040400000000000001E21404040434141211E00000000"
    "0000414141417F41414141410000000000003E08080808080808083E0000000000001E02020202020202463C0000000000004244485070484C44424100000000"
    "00004040404040404040407F00000000000063635555554941414141000000000000616151514949454543430000000000001C22414141414141221C00000000"
    "00007E434141437E404040400000000000001C22414141414141221E0602000000007E434141437C424141400000000000001E614040300E0101433E00000000"
    "00007F0808080808080808080000000000004141414141414141633E00000000000041412222221414141408000000000000818181995A5A5A24242400000000"
    "000041221414081414222241000000000000412222141C08080808080000000000007F03020408081020607F00000000001C101010101010101010101C000000"
    "0000402020201010080804040402000000380808080808080808080838000000000008142263000000000000000000000000000000000000000000000000FF00"
    "30100800000000000000000000000000000000001C22023E4242463A00000000004040407C6442424242645C00000000000000001C2240404040221C00000000"
    "000202023E2642424242263A00000000000000003C26427E4040221C00000000000E10107E1010101010101000000000000000003A2642424242263A02221C00"
    "004040405C624242424242420000000000080800380808080808087F000000000008080038080808080808080808700000404040444850704848444200000000"
    "00F01010101010101010100E00000000000000007E4949494949494900000000000000005C6242424242424200000000000000003C6642424242663C00000000"
    "000000005C6442424242647C40404000000000003A2642424242263A02020200000000003C3220202020202000000000000000003C4240700E02423C00000000"
    "000010107E1010101010100E0000000000000000424242424242463A00000000000000004242242424181818000000000000000081815A5A5A5A242400000000"
    "0000000042241818182424420000000000000000422224241418080808103000000000007E0204081020407E0000000000060808080808300808080808060000"
    "000808080808080808080808080808000030080808080806080808080830000000000000000000394600000000000000";

static int glyph_row(int c, int y) {
    const char *p = font + ((c - 0x20) * 16 + y) * 2;
    int v = 0;
    for (int i = 0; i < 2; i++) v = v << 4 | (p[i] <= '9' ? p[i] - '0' : p[i] - 'A' + 10);
    return v;
}

typedef struct { unsigned char *b; int rows, cap; } page_t;

static unsigned char *grow(page_t *pg, int rows) {
    if (pg->rows + rows > pg->cap) {
        int cap = (pg->rows + rows) * 2;
        unsigned char *n = realloc(pg->b, (size_t)cap * ROW);
        if (!n) return NULL;
        memset(n + (size_t)pg->cap * ROW, 0, (size_t)(cap - pg->cap) * ROW);
        pg->b = n; pg->cap = cap;
    }
    unsigned char *r = pg->b + (size_t)pg->rows * ROW;
    pg->rows += rows;
    return r;
}

static void dot(unsigned char *rows, int x, int y) {
    if (x >= 0 && x < DOTS) rows[y * ROW + x / 8] |= 0x80 >> (x % 8);
}

/* Width in dots of one character starting at s[i]; sets its byte length. */
static int char_width(const unsigned char *s, int i, int n, int h, int sx, int *len) {
    *len = s[i] < 0x80 ? 1 : (i + 1 < n && s[i + 1] >= 0x30 && s[i + 1] <= 0x39 && i + 3 < n) ? 4 : 2;
    return (s[i] < 0x80 ? h / 2 : h) * sx;
}

static void draw_char(unsigned char *rows, const unsigned char *s, int i, int x, int h, int sx, int sy, int bold) {
    int w = s[i] < 0x80 ? h / 2 : h;
    for (int y = 0; y < h; y++)
        for (int c = 0; c < w; c++) {
            int on;
            if (s[i] < 0x80) {
                int v = s[i] >= 0x20 && s[i] < 0x7F ? glyph_row(s[i], y * 16 / h) : 0;
                on = v & (0x80 >> (c * 8 / w)) || (bold && c && v & (0x80 >> ((c - 1) * 8 / w)));
            } else on = y == 1 || y == h - 2 || c == 1 || c == w - 2;
            if (on) for (int a = 0; a < sy; a++) for (int b = 0; b < sx; b++) dot(rows, x + c * sx + b, y * sy + a);
        }
}

static jbyteArray render(JNIEnv *env, jbyteArray content, int length, int linespace, int align, int zoom, int size, int feed) {
    static const int zx[] = {1, 1, 2, 2, 3, 4}, zy[] = {1, 2, 1, 2, 2, 3};
    int n = content ? (*env)->GetArrayLength(env, content) : 0;
    if (length < 0 || length > n) length = n;
    unsigned char *s = malloc(length + 1);
    if (length) (*env)->GetByteArrayRegion(env, content, 0, length, (jbyte *)s);
    int bold = size >= 10, h = (size % 10 == 1) ? 24 : (size % 10 == 2) ? 32 : 16;
    int sx = zoom >= 0 && zoom < 6 ? zx[zoom] : 1, sy = zoom >= 0 && zoom < 6 ? zy[zoom] : 1;
    if (linespace < 0) linespace = 0;
    page_t pg = {0};
    for (int i = 0; i < length || (i == 0 && length == 0);) {
        int w = 0, j = i, len;
        while (j < length && s[j] != '\n') {            /* the characters that fit on this line */
            int cw = char_width(s, j, length, h, sx, &len);
            if (w + cw > DOTS && j > i) break;
            w += cw; j += len;
        }
        unsigned char *rows = grow(&pg, h * sy + (feed ? linespace : 0));
        if (!rows) break;
        int x = align == 1 ? (DOTS - w) / 2 : align == 2 ? DOTS - w : 0;
        for (int k = i; k < j; k += len) {
            int cw = char_width(s, k, length, h, sx, &len);
            draw_char(rows, s, k, x, h, sx, sy, bold);
            x += cw;
        }
        i = j < length && s[j] == '\n' ? j + 1 : j;
        if (length == 0) break;
    }
    free(s);
    jbyteArray out = (*env)->NewByteArray(env, pg.rows * ROW);
    if (pg.rows) (*env)->SetByteArrayRegion(env, out, 0, pg.rows * ROW, (jbyte *)pg.b);
    free(pg.b);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_tormerix_print_DataCollecter_GetPrintData(JNIEnv *env, jclass c, jint type,
        jbyteArray content, jint length, jint linespace, jint align, jint ratio) {
    return render(env, content, length, linespace, align, ratio, type, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_tormerix_print_DataCollecter_GetPrintDataByFontType(JNIEnv *env, jclass c, jint type,
        jbyteArray content, jint length, jint linespace, jint align, jint ratio, jint fontType) {
    return render(env, content, length, linespace, align, ratio, type, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_tormerix_print_DataCollecter_GetPrintDataByFontTypeNoFeed(JNIEnv *env, jclass c,
        jint type, jbyteArray content, jint length, jint linespace, jint align, jint ratio, jint fontType) {
    return render(env, content, length, linespace, align, ratio, type, 0);
}

/* Dark pixels (weighted grey at most 95) become dots; the image is aligned within the row. */
JNIEXPORT jbyteArray JNICALL Java_com_tormerix_print_DataCollecter_GetBitmapPrintData(JNIEnv *env, jclass c,
        jobject bitmap, jint linespace, jint align) {
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jmethodID gw = (*env)->GetMethodID(env, bc, "getWidth", "()I"), gh = (*env)->GetMethodID(env, bc, "getHeight", "()I");
    jmethodID gp = (*env)->GetMethodID(env, bc, "getPixel", "(II)I");
    if (!gw || !gh || !gp) return NULL;
    int w = (*env)->CallIntMethod(env, bitmap, gw), h = (*env)->CallIntMethod(env, bitmap, gh);
    if (w > DOTS) w = DOTS;
    if (linespace < 0) linespace = 0;
    int total = (h + linespace) * ROW, bytes = (w + 7) / 8;
    int off = align == 1 ? (ROW - bytes) / 2 : align == 2 ? ROW - bytes : 0;
    unsigned char *b = calloc(total ? total : 1, 1);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int p = (*env)->CallIntMethod(env, bitmap, gp, x, y);
            int grey = (((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100;
            if (grey <= 95) b[y * ROW + off + x / 8] |= 0x80 >> (x % 8);
        }
    jbyteArray out = (*env)->NewByteArray(env, total);
    (*env)->SetByteArrayRegion(env, out, 0, total, (jbyte *)b);
    free(b);
    return out;
}
