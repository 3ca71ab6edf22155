package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;
import com.obnonor.lib.utils.ByteArrayUtil;

import java.io.IOException;
import java.io.InputStream;

public class H264VideoStreamPlayer extends Thread {
	private H264RawStreamDecoder mDecoder;
	private InputStream mInputStream;
	private H264VideoStreamCallback mCallback;
	private boolean mThreadRunning = true;
	/**
	 * Incoming bytes accumulate here until a complete NAL unit, bounded by two start codes, is
	 * present.
	 */
	private byte[] mDataBuffer = new byte[1024 * 1024];
	int mDataBufferLength = 0;
	private byte[] mNalBuffer = new byte[1024 * 1024];
	int mNalBufferLength = 0;
	private static final byte[] H264_CODE_WORD = new byte[] { 0x0, 0x0, 0x0, 0x1 };
	public String tag;
	public int id;

	public H264VideoStreamPlayer(InputStream inputStream, H264VideoStreamCallback callback) {
		this.mInputStream = inputStream;
		this.mCallback = callback;
	}

	public void stopThread() {
		mThreadRunning = false;
	}

	public void run() {
		mDecoder = new H264RawStreamDecoder();
		while (mThreadRunning) {
			try {
				// A buffer that fills with no second start code holds no unit that fits, so it is
				// dropped and reading goes on.
				if (mDataBufferLength == mDataBuffer.length)
					mDataBufferLength = 0;
				int readSize = mInputStream.read(mDataBuffer, mDataBufferLength, (mDataBuffer.length - mDataBufferLength));
				// The end of the stream ends the thread, which then closes the decoder.
				if (readSize < 0)
					break;
				if (readSize > 0)
					mDataBufferLength += readSize;
				// Process
				while (true) {
					if (!mThreadRunning)
						break;
					// Find NAL
					int indexFirstCode = locateCodeWord(mDataBuffer, H264_CODE_WORD, 0, mDataBufferLength);
					int indexSecondCode = locateCodeWord(mDataBuffer, H264_CODE_WORD, indexFirstCode + 1, mDataBufferLength);
					if (indexSecondCode < 0)
						break;
					mNalBufferLength = indexSecondCode - indexFirstCode;
					// Copy NAL Buffer
					System.arraycopy(mDataBuffer, indexFirstCode, mNalBuffer, 0, mNalBufferLength);
					// Remove
					mDataBufferLength -= indexSecondCode;
					// Shifts unconsumed bytes, starting at the second start code, to the front for
					// the next pass.
					System.arraycopy(mDataBuffer, indexSecondCode, mDataBuffer, 0, mDataBufferLength);
					// Decode
					if (!mThreadRunning)
						break;
					Bitmap img = mDecoder.decodeImage(mNalBuffer, mNalBufferLength);
					if (img != null && mCallback != null && mThreadRunning) {
						mCallback.onH264VideoImage(this, -1, img);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A broken or closed stream gives no more data either.
				break;
			}
		}
		// The decoder is created and closed on this thread, keeping native calls on one thread.
		mDecoder.close();
		super.run();
	}
	
	private static final int IMAGE_CONSTRAINT = 960;

	private int locateCodeWord(byte[] target, byte[] seq, int startIndex, int endIndex) {
		return ByteArrayUtil.search(target, seq, startIndex, endIndex);
	}
}
