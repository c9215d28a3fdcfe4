/*
 * Stand-in for the native document engine behind org.zennevex (the libraries the reading code
 * loads: fsk, dotbook, readercore, ...) and for the JNI helpers of org.zennevex.base. It is not a
 * renderer or a DRM engine: a document is the bytes of its file, cut into pages of PAGE_BYTES
 * bytes; a page is a grid of LINES lines of LINE_BYTES bytes; a location is a byte offset; a
 * rendered page is white paper with a grey block for each printable byte. An EPUB that holds DRM
 * rights (META-INF/rights.xml) is refused as needing an activated user, which none ever is. Only
 * the natives that the Java code calls are here.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define PAGE_BYTES 1024
#define LINE_BYTES 64
#define LINES (PAGE_BYTES / LINE_BYTES)

#define FN(ret, name) JNIEXPORT ret JNICALL Java_org_zennevex_##name
#define P(type, j) ((type *)(intptr_t)(j))
#define J(p) ((jlong)(intptr_t)(p))

/* Every object starts with this header: a count of holders and what frees its contents. */
typedef struct obj {
    int refs;
    void (*drop)(struct obj *);
} obj;

static void *obj_new(size_t size, void (*drop)(obj *))
{
    obj *o = calloc(1, size);
    o->refs = 1;
    o->drop = drop;
    return o;
}

static void *ref(void *p)
{
    if (p)
        __atomic_add_fetch(&((obj *)p)->refs, 1, __ATOMIC_SEQ_CST);
    return p;
}

static void unref(void *p)
{
    obj *o = p;
    if (o && __atomic_sub_fetch(&o->refs, 1, __ATOMIC_SEQ_CST) == 0) {
        if (o->drop)
            o->drop(o);
        free(o);
    }
}

static jlong release(jlong p)
{
    unref(P(obj, p));
    return 0;
}

