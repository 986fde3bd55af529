/*
 * Stand-in for libgateway, the native engine that com.tencent.trro.gateway.GatewayNative loads.
 * The maker's engine (media transport and the link to the remote-operation server) can't be had
 * here; this plain replacement lets the SDK and the app run. It keeps the options JSON of an init,
 * and on start links by TCP to the server that the options name ("server_ip", "server_port"):
 * the device signs in with the options as its first line, each line that comes back is handed to
 * the listener as control data, and control data goes out as one line. Media frames are accepted
 * while started and go nowhere. The licensed init always refuses. The Maven build compiles it.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* The values of com.tencent.trro.ErrorCode. */
#define INVALID_INIT_OPTIONS (-1)
#define INIT_FAILED (-2)
#define CONNECT_FAILED (-3)
#define INVALID_DATA_PARAM (-4)
#define NO_PEER (-5)

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *options;
static int started;
static jobject listener;
static int sock = -1;
static pthread_t reader;
static char controller[300];
static struct timespec start_time;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* Points at the value of "key" in a JSON object text, or NULL. */
static const char *json_value(const char *json, const char *key) {
    size_t n = strlen(key);
    for (const char *p = strchr(json, '"'); p; p = strchr(p + 1, '"')) {
        if (strncmp(p + 1, key, n) != 0 || p[n + 1] != '"') {
            continue;
        }
        const char *q = p + n + 2;
        while (*q == ' ' || *q == '\t' || *q == '\r' || *q == '\n') q++;
        if (*q != ':') continue;
        q++;
        while (*q == ' ' || *q == '\t' || *q == '\r' || *q == '\n') q++;
        return q;
    }
    return NULL;
}

/* Copies the string value of "key" into out; its length, or 0 when there is none. */
static size_t json_string(const char *json, const char *key, char *out, size_t size) {
    const char *v = json_value(json, key);
    size_t n = 0;
    if (!v || *v != '"') return 0;
    for (v++; *v && *v != '"' && n + 1 < size; v++) {
        if (*v == '\\' && v[1]) v++;
        out[n++] = *v;
    }
    out[n] = 0;
    return n;
}

static long json_int(const char *json, const char *key) {
    const char *v = json_value(json, key);
    return v ? strtol(v, NULL, 10) : 0;
}

/* A local reference to the listener, or NULL: the caller calls it outside the lock. */
static jobject listener_ref(JNIEnv *env) {
    pthread_mutex_lock(&lock);
    jobject l = listener ? (*env)->NewLocalRef(env, listener) : NULL;
    pthread_mutex_unlock(&lock);
    return l;
}

/* The listener's own class, since the app's classes live in another class loader. */
static void call_listener(JNIEnv *env, jobject l, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, l);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, l, m, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void report_error(JNIEnv *env, int code, const char *msg) {
    jobject l = listener_ref(env);
    if (!l) return;
    jstring text = (*env)->NewStringUTF(env, msg);
    call_listener(env, l, "onError", "(ILjava/lang/String;)V", code, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, l);
}

static jint elapsed_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jint) ((now.tv_sec - start_time.tv_sec) * 1000 + (now.tv_nsec - start_time.tv_nsec) / 1000000);
}

static void hand_on_line(JNIEnv *env, const char *line, jstring from) {
    jobject l = listener_ref(env);
    if (!l) return;
    jstring msg = (*env)->NewStringUTF(env, line);
    call_listener(env, l, "onControlData", "(Ljava/lang/String;Ljava/lang/String;II)V",
                  from, msg, (jint) strlen(line), elapsed_ms());
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, l);
}

