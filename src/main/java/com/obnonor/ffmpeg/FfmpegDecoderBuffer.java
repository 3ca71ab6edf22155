/*
 * Lets the decoder get image objects of a given size from its owner.
 */
package com.obnonor.ffmpeg;

public interface FfmpegDecoderBuffer {
	Object allocateBitmap(int width, int height);
}
