/*
 * Queues bytes first in, first out, holding at most limit bytes in an array twice that size. A
 * write is added after the stored data or is refused whole. Reads take bytes from mHead, and once
 * mHead reaches limit the remaining bytes are moved back to index 0.
 */
package com.obnonor.ffmpeg;

import com.obnonor.lib.utils.LogUtil;

public class CircularByteBuffer {
	// member
	private int mHead;
	private int mSize;
	private int mLimit;
	private byte mBuffer[];
	// function
	public CircularByteBuffer(int limit) {
		mLimit = limit;
		mHead = 0;
		mSize = 0;
		// Because mHead stays below limit and mSize stays at most limit, mHead plus mSize never
		// exceeds this length.
		mBuffer = new byte[mLimit * 2];
	}
	/**
	 * Get the Data in the buffer
	 * @return data's size in the buffer
	 */
	public int size() {
		return mSize;
	}
	
	public int read(byte[] buffer, int offset, int length) {
		int targetLength;
		if (mSize >= length) {
			targetLength = length;
		} else {
			LogUtil.w("No Enough Data");
			targetLength = mSize;
		}
		
		synchronized (this) {
			System.arraycopy(mBuffer, mHead, buffer, offset, targetLength);
			mHead += targetLength;
			mSize -= targetLength;
			if (mHead >= mLimit) {
				System.arraycopy(mBuffer, mHead, mBuffer, 0, mSize);
				mHead = 0;
			}
		}
		return targetLength;
	}
	
	public int write(byte[] buffer, int offset, int length) {
		int restSize = mLimit - mSize;
		if (restSize >= length) {
			synchronized (this) {
				System.arraycopy(buffer, offset, mBuffer, mHead + mSize, length);
				mSize += length;
			}
		} else {
			LogUtil.e("No Space Remain");
			return 0;
		}
		return length;
	}
	
	public void flush() {
		mHead = 0;
		mSize = 0;
	}
}
