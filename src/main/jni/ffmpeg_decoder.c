/* Natives of com.obnonor.ffmpeg.FfmpegDecoder: one process-wide file/URL session.
 * g_lock guards the session; it is never held while calling into Java: frames are
 * decoded under the lock into native buffers and handed to Java after unlocking.
 * Times are in seconds. */
#include <pthread.h>
#include <stdatomic.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include "ffjni.h"

#define JNI_FN(name) Java_com_obnonor_ffmpeg_FfmpegDecoder_##name

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *vctx, *actx;
    int vidx, aidx;
    struct SwsContext *sws;
    SwrContext *swr;
    int out_channels;               /* PCM out: S16, 1 or 2 channels */
    AVPacket *pkt;
    AVFrame *frame;
    double last_ts;
    int eof;
} Session;

typedef struct {                    /* a decoded frame waiting for Java */
    int video;
    void *data;                     /* ARGB ints or S16 PCM */
    int w, h, size;
    double ts;
} Item;

typedef struct {
    Item *v;
    int n, cap;
} Items;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Session *g_sess;
static int g_out_w, g_out_h;        /* nativeSetImageOutput; 0 = source size */
static jobject g_listener;          /* global ref to the WeakReference<FfmpegDecoder> */
static jmethodID g_alloc, g_on_image, g_on_pcm;
static atomic_int g_open_gen, g_cancel_gen, g_seek_gen;
static __thread int t_open_failed;  /* this thread's last nativeOpen failed */

static void free_session(Session *s)
{
    if (!s)
        return;
    avcodec_free_context(&s->vctx);
    avcodec_free_context(&s->actx);
    avformat_close_input(&s->fmt);
    sws_freeContext(s->sws);
    swr_free(&s->swr);
    av_packet_free(&s->pkt);
    av_frame_free(&s->frame);
    free(s);
}

/* Aborts blocking I/O of an open that was cancelled or superseded by a newer open. */
static int interrupt_cb(void *opaque)
{
    int gen = (int)(intptr_t)opaque;
    return gen != atomic_load(&g_open_gen) || gen == atomic_load(&g_cancel_gen);
}

static AVCodecContext *open_codec(AVFormatContext *fmt, int idx)
{
    AVStream *st = fmt->streams[idx];
    const AVCodec *codec = avcodec_find_decoder(st->codecpar->codec_id);
    AVCodecContext *c = codec ? avcodec_alloc_context3(codec) : NULL;

    if (!c)
        return NULL;
    c->pkt_timebase = st->time_base;
    if (avcodec_parameters_to_context(c, st->codecpar) < 0 || avcodec_open2(c, codec, NULL) < 0)
        avcodec_free_context(&c);
    return c;
}

