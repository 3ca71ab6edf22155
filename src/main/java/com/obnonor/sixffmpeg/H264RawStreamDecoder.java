/*
 * Turns raw H.264 NAL units into Bitmaps through static native calls, after the static block loads
 * the FFmpeg libraries once when the class loads. Each constructor hands native code a weak
 * reference to itself and opens the decoder, logging on failure; the static isOpen flag is shared
 * by every instance, and close resets it.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

import com.obnonor.ffmpeg.FfmpegDecoderBuffer;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;

import java.lang.ref.WeakReference;

public class H264RawStreamDecoder implements FfmpegDecoderBuffer {
	
	private static boolean isOpen = false;
	 
	static {
        System.loadLibrary("avutil-52");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("swresample-0");
        System.loadLibrary("swscale-2");
        System.loadLibrary("ffmpeg");
    }
	
	public H264RawStreamDecoder(){
		// The weak reference lets native code reach this object without keeping it alive.
		nativeSetListener(new WeakReference<H264RawStreamDecoder>(this));
		if(openDecoder()){
			isOpen = true;
		}else{
			LogUtil.e("Unable to Open Decoder");
		}
	}
	
	private static native Bitmap decodeNal(byte[] nal, int len);
	private static native boolean openDecoder();
	private static native void flushDecoder();
	private static native void closeDecoder();

    private native void nativeSetListener(Object file_decoder_weak_ref);
	
	public Bitmap decodeImage(byte[] nal, int len){
		return H264RawStreamDecoder.decodeNal(nal, len);
	}
	
	public Bitmap decodeImage(byte[] nal, int len, int constraint){
		// A null frame is returned as is; otherwise it is turned into bytes and decoded back with
		// the given constraint.
		Bitmap bmp = decodeImage(nal, len);
		if(bmp!=null){
			byte[] bytes = ImageUtil.Bitmap2Bytes(bmp);
			bmp = ImageUtil.Bytes2Bitmap(bytes, constraint, false);
		}
		return bmp;
	}
	
	public void flush(){
		flushDecoder();
	}
	
	public void close(){
		closeDecoder();
		isOpen = false;
	}

	@Override
	public Object allocateBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	}
}
