/*
 * Base for pulling frames from an InputStream: each controller opens its own decoder when built,
 * subclasses implement getImage, and close shuts that decoder.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

import java.io.InputStream;

public abstract class H264StreamController {
	protected InputStream mInputStream;
	protected H264RawStreamDecoder mDecoder;
	
	public H264StreamController(InputStream inputStream){
		this.mInputStream = inputStream;
		mDecoder = new H264RawStreamDecoder();
	}
	
	public void close(){
		mDecoder.close();
	}
	
	abstract public Bitmap getImage();
}
