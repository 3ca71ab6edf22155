/*
 * Offers decode() as a static helper that needs no thread, and a thread that pumps an InputStream
 * through it into an AudioTrack until stopped or until the stream ends.
 */
package com.obnonor.android.decoder;

import android.media.AudioTrack;

import com.obnonor.android.util.StopableThread;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Maps each 8-bit mu-law code to a 16-bit PCM sample through a 256-entry table. As a thread it
 * reads mu-law from a stream and writes the decoded PCM to an AudioTrack.
 */
public class MuLawDecoder extends StopableThread
{
    /**
     * Indexed by the unsigned byte value 0..255; entries above 32767 turn negative once cast to
     * short in decode().
     */
    private static int ulawtable[] = {
        33412, 34436, 35460, 36484, 37508, 38532, 39556, 40580,
        41604, 42628, 43652, 44676, 45700, 46724, 47748, 48772,
        49540, 50052, 50564, 51076, 51588, 52100, 52612, 53124,
        53636, 54148, 54660, 55172, 55684, 56196, 56708, 57220,
        57604, 57860, 58116, 58372, 58628, 58884, 59140, 59396,
        59652, 59908, 60164, 60420, 60676, 60932, 61188, 61444,
        61636, 61764, 61892, 62020, 62148, 62276, 62404, 62532,
        62660, 62788, 62916, 63044, 63172, 63300, 63428, 63556,
        63652, 63716, 63780, 63844, 63908, 63972, 64036, 64100,
        64164, 64228, 64292, 64356, 64420, 64484, 64548, 64612,
        64660, 64692, 64724, 64756, 64788, 64820, 64852, 64884,
        64916, 64948, 64980, 65012, 65044, 65076, 65108, 65140,
        65164, 65180, 65196, 65212, 65228, 65244, 65260, 65276,
        65292, 65308, 65324, 65340, 65356, 65372, 65388, 65404,
        65416, 65424, 65432, 65440, 65448, 65456, 65464, 65472,
        65480, 65488, 65496, 65504, 65512, 65520, 65528,     0,
        32124, 31100, 30076, 29052, 28028, 27004, 25980, 24956,
        23932, 22908, 21884, 20860, 19836, 18812, 17788, 16764,
        15996, 15484, 14972, 14460, 13948, 13436, 12924, 12412,
        11900, 11388, 10876, 10364,  9852,  9340,  8828,  8316,
         7932,  7676,  7420,  7164,  6908,  6652,  6396,  6140,
         5884,  5628,  5372,  5116,  4860,  4604,  4348,  4092,
         3900,  3772,  3644,  3516,  3388,  3260,  3132,  3004,
         2876,  2748,  2620,  2492,  2364,  2236,  2108,  1980,
         1884,  1820,  1756,  1692,  1628,  1564,  1500,  1436,
         1372,  1308,  1244,  1180,  1116,  1052,   988,   924,
          876,   844,   812,   780,   748,   716,   684,   652,
          620,   588,   556,   524,   492,   460,   428,   396,
          372,   356,   340,   324,   308,   292,   276,   260,
          244,   228,   212,   196,   180,   164,   148,   132,
          120,   112,   104,    96,    88,    80,    72,    64,
           56,    48,    40,    32,    24,    16,     8,     0
    };

    private InputStream mInput;
    private AudioTrack mTrack;

    /**
     * Leaves mInput null, so run() ends at once; only the static decode() is of use then.
     */
    public MuLawDecoder()
    {
    }

    /**
     * Both are used only by run() and must be non-null for playback.
     */
    public MuLawDecoder(InputStream in, AudioTrack track)
    {
        super("MuLawDecoder");
        mInput = in;
        mTrack = track;
    }

    @Override
    public void run()
    {
        // Up to 1024 mu-law bytes per read; each becomes one 2-byte sample, hence out is twice as
        // large.
        byte[] buf = new byte[1024];
        byte[] out = new byte[2 * buf.length];
        // Ends on stopThread(), at the end of the stream, or when the pipe is closed or broken.
        while (threadRunning && mInput != null) {
            int n;
            try {
                n = mInput.read(buf);
            } catch (IOException e) {
                break;
            }
            // -1 marks end of stream; a read of 0 bytes gives null from decode() and writes
            // nothing.
            if (n < 0)
                break;
            short[] pcm = decode(buf, 0, n);
            if (pcm != null && threadRunning) {
                // As 16-bit little-endian bytes: the host's AudioTrack (Robolectric) drops short[]
                // writes, and a device takes either.
                ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);
                // Writes only the bytes decoded this pass: n samples are 2 * n bytes, so 300 read
                // bytes give 600.
                mTrack.write(out, 0, 2 * n);
            }
        }
    }

    /**
     * Returns null for len below 1. Otherwise it returns one sample per byte of
     * mulaw[offset..offset+len-1], and an index past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static short[] decode(byte[] mulaw, int offset, int len)
    {
        if (len < 1)
            return null;
        short []raw = new short[len];
        for (int i = 0; i < len; i++)
        {
            int offIndex = offset + i;
            // & 0xFF turns the signed byte into an index 0..255, so byte -1 reads entry 255.
            raw[i] = (short) ulawtable[mulaw[offIndex] & 0xFF];
        }
        return raw;
    }
}
