/*
 * Decodes and edits the 20-byte stream header ahead of each frame: bytes 0-3 tell an IP camera
 * ('3297' as text) from a recorder (raw 3,2,9,7), byte 5 names the frame type or recorder model,
 * and bytes 12-15 carry the payload length. Model checks choose which sub-header and image header
 * version the caller parses next. Audio is played in a fixed mono 8 kHz 16-bit format.
 */
package com.obnonor.hunt.streaming;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

public class HuntStreamHeader extends HuntHeader
{
    private static final int HUNT_HEADER_TYPE_I_FRAME = 0x01;
    private static final int HUNT_HEADER_TYPE_P_FRAME = 0x02;
    private static final int HUNT_HEADER_TYPE_B_FRAME = 0x03;
    private static final int HUNT_HEADER_TYPE_JPEG_FRAME = 0x04;
    protected static final byte HUNT_HEADER_TYPE_AUDIO = 0x05;
    protected static final byte HUNT_HEADER_TYPE_CHAT = 0x0b;
    
    private static final int HUNT_HEADER_TYPE_DVR_STREAM = 0x0e;
    private static final int HUNT_HEADER_TYPE_HYBRID_STREAM = 0x13;
    private static final int HUNT_HEADER_TYPE_NVR_STREAM = 0x15;
    	
	public HuntStreamHeader(InputStream in) throws IOException {
		super(in);
	}
	
	public HuntStreamHeader(InputStream in, byte[] baPattern) throws IOException {
		super(in, baPattern);
	}
	
	public HuntStreamHeader(byte[] ba)	{
		super(ba);
	}

	public HuntStreamHeader() {
		super();
	}

	@Override
	protected int getLength() { return 20; }
	
	@Override
	public boolean isValid() {
		return mByteBuffer != null ? isHunt() : false;
	}
	
	public boolean isHunt() { return isHunt(true) || isHunt(false); }
	
    public boolean isHunt(boolean bIpcam)
    {
    	byte uc1 = mByteBuffer.get(0), uc2 = mByteBuffer.get(1), 
    			uc3 = mByteBuffer.get(2), uc4 = mByteBuffer.get(3);
    	return bIpcam ? '3' == uc1
				         && '2' == uc2
				         && '9' == uc3
				         && '7' == uc4
        	:
        	0x03 == uc1
	         && 0x02 == uc2
	         && 0x09 == uc3
	         && 0x07 == uc4;
    }
    
    public boolean isHuntIpcam() { return isHunt(true); }
    public boolean isHuntDvr() { return isHunt(false); }

	//	* UCHAR ucType;               // 0x01 is I-Frame; 0x02 is P-Frame;
	//                                // 0x03 is B-Frame; 0x04 JPEG Frame;
	//                                // 0x05 Audio Frame; 0x0b Chat Frame...
    public byte getUcType() { return mByteBuffer.get(5); }

	public boolean isIpcamH264() {
		return isHuntIpcam() ? 
				checkUcType(
						new int[]{
								HUNT_HEADER_TYPE_I_FRAME, 
								HUNT_HEADER_TYPE_P_FRAME, 
								HUNT_HEADER_TYPE_B_FRAME
						})
		: false;
	}
	public boolean isIpcamJpeg() {
		return isHuntIpcam() ? checkUcType(HUNT_HEADER_TYPE_JPEG_FRAME) : false;
	}

	private boolean checkUcType(final int t) {
		int[] ba = { t };
		return checkUcType(ba);
	}
	/**
	 * Compares byte 5 as a signed byte with the ints; every listed type is below 0x80, so they
	 * match directly. The magic is not checked and mByteBuffer must exist.
	 */
	private boolean checkUcType(int[] t) {
		byte uc = mByteBuffer.get(5);
		for (int i = 0; i < t.length; i++) {
			if (uc == t[i]) return true;
		}
		return false;
	}
	
	public boolean isHuntDvrStream() { 
		return checkUcType(new int[]{
				HUNT_HEADER_TYPE_DVR_STREAM,
				HUNT_HEADER_TYPE_HYBRID_STREAM,
				HUNT_HEADER_TYPE_NVR_STREAM
		});
	}
	
	public boolean isModelDvr() { return checkUcType(HUNT_HEADER_TYPE_DVR_STREAM); }
	public boolean isModelHybrid() { return checkUcType(HUNT_HEADER_TYPE_HYBRID_STREAM); }
	public boolean isModelNvr() { return checkUcType(HUNT_HEADER_TYPE_NVR_STREAM); }
	
