/* Natives of com.obnonor.sixffmpeg.H264RawStreamDecoder: one Annex-B NAL in, one Bitmap (or null) out.
 * One process-wide decoder, reference-counted by openDecoder/closeDecoder. */
#include <pthread.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include "ffjni.h"

#define JNI_FN(name) Java_com_obnonor_sixffmpeg_H264RawStreamDecoder_##name

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_open_count;
static AVCodecContext *g_ctx;
static AVCodecParserContext *g_parser;
static AVPacket *g_pkt;
static AVFrame *g_frame;
static struct SwsContext *g_sws;
static uint8_t *g_buf;              /* padded copy of the Java array */
static unsigned g_buf_size;
static jobject g_listener;          /* global ref to the WeakReference<H264RawStreamDecoder> */
static jmethodID g_alloc_bitmap;    /* allocateBitmap(II)Ljava/lang/Object; */

static void free_decoder(void)
{
    av_parser_close(g_parser);
    g_parser = NULL;
    avcodec_free_context(&g_ctx);
    av_packet_free(&g_pkt);
    av_frame_free(&g_frame);
    sws_freeContext(g_sws);
    g_sws = NULL;
    av_freep(&g_buf);
    g_buf_size = 0;
}

JNIEXPORT jboolean JNICALL JNI_FN(openDecoder)(JNIEnv *env, jclass cls)
{
    const AVCodec *codec;
    int ok = 1;
    (void)env; (void)cls;

    pthread_mutex_lock(&g_lock);
    if (g_open_count == 0) {
        codec = avcodec_find_decoder(AV_CODEC_ID_H264);
        g_ctx = codec ? avcodec_alloc_context3(codec) : NULL;
        g_parser = av_parser_init(AV_CODEC_ID_H264);
        g_pkt = av_packet_alloc();
        g_frame = av_frame_alloc();
        ok = g_ctx && g_parser && g_pkt && g_frame;
        if (ok) {
            /* each call carries whole NALs: no waiting for the next start code, and a
             * picture comes out as soon as its last slice is in */
            g_parser->flags |= PARSER_FLAG_COMPLETE_FRAMES;
            g_ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
            g_ctx->flags2 |= AV_CODEC_FLAG2_CHUNKS;
            g_ctx->thread_count = 1;
            ok = avcodec_open2(g_ctx, codec, NULL) >= 0;
        }
        if (!ok)
            free_decoder();
    }
    if (ok)
        g_open_count++;
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(flushDecoder)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_ctx)
        avcodec_flush_buffers(g_ctx);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNI_FN(closeDecoder)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_open_count > 0 && --g_open_count == 0)
        free_decoder();
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeSetListener)(JNIEnv *env, jobject thiz, jobject weak)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID alloc = (*env)->GetMethodID(env, cls, "allocateBitmap", "(II)Ljava/lang/Object;");
    jobject ref = weak ? (*env)->NewGlobalRef(env, weak) : NULL;
    jobject old;

    ffjni_check_exception(env);
    (*env)->DeleteLocalRef(env, cls);
    pthread_mutex_lock(&g_lock);
    old = g_listener;
    g_listener = ref;
    if (alloc)
        g_alloc_bitmap = alloc;
    pthread_mutex_unlock(&g_lock);
    if (old)
        (*env)->DeleteGlobalRef(env, old);
}

/* Under g_lock: feed the data, return the last decoded picture as ARGB (or NULL). */
static uint32_t *decode_locked(const uint8_t *data, int len, int *w, int *h)
{
    uint32_t *argb = NULL, *p;
    uint8_t *out;
    int out_size, used;

    while (len > 0) {
        used = av_parser_parse2(g_parser, g_ctx, &out, &out_size, data, len,
                                AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
        if (used < 0 || (used == 0 && out_size == 0))
            break;
        data += used;
        len -= used;
        if (out_size <= 0)
            continue;
        g_pkt->data = out;
        g_pkt->size = out_size;
        if (avcodec_send_packet(g_ctx, g_pkt) < 0)
            continue;                   /* bad or incomplete data: no picture */
        while (avcodec_receive_frame(g_ctx, g_frame) >= 0) {
            p = ffjni_frame_to_argb(&g_sws, g_frame, g_frame->width, g_frame->height);
            if (p) {
                free(argb);
                argb = p;
                *w = g_frame->width;
                *h = g_frame->height;
            }
            av_frame_unref(g_frame);
        }
    }
    g_pkt->data = NULL;
    g_pkt->size = 0;
    return argb;
}

JNIEXPORT jobject JNICALL JNI_FN(decodeNal)(JNIEnv *env, jclass cls, jbyteArray nal, jint len)
{
    uint32_t *argb = NULL;
    int w = 0, h = 0;
    jobject weak = NULL, dec, bmp = NULL;
    jmethodID alloc = NULL;
    (void)cls;

    if (!nal || len <= 0)
        return NULL;
    if (len > (*env)->GetArrayLength(env, nal))
        len = (*env)->GetArrayLength(env, nal);

    pthread_mutex_lock(&g_lock);
    if (g_open_count > 0) {
        av_fast_padded_malloc(&g_buf, &g_buf_size, len);
        if (g_buf) {
            (*env)->GetByteArrayRegion(env, nal, 0, len, (jbyte *)g_buf);
            argb = decode_locked(g_buf, len, &w, &h);
        }
        if (argb && g_listener) {
            weak = (*env)->NewLocalRef(env, g_listener);
            alloc = g_alloc_bitmap;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (!argb)
        return NULL;

    /* Java calls only after unlocking */
    dec = ffjni_weak_get(env, weak);
    if (dec && alloc) {
        bmp = (*env)->CallObjectMethod(env, dec, alloc, w, h);
        if (ffjni_check_exception(env))
            bmp = NULL;
        if (bmp && ffjni_fill_bitmap(env, bmp, argb, w, h) < 0) {
            (*env)->DeleteLocalRef(env, bmp);
            bmp = NULL;
        }
    }
    free(argb);
    if (dec)
        (*env)->DeleteLocalRef(env, dec);
    if (weak)
        (*env)->DeleteLocalRef(env, weak);
    return bmp;
}
