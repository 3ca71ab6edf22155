/*
 * Base for fixed-size binary headers: each constructor fills a little-endian ByteBuffer of
 * getLength() bytes from a stream, a given array or zeros, and subclasses decode fields from
 * mByteBuffer by absolute offset. getLength() runs inside these constructors, before subclass
 * fields exist, so overrides must return a constant. A null mByteBuffer marks a failed read or
 * null array, and isValid() reports it.
 */
package com.obnonor.hunt.streaming;

import com.obnonor.android.util.StreamAccess;
import com.obnonor.lib.utils.ByteArrayUtil;
import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class HuntHeader {
	protected ByteBuffer mByteBuffer;
	
	protected abstract int getLength();

	public HuntHeader(InputStream in, byte[] baPattern) throws IOException {
		byte[] ba = new byte[getLength()];
		int iReservedLen = 0;
		long uSkipped = 0;
		// Slides a getLength()-sized window over the stream until the pattern sits at offset 0;
		// skipped byte counts are logged once the pattern is found. A stream that ends first throws.
		while (true) {
			if (!StreamAccess.readStream(in, ba, iReservedLen, ba.length-iReservedLen))
				throw new IOException("Stream ended before the header");
			
			int i = ByteArrayUtil.search(ba, baPattern);
			if (i < 0) {
				// No match, so keep the last pattern length minus one bytes, since the pattern may
				// straddle this window and the next read; e.g. length 20 and pattern 4 keep 3 and
				// skip 17.
				iReservedLen = baPattern.length-1;
			}
			else {
				if (i == 0) {
					if (uSkipped > 0) LogUtil.w("Bytes Skipped: " + uSkipped);
					mByteBuffer = ByteBuffer.wrap(ba);
					mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
					break;
				}
				// Match at offset i: keep the bytes from i on, shift them to the front and read i
				// more to complete the header.
				iReservedLen = ba.length - i;
			}
			// Advance to next section
			int iOffset = ba.length - iReservedLen;
			uSkipped += iOffset;
			System.arraycopy(ba, iOffset, ba, 0, iReservedLen);
		}
	}
	public HuntHeader(InputStream in) throws IOException {
		byte[] ba = new byte[getLength()];
		if (StreamAccess.readStream(in, ba, ba.length)) {
			mByteBuffer = ByteBuffer.wrap(ba);
			mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}
	public HuntHeader(byte[] ba) {
		if (ba != null) {
			mByteBuffer = ByteBuffer.wrap(ba);
			mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}
	
	public HuntHeader() {
		byte[] ba = new byte[getLength()];
		mByteBuffer = ByteBuffer.wrap(ba);
		mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public boolean isValid() { return mByteBuffer != null; }
	public byte[] getBytes() {
		return mByteBuffer.array();
	}
	
    protected abstract int getDataLength();
}
