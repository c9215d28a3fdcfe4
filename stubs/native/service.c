/*
 * Stand-in for the reader service library behind
 * com.draratro.drbd.reader.servicejniif.ReaderServiceBridge (readerservice, readercore). It is
 * not a DRM engine: no device is ever activated, so activation, loan return and DRM fulfilment
 * are refused through the bridge's own callbacks. Downloads of a plain http URL are fetched into
 * the path asked for. Identity answers come from the process (uid, user name, environment).
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <jni.h>
#include <netdb.h>
#include <stdarg.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_draratro_drbd_reader_servicejniif_ReaderServiceBridge_##name
#define BRIDGE "com/draratro/drbd/reader/servicejniif/ReaderServiceBridge"

/* operation codes the Java callbacks switch on */
enum { OP_AUTHORIZE = 2, OP_DEAUTHORIZE = 3, OP_DOWNLOAD = 4, OP_RETURN = 5 };
/* EventListener.Command ordinals */
enum { C_CONTINUE, C_PAUSE, C_CANCEL };

/* in engine.c */
char *jstr(JNIEnv *env, jstring s);

static jstring str(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* The bridge that the last ReaderServiceBridge constructor registered, or NULL. */
static jobject bridge(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, BRIDGE);
    jfieldID f = (*env)->GetStaticFieldID(env, c, "instance", "L" BRIDGE ";");
    return (*env)->GetStaticObjectField(env, c, f);
}

static int call_int(JNIEnv *env, const char *name, const char *sig, ...)
{
    jobject b = (*env)->ExceptionCheck(env) ? NULL : bridge(env);
    va_list a;
    jint r;
    if (!b)
        return C_CONTINUE;
    va_start(a, sig);
    r = (*env)->CallIntMethodV(env, b, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, b), name, sig), a);
    va_end(a);
    return (*env)->ExceptionCheck(env) ? C_CANCEL : r;
}

static int on_start(JNIEnv *env, int op, const char *info)
{
    return call_int(env, "jniOnStartEvent", "(ILjava/lang/String;)I", op, str(env, info));
}

static int on_progress(JNIEnv *env, int op, int percent, const char *info)
{
    return call_int(env, "jniOnProgressEvent", "(IILjava/lang/String;)I", op, percent, str(env, info));
}

static void on_error(JNIEnv *env, int op, const char *error, int code, const char *info)
{
    call_int(env, "jniOnErrorEvent", "(ILjava/lang/String;ILjava/lang/String;)I", op, str(env, error), code, str(env, info));
}

static void on_finished(JNIEnv *env, int op, const char *a1, const char *a2, int success)
{
    jobject b = (*env)->ExceptionCheck(env) ? NULL : bridge(env);
    if (b)
        (*env)->CallVoidMethod(env, b, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, b), "jniOnFinishedEvent",
                               "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V"), op, str(env, a1), str(env, a2), NULL, success);
}

/* error names what failed: the URL for downloads */
static void refuse(JNIEnv *env, int op, const char *error, const char *info)
{
    on_error(env, op, error, -1, info);
    on_finished(env, op, op == OP_DOWNLOAD ? error : NULL, NULL, 0);
}

FN(jint, nativeConstruct)(JNIEnv *env, jclass c) { return 1; }
FN(void, nativeInit)(JNIEnv *env, jobject self, jint handle) {}

FN(jstring, nativeAuthorize)(JNIEnv *env, jclass c, jstring drm, jstring user, jstring pass, jstring service, jstring token, jstring keydist, jstring data)
{
    refuse(env, OP_AUTHORIZE, "E_ACT_NOT_AVAILABLE", "device activation is not available");
    return str(env, "E_ACT_NOT_AVAILABLE");
}

/* With no activation there is nothing left to remove. */
FN(void, nativeDeauthorize)(JNIEnv *env, jclass c, jstring drm, jstring service, jstring token, jstring data)
{
    on_finished(env, OP_DEAUTHORIZE, NULL, NULL, 1);
}

FN(void, nativeReturnBook)(JNIEnv *env, jclass c, jstring loan, jstring data)
{
    refuse(env, OP_RETURN, "E_LOAN_NOT_ON_RECORD", "no loan is held on this device");
}

/* No ticket is held: 0 minutes remain and the state is empty. */
FN(void, nativeNextStep)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jstring e, jstring f, jstring g, jstring h, jstring i, jstring j, jstring k, jstring l)
{
    jobject o = bridge(env);
    if (o)
        (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "jniOnNextStepFinishedEvent",
                               "(JILjava/lang/String;)V"), (jlong)0, 0, str(env, ""));
}

FN(jint, nativeIsRegistered)(JNIEnv *env, jclass c, jstring user) { return 0; }
FN(jstring, nativeGetUserIDs)(JNIEnv *env, jclass c) { return NULL; }
FN(jstring, nativeGetUserID)(JNIEnv *env, jclass c) { return NULL; }
FN(jstring, nativeGetGUID)(JNIEnv *env, jclass c) { return NULL; }

FN(jstring, nativeGetDeviceID)(JNIEnv *env, jclass c)
{
    char s[256];
    const char *id = getenv("READER_DEVICE_ID");
    if (!id || !*id)
        return NULL;
    snprintf(s, sizeof s, "deviceid:%s", id);
    return str(env, s);
}

FN(jlong, nativeGetUid)(JNIEnv *env, jclass c) { return getuid(); }

FN(jstring, nativeGetPwName)(JNIEnv *env, jclass c, jlong uid)
{
    char s[256];
    struct passwd *p = getpwuid((uid_t)uid);
    snprintf(s, sizeof s, "pwuidname:%s", p ? p->pw_name : "");
    return str(env, s);
}

