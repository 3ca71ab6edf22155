/*
 * libhunt-autodiscovery: UDP node discovery natives of
 * com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery.
 *
 * Target (Java system properties, read at every sendRequest):
 *   autodiscovery.host  default "255.255.255.255" (limited broadcast)
 *   autodiscovery.port  default "13580"
 * SO_BROADCAST is set only when the target is 255.255.255.255 or the
 * broadcast address of a local interface.
 *
 * Probe request (defined here; the Java side does not show one): one UDP
 * datagram of exactly the 18 ASCII bytes "HUNT_DISCOVERY_REQ" (no NUL).
 *
 * Reply: one UDP datagram per device, sent back to the probe's source
 * address/port, 256 bytes (at least 71 are required), layout as read by
 * HuntAutoDiscovery.ReceiveResponse:
 *   [10..13] IPv4 octets a.b.c.d
 *   [32..49] device name, ASCII, 0-terminated if shorter than 18
 *   [50..54] HTTP port as ASCII digits, 0-terminated if shorter than 5
 *   [70]     model type (low byte of the model code)
 * Bytes past the datagram length are zeroed in the Java buffer.
 *
 * Sockets: sendRequest opens a new socket for each probe round (closing the
 * previous one); recvResponse reads replies on that socket with a short
 * timeout (RECV_TIMEOUT_MS).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <unistd.h>
#include <poll.h>
#include <time.h>
#include <pthread.h>
#include <netdb.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define DEFAULT_HOST "255.255.255.255"
#define DEFAULT_PORT "13580"
#define REQUEST "HUNT_DISCOVERY_REQ"
#define REPLY_SIZE 256
#define REPLY_MIN 71              /* must reach the model byte at 70 */
#define RECV_TIMEOUT_MS 50        /* recvResponse */
#define SR_TIMEOUT_MS 1000        /* sendRequestAndReceive */

static int g_sock = -1;           /* socket of the current probe round */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* System.getProperty(name) copied into out, or def if unset/too long. */
static void get_prop(JNIEnv *env, const char *name, const char *def,
                     char *out, size_t outlen)
{
    snprintf(out, outlen, "%s", def);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (!sys) { (*env)->ExceptionClear(env); return; }
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty",
                        "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = gp ? (*env)->NewStringUTF(env, name) : NULL;
    jstring val = key ? (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, key) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); val = NULL; }
    if (val) {
        const char *s = (*env)->GetStringUTFChars(env, val, NULL);
        if (s) {
            if (s[0] && strlen(s) < outlen) snprintf(out, outlen, "%s", s);
            (*env)->ReleaseStringUTFChars(env, val, s);
        }
        (*env)->DeleteLocalRef(env, val);
    }
    if (key) (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
}

/* Resolve the configured target into *dst (IPv4 only). 0 on success. */
static int get_target(JNIEnv *env, struct sockaddr_in *dst)
{
    char host[256], port[16];
    struct addrinfo hints, *res = NULL;

    get_prop(env, "autodiscovery.host", DEFAULT_HOST, host, sizeof host);
    get_prop(env, "autodiscovery.port", DEFAULT_PORT, port, sizeof port);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    hints.ai_flags = AI_NUMERICSERV;
    if (getaddrinfo(host, port, &hints, &res) != 0 || !res) return -1;
    memcpy(dst, res->ai_addr, sizeof *dst);
    freeaddrinfo(res);
    return dst->sin_port ? 0 : -1;
}

/* True when a is the limited broadcast or a local interface's broadcast. */
static int is_broadcast(struct in_addr a)
{
    struct ifaddrs *ifs, *i;
    int yes = 0;

    if (a.s_addr == htonl(INADDR_BROADCAST)) return 1;
    if (getifaddrs(&ifs) != 0) return 0;
    for (i = ifs; i && !yes; i = i->ifa_next)
        if (i->ifa_addr && i->ifa_addr->sa_family == AF_INET &&
            (i->ifa_flags & IFF_BROADCAST) && i->ifa_broadaddr &&
            ((struct sockaddr_in *)i->ifa_broadaddr)->sin_addr.s_addr == a.s_addr)
            yes = 1;
    freeifaddrs(ifs);
    return yes;
}

/* New socket for this round, probe sent. Caller holds g_lock. */
static jboolean do_send(JNIEnv *env)
{
    struct sockaddr_in dst;
    int one = 1;

    if (g_sock >= 0) { close(g_sock); g_sock = -1; }
    if (get_target(env, &dst) != 0) return JNI_FALSE;
    g_sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (g_sock < 0) return JNI_FALSE;
    if (is_broadcast(dst.sin_addr))
        setsockopt(g_sock, SOL_SOCKET, SO_BROADCAST, &one, sizeof one);
    return sendto(g_sock, REQUEST, sizeof REQUEST - 1, 0,
                  (struct sockaddr *)&dst, sizeof dst) == (ssize_t)(sizeof REQUEST - 1);
}

static long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Wait up to ms for one reply; copy it into buffer. Caller holds g_lock. */
static jboolean do_recv(JNIEnv *env, jbyteArray buffer, int ms)
{
    long end = now_ms() + ms, left;
    unsigned char reply[REPLY_SIZE];
    jbyte out[REPLY_SIZE];
    struct pollfd p;
    ssize_t n;
    jsize len;

    if (g_sock < 0 || buffer == NULL) return JNI_FALSE;
    len = (*env)->GetArrayLength(env, buffer);
    if (len > REPLY_SIZE) len = REPLY_SIZE;
    p.fd = g_sock;
    p.events = POLLIN;
    for (;;) {                    /* datagrams shorter than REPLY_MIN are skipped */
        left = end - now_ms();
        p.revents = 0;
        if (left < 0 || poll(&p, 1, (int)left) <= 0) return JNI_FALSE;
        n = recv(g_sock, reply, sizeof reply, 0);
        if (n >= REPLY_MIN) break;
        if (n < 0) return JNI_FALSE;
    }
    memset(out, 0, sizeof out);
    memcpy(out, reply, (size_t)n);
    (*env)->SetByteArrayRegion(env, buffer, 0, len, out);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_obnonor_HuntAutoDiscovery_HuntAutoDiscovery_sendRequest(JNIEnv *env, jobject thiz)
{
    jboolean r;
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    r = do_send(env);
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jboolean JNICALL
Java_com_obnonor_HuntAutoDiscovery_HuntAutoDiscovery_recvResponse(JNIEnv *env, jobject thiz,
                                                                  jbyteArray buffer)
{
    jboolean r;
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    r = do_recv(env, buffer, RECV_TIMEOUT_MS);
    pthread_mutex_unlock(&g_lock);
    return r;
}

/* Unused by the app: new round, then wait up to SR_TIMEOUT_MS for one reply. */
JNIEXPORT jboolean JNICALL
Java_com_obnonor_HuntAutoDiscovery_HuntAutoDiscovery_sendRequestAndReceive(JNIEnv *env, jobject thiz,
                                                                           jbyteArray buffer)
{
    jboolean r;
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    r = do_send(env) && do_recv(env, buffer, SR_TIMEOUT_MS);
    pthread_mutex_unlock(&g_lock);
    return r;
}
