/*
 * Receives decoded images with timestamps, and decoded PCM audio with sample counts.
 */
package com.obnonor.ffmpeg;

public interface FfmpegDecoderListener {
	void onDecodeImage(Object image, double timestamp);
	void onDecodePCM(byte[] pcm, int samples);
}
