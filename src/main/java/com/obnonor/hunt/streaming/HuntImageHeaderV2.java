/*
 * 24-byte image header: time int at 4, length int at 12, channel as the whole short at 20, frame
 * type in bits 4-5 and key flag in bit 6 of byte 22.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntImageHeaderV2 extends HuntImageHeader {

	public HuntImageHeaderV2(InputStream in) throws IOException {
		super(in);
	}
	public HuntImageHeaderV2(byte[] ba) {
		super(ba);
	}
	
	@Override
	protected int getLength() { return 24; }
	
	@Override
	public int getDataLength() {
		return mByteBuffer != null ? mByteBuffer.getInt(12) : -1;
	}

	@Override
	public int getChannel() {
		return mByteBuffer != null ? (int)mByteBuffer.getShort(20) : -1;
	}
	
	@Override
	protected int getFrameType() {
		// Only byte 22 is used; e.g. 0x50 gives type 1 (H.264) and key flag 1.
		return mByteBuffer != null ? ((mByteBuffer.getShort(22) & 0xff) & 0x30) >> 4 : -1;
	}
	@Override
	protected int getKeyFrameByte() {
		return mByteBuffer != null ? ((mByteBuffer.getShort(22) & 0xff) & 0x40) >> 6 : -1;
	}
	
	@Override
	public int getDataTime() {
		return mByteBuffer != null ? mByteBuffer.getInt(4) : -1;
	}
}
