/*
 * Reads a 15-byte sub-header, either from a stream or from an array, and gives height, width and
 * the length of the following data from fixed offsets; each getter returns -1 while no buffer is
 * held.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntSubHeaderV2 extends HuntHeader {

  public HuntSubHeaderV2(InputStream is) throws IOException {
    super(is);
  }

  public HuntSubHeaderV2(byte[] header) {
    super(header);
  }

  @Override
  protected int getLength() {
    return 15;
  }

  public int getHeight() {
    return (mByteBuffer != null) ? mByteBuffer.getShort(1) : -1;
  }

  public int getWidth() {
    return (mByteBuffer != null) ? mByteBuffer.getShort(3) : -1;
  }

  @Override
  public int getDataLength() {
    return (mByteBuffer != null) ? mByteBuffer.getInt(8) : -1;
  }

}