FN(jint, nativeGetFileMode)(JNIEnv *env, jclass c, jstring name)
{
    struct stat st;
    char *f = jstr(env, name);
    int r = f && stat(f, &st) == 0 ? (int)(st.st_mode & 07777) : -1;
    free(f);
    return r;
}

FN(jint, nativeSetFileMode)(JNIEnv *env, jclass c, jstring name, jint mode)
{
    char *f = jstr(env, name);
    int r = f ? chmod(f, mode & 07777) : -1;
    free(f);
    return r;
}

FN(void, nativeSetenv)(JNIEnv *env, jclass c, jstring name, jstring value)
{
    char *k = jstr(env, name), *v = jstr(env, value);
    if (k && v)
        setenv(k, v, 1);
    else if (k)
        unsetenv(k);
    free(k);
    free(v);
}

/* Opens a connection for a plain http URL and reads past the reply head; returns the socket. */
static int http_get(const char *url, long *length, int *status)
{
    char host[256], port[8] = "80", req[1400], head[4096];
    const char *path, *h = url + 7;
    struct addrinfo hints, *ai;
    int fd = -1, n = 0;
    size_t hl = strcspn(h, ":/");
    if (hl >= sizeof host)
        return -1;
    memcpy(host, h, hl);
    host[hl] = 0;
    if (h[hl] == ':')
        snprintf(port, sizeof port, "%.*s", (int)strcspn(h + hl + 1, "/"), h + hl + 1);
    path = strchr(h, '/') ? strchr(h, '/') : "/";
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai))
        return -1;
    fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen)) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(ai);
    snprintf(req, sizeof req, "GET %.1000s HTTP/1.0\r\nHost: %s\r\n\r\n", path, host);
    if (fd < 0 || write(fd, req, strlen(req)) != (ssize_t)strlen(req)) {
        if (fd >= 0)
            close(fd);
        return -1;
    }
    /* the head is read a byte at a time so that the body stays in the socket */
    while (n < (int)sizeof head - 1 && read(fd, head + n, 1) == 1) {
        head[++n] = 0;
        if (n >= 4 && !memcmp(head + n - 4, "\r\n\r\n", 4))
            break;
    }
    head[n] = 0;
    *status = sscanf(head, "HTTP/%*s %d", status) == 1 ? *status : 0;
    h = strcasestr(head, "\r\nContent-Length:");
    *length = h ? atol(h + 17) : -1;
    return fd;
}

/* Where a download goes: the path asked for, else the document folder under the URL's decoded name. */
static char *target(const char *url, const char *path)
{
    const char *dir = getenv("ADOBE_DE_DOC_FOLDER"), *name = strrchr(url, '/') + 1;
    size_t dl, i, n = strcspn(name, "?#");
    char *t, *o;
    if (path && *path)
        return strdup(strncmp(path, "file://", 7) ? path : path + 7);
    dir = dir ? dir : ".";
    for (dl = strlen(dir); dl > 1 && dir[dl - 1] == '/'; dl--)
        ;
    t = malloc(dl + n + 2);
    sprintf(t, "%.*s/", (int)dl, dir);
    for (o = t + strlen(t), i = 0; i < n; i++)
        if (name[i] == '%' && i + 2 < n && isxdigit(name[i + 1]) && isxdigit(name[i + 2])) {
            sscanf(name + i + 1, "%2hhx", (unsigned char *)o++);
            i += 2;
        } else {
            *o++ = name[i];
        }
    *o = 0;
    return t;
}

FN(void, nativeDownload)(JNIEnv *env, jclass c, jstring drm, jstring jurl, jstring acsm, jstring service, jstring token, jlong limit, jstring data, jstring fileloc)
{
    char *url = jstr(env, jurl), *a = jstr(env, acsm), *loc = jstr(env, fileloc), *path = NULL, buf[8192];
    long length = -1, got = 0;
    int status = 0, fd = -1, pct = -1, cmd = C_CONTINUE;
    ssize_t n;
    FILE *out = NULL;
    if (on_start(env, OP_DOWNLOAD, url) == C_CANCEL) {
        refuse(env, OP_DOWNLOAD, url, "download canceled");
    } else if (a && *a) {
        refuse(env, OP_DOWNLOAD, url, "DRM fulfilment is not available");
    } else if (!url || strncmp(url, "http://", 7)) {
        refuse(env, OP_DOWNLOAD, url, "only plain http URLs can be fetched");
    } else if ((fd = http_get(url, &length, &status)) < 0 || status != 200) {
        on_error(env, OP_DOWNLOAD, url, status ? status : -1, fd < 0 ? "cannot connect" : "the server refused the request");
        on_finished(env, OP_DOWNLOAD, url, NULL, 0);
    } else if (!(out = fopen(path = target(url, loc), "wb"))) {
        refuse(env, OP_DOWNLOAD, url, "cannot write the download");
    } else {
        while (cmd != C_CANCEL && (n = read(fd, buf, sizeof buf)) > 0 && fwrite(buf, 1, n, out) == (size_t)n) {
            got += n;
            if (length > 0 && got * 100 / length != pct)
                cmd = on_progress(env, OP_DOWNLOAD, pct = (int)(got * 100 / length), "content download");
        }
        fclose(out);
        if (cmd == C_CANCEL || (length >= 0 && got != length)) {
            remove(path);
            refuse(env, OP_DOWNLOAD, url, cmd == C_CANCEL ? "download canceled" : "the download was cut short");
        } else {
            on_progress(env, OP_DOWNLOAD, 100, "content download complete");
            on_finished(env, OP_DOWNLOAD, url, path, 1);
        }
    }
    if (fd >= 0)
        close(fd);
    free(url);
    free(a);
    free(loc);
    free(path);
}
