/* Shared helpers of libffmpeg.so (H264RawStreamDecoder + FfmpegDecoder natives).
 * Build (Debian ffmpeg 5.1 dev packages), compiling every .c file of src/main/jni:
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libffmpeg.so <the .c files>
 *       $(pkg-config --cflags --libs libavformat libavcodec libavutil libswscale libswresample) -lpthread
 */
#ifndef FFJNI_H
#define FFJNI_H

#include <jni.h>
#include <stdint.h>
#include <libavutil/frame.h>
#include <libswscale/swscale.h>

#define FFJNI_HIDDEN __attribute__((visibility("hidden")))

/* Scale/convert a decoded frame to a malloc'ed w*h buffer of ARGB ints (0xAARRGGBB).
 * *sws is the caller's cached context. Returns NULL on failure. */
FFJNI_HIDDEN uint32_t *ffjni_frame_to_argb(struct SwsContext **sws, const AVFrame *f, int w, int h);

/* WeakReference.get(); a new local ref or NULL. */
FFJNI_HIDDEN jobject ffjni_weak_get(JNIEnv *env, jobject weak);

/* Fill an android.graphics.Bitmap with setPixels(); the picture is rescaled when the
 * bitmap's size differs from w x h. 0 on success, -1 on failure (no exception left pending). */
FFJNI_HIDDEN int ffjni_fill_bitmap(JNIEnv *env, jobject bmp, const uint32_t *argb, int w, int h);

/* Print and clear a pending Java exception; 1 if there was one. */
FFJNI_HIDDEN int ffjni_check_exception(JNIEnv *env);

#endif
