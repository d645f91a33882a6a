/*
 * Stand-in for the native cast library castsenderjni: a small JNI library
 * behind com.alrelin.android.sender0aar.AirFlySenderProtocol that finds stand-in
 * receivers (stubs/receiver/Receiver.java) over TCP and streams frames to them.
 *
 * Protocol (TCP port CAST_PORT on the receiver, lines end with '\n', fields split by '\t'):
 *   probe:   send "PROBE"            -> "RECV\t<entry>\t<bt name or empty>", then close
 *   session: send "OPEN\t<sender>\t<pin>" -> "OK\t<entry>\t<bt>" | "PIN" | "BUSY"
 *   then frames: 21-byte header (kind 'V'/'A'/'I'/'B'(bye), u32 length, i32 w, i32 h,
 *   i64 timestamp, all big endian) followed by length bytes.
 *   entry = "<id>|<display name>|<IPv4 as 8 uppercase hex digits>"
 */
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <sys/time.h>

#define CAST_PORT 47800
#define PROBE_TIMEOUT_MS 300
#define CONNECT_TIMEOUT_MS 1000
#define MAX_RECV 64
#define ENTRY_LEN 256

typedef struct {
    char entry[ENTRY_LEN];
    struct in_addr addr;
} receiver_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;  /* guards the state below and session writes */
static jobject g_sender;            /* global ref to AirFlyCastSender */
static char g_sender_name[ENTRY_LEN] = "sender";
static int g_scan_on;
static receiver_t g_last[MAX_RECV];
static int g_last_count;
static int g_sock = -1;             /* session socket */

/* ---------- small helpers ---------- */

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t n)
{
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return;
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void set_timeouts(int fd, int ms)
{
    struct timeval tv = { ms / 1000, (ms % 1000) * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}

/* TCP connect with timeout; returns fd or -1 */
static int tcp_connect(struct in_addr addr, int timeout_ms)
{
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    int fl = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, fl | O_NONBLOCK);
    struct sockaddr_in sa;
    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    sa.sin_port = htons(CAST_PORT);
    sa.sin_addr = addr;
    int r = connect(fd, (struct sockaddr *)&sa, sizeof sa);
    if (r < 0 && errno != EINPROGRESS) { close(fd); return -1; }
    if (r < 0) {
        struct pollfd p = { fd, POLLOUT, 0 };
        if (poll(&p, 1, timeout_ms) != 1) { close(fd); return -1; }
        int err = 0; socklen_t len = sizeof err;
        getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
        if (err) { close(fd); return -1; }
    }
    fcntl(fd, F_SETFL, fl);
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    set_timeouts(fd, timeout_ms);
    return fd;
}

static int send_all(int fd, const void *buf, size_t len)
{
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        p += n; len -= (size_t)n;
    }
    return 0;
}

/* read one '\n'-terminated line (without it); returns length or -1 */
static int read_line(int fd, char *out, size_t n)
{
    size_t i = 0;
    for (;;) {
        char c;
        ssize_t r = recv(fd, &c, 1, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        if (c == '\n') break;
        if (c != '\r' && i + 1 < n) out[i++] = c;
    }
    out[i] = 0;
    return (int)i;
}

/* split "A\tB\tC" into up to 3 fields in place */
static int split_tabs(char *line, char **f, int max)
{
    int k = 0;
    f[k++] = line;
    for (char *p = line; *p && k < max; p++)
        if (*p == '\t') { *p = 0; f[k++] = p + 1; }
    return k;
}

/* ---------- discovery ---------- */

static int probe(struct in_addr addr, receiver_t *out)
{
    int fd = tcp_connect(addr, PROBE_TIMEOUT_MS);
    if (fd < 0) return -1;
    char line[2 * ENTRY_LEN + 16];
    int ok = -1;
    if (send_all(fd, "PROBE\n", 6) == 0 && read_line(fd, line, sizeof line) >= 0) {
        char *f[3] = { 0 };
        int k = split_tabs(line, f, 3);
        if (k >= 2 && strcmp(f[0], "RECV") == 0) {
            snprintf(out->entry, ENTRY_LEN, "%s", f[1]);
            out->addr = addr;
            ok = 0;
        }
    }
    close(fd);
    return ok;
}

/* candidate list: system property, else env var, else 127.0.0.1..9 */
static int candidates(JNIEnv *env, struct in_addr *out, int max)
{
    char list[4096] = "";
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (sys) {
        jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                                 "(Ljava/lang/String;)Ljava/lang/String;");
        jstring key = (*env)->NewStringUTF(env, "castsender.receivers");
        jstring val = gp && key ? (*env)->CallStaticObjectMethod(env, sys, gp, key) : NULL;
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); val = NULL; }
        copy_jstring(env, val, list, sizeof list);
        if (val) (*env)->DeleteLocalRef(env, val);
        if (key) (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, sys);
    } else if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    if (!list[0] && getenv("CASTSENDER_RECEIVERS"))
        snprintf(list, sizeof list, "%s", getenv("CASTSENDER_RECEIVERS"));

    int n = 0;
    if (list[0]) {
        char *save = NULL;
        for (char *t = strtok_r(list, ", \t", &save); t && n < max; t = strtok_r(NULL, ", \t", &save))
            if (inet_pton(AF_INET, t, &out[n]) == 1) n++;
    } else {
        for (int i = 1; i <= 9 && n < max; i++)
            out[n++].s_addr = htonl(0x7F000000u | (unsigned)i);
    }
    return n;
}