static int open_audio_out(Session *s)
{
    AVChannelLayout in, out;
    int ret;

    if (s->actx->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&in, s->actx->ch_layout.nb_channels);
    else if ((ret = av_channel_layout_copy(&in, &s->actx->ch_layout)) < 0)
        return ret;
    s->out_channels = in.nb_channels >= 2 ? 2 : 1;
    av_channel_layout_default(&out, s->out_channels);
    ret = swr_alloc_set_opts2(&s->swr, &out, AV_SAMPLE_FMT_S16, s->actx->sample_rate,
                              &in, s->actx->sample_fmt, s->actx->sample_rate, 0, NULL);
    if (ret >= 0)
        ret = swr_init(s->swr);
    av_channel_layout_uninit(&in);
    return ret;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeOpen)(JNIEnv *env, jclass cls, jstring jurl)
{
    int gen = atomic_fetch_add(&g_open_gen, 1) + 1;
    AVDictionary *opts = NULL;
    const char *url;
    Session *s, *old;
    int ok = 0;
    (void)cls;

    t_open_failed = 1;
    pthread_mutex_lock(&g_lock);        /* a new open replaces any session */
    old = g_sess;
    g_sess = NULL;
    pthread_mutex_unlock(&g_lock);
    free_session(old);

    if (!jurl || !(url = (*env)->GetStringUTFChars(env, jurl, NULL))) {
        ffjni_check_exception(env);
        return JNI_FALSE;
    }
    s = calloc(1, sizeof(*s));
    if (s) {
        s->vidx = s->aidx = -1;
        s->fmt = avformat_alloc_context();
        s->pkt = av_packet_alloc();
        s->frame = av_frame_alloc();
    }
    if (s && s->fmt && s->pkt && s->frame) {
        s->fmt->interrupt_callback.callback = interrupt_cb;
        s->fmt->interrupt_callback.opaque = (void *)(intptr_t)gen;
        av_dict_set(&opts, "rw_timeout", "15000000", 0);  /* network: 15 s per read */
        /* opened without the lock: getters and nativeCancel stay responsive */
        if (avformat_open_input(&s->fmt, url, NULL, &opts) == 0 &&
            avformat_find_stream_info(s->fmt, NULL) >= 0) {
            s->vidx = av_find_best_stream(s->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
            if (s->vidx >= 0 && !(s->vctx = open_codec(s->fmt, s->vidx)))
                s->vidx = -1;
            s->aidx = av_find_best_stream(s->fmt, AVMEDIA_TYPE_AUDIO, -1, s->vidx, NULL, 0);
            if (s->aidx >= 0 && (!(s->actx = open_codec(s->fmt, s->aidx)) || open_audio_out(s) < 0)) {
                avcodec_free_context(&s->actx);
                swr_free(&s->swr);
                s->aidx = -1;
            }
            ok = 1;     /* Java reports a file with neither stream itself */
        }
    }
    av_dict_free(&opts);
    (*env)->ReleaseStringUTFChars(env, jurl, url);

    pthread_mutex_lock(&g_lock);
    if (ok && !g_sess && gen == atomic_load(&g_open_gen) && gen != atomic_load(&g_cancel_gen)) {
        g_sess = s;
        s = NULL;
    } else {
        ok = 0;
    }
    pthread_mutex_unlock(&g_lock);
    free_session(s);
    t_open_failed = !ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(nativeCancel)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    atomic_store(&g_cancel_gen, atomic_load(&g_open_gen));
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeClose)(JNIEnv *env, jclass cls)
{
    Session *s;
    (void)env; (void)cls;

    /* After a failed open Java closes from the open thread; that open left nothing
     * behind, and a session opened meanwhile by a newer open must survive. */
    if (t_open_failed) {
        t_open_failed = 0;
        return JNI_TRUE;
    }
    pthread_mutex_lock(&g_lock);
    s = g_sess;
    g_sess = NULL;
    pthread_mutex_unlock(&g_lock);
    free_session(s);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_FN(nativeSetListener)(JNIEnv *env, jobject thiz, jobject weak)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID alloc = (*env)->GetMethodID(env, cls, "allocateBitmap", "(II)Ljava/lang/Object;");
    jmethodID img = alloc ? (*env)->GetMethodID(env, cls, "onDecodeImage", "(Ljava/lang/Object;D)V") : NULL;
    jmethodID pcm = img ? (*env)->GetMethodID(env, cls, "onDecodePCM", "([BI)V") : NULL;
    jobject ref = weak ? (*env)->NewGlobalRef(env, weak) : NULL;
    jobject old;

    ffjni_check_exception(env);
    (*env)->DeleteLocalRef(env, cls);
    pthread_mutex_lock(&g_lock);
    old = g_listener;
    g_listener = ref;
    if (pcm) {
        g_alloc = alloc;
        g_on_image = img;
        g_on_pcm = pcm;
    }
    pthread_mutex_unlock(&g_lock);
    if (old)
        (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL JNI_FN(nativeSetImageOutput)(JNIEnv *env, jclass cls, jint w, jint h)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    g_out_w = w > 0 && h > 0 ? w : 0;
    g_out_h = w > 0 && h > 0 ? h : 0;
    pthread_mutex_unlock(&g_lock);
}

static void push_item(Items *it, int video, void *data, int w, int h, int size, double ts)
{
    Item *v;
    if (it->n == it->cap) {
        v = realloc(it->v, (it->cap ? it->cap * 2 : 4) * sizeof(Item));
        if (!v) {
            free(data);
            return;
        }
        it->v = v;
        it->cap = it->cap ? it->cap * 2 : 4;
    }
    it->v[it->n].video = video;
    it->v[it->n].data = data;
    it->v[it->n].w = w;
    it->v[it->n].h = h;
    it->v[it->n].size = size;
    it->v[it->n].ts = ts;
    it->n++;
}

static void free_items(Items *it)
{
    int i;
    for (i = 0; i < it->n; i++)
        free(it->v[i].data);
    free(it->v);
}

/* 0-based presentation time in seconds. */
static double frame_seconds(Session *s, const AVFrame *f)
{
    AVStream *st = s->fmt->streams[s->vidx];
    int64_t ts = f->best_effort_timestamp != AV_NOPTS_VALUE ? f->best_effort_timestamp : f->pts;

    if (ts == AV_NOPTS_VALUE)
        return s->last_ts;
    if (st->start_time != AV_NOPTS_VALUE)
        ts -= st->start_time;
    s->last_ts = ts * av_q2d(st->time_base);
    return s->last_ts;
}

static void take_frame(Session *s, int video, Items *it)
{
    AVFrame *f = s->frame;
    uint8_t *pcm;
    uint32_t *argb;
    int w, h, max, n;

    if (video) {
        w = g_out_w ? g_out_w : f->width;
        h = g_out_h ? g_out_h : f->height;
        argb = ffjni_frame_to_argb(&s->sws, f, w, h);
        if (argb)
            push_item(it, 1, argb, w, h, 0, frame_seconds(s, f));
    } else {
        max = swr_get_out_samples(s->swr, f->nb_samples);
        pcm = max > 0 ? malloc((size_t)max * s->out_channels * 2) : NULL;
        if (!pcm)
            return;
        n = swr_convert(s->swr, &pcm, max, (const uint8_t **)f->extended_data, f->nb_samples);
        if (n > 0)
            push_item(it, 0, pcm, 0, 0, n * s->out_channels * 2, 0);
        else
            free(pcm);
    }
}

/* Decode errors only lose that packet; pkt NULL drains the decoder. */
static void decode_packet(Session *s, AVCodecContext *c, const AVPacket *pkt, Items *it)
{
    if (avcodec_send_packet(c, pkt) < 0 && pkt)
        return;
    while (avcodec_receive_frame(c, s->frame) >= 0) {
        take_frame(s, c == s->vctx, it);
        av_frame_unref(s->frame);
    }
}

/* Hands the frames to Java; 0 when a Java call threw. */
static int deliver(JNIEnv *env, jobject weak, Items *it, int seek_gen,
                   jmethodID alloc, jmethodID on_image, jmethodID on_pcm)
{
    jobject dec, bmp;
    jbyteArray arr;
    Item *e;
    int i, ok = 1;

    if (!it->n || !weak || !alloc)
        return 1;
    dec = ffjni_weak_get(env, weak);
    if (!dec)
        return 1;
    for (i = 0; i < it->n && ok; i++) {
        e = &it->v[i];
        if (atomic_load(&g_seek_gen) != seek_gen)
            break;                                  /* stale after a seek */
        if (e->video) {
            bmp = (*env)->CallObjectMethod(env, dec, alloc, e->w, e->h);  /* may block */
            if (ffjni_check_exception(env)) {
                ok = 0;
            } else if (bmp && atomic_load(&g_seek_gen) == seek_gen) {
                if (ffjni_fill_bitmap(env, bmp, e->data, e->w, e->h) < 0) {
                    ok = 0;
                } else {
                    (*env)->CallVoidMethod(env, dec, on_image, bmp, e->ts);
                    ok = !ffjni_check_exception(env);
                }
            }                                       /* null bitmap: frame skipped */
            if (bmp)
                (*env)->DeleteLocalRef(env, bmp);
        } else {
            arr = (*env)->NewByteArray(env, e->size);
            if (!arr) {
                ffjni_check_exception(env);
                ok = 0;
                break;
            }
            (*env)->SetByteArrayRegion(env, arr, 0, e->size, e->data);
            (*env)->CallVoidMethod(env, dec, on_pcm, arr, e->size);   /* n = byte count */
            ok = !ffjni_check_exception(env);
            (*env)->DeleteLocalRef(env, arr);
        }
    }
    (*env)->DeleteLocalRef(env, dec);
    return ok;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeDecodeOneFrame)(JNIEnv *env, jclass cls)
{
    Items items = { NULL, 0, 0 };
    jobject weak = NULL;
    jmethodID alloc, on_image, on_pcm;
    Session *s;
    int more = 1, seek_gen, ret;
    (void)cls;

    pthread_mutex_lock(&g_lock);
    s = g_sess;
    if (!s || s->eof) {
        pthread_mutex_unlock(&g_lock);
        return JNI_FALSE;
    }
    seek_gen = atomic_load(&g_seek_gen);
    ret = av_read_frame(s->fmt, s->pkt);
    if (ret >= 0) {
        if (s->pkt->stream_index == s->vidx)
            decode_packet(s, s->vctx, s->pkt, &items);
        else if (s->pkt->stream_index == s->aidx)
            decode_packet(s, s->actx, s->pkt, &items);
        av_packet_unref(s->pkt);
    } else if (ret != AVERROR(EAGAIN)) {
        /* end of input or read error: drain delayed frames, then report the end */
        if (s->vctx)
            decode_packet(s, s->vctx, NULL, &items);
        if (s->actx)
            decode_packet(s, s->actx, NULL, &items);
        s->eof = 1;
        more = 0;
    }
    if (g_listener)
        weak = (*env)->NewLocalRef(env, g_listener);
    alloc = g_alloc;
    on_image = g_on_image;
    on_pcm = g_on_pcm;
    pthread_mutex_unlock(&g_lock);

    if (!deliver(env, weak, &items, seek_gen, alloc, on_image, on_pcm))
        more = 0;
    free_items(&items);
    if (weak)
        (*env)->DeleteLocalRef(env, weak);
    return more ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeSeekTo)(JNIEnv *env, jclass cls, jint sec)
{
    Session *s;
    AVStream *st;
    int64_t ts;
    int idx, ok = 0;
    (void)env; (void)cls;

    if (sec < 0)
        sec = 0;
    pthread_mutex_lock(&g_lock);
    s = g_sess;
    idx = s ? (s->vidx >= 0 ? s->vidx : s->aidx) : -1;
    if (idx >= 0) {
        st = s->fmt->streams[idx];
        ts = av_rescale_q((int64_t)sec * AV_TIME_BASE, AV_TIME_BASE_Q, st->time_base);
        if (st->start_time != AV_NOPTS_VALUE)
            ts += st->start_time;
        /* keyframe at or before the target */
        if (av_seek_frame(s->fmt, idx, ts, AVSEEK_FLAG_BACKWARD) >= 0) {
            if (s->vctx)
                avcodec_flush_buffers(s->vctx);
            if (s->actx)
                avcodec_flush_buffers(s->actx);
            s->eof = 0;
            atomic_fetch_add(&g_seek_gen, 1);
            ok = 1;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- getters: safe values when nothing is open ---- */

JNIEXPORT jboolean JNICALL JNI_FN(nativeHaveVideo)(JNIEnv *env, jclass cls)
{
    int r;
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    r = g_sess && g_sess->vctx;
    pthread_mutex_unlock(&g_lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeHaveAudio)(JNIEnv *env, jclass cls)
{
    int r;
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    r = g_sess && g_sess->actx;
    pthread_mutex_unlock(&g_lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jdouble JNICALL JNI_FN(nativeGetDuration)(JNIEnv *env, jclass cls)
{
    double d = 0;
    AVStream *st;
    int idx;
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_sess) {
        idx = g_sess->vidx >= 0 ? g_sess->vidx : g_sess->aidx;
        if (g_sess->fmt->duration != AV_NOPTS_VALUE && g_sess->fmt->duration > 0) {
            d = g_sess->fmt->duration / (double)AV_TIME_BASE;
        } else if (idx >= 0) {
            st = g_sess->fmt->streams[idx];
            if (st->duration != AV_NOPTS_VALUE && st->duration > 0)
                d = st->duration * av_q2d(st->time_base);
        }
    }
    pthread_mutex_unlock(&g_lock);
    return d;
}

static double stream_timebase(int video)
{
    double d = 0;
    int idx;
    pthread_mutex_lock(&g_lock);
    idx = g_sess ? (video ? g_sess->vidx : g_sess->aidx) : -1;
    if (idx >= 0)
        d = av_q2d(g_sess->fmt->streams[idx]->time_base);
    pthread_mutex_unlock(&g_lock);
    return d;
}

JNIEXPORT jdouble JNICALL JNI_FN(nativeGetAudioTimebase)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return stream_timebase(0);
}

JNIEXPORT jdouble JNICALL JNI_FN(nativeGetVideoTimebase)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return stream_timebase(1);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetCodec)(JNIEnv *env, jclass cls)
{
    const char *name = NULL;    /* static string from libavcodec */
    (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_sess && (g_sess->vctx || g_sess->actx))
        name = avcodec_get_name((g_sess->vctx ? g_sess->vctx : g_sess->actx)->codec_id);
    pthread_mutex_unlock(&g_lock);
    return name ? (*env)->NewStringUTF(env, name) : NULL;
}

JNIEXPORT jint JNICALL JNI_FN(nativeGetBitRate)(JNIEnv *env, jclass cls)
{
    int64_t r = 0;
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_sess)
        r = g_sess->fmt->bit_rate;
    pthread_mutex_unlock(&g_lock);
    return r > 0x7fffffff ? 0x7fffffff : (jint)r;
}

static int video_size(int height)
{
    int r = 0;
    pthread_mutex_lock(&g_lock);
    if (g_sess && g_sess->vctx)
        r = height ? g_sess->vctx->height : g_sess->vctx->width;
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jint JNICALL JNI_FN(nativeGetWidth)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return video_size(0);
}

JNIEXPORT jint JNICALL JNI_FN(nativeGetHeight)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return video_size(1);
}

JNIEXPORT jint JNICALL JNI_FN(nativeGetSampleRate)(JNIEnv *env, jclass cls)
{
    int r = 0;
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_sess && g_sess->actx)
        r = g_sess->actx->sample_rate;
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jint JNICALL JNI_FN(nativeGetChannels)(JNIEnv *env, jclass cls)
{
    int r = 0;
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_sess && g_sess->actx)
        r = g_sess->out_channels;   /* 1 or 2, what onDecodePCM delivers */
    pthread_mutex_unlock(&g_lock);
    return r;
}
