/*
 * 28-byte image header: time int at 4, length int at 12, channel in the low nibble of byte 24,
 * frame type in bits 0-1 and key flag in bit 2 of byte 25.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntImageHeaderV1 extends HuntImageHeader {

	public HuntImageHeaderV1(InputStream in) throws IOException {
		super(in);
	}
	public HuntImageHeaderV1(byte[] ba) {
		super(ba);
	}
	@Override
	protected int getLength() { return 28; }
	
	@Override
	public int getDataLength() {
		return mByteBuffer != null ? mByteBuffer.getInt(12) : -1;
	}
	
	@Override
	public int getChannel() {
		return mByteBuffer != null ? mByteBuffer.getShort(24) & 0xF : -1;
	}
	
	@Override
	protected int getFrameType() {
		// getShort(25) & 0xff keeps byte 25 alone; e.g. 0x05 gives type 1 (H.264) with key flag 1.
		return mByteBuffer != null ? (mByteBuffer.getShort(25) & 0xff) & 0x3 : -1;
	}
	@Override
	protected int getKeyFrameByte() {
		return mByteBuffer != null ? ((mByteBuffer.getShort(25) & 0xff) & 0x4) >> 2 : -1;
	}
	
	@Override
	public int getDataTime() {
		return mByteBuffer != null ? mByteBuffer.getInt(4) : -1;
	}
}