/* ---------- session ---------- */

static void close_session_locked(int say_bye)
{
    if (g_sock < 0) return;
    if (say_bye) {
        unsigned char hdr[21] = { 'B' };
        send_all(g_sock, hdr, sizeof hdr);
    }
    shutdown(g_sock, SHUT_RDWR);
    close(g_sock);
    g_sock = -1;
}

static void post_bt_name(JNIEnv *env, const char *bt)
{
    pthread_mutex_lock(&g_lock);
    jobject sender = g_sender ? (*env)->NewLocalRef(env, g_sender) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (!sender) return;
    jclass cls = (*env)->GetObjectClass(env, sender);
    jmethodID m = (*env)->GetMethodID(env, cls, "postEventFromNative", "(IIJLjava/lang/String;)V");
    if (m) {
        jstring s = (*env)->NewStringUTF(env, bt);
        (*env)->CallVoidMethod(env, sender, m, (jint)2, (jint)0, (jlong)0, s);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, sender);
}

/* open a session with the receiver at addr; 0 ok, -2 pin, -1 other */
static int open_session(JNIEnv *env, struct in_addr addr, jstring jpin)
{
    char pin[128];
    copy_jstring(env, jpin, pin, sizeof pin);

    pthread_mutex_lock(&g_lock);
    close_session_locked(1);           /* one session at a time */
    char sender[ENTRY_LEN];
    snprintf(sender, sizeof sender, "%s", g_sender_name);
    pthread_mutex_unlock(&g_lock);

    int fd = tcp_connect(addr, CONNECT_TIMEOUT_MS);
    if (fd < 0) return -1;
    char line[2 * ENTRY_LEN + 16];
    snprintf(line, sizeof line, "OPEN\t%s\t%s\n", sender, pin);
    if (send_all(fd, line, strlen(line)) < 0 || read_line(fd, line, sizeof line) < 0) {
        close(fd);
        return -1;
    }
    char *f[3] = { 0 };
    int k = split_tabs(line, f, 3);
    if (strcmp(f[0], "PIN") == 0) { close(fd); return -2; }
    if (strcmp(f[0], "OK") != 0 || k < 2) { close(fd); return -1; }

    set_timeouts(fd, 5000);            /* do not block forever on a stuck receiver */
    char bt[ENTRY_LEN];
    snprintf(bt, sizeof bt, "%s", k >= 3 ? f[2] : "");

    pthread_mutex_lock(&g_lock);
    close_session_locked(1);           /* another thread may have connected meanwhile */
    g_sock = fd;
    pthread_mutex_unlock(&g_lock);

    if (bt[0]) post_bt_name(env, bt);
    return 0;
}

/* receiver never writes after "OK": readable means it closed or failed */
static int peer_gone(int fd)
{
    struct pollfd p = { fd, POLLIN, 0 };
    if (poll(&p, 1, 0) <= 0) return 0;
    if (p.revents & (POLLERR | POLLHUP)) return 1;
    char c;
    ssize_t n = recv(fd, &c, 1, MSG_DONTWAIT | MSG_PEEK);
    return n <= 0;
}

