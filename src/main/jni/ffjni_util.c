/* JNI_OnLoad and helpers shared by the two decoders in libffmpeg.so. */
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <libavformat/avformat.h>
#include "ffjni.h"

static jmethodID g_weak_get;        /* java/lang/ref/WeakReference.get() */

/* android.graphics.Bitmap IDs, looked up from the first bitmap's class so that the
 * right class loader is used (Robolectric sandbox). */
static pthread_mutex_t g_bmp_lock = PTHREAD_MUTEX_INITIALIZER;
static jclass g_bmp_cls;
static jmethodID g_bmp_width, g_bmp_height, g_bmp_set_pixels;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass cls;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    cls = (*env)->FindClass(env, "java/lang/ref/WeakReference");
    if (!cls)
        return JNI_ERR;
    g_weak_get = (*env)->GetMethodID(env, cls, "get", "()Ljava/lang/Object;");
    (*env)->DeleteLocalRef(env, cls);
    if (!g_weak_get)
        return JNI_ERR;
    /* quiet: the H.264 parser logs an error for every parameter-set-only NAL */
    av_log_set_level(AV_LOG_FATAL);
    avformat_network_init();
    return JNI_VERSION_1_6;
}

int ffjni_check_exception(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);   /* prints and clears */
    (*env)->ExceptionClear(env);
    return 1;
}

jobject ffjni_weak_get(JNIEnv *env, jobject weak)
{
    jobject o;
    if (!weak)
        return NULL;
    o = (*env)->CallObjectMethod(env, weak, g_weak_get);
    if (ffjni_check_exception(env))
        return NULL;
    return o;
}

uint32_t *ffjni_frame_to_argb(struct SwsContext **sws, const AVFrame *f, int w, int h)
{
    enum AVPixelFormat fmt = f->format;
    int full = f->color_range == AVCOL_RANGE_JPEG;
    const int *want;
    int *inv, *tbl, sr, dr, br, ct, sa;
    uint8_t *dst[4] = { NULL };
    int dst_ls[4] = { w * 4 };
    uint32_t *out;

    if (w <= 0 || h <= 0 || f->width <= 0 || f->height <= 0)
        return NULL;
    switch (fmt) {      /* deprecated full-range formats */
    case AV_PIX_FMT_YUVJ420P: fmt = AV_PIX_FMT_YUV420P; full = 1; break;
    case AV_PIX_FMT_YUVJ422P: fmt = AV_PIX_FMT_YUV422P; full = 1; break;
    case AV_PIX_FMT_YUVJ444P: fmt = AV_PIX_FMT_YUV444P; full = 1; break;
    case AV_PIX_FMT_YUVJ440P: fmt = AV_PIX_FMT_YUV440P; full = 1; break;
    default: break;
    }
    *sws = sws_getCachedContext(*sws, f->width, f->height, fmt, w, h,
                                AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
    if (!*sws)
        return NULL;
    /* source range and matrix (fails harmlessly for RGB sources) */
    want = sws_getCoefficients(f->colorspace != AVCOL_SPC_UNSPECIFIED ? f->colorspace : SWS_CS_DEFAULT);
    if (sws_getColorspaceDetails(*sws, &inv, &sr, &tbl, &dr, &br, &ct, &sa) >= 0 &&
        (sr != full || memcmp(inv, want, 4 * sizeof(int))))
        sws_setColorspaceDetails(*sws, want, full, tbl, dr, br, ct, sa);

    out = malloc((size_t)w * h * 4);
    if (!out)
        return NULL;
    dst[0] = (uint8_t *)out;
    if (sws_scale(*sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, dst, dst_ls) <= 0) {
        free(out);
        return NULL;
    }
    return out;   /* AV_PIX_FMT_RGB32 = native-endian ARGB ints, alpha 0xFF */
}

static uint32_t *rescale_argb(const uint32_t *src, int w, int h, int dw, int dh)
{
    struct SwsContext *sws = sws_getContext(w, h, AV_PIX_FMT_RGB32, dw, dh, AV_PIX_FMT_RGB32,
                                            SWS_BILINEAR, NULL, NULL, NULL);
    const uint8_t *s[4] = { (const uint8_t *)src };
    int sls[4] = { w * 4 };
    uint8_t *d[4] = { NULL };
    int dls[4] = { dw * 4 };
    uint32_t *out = sws ? malloc((size_t)dw * dh * 4) : NULL;
    if (out) {
        d[0] = (uint8_t *)out;
        if (sws_scale(sws, s, sls, 0, h, d, dls) <= 0) {
            free(out);
            out = NULL;
        }
    }
    sws_freeContext(sws);
    return out;
}

static int bitmap_ids(JNIEnv *env, jobject bmp, jmethodID *gw, jmethodID *gh, jmethodID *sp)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    int found = 0;

    pthread_mutex_lock(&g_bmp_lock);
    if (g_bmp_cls && (*env)->IsSameObject(env, cls, g_bmp_cls)) {
        *gw = g_bmp_width; *gh = g_bmp_height; *sp = g_bmp_set_pixels;
        found = 1;
    }
    pthread_mutex_unlock(&g_bmp_lock);
    if (!found) {
        *gw = (*env)->GetMethodID(env, cls, "getWidth", "()I");
        *gh = *gw ? (*env)->GetMethodID(env, cls, "getHeight", "()I") : NULL;
        *sp = *gh ? (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V") : NULL;
        if (!*sp) {
            ffjni_check_exception(env);
            (*env)->DeleteLocalRef(env, cls);
            return -1;
        }
        pthread_mutex_lock(&g_bmp_lock);
        if (!g_bmp_cls) {
            g_bmp_cls = (*env)->NewGlobalRef(env, cls);
            g_bmp_width = *gw; g_bmp_height = *gh; g_bmp_set_pixels = *sp;
        }
        pthread_mutex_unlock(&g_bmp_lock);
    }
    (*env)->DeleteLocalRef(env, cls);
    return 0;
}

int ffjni_fill_bitmap(JNIEnv *env, jobject bmp, const uint32_t *argb, int w, int h)
{
    jmethodID gw, gh, sp;
    jintArray arr;
    uint32_t *tmp = NULL;
    int bw, bh;

    if (!bmp || bitmap_ids(env, bmp, &gw, &gh, &sp) < 0)
        return -1;
    bw = (*env)->CallIntMethod(env, bmp, gw);
    if (ffjni_check_exception(env))
        return -1;
    bh = (*env)->CallIntMethod(env, bmp, gh);
    if (ffjni_check_exception(env) || bw <= 0 || bh <= 0)
        return -1;
    if (bw != w || bh != h) {
        tmp = rescale_argb(argb, w, h, bw, bh);
        if (!tmp)
            return -1;
        argb = tmp;
    }
    arr = (*env)->NewIntArray(env, bw * bh);
    if (!arr) {
        ffjni_check_exception(env);
        free(tmp);
        return -1;
    }
    (*env)->SetIntArrayRegion(env, arr, 0, bw * bh, (const jint *)argb);
    free(tmp);
    (*env)->CallVoidMethod(env, bmp, sp, arr, 0, bw, 0, 0, bw, bh);
    (*env)->DeleteLocalRef(env, arr);
    return ffjni_check_exception(env) ? -1 : 0;
}