	/**
	 * DVR uses sub-header V1 and image V1, hybrid uses sub V2 and image V1, NVR uses sub V2 and
	 * image V2.
	 */
	public boolean useSubHeaderV1() { return isModelDvr(); }
	public boolean useSubHeaderV2() { return isModelHybrid() || isModelNvr(); }
	
	public boolean useImageHeaderV1() { return isModelDvr() || isModelHybrid(); }
	public boolean useImageHeaderV2() { return isModelNvr(); }
	
	public boolean isAudio(boolean bIpcam) {
		// For recorders any DVR, hybrid or NVR stream type counts as audio; type 0x05 is tested
		// only when bIpcam is true.
		return bIpcam ? checkUcType(HUNT_HEADER_TYPE_AUDIO) : isHuntDvrStream();
	}
	public boolean isHuntIpcamAudio() { return isAudio(true); }
	
	public boolean isHuntIpcamIframe() {
		// JPEG frames are accepted alongside I-frames.
		int[] ba = {HUNT_HEADER_TYPE_I_FRAME, HUNT_HEADER_TYPE_JPEG_FRAME};
		return checkUcType(ba);
	}
	public boolean isHuntIpcamPorBframe() {
		int[] ba = {HUNT_HEADER_TYPE_P_FRAME, HUNT_HEADER_TYPE_B_FRAME};
		return checkUcType(ba);
	}
	public boolean isHuntIpcamPframe() {
		return checkUcType(HUNT_HEADER_TYPE_P_FRAME);
	}
	public boolean isHuntIpcamBframe() {
		return checkUcType(HUNT_HEADER_TYPE_B_FRAME);
	}
	public boolean isHuntIpcamJpegframe() {
		return checkUcType(HUNT_HEADER_TYPE_JPEG_FRAME);
	}
	
	public byte getDataHeader_Length() { return mByteBuffer.get(4); }
	
    // Frame body length packed into bytes 12..15, shifted left by one bit
    @Override
    public int getDataLength() {
    	// Gathers bit 0 of byte 15, bytes 14 and 13, and bits 1-7 of byte 12, then drops byte 12's
    	// bit 0, giving a 24-bit length; e.g. bytes 12-15 = 02 01 00 00 give 1 + 128 = 129.
    	int uiLength = mByteBuffer.get(15) & 0x1;
    	uiLength <<= 8;
    	uiLength |= mByteBuffer.get(14) & 0xff;
    	uiLength <<= 8;
    	uiLength |= mByteBuffer.get(13) & 0xff;
    	uiLength <<= 8;
    	uiLength |= mByteBuffer.get(12) & 0xfe;
    	uiLength >>= 1;
    	
    	return uiLength;
    }

    protected void setDataLength(int uiLength) {
    	byte o15 = mByteBuffer.get(15);
    	byte o12 = mByteBuffer.get(12);
    	
    	// Splits the length into 7 bits for byte 12 (shifted up one), then 8 bits each for bytes
    	// 13, 14 and 15; below 2^24 this inverts getDataLength, e.g. 129 writes 02 01 00 00.
    	int i15 = (0x7f800000 & uiLength) >> 23;
    	int i14 = (0x007f8000 & uiLength) >> 15;
    	int i13 = (0x00007f80 & uiLength) >> 7;
    	int i12 = (0x0000007f & uiLength) << 1;

    	// protection
    	i15 |= o15 & 0xfe;
    	// With the line above, keeps byte 12 bit 0 and byte 15 bits 1-7 from the old header, bits
    	// that getDataLength ignores.
    	i12 |= o12 & 0x1;
    	
    	mByteBuffer.put(15, (byte)i15);
    	mByteBuffer.put(14, (byte)i14);
    	mByteBuffer.put(13, (byte)i13);
    	mByteBuffer.put(12, (byte)i12);
    }

    public int getChannel() {
    	return AudioFormat.CHANNEL_OUT_MONO;
    }
	public int getSampleRate() {
		return 8000;
	}
	public int getSampleBits() {
		return AudioFormat.ENCODING_PCM_16BIT;
	}
    public AudioTrack createAudioTrack() {
    	// Uses the platform minimum buffer for this format; in MODE_STREAM the caller writes PCM
    	// as it arrives.
    	int iBufLen = AudioTrack.getMinBufferSize(getSampleRate(), getChannel(), getSampleBits());
    	return new AudioTrack(AudioManager.STREAM_MUSIC, getSampleRate(), 
    			getChannel(),
    			getSampleBits(),
                iBufLen, AudioTrack.MODE_STREAM );
    }
}