static void put_be(unsigned char *p, uint64_t v, int bytes)
{
    for (int i = bytes - 1; i >= 0; i--) { p[i] = (unsigned char)(v & 0xff); v >>= 8; }
}

static jboolean send_frame(JNIEnv *env, char kind, jbyteArray data, int w, int h, jlong ts)
{
    if (!data) return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (!bytes) return JNI_FALSE;

    unsigned char hdr[21];
    hdr[0] = (unsigned char)kind;
    put_be(hdr + 1, (uint32_t)len, 4);
    put_be(hdr + 5, (uint32_t)w, 4);
    put_be(hdr + 9, (uint32_t)h, 4);
    put_be(hdr + 13, (uint64_t)ts, 8);

    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    int fd = g_sock;
    if (fd >= 0) {
        if (!peer_gone(fd) && send_all(fd, hdr, sizeof hdr) == 0 &&
            send_all(fd, bytes, (size_t)len) == 0)
            ok = JNI_TRUE;
        if (!ok) close_session_locked(0);   /* receiver gone: drop the session */
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ok;
}

/* ---------- JNI entry points ---------- */

#define FN(name) Java_com_alrelin_android_sender0aar_AirFlySenderProtocol_##name

JNIEXPORT void JNICALL FN(prepare)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    signal(SIGPIPE, SIG_IGN);
}

JNIEXPORT jboolean JNICALL FN(nativeSetup)(JNIEnv *env, jobject thiz, jobject sender)
{
    (void)thiz;
    jobject ref = sender ? (*env)->NewGlobalRef(env, sender) : NULL;
    pthread_mutex_lock(&g_lock);
    jobject old = g_sender;
    g_sender = ref;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(nativeGetVersionName)(JNIEnv *env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, "castsenderjni-stub 1.0");
}

JNIEXPORT jboolean JNICALL FN(nativeStart)(JNIEnv *env, jobject thiz, jstring name)
{
    (void)thiz;
    char buf[ENTRY_LEN];
    copy_jstring(env, name, buf, sizeof buf);
    /* tabs/newlines would break the line protocol */
    for (char *p = buf; *p; p++) if (*p == '\t' || *p == '\n' || *p == '\r') *p = ' ';
    pthread_mutex_lock(&g_lock);
    if (buf[0]) snprintf(g_sender_name, sizeof g_sender_name, "%s", buf);
    g_scan_on = 1;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeStop)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    close_session_locked(1);
    g_scan_on = 0;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeSetDoScan)(JNIEnv *env, jobject thiz, jboolean on)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    g_scan_on = on ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jobjectArray JNICALL FN(nativeGetReceiverNames)(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    static receiver_t found[MAX_RECV];   /* only touched under g_scan_lock */
    static pthread_mutex_t g_scan_lock = PTHREAD_MUTEX_INITIALIZER;
    char names[MAX_RECV][ENTRY_LEN];
    int n;

    pthread_mutex_lock(&g_lock);
    int scan = g_scan_on;
    pthread_mutex_unlock(&g_lock);

    if (scan) {
        struct in_addr cand[MAX_RECV];
        int nc = candidates(env, cand, MAX_RECV);
        pthread_mutex_lock(&g_scan_lock);
        int nf = 0;
        for (int i = 0; i < nc && nf < MAX_RECV; i++)   /* probe without holding g_lock */
            if (probe(cand[i], &found[nf]) == 0) nf++;
        pthread_mutex_lock(&g_lock);
        memcpy(g_last, found, sizeof(receiver_t) * (size_t)nf);
        g_last_count = nf;
        pthread_mutex_unlock(&g_lock);
        pthread_mutex_unlock(&g_scan_lock);
    }

    pthread_mutex_lock(&g_lock);
    n = g_last_count;
    for (int i = 0; i < n; i++) memcpy(names[i], g_last[i].entry, ENTRY_LEN);
    pthread_mutex_unlock(&g_lock);

    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    if (!strCls) return NULL;
    jobjectArray arr = (*env)->NewObjectArray(env, n, strCls, NULL);
    for (int i = 0; arr && i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, names[i]);
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, strCls);
    return arr;
}

