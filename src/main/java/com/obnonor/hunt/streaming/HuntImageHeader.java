/*
 * Decodes per-frame image headers: subclasses supply the layout (length, offsets, bit masks) and
 * this class maps their frame-type and key-frame values onto codec and key-frame checks. Subclass
 * getters return -1 without a buffer, so every check here then returns false.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public abstract class HuntImageHeader extends HuntHeader {
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_MPEG4 = 0;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_H264 = 1;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_AUDIO = 2;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_JPEG = 3;
	
	public HuntImageHeader(InputStream in) throws IOException {
		super(in);
	}
	public HuntImageHeader(byte[] ba) {
		super(ba);
	}
	
    @Override
	protected abstract int getLength();
    
    @Override
	public abstract int getDataLength();
    public abstract int getDataTime();
	
    public abstract int getChannel();
    protected abstract int getFrameType();
    protected abstract int getKeyFrameByte();
    
    public boolean isMPEG4() { return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_MPEG4; }
    public boolean isH264() { return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_H264; }
    public boolean isAudio() { return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_AUDIO; }
    public boolean isJPEG() { return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_JPEG; }
    
    /**
     * Subclasses return the key flag as 0 or 1, or -1 without a buffer.
     */
    public boolean isKeyFrame() { return getKeyFrameByte() > 0; }
}