/* A Java string as a new C string (NULL for null); service.c uses it too. */
char *jstr(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (!s)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Bytes as a Java string, one char per byte. */
static jstring bytes_str(JNIEnv *env, const unsigned char *b, long n)
{
    jchar *c = malloc((n ? n : 1) * sizeof(jchar));
    jstring s;
    long i;
    for (i = 0; i < n; i++)
        c[i] = b[i];
    s = (*env)->NewString(env, c, (jsize)n);
    free(c);
    return s;
}

/* ---- enum numbers: each Java enum takes its constants' values in declaration order ---- */

static jintArray enum_values(JNIEnv *env, int n, int flags)
{
    jint v[32];
    int i;
    for (i = 0; i < n; i++)
        v[i] = flags ? 1 << i : i;
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

#define ENUM(cls, n, flags) FN(jintArray, cls##_getEnumValues)(JNIEnv *env, jclass c) { return enum_values(env, n, flags); }
ENUM(core_metadata_errorHelper, 7, 0)
ENUM(core_user_listener_00024commandHelper, 3, 0)
ENUM(core_document_errorHelper, 14, 0)
ENUM(core_document_pixelLayoutHelper, 19, 0)
ENUM(core_pictorial_operationHelper, 7, 0)
ENUM(core_pictorial_pixelLayoutHelper, 19, 0)
ENUM(core_pictorial_errorCodeHelper, 4, 0)
ENUM(core_data_propertyKindHelper, 6, 0)
ENUM(core_io_operationHelper, 3, 0)
ENUM(core_io_positionHelper, 3, 0)
ENUM(core_io_capsHelper, 2, 1)
ENUM(core_drm_operationHelper, 9, 0)
ENUM(core_drm_errorHelper, 20, 0)

/* the positions of the constants used here */
enum { E_NO_PLUGIN = 0, E_BAD_STREAM = 3, E_DRM = 6 };
enum { PK_UNKNOWN = 0, PK_STRING = 2 };
enum { PL_L, PL_RGB, PL_BGR, PL_RGB16, PL_BGR16, PL_AC, PL_CA, PL_XC, PL_CX, PL_LA, PL_AL,
       PL_RGBA, PL_ARGB, PL_BGRA, PL_ABGR, PL_RGBX, PL_XRGB, PL_BGRX, PL_XBGR };

/* ---- errors: recorded by the calls below, read by org.zennevex.core.errors ---- */

typedef struct {
    obj o;
    int code;
    char *message;
} error;

static void error_drop(obj *o)
{
    free(((error *)o)->message);
}

static error *error_new(int code, const char *message)
{
    error *e = obj_new(sizeof(error), error_drop);
    e->code = code;
    e->message = strdup(message ? message : "");
    return e;
}

static error *pending[16];
static int npending;

static void fail(int code, const char *message)
{
    if (npending < 16)
        pending[npending++] = error_new(code, message);
}

FN(jboolean, core_errors__1exist)(JNIEnv *env, jclass c) { return npending > 0; }

FN(jlong, core_errors__1pop)(JNIEnv *env, jclass c)
{
    error *e;
    if (!npending)
        return 0;
    e = pending[0];
    memmove(pending, pending + 1, --npending * sizeof(error *));
    return J(e);
}

FN(void, core_errors__1clear)(JNIEnv *env, jclass c)
{
    while (npending)
        unref(pending[--npending]);
}

FN(jlong, core_errors_00024error__1_1createerror_1_1iVsR)(JNIEnv *env, jclass c, jint code, jstring m)
{
    char *s = jstr(env, m);
    error *e = error_new(code, s);
    free(s);
    return J(e);
}

FN(jint, core_errors_00024error__1getcode)(JNIEnv *env, jobject self, jlong p) { return P(error, p)->code; }
FN(jstring, core_errors_00024error__1getmessage)(JNIEnv *env, jobject self, jlong p) { return (*env)->NewStringUTF(env, P(error, p)->message); }
FN(void, core_errors_00024error__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- base: byte and string vectors, addresses of direct buffers ---- */

typedef struct {
    obj o;
    long len;
    unsigned char *data;
} bytes;

static void bytes_drop(obj *o)
{
    free(((bytes *)o)->data);
}

static bytes *bytes_new(const void *data, long len)
{
    bytes *b = obj_new(sizeof(bytes), bytes_drop);
    b->data = malloc(len ? len : 1);
    if (data)
        memcpy(b->data, data, len);
    b->len = len;
    return b;
}

typedef struct {
    obj o;
    int n;
    char **items;
} strings;

static void strings_drop(obj *o)
{
    strings *s = (strings *)o;
    while (s->n)
        free(s->items[--s->n]);
    free(s->items);
}

FN(jlong, base_BytePointer_address)(JNIEnv *env, jclass c, jobject buffer) { return J((*env)->GetDirectBufferAddress(env, buffer)); }
FN(jlong, base_ByteVector__1_1createByteVector)(JNIEnv *env, jclass c) { return J(bytes_new(NULL, 0)); }
FN(void, base_ByteVector__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }
FN(void, Delete__1byteVector_1_1base_1ByteVectorp)(JNIEnv *env, jclass c, jlong p) { release(p); }

FN(jbyteArray, base_ByteArray__1byteArray_1_1base_1ByteVectorR)(JNIEnv *env, jclass c, jlong p)
{
    bytes *b = P(bytes, p);
    jbyteArray a = (*env)->NewByteArray(env, (jsize)b->len);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)b->len, (jbyte *)b->data);
    return a;
}

FN(jlong, base_ByteArray__1byteVector_1_1cp)(JNIEnv *env, jclass c, jbyteArray a)
{
    bytes *b = bytes_new(NULL, (*env)->GetArrayLength(env, a));
    (*env)->GetByteArrayRegion(env, a, 0, (jsize)b->len, (jbyte *)b->data);
    return J(b);
}

FN(jlong, base_StringVector__1_1createStringVector)(JNIEnv *env, jclass c) { return J(obj_new(sizeof(strings), strings_drop)); }
FN(void, base_StringVector__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }

FN(void, base_StringVector__1push_1back_1_1sR)(JNIEnv *env, jobject self, jlong p, jstring v)
{
    strings *s = P(strings, p);
    s->items = realloc(s->items, (s->n + 1) * sizeof(char *));
    s->items[s->n++] = jstr(env, v);
}

/* ---- data: rectangles, points, properties ---- */

typedef struct {
    obj o;
    long l, t, r, b;
} rect;

typedef struct {
    obj o;
    int n;
    rect *items;
} rects;

static void rects_drop(obj *o)
{
    free(((rects *)o)->items);
}

static void rects_add(rects *v, long l, long t, long r, long b)
{
    rect *x;
    v->items = realloc(v->items, (v->n + 1) * sizeof(rect));
    x = &v->items[v->n++];
    memset(x, 0, sizeof(rect));
    x->o.refs = 1;
    x->l = l, x->t = t, x->r = r, x->b = b;
}

FN(jlong, core_data_rectangle__1_1createrectangle_1_1lvlvlvlv)(JNIEnv *env, jclass c, jlong l, jlong t, jlong r, jlong b)
{
    rect *x = obj_new(sizeof(rect), NULL);
    x->l = l, x->t = t, x->r = r, x->b = b;
    return J(x);
}

FN(void, core_data_rectangle__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }
FN(jlong, core_data_rectangle__1left_1const)(JNIEnv *env, jobject self, jlong p) { return P(rect, p)->l; }
FN(jlong, core_data_rectangle__1top_1const)(JNIEnv *env, jobject self, jlong p) { return P(rect, p)->t; }
FN(jlong, core_data_rectangle__1right_1const)(JNIEnv *env, jobject self, jlong p) { return P(rect, p)->r; }
FN(jlong, core_data_rectangle__1bottom_1const)(JNIEnv *env, jobject self, jlong p) { return P(rect, p)->b; }

FN(jlong, core_data_RectangleVector__1_1createRectangleVector)(JNIEnv *env, jclass c) { return J(obj_new(sizeof(rects), rects_drop)); }
FN(void, core_data_RectangleVector__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }
FN(jint, core_data_RectangleVector__1size)(JNIEnv *env, jobject self, jlong p) { return P(rects, p)->n; }

FN(jlong, core_data_RectangleVector__1at_1_1iv)(JNIEnv *env, jobject self, jlong p, jint i)
{
    rects *v = P(rects, p);
    return i >= 0 && i < v->n ? J(&v->items[i]) : 0;
}

typedef struct {
    obj o;
    long x, y;
} point;

FN(jlong, core_data_point__1_1createpoint_1_1lvlv)(JNIEnv *env, jclass c, jlong x, jlong y)
{
    point *t = obj_new(sizeof(point), NULL);
    t->x = x, t->y = y;
    return J(t);
}

FN(void, core_data_point__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }

typedef struct {
    obj o;
    int kind;
    char *value;
} property;

static void property_drop(obj *o)
{
    free(((property *)o)->value);
}

static property *property_new(int kind, const char *value)
{
    property *p = obj_new(sizeof(property), property_drop);
    p->kind = kind;
    p->value = strdup(value);
    return p;
}

static property *property_num(long n)
{
    char s[32];
    snprintf(s, sizeof s, "%ld", n);
    return property_new(PK_STRING, s);
}

FN(jlong, core_data_property__1_1createproperty)(JNIEnv *env, jclass c) { return J(property_new(PK_UNKNOWN, "")); }
FN(void, core_data_property__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }
FN(jint, core_data_property__1getkind)(JNIEnv *env, jobject self, jlong p) { return P(property, p)->kind; }
FN(jstring, core_data_property__1getvalue)(JNIEnv *env, jobject self, jlong p) { return (*env)->NewStringUTF(env, P(property, p)->value); }
/* The properties here hold text only: none has image data. */
FN(jlong, core_data_property__1data_1size_1const)(JNIEnv *env, jobject self, jlong p) { return 0; }
FN(jlong, core_data_property__1data_1_1bpIv_1const)(JNIEnv *env, jobject self, jlong p, jlong to, jlong size) { return 0; }

/* ---- streams ---- */

typedef struct {
    obj o;
    char *path;
    long len;
    int good;
    int taken; /* opened by a document or metadata reader, until release() hands it back */
} stream;

static void stream_drop(obj *o)
{
    free(((stream *)o)->path);
}

FN(jlong, core_utility_file_1stream__1_1createfile_1stream_1_1sRlV)(JNIEnv *env, jclass c, jstring path, jlong flags)
{
    stream *s = obj_new(sizeof(stream), stream_drop);
    struct stat st;
    s->path = jstr(env, path);
    s->good = s->path && stat(s->path, &st) == 0 && S_ISREG(st.st_mode) && access(s->path, R_OK) == 0;
    s->len = s->good ? (long)st.st_size : 0;
    return J(s);
}

FN(jboolean, core_utility_file_1stream__1good)(JNIEnv *env, jobject self, jlong p) { return P(stream, p)->good; }
FN(jlong, core_utility_file_1stream__1length)(JNIEnv *env, jobject self, jlong p) { return P(stream, p)->len; }
/* The Java wrapper frees the stream with delete, itself or through its finalizer; release only
 * hands it back from the reader that opened it. */
FN(void, core_utility_file_1stream__1release)(JNIEnv *env, jobject self, jlong p)
{
    P(stream, p)->taken = 0;
}
FN(void, core_utility_file_1stream__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- layout ---- */

typedef struct {
    obj o;
    long w, h;
} layout;

FN(jlong, core_document_layout__1_1createlayout_1_1core_1data_1rectanglevIvIvsRbv)(JNIEnv *env, jclass c, jlong r, jlong dpi, jlong scale, jstring face, jboolean reflow)
{
    layout *l = obj_new(sizeof(layout), NULL);
    rect *x = P(rect, r);
    l->w = x ? x->r - x->l : 0;
    l->h = x ? x->b - x->t : 0;
    return J(l);
}

FN(void, core_document_layout__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- documents ---- */

typedef struct param {
    struct param *next;
    char *key, *value;
} param;

typedef struct {
    obj o;
    char *mime;
    unsigned char *data;
    long len;
    long w, h; /* the last layout given; 0 before any */
    param *params;
} doc;

static void doc_drop(obj *o)
{
    doc *d = (doc *)o;
    while (d->params) {
        param *p = d->params;
        d->params = p->next;
        free(p->key);
        free(p->value);
        free(p);
    }
    free(d->data);
    free(d->mime);
}

static long pages(doc *d)
{
    return d->len ? (d->len + PAGE_BYTES - 1) / PAGE_BYTES : 1;
}

static long page_of(doc *d, long off)
{
    long p = off / PAGE_BYTES;
    return p < pages(d) ? p : pages(d) - 1;
}

typedef struct {
    obj o;
    doc *d;
    long off;
} location;

static void holds_doc_drop(obj *o)
{
    unref(((location *)o)->d);
}

static jlong location_new(doc *d, long off)
{
    location *l = obj_new(sizeof(location), holds_doc_drop);
    l->d = ref(d);
    l->off = off < 0 ? 0 : off > d->len ? d->len : off;
    return J(l);
}

typedef struct {
    obj o;
} creator;

/* the creators live as long as the library */
static creator creators[3] = {{{1 << 30, NULL}}, {{1 << 30, NULL}}, {{1 << 30, NULL}}};

FN(jlong, core_document_document_1creator__1instance)(JNIEnv *env, jclass c) { return J(&creators[0]); }

FN(jlong, core_document_document_1creator__1create_1document_1_1sR)(JNIEnv *env, jobject self, jlong p, jstring mime)
{
    doc *d;
    char *m = jstr(env, mime);
    if (!m || !*m) {
        free(m);
        fail(E_NO_PLUGIN, "no document type");
        return 0;
    }
    d = obj_new(sizeof(doc), doc_drop);
    d->mime = m;
    return J(d);
}

/* Whether the zip in data has an entry of this name in its central directory. */
static int zip_has(const unsigned char *data, long len, const char *name)
{
    long i, n = (long)strlen(name);
    for (i = 0; i + 46 + n <= len; i++)
        if (!memcmp(data + i, "PK\1\2", 4) && data[i + 28] + 256 * data[i + 29] == n && !memcmp(data + i + 46, name, n))
            return 1;
    return 0;
}

FN(jboolean, core_document_document__1open_1_1core_1io_1streamp)(JNIEnv *env, jobject self, jlong p, jlong in)
{
    doc *d = P(doc, p);
    stream *s = P(stream, in);
    FILE *f = s && s->good ? fopen(s->path, "rb") : NULL;
    if (!f || s->len == 0) {
        if (f)
            fclose(f);
        fail(E_BAD_STREAM, "cannot read the document stream");
        return JNI_FALSE;
    }
    free(d->data);
    d->data = malloc(s->len);
    d->len = (long)fread(d->data, 1, s->len, f);
    fclose(f);
    /* An EPUB with DRM rights needs an activated user, and no user is ever activated here. */
    if (!strcmp(d->mime, "application/epub+zip") && zip_has(d->data, d->len, "META-INF/rights.xml")) {
        fail(E_DRM, "E_ADEPT_CORE_USER_NOT_ACTIVATED");
        return JNI_FALSE;
    }
    s->taken = 1;
    return JNI_TRUE;
}

FN(void, core_document_document__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

FN(void, core_document_document__1set_1parameter_1_1sRsR)(JNIEnv *env, jobject self, jlong p, jstring key, jstring value)
{
    doc *d = P(doc, p);
    param *x = calloc(1, sizeof(param));
    x->key = jstr(env, key);
    x->value = jstr(env, value);
    x->next = d->params;
    d->params = x;
}

FN(jstring, core_document_document__1get_1parameter_1_1sR)(JNIEnv *env, jobject self, jlong p, jstring key)
{
    doc *d = P(doc, p);
    char *k = jstr(env, key), n[32];
    const char *v = NULL;
    param *x;
    for (x = d->params; x && !v; x = x->next)
        if (k && x->key && !strcmp(x->key, k))
            v = x->value;
    if (!v && k && !strcmp(k, "pages"))
        snprintf(n, sizeof n, "%ld", pages(d)), v = n;
    if (!v && k && !strcmp(k, "orientation") && d->w)
        v = d->w > d->h ? "landscape" : "portrait";
    free(k);
    return v ? (*env)->NewStringUTF(env, v) : NULL;
}

/* A plain file has no metadata entries. */
FN(jlong, core_document_document__1count_1metadata_1_1sR)(JNIEnv *env, jobject self, jlong p, jstring key) { return 0; }
FN(jlong, core_document_document__1get_1metadata_1_1sRIv)(JNIEnv *env, jobject self, jlong p, jstring key, jlong i) { return J(property_new(PK_UNKNOWN, "")); }

FN(jlong, core_document_document__1begin)(JNIEnv *env, jobject self, jlong p) { return location_new(P(doc, p), 0); }
FN(jlong, core_document_document__1end)(JNIEnv *env, jobject self, jlong p) { return location_new(P(doc, p), P(doc, p)->len); }

/* A location is serialised as the text "offset=N" with its terminating NUL, as a C string. */
FN(jlong, core_document_document__1serialize_1_1locationP)(JNIEnv *env, jobject self, jlong p, jlong loc)
{
    char s[40];
    int n = snprintf(s, sizeof s, "offset=%ld", loc ? P(location, loc)->off : 0L);
    return J(bytes_new(s, n + 1));
}

FN(jlong, core_document_document__1deserialize_1_1base_1ByteVectorR)(JNIEnv *env, jobject self, jlong p, jlong from)
{
    bytes *b = P(bytes, from);
    char s[40];
    long off;
    int n = b && b->len < (long)sizeof s ? (int)b->len : 0;
    memcpy(s, b ? b->data : (unsigned char *)"", n);
    s[n] = 0;
    if (sscanf(s, "offset=%ld", &off) != 1 || off < 0 || off > P(doc, p)->len)
        return 0;
    return location_new(P(doc, p), off);
}

FN(void, core_document_document__1abort_1find)(JNIEnv *env, jobject self, jlong p) {}
FN(void, core_document_document__1abort_1render)(JNIEnv *env, jobject self, jlong p) {}

/* ---- locations ---- */

FN(jint, core_document_location__1compare_1_1locationP)(JNIEnv *env, jobject self, jlong p, jlong other)
{
    long a = P(location, p)->off, b = other ? P(location, other)->off : 0;
    return a < b ? -1 : a > b;
}

FN(jdouble, core_document_location__1page_1position)(JNIEnv *env, jobject self, jlong p) { return (double)P(location, p)->off / PAGE_BYTES; }
FN(void, core_document_location__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- spans, iterators, search ---- */

typedef struct {
    obj o;
    doc *d;
    long b, e;
} span;

static jlong span_new(doc *d, long b, long e)
{
    span *s = obj_new(sizeof(span), holds_doc_drop);
    s->d = ref(d);
    s->b = b < e ? b : e;
    s->e = b < e ? e : b;
    return J(s);
}

FN(jlong, core_document_document__1make_1span_1_1locationplocationp)(JNIEnv *env, jobject self, jlong p, jlong b, jlong e)
{
    if (!b || !e)
        return 0;
    return span_new(P(doc, p), P(location, b)->off, P(location, e)->off);
}

FN(jlong, core_document_span__1begin)(JNIEnv *env, jobject self, jlong p) { return location_new(P(span, p)->d, P(span, p)->b); }
FN(jlong, core_document_span__1end)(JNIEnv *env, jobject self, jlong p) { return location_new(P(span, p)->d, P(span, p)->e); }
FN(jstring, core_document_span__1text)(JNIEnv *env, jobject self, jlong p) { span *s = P(span, p); return bytes_str(env, s->d->data + s->b, s->e - s->b); }
FN(void, core_document_span__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* Searches from text_begin towards text_end, backwards when text_end comes first. */
FN(jlong, core_document_document__1find_1_1sRlocationplocationpbv)(JNIEnv *env, jobject self, jlong p, jstring text, jlong from, jlong to, jboolean nocase)
{
    doc *d = P(doc, p);
    char *t = jstr(env, text);
    long n = t ? (long)strlen(t) : 0, b = from ? P(location, from)->off : 0, e = to ? P(location, to)->off : d->len;
    long i, step = b <= e ? 1 : -1, found = -1;
    for (i = step > 0 ? b : b - n; n > 0 && found < 0 && (step > 0 ? i + n <= e : i >= e); i += step)
        if (nocase ? !strncasecmp((char *)d->data + i, t, n) : !memcmp(d->data + i, t, n))
            found = i;
    free(t);
    return found < 0 ? 0 : span_new(d, found, found + n);
}

typedef struct {
    obj o;
    doc *d;
    long off;
    char kind; /* 'p'age, 'w'ord or 'c'haracter */
} iterator;

FN(jlong, core_document_document__1make_1iterator_1_1sRlocationp)(JNIEnv *env, jobject self, jlong p, jstring name, jlong from)
{
    iterator *it = obj_new(sizeof(iterator), holds_doc_drop);
    char *k = jstr(env, name);
    it->d = ref(P(doc, p));
    it->off = from ? P(location, from)->off : 0;
    it->kind = k && (!strcmp(k, "page") || !strcmp(k, "word")) ? k[0] : 'c';
    free(k);
    return J(it);
}

static int space(doc *d, long i)
{
    return d->data[i] <= ' ';
}

FN(void, core_document_iterator__1next_1_1lv)(JNIEnv *env, jobject self, jlong p, jlong n)
{
    iterator *it = P(iterator, p);
    doc *d = it->d;
    if (it->kind == 'p')
        it->off += n * PAGE_BYTES;
    else if (it->kind == 'c')
        it->off += n;
    for (; it->kind == 'w' && n > 0; n--) {
        while (it->off < d->len && !space(d, it->off))
            it->off++;
        while (it->off < d->len && space(d, it->off))
            it->off++;
    }
    for (; it->kind == 'w' && n < 0; n++) {
        while (it->off > 0 && space(d, it->off - 1))
            it->off--;
        while (it->off > 0 && !space(d, it->off - 1))
            it->off--;
    }
    it->off = it->off < 0 ? 0 : it->off > d->len ? d->len : it->off;
}

FN(jlong, core_document_iterator__1locate)(JNIEnv *env, jobject self, jlong p) { return location_new(P(iterator, p)->d, P(iterator, p)->off); }
FN(void, core_document_iterator__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- table of contents: up to 20 entries, each leading to a page ---- */

typedef struct {
    obj o;
    doc *d;
    long page; /* -1 for the root */
} toc;

static jlong toc_new(doc *d, long page)
{
    toc *t = obj_new(sizeof(toc), holds_doc_drop);
    t->d = ref(d);
    t->page = page;
    return J(t);
}

static long toc_step(doc *d)
{
    return (pages(d) + 19) / 20;
}

FN(jlong, core_document_document__1toc_1root)(JNIEnv *env, jobject self, jlong p) { return toc_new(P(doc, p), -1); }

FN(jlong, core_document_toc_1item__1count)(JNIEnv *env, jobject self, jlong p)
{
    toc *t = P(toc, p);
    return t->page < 0 ? (pages(t->d) + toc_step(t->d) - 1) / toc_step(t->d) : 0;
}

FN(jlong, core_document_toc_1item__1get_1_1Iv)(JNIEnv *env, jobject self, jlong p, jlong i)
{
    toc *t = P(toc, p);
    return t->page < 0 && i >= 0 && i * toc_step(t->d) < pages(t->d) ? toc_new(t->d, i * toc_step(t->d)) : 0;
}

FN(jstring, core_document_toc_1item__1name)(JNIEnv *env, jobject self, jlong p)
{
    char s[32] = "";
    if (P(toc, p)->page >= 0)
        snprintf(s, sizeof s, "Page %ld", P(toc, p)->page + 1);
    return (*env)->NewStringUTF(env, s);
}

FN(jlong, core_document_toc_1item__1locate)(JNIEnv *env, jobject self, jlong p)
{
    toc *t = P(toc, p);
    return t->page < 0 ? 0 : location_new(t->d, t->page * PAGE_BYTES);
}

FN(void, core_document_toc_1item__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- navigators and views ---- */

typedef struct {
    obj o;
    doc *d;
    long page;
} navigator;

typedef struct {
    obj o;
    doc *d;
    long page;
    long w, h;
} view;

FN(jlong, core_document_document__1make_1navigator_1_1layoutRlocationp)(JNIEnv *env, jobject self, jlong p, jlong lay, jlong from)
{
    doc *d = P(doc, p);
    navigator *n;
    if (!lay || P(layout, lay)->w <= 0 || P(layout, lay)->h <= 0)
        return 0;
    d->w = P(layout, lay)->w;
    d->h = P(layout, lay)->h;
    n = obj_new(sizeof(navigator), holds_doc_drop);
    n->d = ref(d);
    n->page = from ? page_of(d, P(location, from)->off) : 0;
    return J(n);
}

FN(jboolean, core_document_navigator__1configure_1_1layoutR)(JNIEnv *env, jobject self, jlong p, jlong lay)
{
    doc *d = P(navigator, p)->d;
    if (!lay || P(layout, lay)->w <= 0 || P(layout, lay)->h <= 0)
        return JNI_FALSE;
    d->w = P(layout, lay)->w;
    d->h = P(layout, lay)->h;
    return JNI_TRUE;
}

FN(jboolean, core_document_navigator__1go_1_1locationp)(JNIEnv *env, jobject self, jlong p, jlong loc)
{
    navigator *n = P(navigator, p);
    if (!loc)
        return JNI_FALSE;
    n->page = page_of(n->d, P(location, loc)->off);
    return JNI_TRUE;
}

static jlong view_new(doc *d, long page)
{
    view *v = obj_new(sizeof(view), holds_doc_drop);
    v->d = ref(d);
    v->page = page;
    v->w = d->w;
    v->h = d->h;
    return J(v);
}

FN(jlong, core_document_navigator__1make_1view)(JNIEnv *env, jobject self, jlong p) { return view_new(P(navigator, p)->d, P(navigator, p)->page); }
FN(void, core_document_navigator__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

FN(jlong, core_document_view__1next_1_1iV)(JNIEnv *env, jobject self, jlong p, jint n)
{
    view *v = P(view, p);
    long page = v->page + n;
    return page >= 0 && page < pages(v->d) ? view_new(v->d, page) : 0;
}

FN(jlong, core_document_view__1begin)(JNIEnv *env, jobject self, jlong p) { return location_new(P(view, p)->d, P(view, p)->page * PAGE_BYTES); }
FN(jlong, core_document_view__1end)(JNIEnv *env, jobject self, jlong p) { return location_new(P(view, p)->d, (P(view, p)->page + 1) * PAGE_BYTES); }
FN(jboolean, core_document_view__1is_1first_1view)(JNIEnv *env, jobject self, jlong p) { return P(view, p)->page == 0; }
FN(jboolean, core_document_view__1is_1last_1view)(JNIEnv *env, jobject self, jlong p) { return P(view, p)->page == pages(P(view, p)->d) - 1; }
FN(void, core_document_view__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

FN(jlong, core_document_view__1get_1property_1_1sRIV)(JNIEnv *env, jobject self, jlong p, jstring name, jlong i)
{
    view *v = P(view, p);
    char *k = jstr(env, name);
    property *r;
    if (!k)
        r = property_new(PK_UNKNOWN, "");
    else if (!strcmp(k, "page") || !strcmp(k, "epub:screenNumber"))
        r = property_num(v->page);
    else if (!strcmp(k, "pages"))
        r = property_num(pages(v->d));
    else if (!strcmp(k, "canNext"))
        r = property_num(v->page < pages(v->d) - 1);
    else if (!strcmp(k, "canPrev"))
        r = property_num(v->page > 0);
    else if (!strcmp(k, "epub:viewportWidth"))
        r = property_num(v->w);
    else if (!strcmp(k, "epub:viewportHeight"))
        r = property_num(v->h);
    else
        r = property_new(PK_UNKNOWN, "");
    free(k);
    return J(r);
}

/* A page has no links, images or other elements. */
FN(jlong, core_document_view__1count_1elements_1_1base_1StringVectorR)(JNIEnv *env, jobject self, jlong p, jlong names) { return 0; }
FN(jlong, core_document_view__1get_1element_1_1base_1StringVectorRIv)(JNIEnv *env, jobject self, jlong p, jlong names, jlong i) { return 0; }

/* The grid of a page in view coordinates: margins of 1/16, LINES lines of LINE_BYTES cells. */
static double cell_w(view *v) { return v->w * 7.0 / 8 / LINE_BYTES; }
static double cell_h(view *v) { return v->h * 7.0 / 8 / LINES; }

FN(jlong, core_document_view__1area_1_1locationplocationp)(JNIEnv *env, jobject self, jlong p, jlong from, jlong to)
{
    view *v = P(view, p);
    rects *r = obj_new(sizeof(rects), rects_drop);
    long b = from ? P(location, from)->off : 0, e = to ? P(location, to)->off : v->d->len, i;
    long first = v->page * PAGE_BYTES, last = first + PAGE_BYTES;
    b = b < first ? first : b;
    e = e > last ? last : e;
    for (i = b; i < e; i = (i / LINE_BYTES + 1) * LINE_BYTES) {
        long line = (i - first) / LINE_BYTES, c0 = i % LINE_BYTES;
        long c1 = e < (i / LINE_BYTES + 1) * LINE_BYTES ? e % LINE_BYTES : LINE_BYTES;
        rects_add(r, (long)(v->w / 16.0 + c0 * cell_w(v)), (long)(v->h / 16.0 + line * cell_h(v)),
                  (long)(v->w / 16.0 + c1 * cell_w(v)), (long)(v->h / 16.0 + (line + 1) * cell_h(v)));
    }
    return J(r);
}

FN(jlong, core_document_view__1locate_1_1core_1data_1pointR)(JNIEnv *env, jobject self, jlong p, jlong at)
{
    view *v = P(view, p);
    long col, line;
    if (!at || v->w <= 0)
        return 0;
    col = (long)((P(point, at)->x - v->w / 16.0) / cell_w(v));
    line = (long)((P(point, at)->y - v->h / 16.0) / cell_h(v));
    col = col < 0 ? 0 : col >= LINE_BYTES ? LINE_BYTES - 1 : col;
    line = line < 0 ? 0 : line >= LINES ? LINES - 1 : line;
    return location_new(v->d, v->page * PAGE_BYTES + line * LINE_BYTES + col);
}

/* ---- surfaces ---- */

typedef struct {
    obj o;
    unsigned char *px;
    int w, h, stride, layout, own;
} surface;

static void surface_drop(obj *o)
{
    if (((surface *)o)->own)
        free(((surface *)o)->px);
}

static int bpp(int layout)
{
    return layout == PL_L ? 1 : layout <= PL_BGR ? 3 : layout <= PL_AL ? 2 : 4;
}

/* where a layout keeps alpha or padding, -1 for none */
static int alpha_at(int layout)
{
    switch (layout) {
    case PL_CA: case PL_CX: case PL_LA: case PL_RGBA: case PL_BGRA: case PL_RGBX: case PL_BGRX:
        return bpp(layout) - 1;
    case PL_AC: case PL_XC: case PL_AL: case PL_ARGB: case PL_ABGR: case PL_XRGB: case PL_XBGR:
        return 0;
    }
    return -1;
}

static jlong surface_new(void *px, long size, int stride, int w, int h, int layout)
{
    surface *s = obj_new(sizeof(surface), surface_drop);
    s->layout = layout;
    s->w = w;
    s->stride = stride > 0 ? stride : w * bpp(layout);
    s->h = s->stride ? (int)(size / s->stride < h ? size / s->stride : h) : 0;
    s->own = px == NULL;
    s->px = px ? px : calloc((size_t)s->stride * h, 1);
    return J(s);
}

static void erase(surface *s, int color)
{
    memset(s->px, color & 0xff, (size_t)s->stride * s->h);
}

/*
 * Paints page v into s: white paper and a grey block for each printable byte. Surface pixel
 * (x, y) shows view point (ox + x / sx, oy + y / sy).
 */
static void paint(view *v, surface *s, double ox, double oy, double sx, double sy)
{
    int x, y, k, n = bpp(s->layout), a = alpha_at(s->layout);
    long first = v->page * PAGE_BYTES;
    erase(s, 255);
    for (y = 0; y < s->h; y++) {
        double ly = (oy + y / sy - v->h / 16.0) / cell_h(v);
        if (ly < 0 || ly >= LINES || ly - (long)ly < 0.3 || ly - (long)ly > 0.8)
            continue;
        for (x = 0; x < s->w; x++) {
            double cx = (ox + x / sx - v->w / 16.0) / cell_w(v);
            long i = first + (long)ly * LINE_BYTES + (long)cx;
            if (cx < 0 || cx >= LINE_BYTES || cx - (long)cx > 0.8 || i >= v->d->len || v->d->data[i] <= ' ')
                continue;
            for (k = 0; k < n; k++)
                if (k != a)
                    s->px[(size_t)y * s->stride + x * n + k] = 0x60;
        }
    }
}

FN(jboolean, core_document_view__1render_1_1user_1surfacep)(JNIEnv *env, jobject self, jlong p, jlong to)
{
    view *v = P(view, p);
    surface *s = P(surface, to);
    if (!s || v->w <= 0 || v->h <= 0)
        return JNI_FALSE;
    paint(v, s, 0, 0, (double)s->w / v->w, (double)s->h / v->h);
    return JNI_TRUE;
}

FN(jboolean, core_document_view__1renderArea_1_1user_1surfacepcore_1data_1rectangleRDv)(JNIEnv *env, jobject self, jlong p, jlong to, jlong area, jdouble scale)
{
    view *v = P(view, p);
    if (!to || !area || scale <= 0 || v->w <= 0 || v->h <= 0)
        return JNI_FALSE;
    paint(v, P(surface, to), P(rect, area)->l, P(rect, area)->t, scale, scale);
    return JNI_TRUE;
}

/* The two creators take (buffer, buffer size, width, height, ...), the order their callers use. */
FN(jlong, core_utility_texture_1surface__1_1createtexture_1surface_1_1bpivivivcore_1document_1pixelLayoutvbv)(JNIEnv *env, jclass c, jlong px, jint size, jint w, jint h, jint layout, jboolean linear)
{
    return surface_new(P(void, px), size, 0, w, h, layout);
}

FN(jint, core_utility_texture_1surface__1get_1buffer_1size_1needed_1_1ivivcore_1document_1pixelLayoutVbv)(JNIEnv *env, jclass c, jint w, jint h, jint layout, jboolean linear) { return w * h * bpp(layout); }
FN(void, core_utility_texture_1surface__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }
FN(void, core_utility_texture_1surface__1erase_1_1iv)(JNIEnv *env, jobject self, jlong p, jint color) { erase(P(surface, p), color); }
FN(jint, core_utility_texture_1surface__1get_1content_1width_1const)(JNIEnv *env, jobject self, jlong p) { return P(surface, p)->w; }
FN(jint, core_utility_texture_1surface__1get_1content_1height_1const)(JNIEnv *env, jobject self, jlong p) { return P(surface, p)->h; }
FN(jlong, core_utility_texture_1surface__1get_1texture_1data)(JNIEnv *env, jobject self, jlong p) { return J(P(surface, p)->px); }

FN(jlong, core_utility_ram_1surface__1_1createram_1surface_1_1bpivivbvivivcore_1document_1pixelLayoutv)(JNIEnv *env, jclass c, jlong px, jint size, jint stride, jboolean needs_delete, jint w, jint h, jint layout)
{
    return surface_new(P(void, px), size, stride, w, h, layout);
}

FN(jint, core_utility_ram_1surface__1bytes_1per_1pixel_1_1core_1document_1pixelLayoutV)(JNIEnv *env, jclass c, jint layout) { return bpp(layout); }
FN(void, core_utility_ram_1surface__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }

FN(jlong, core_utility_zoom_1surface__1_1createzoom_1surface_1_1ivivcore_1document_1pixelLayoutv)(JNIEnv *env, jclass c, jint w, jint h, jint layout)
{
    return surface_new(NULL, (long)w * h * bpp(layout), 0, w, h, layout);
}

FN(void, core_utility_zoom_1surface__1_1delete)(JNIEnv *env, jobject self, jlong p) { release(p); }
FN(void, core_utility_zoom_1surface__1erase_1_1iv)(JNIEnv *env, jobject self, jlong p, jint color) { erase(P(surface, p), color); }

/* Copies the pixels inside r, row after row, into the buffer; returns the bytes copied. */
FN(jlong, core_utility_zoom_1surface__1data_1_1bpIvcore_1data_1rectangleR_1const)(JNIEnv *env, jobject self, jlong p, jlong to, jlong len, jlong r)
{
    surface *s = P(surface, p);
    long l = r ? P(rect, r)->l : 0, t = r ? P(rect, r)->t : 0, rr = r ? P(rect, r)->r : s->w, b = r ? P(rect, r)->b : s->h;
    long y, row, done = 0;
    l = l < 0 ? 0 : l, t = t < 0 ? 0 : t, rr = rr > s->w ? s->w : rr, b = b > s->h ? s->h : b;
    row = (rr - l) * bpp(s->layout);
    for (y = t; row > 0 && y < b && done + row <= len; y++, done += row)
        memcpy(P(unsigned char, to) + done, s->px + y * s->stride + l * bpp(s->layout), row);
    return done;
}

/* ---- view analyzer and view cache: every page is known as soon as the document opens ---- */

typedef struct {
    obj o;
    doc *d;
} holder;

static jlong holder_new(doc *d)
{
    holder *h = obj_new(sizeof(holder), holds_doc_drop);
    h->d = ref(d);
    return J(h);
}

FN(jlong, core_document_navigator__1make_1view_1analyzer)(JNIEnv *env, jobject self, jlong p) { return holder_new(P(navigator, p)->d); }

FN(jlong, core_document_navigator__1make_1view_1cache_1_1bp)(JNIEnv *env, jobject self, jlong p, jlong present)
{
    if (present)
        *P(jboolean, present) = JNI_TRUE;
    return holder_new(P(navigator, p)->d);
}

FN(jboolean, core_document_view_1analyzer__1cache_1n_1_1IV)(JNIEnv *env, jobject self, jlong p, jlong n) { return JNI_TRUE; }
FN(jboolean, core_document_view_1analyzer__1is_1complete)(JNIEnv *env, jobject self, jlong p) { return JNI_TRUE; }
FN(jlong, core_document_view_1analyzer__1get_1cache)(JNIEnv *env, jobject self, jlong p) { return holder_new(P(holder, p)->d); }
FN(void, core_document_view_1analyzer__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

FN(jboolean, core_document_view_1analyzer__1contains_1_1locationp)(JNIEnv *env, jobject self, jlong p, jlong loc)
{
    return loc && P(location, loc)->d == P(holder, p)->d;
}

FN(jlong, core_document_view_1analyzer__1serialize)(JNIEnv *env, jobject self, jlong p)
{
    char s[40];
    int n = snprintf(s, sizeof s, "views=%ld", pages(P(holder, p)->d));
    return J(bytes_new(s, n));
}

/* Saved analysis is taken only when it counts the same pages as the document. */
FN(jboolean, core_document_view_1analyzer__1deserialize_1_1base_1ByteVectorR)(JNIEnv *env, jobject self, jlong p, jlong in)
{
    char s[40];
    int n = snprintf(s, sizeof s, "views=%ld", pages(P(holder, p)->d));
    return in && P(bytes, in)->len == n && !memcmp(P(bytes, in)->data, s, n);
}

FN(jlong, core_document_view_1cache__1length)(JNIEnv *env, jobject self, jlong p) { return pages(P(holder, p)->d); }
FN(jlong, core_document_view_1cache__1locate_1_1locationp)(JNIEnv *env, jobject self, jlong p, jlong loc) { return loc ? page_of(P(holder, p)->d, P(location, loc)->off) : 0; }

FN(jlong, core_document_view_1cache__1locate_1_1Iv)(JNIEnv *env, jobject self, jlong p, jlong i)
{
    doc *d = P(holder, p)->d;
    return i >= 0 && i < pages(d) ? location_new(d, i * PAGE_BYTES) : 0;
}

FN(void, core_document_view_1cache__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- rights: a plain file may be read ---- */

FN(jlong, core_document_document__1get_1rights_1_1core_1drm_1user_1devicep)(JNIEnv *env, jobject self, jlong p, jlong device) { return holder_new(P(doc, p)); }

FN(jlong, core_drm_rights__1count_1permission_1_1sR)(JNIEnv *env, jobject self, jlong p, jstring name)
{
    char *k = jstr(env, name);
    jlong n = k && !strcmp(k, "read");
    free(k);
    return n;
}

FN(jlong, core_drm_rights__1get_1permission_1_1sRIv)(JNIEnv *env, jobject self, jlong p, jstring name, jlong i)
{
    return i == 0 && Java_org_zennevex_core_drm_rights__1count_1permission_1_1sR(env, self, p, name) ? holder_new(P(holder, p)->d) : 0;
}

FN(void, core_drm_rights__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }
FN(void, core_drm_permission__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- DRM: no device is activated ---- */

FN(jlong, core_drm_drm_1creator__1instance)(JNIEnv *env, jclass c) { return J(&creators[1]); }
FN(jlong, core_drm_drm_1creator__1create_1drm_1_1sR)(JNIEnv *env, jobject self, jlong p, jstring mime) { return J(obj_new(sizeof(obj), NULL)); }
FN(jlong, core_drm_drm__1count_1authorization_1_1core_1drm_1user_1devicep)(JNIEnv *env, jobject self, jlong p, jlong device) { return 0; }
FN(void, core_drm_drm__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- metadata readers: a plain file has no metadata elements ---- */

FN(jlong, core_metadata_metadata_1creator__1instance)(JNIEnv *env, jclass c) { return J(&creators[2]); }
FN(jlong, core_metadata_metadata_1creator__1create_1metadata_1_1sR)(JNIEnv *env, jobject self, jlong p, jstring mime) { return J(obj_new(sizeof(obj), NULL)); }
FN(void, core_metadata_metadata__1set_1parameter_1_1sRsR)(JNIEnv *env, jobject self, jlong p, jstring k, jstring v) {}

FN(jboolean, core_metadata_metadata__1open_1_1core_1io_1streamp)(JNIEnv *env, jobject self, jlong p, jlong in)
{
    if (!in || !P(stream, in)->good || !P(stream, in)->len) {
        fail(E_BAD_STREAM, "cannot read the metadata stream");
        return JNI_FALSE;
    }
    P(stream, in)->taken = 1;
    return JNI_TRUE;
}

FN(jlong, core_metadata_metadata__1count_1elements)(JNIEnv *env, jobject self, jlong p) { return 0; }
FN(jlong, core_metadata_metadata__1get_1element_1_1Iv)(JNIEnv *env, jobject self, jlong p, jlong i) { return 0; }
FN(void, core_metadata_metadata__1release)(JNIEnv *env, jobject self, jlong p) { release(p); }

/* ---- environment, file modes, device info ---- */

FN(jstring, core_utility_env__1get_1_1sR)(JNIEnv *env, jclass c, jstring key)
{
    char *k = jstr(env, key);
    const char *v = k ? getenv(k) : NULL;
    free(k);
    return v ? (*env)->NewStringUTF(env, v) : NULL;
}

FN(void, core_utility_env__1set_1_1sRsR)(JNIEnv *env, jclass c, jstring key, jstring value)
{
    char *k = jstr(env, key), *v = jstr(env, value);
    if (k && v)
        setenv(k, v, 1);
    else if (k)
        unsetenv(k);
    free(k);
    free(v);
}

FN(jint, core_utility_file_1mode__1set_1_1sRiv)(JNIEnv *env, jclass c, jstring path, jint mode)
{
    char *s = jstr(env, path);
    int r = s ? chmod(s, mode) : -1;
    free(s);
    return r;
}

/* The device record lives under APP_PATH, which the reading code sets before asking. */
static int device_ready = -1;

FN(void, core_utility_android_1device_1info__1reload_1rmsdk_1device_1info)(JNIEnv *env, jclass c)
{
    struct stat st;
    const char *app = getenv("APP_PATH");
    device_ready = app && stat(app, &st) == 0 && S_ISDIR(st.st_mode);
}

FN(jboolean, core_utility_android_1device_1info__1is_1rmsdk_1device_1initialized)(JNIEnv *env, jclass c)
{
    if (device_ready < 0)
        Java_org_zennevex_core_utility_android_1device_1info__1reload_1rmsdk_1device_1info(env, c);
    return device_ready == 1;
}
