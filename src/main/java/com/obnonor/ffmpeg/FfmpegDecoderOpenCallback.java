/*
 * Tells the opener whether an asynchronous decoder open succeeded or failed.
 */
package com.obnonor.ffmpeg;

public interface FfmpegDecoderOpenCallback {
	void onFfmpegDecoderOpened(FfmpegDecoder decoder);
	void onFfmpegDecoderOpenFailed(FfmpegDecoder decoder);
}