/* Reads the server's lines until the link closes; each one is control data for the listener. */
static void *read_lines(void *arg) {
    int fd = (int) (long) arg;
    JNIEnv *env;
    JavaVMAttachArgs attach = {JNI_VERSION_1_6, "gateway-reader", NULL};
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, &attach) != JNI_OK) return NULL;
    jstring from = (*env)->NewStringUTF(env, controller);
    char buf[65536];
    size_t used = 0;
    ssize_t n;
    while ((n = recv(fd, buf + used, sizeof(buf) - 1 - used, 0)) > 0) {
        used += (size_t) n;
        buf[used] = 0;
        char *start = buf, *end;
        while ((end = strchr(start, '\n'))) {
            *end = 0;
            if (end > start && end[-1] == '\r') end[-1] = 0;
            hand_on_line(env, start, from);
            start = end + 1;
        }
        used -= (size_t) (start - buf);
        memmove(buf, start, used);
        if (used == sizeof(buf) - 1) used = 0; /* a line longer than the buffer is dropped */
    }
    (*env)->DeleteLocalRef(env, from);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static int connect_to(const char *host, long port) {
    struct addrinfo hints = {0}, *found, *a;
    char service[24];
    int fd = -1;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%ld", port);
    if (getaddrinfo(host, service, &hints, &found) != 0) return -1;
    for (a = found; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(found);
    return fd;
}

static int send_line(int fd, const char *text, size_t len) {
    char *line = malloc(len + 1);
    size_t sent = 0;
    memcpy(line, text, len);
    line[len] = '\n';
    while (sent <= len) {
        ssize_t n = send(fd, line + sent, len + 1 - sent, MSG_NOSIGNAL);
        if (n <= 0) break;
        sent += (size_t) n;
    }
    free(line);
    return sent == len + 1 ? 0 : CONNECT_FAILED;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeInitJson(
        JNIEnv *env, jclass cls, jstring json, jstring uuid) {
    char device[256];
    int code = 0;
    if (!json) return INVALID_INIT_OPTIONS;
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    pthread_mutex_lock(&lock);
    if (!started) { /* a running session keeps its options */
        free(options);
        options = json_string(text, "device_id", device, sizeof(device)) ? strdup(text) : NULL;
        code = options ? 0 : INVALID_INIT_OPTIONS;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, json, text);
    return code;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeInitGwJsonWithLicense(
        JNIEnv *env, jclass cls, jstring json, jstring caller, jstring uuid) {
    return INIT_FAILED; /* no licence can be checked here */
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeSetListener(
        JNIEnv *env, jclass cls, jobject context, jobject l) {
    pthread_mutex_lock(&lock);
    if (listener) (*env)->DeleteGlobalRef(env, listener);
    listener = l ? (*env)->NewGlobalRef(env, l) : NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeStart(JNIEnv *env, jclass cls) {
    char host[256];
    pthread_mutex_lock(&lock);
    if (started || !options) {
        int code = started ? 0 : INIT_FAILED;
        pthread_mutex_unlock(&lock);
        return code;
    }
    long port = json_int(options, "server_port");
    if (json_string(options, "server_ip", host, sizeof(host)) && port > 0) {
        int fd = connect_to(host, port);
        if (fd < 0 || send_line(fd, options, strlen(options)) != 0) {
            if (fd >= 0) close(fd);
            pthread_mutex_unlock(&lock);
            report_error(env, CONNECT_FAILED, "cannot connect to the server");
            return CONNECT_FAILED;
        }
        snprintf(controller, sizeof(controller), "%s:%ld", host, port);
        sock = fd;
        pthread_create(&reader, NULL, read_lines, (void *) (long) fd);
    }
    clock_gettime(CLOCK_MONOTONIC, &start_time);
    started = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeStop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int fd = sock;
    started = 0;
    sock = -1;
    if (fd >= 0) shutdown(fd, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
    if (fd >= 0) {
        pthread_join(reader, NULL);
        close(fd);
    }
}

static int initialised(void) {
    pthread_mutex_lock(&lock);
    int ok = options != NULL;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeSetOperationPermission(
        JNIEnv *env, jclass cls, jstring device, jint permission) {
    return initialised() ? 0 : INIT_FAILED;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeAudioMute(
        JNIEnv *env, jclass cls, jstring user, jboolean disable) {
    return initialised() ? 0 : INIT_FAILED;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeSendControlData(
        JNIEnv *env, jclass cls, jstring json, jint len) {
    if (!json || len <= 0) return INVALID_DATA_PARAM;
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    size_t n = strlen(text) < (size_t) len ? strlen(text) : (size_t) len;
    pthread_mutex_lock(&lock);
    int code = !started ? INIT_FAILED : sock < 0 ? NO_PEER : send_line(sock, text, n);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, json, text);
    return code;
}

/* A frame is taken while started, when its size fits the data given. */
static jint accept_frame(JNIEnv *env, jbyteArray data, jint size) {
    if (!data || size < 0 || size > (*env)->GetArrayLength(env, data)) return INVALID_DATA_PARAM;
    pthread_mutex_lock(&lock);
    int ok = started;
    pthread_mutex_unlock(&lock);
    return ok ? 0 : INIT_FAILED;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeSendExternalVideoData(
        JNIEnv *env, jclass cls, jint stream, jbyteArray data, jint size, jint width, jint height) {
    return accept_frame(env, data, size);
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeSendExternalEncodeVideoData(
        JNIEnv *env, jclass cls, jint stream, jbyteArray data, jint size, jint ts, jint codec) {
    return accept_frame(env, data, size);
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeSendExternalAudioData(
        JNIEnv *env, jclass cls, jbyteArray data, jint size, jint timestamp) {
    return accept_frame(env, data, size);
}

JNIEXPORT void JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeOnI420FrameAvailable(
        JNIEnv *env, jclass cls, jobject y, jint ystride, jobject u, jobject v, jint uvstride,
        jint vertstride, jint format, jint timestamp, jint rotation) {
    /* The frame is taken as it comes; with no transport here it goes nowhere. */
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_gateway_GatewayNative_nativeTestNetworkQuality(
        JNIEnv *env, jclass cls, jintArray ips, jint len, jint total_ms) {
    return INIT_FAILED; /* no network test runs here */
}