JNIEXPORT jint JNICALL FN(nativeConnectReceiver)(JNIEnv *env, jobject thiz, jstring name, jstring pin)
{
    (void)thiz;
    char want[ENTRY_LEN];
    copy_jstring(env, name, want, sizeof want);
    if (!want[0]) return -1;
    int found = 0;
    struct in_addr addr;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < g_last_count; i++)
        if (strcmp(g_last[i].entry, want) == 0) { addr = g_last[i].addr; found = 1; break; }
    pthread_mutex_unlock(&g_lock);
    if (!found) return -1;
    return open_session(env, addr, pin);
}

JNIEXPORT jint JNICALL FN(nativeConnectReceiverWithIpAddr)(JNIEnv *env, jobject thiz, jstring name,
                                                           jstring ip, jstring pin)
{
    (void)thiz; (void)name;
    char dotted[64];
    struct in_addr addr;
    copy_jstring(env, ip, dotted, sizeof dotted);
    if (inet_pton(AF_INET, dotted, &addr) != 1) return -1;
    return open_session(env, addr, pin);
}

JNIEXPORT jboolean JNICALL FN(nativeDisconnectReceiver)(JNIEnv *env, jobject thiz, jstring name)
{
    (void)env; (void)thiz; (void)name;   /* one session at a time: end whichever is open */
    pthread_mutex_lock(&g_lock);
    int had = g_sock >= 0;
    close_session_locked(1);
    pthread_mutex_unlock(&g_lock);
    return had ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeSendImageFrame)(JNIEnv *env, jobject thiz, jstring name,
                                                    jbyteArray frame, jlong ts)
{
    (void)thiz; (void)name;
    return send_frame(env, 'I', frame, 0, 0, ts);
}

JNIEXPORT jboolean JNICALL FN(nativeSendAudioFrame)(JNIEnv *env, jobject thiz, jstring name,
                                                    jbyteArray audio, jlong ts)
{
    (void)thiz; (void)name;
    return send_frame(env, 'A', audio, 0, 0, ts);
}

JNIEXPORT jboolean JNICALL FN(nativeSendVideoFrame)(JNIEnv *env, jobject thiz, jstring name,
                                                    jbyteArray video, jint w, jint h, jlong ts)
{
    (void)thiz; (void)name;
    return send_frame(env, 'V', video, w, h, ts);
}

JNIEXPORT jobject JNICALL FN(nativeResolveQrCode)(JNIEnv *env, jobject thiz, jstring text, jstring ownIp)
{
    (void)thiz; (void)ownIp;
    char qr[ENTRY_LEN + 16];
    copy_jstring(env, text, qr, sizeof qr);
    jstring jentry = NULL, jip = NULL;

    const char *prefix = "castrcv:";
    if (strncmp(qr, prefix, strlen(prefix)) == 0) {
        const char *entry = qr + strlen(prefix);
        const char *b1 = strchr(entry, '|');
        const char *b2 = strrchr(entry, '|');
        unsigned int v = 0;
        int ok = b1 && b2 && b2 > b1 + 1 && b1 > entry && strlen(b2 + 1) == 8;
        for (int i = 1; ok && i <= 8; i++) {
            char c = b2[i];
            int d = (c >= '0' && c <= '9') ? c - '0' : (c >= 'A' && c <= 'F') ? c - 'A' + 10
                  : (c >= 'a' && c <= 'f') ? c - 'a' + 10 : -1;
            if (d < 0) ok = 0; else v = (v << 4) | (unsigned)d;
        }
        if (ok) {
            char dotted[32];
            snprintf(dotted, sizeof dotted, "%u.%u.%u.%u", v >> 24, (v >> 16) & 255, (v >> 8) & 255, v & 255);
            jentry = (*env)->NewStringUTF(env, entry);
            jip = (*env)->NewStringUTF(env, dotted);
        }
    }

    jclass cls = (*env)->FindClass(env, "com/alrelin/android/sender0aar/QrCodeResBean");
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (!ctor) return NULL;
    return (*env)->NewObject(env, cls, ctor, jentry, jip);
}
