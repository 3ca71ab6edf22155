package com.obnonor.android.encoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads 16-bit little-endian PCM from a stream and gives it as G.711 mu-law, one byte a sample.
 */
public class UlawEncoderInputStream extends InputStream {
	/**
	 * Added to the magnitude before the segment search, so 0 becomes 132 (0x84) and falls in
	 * segment 0.
	 */
	private static final int BIAS = 0x84;
	/**
	 * Capping here keeps magnitude plus BIAS inside 15 bits: 32635 + 132 = 32767.
	 */
	private static final int CLIP = 32635;

	private InputStream mIn;
	private final int mMax;
	private final byte[] mPcm = new byte[1024];

	/**
	 * @param max the peak of the PCM (maxAbsPcm); samples beyond it are clipped to it.
	 */
	public UlawEncoderInputStream(InputStream in, int max) {
		mIn = in;
		// The peak is kept within 1..CLIP: 0 becomes 1 and 40000 becomes 32635.
		mMax = Math.min(Math.max(max, 1), CLIP);
	}

	/**
	 * The largest absolute sample in length bytes of 16-bit little-endian PCM from offset.
	 */
	public static int maxAbsPcm(byte[] pcm, int offset, int length) {
		int max = 0;
		// length counts bytes. An odd last byte is skipped.
		for (int i = offset; i + 1 < offset + length; i += 2) {
			// The short is widened to int before abs(), so -32768 gives 32768, not a negative
			// value.
			int sample = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
			if (sample > max)
				max = sample;
		}
		return max;
	}

	/**
	 * Encodes length bytes of PCM from pcm[offset] into length / 2 mu-law bytes at ulaw[ulawOffset].
	 */
	public static void encode(byte[] pcm, int offset, byte[] ulaw, int ulawOffset, int length, int max) {
		for (int i = 0; i + 1 < length; i += 2) {
			// The low byte is masked and the high byte keeps its sign, so 0x00 0x80 reads as
			// -32768.
			int sample = (short) ((pcm[offset + i] & 0xff) | (pcm[offset + i + 1] << 8));
			ulaw[ulawOffset + i / 2] = linearToUlaw(Math.max(-max, Math.min(max, sample)));
		}
	}

	static byte linearToUlaw(int sample) {
		int sign = (sample < 0) ? 0x80 : 0;
		if (sign != 0)
			sample = -sample;
		if (sample > CLIP)
			sample = CLIP;
		sample += BIAS;
		int exponent = 7;
		// The exponent is the highest set bit from 0x4000 (7) down to 0x100 (1), else 0. For
		// example, 1000 + 132 = 0x46C gives exponent 3.
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		// For 0x46C, (0x46C >> 6) & 0x0f = 1, and 1000 encodes as ~0x31 = 0xCE.
		int mantissa = (sample >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		// After close() every read throws.
		if (mIn == null)
			throw new IOException("stream closed");
		// Each output byte takes two PCM bytes, capped by the 1024-byte buffer. A request for 1000
		// bytes reads 1024 PCM bytes and returns at most 512.
		int want = Math.min(length * 2, mPcm.length);
		int n = 0;
		while (n < want) {
			// The loop keeps reading until want is filled or the stream ends, so it can block.
			int r = mIn.read(mPcm, n, want - n);
			if (r < 0)
				break;
			n += r;
		}
		// Fewer than 2 bytes make no sample, so a lone trailing byte ends the stream.
		if (n < 2)
			return -1;
		// An odd byte is dropped: n = 7 encodes 6 bytes and returns 3.
		encode(mPcm, 0, buf, offset, n & ~1, mMax);
		return n / 2;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
	}

	@Override
	public void close() throws IOException {
		if (mIn != null) {
			mIn.close();
			// Setting mIn to null makes a second close() do nothing.
			mIn = null;
		}
	}
}
