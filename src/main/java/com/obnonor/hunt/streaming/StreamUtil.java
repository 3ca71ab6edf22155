/*
 * Static helpers for blocking input streams: filling a buffer completely, discarding a count of
 * bytes, scanning forward past a byte pattern, reading a whole stream as UTF-8 text and copying a
 * bounded number of bytes to an output stream.
 */
package com.obnonor.hunt.streaming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

  private static final int BUFFER_SIZE = 1024 * 4;

  // Read whole buffer
  public static boolean readStream(InputStream is, byte[] tmp, int len) throws IOException {
    boolean result = false;
    try {
      int cnt;
      // A first read of -1 means the stream ended before any byte arrived, and it is reported as
      // an IOException rather than as false.
      if ((cnt = is.read(tmp, 0, len)) < 0) {
        throw new IOException();
      }
      // read may return fewer bytes than asked, so reading goes on at offset cnt until len bytes
      // are in or the stream ends; e.g. len 100 with reads of 60 then 40 gives true.
      for (; cnt < len; ) {
        int more = is.read(tmp, cnt, (len - cnt));
        if (more == -1) {
          break;
        }
        cnt += more;
      }
      result = (cnt == len);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    return result;
  }

  // Skip n bytes
  public static void skipStream(InputStream is, int length) throws IOException {
    int length_left = length;
    // in case of big size, divide into pieces of 1KB, read them then throw
    // them away

    while (length_left > 1024) {
      byte[] ret = new byte[1024]; // ~ 1k
      readStream(is, ret, 1024);

      length_left -= 1024;
    }

    // The remainder, 0 to 1024 bytes, is read in one call; e.g. a length of 2048 leaves 1024 here
    // after one loop pass.
    byte[] ret = new byte[length_left];
    readStream(is, ret, length_left);
  }

  /**
   * Returns the bytes consumed up to and including the last tag byte, or every byte read if the
   * stream ends or fails first; tag must hold at least one byte.
   */
  public static int skipUntilTag(InputStream is, byte[] tag) {
    int i = 0, byteRead = 0, skipbyte = 0;
    try {
      while ((byteRead = is.read()) != -1) {

        skipbyte++;

        if ((byte) byteRead == tag[i]) {
          i++;
          if (i == tag.length) {
            return skipbyte;
          }
        } else {
          // the current byte may still start the tag
          i = ((byte) byteRead == tag[0]) ? 1 : 0;
        }

      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return skipbyte;
  }


  public static String toString(InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] data = new byte[BUFFER_SIZE];
    int count;
    while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
      out.write(data, 0, count);
    }
    data = null;
    return new String(out.toString("UTF-8"));
  }

  /**
   * Returns the bytes actually copied, which is less than size when the stream ends or a read or
   * write fails.
   */
  public static int copy(InputStream input, OutputStream output, int size) {
    final byte[] buffer = new byte[BUFFER_SIZE];
    int count = size;
    try {
      // Full 4 KB blocks are requested while that much remains, then the tail is asked for with
      // its exact size so nothing past size is read; e.g. size 5000 takes 4096 then 904.
      while (count >= BUFFER_SIZE) {
        int read = input.read(buffer, 0, BUFFER_SIZE);
        if (read < 0) {
          return size - count;
        }
        output.write(buffer, 0, read);
        count -= read;
      }
      while (count > 0) {
        int read = input.read(buffer, 0, count);
        if (read < 0) {
          break;
        }
        output.write(buffer, 0, read);
        count -= read;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return size - count;
  }
}
