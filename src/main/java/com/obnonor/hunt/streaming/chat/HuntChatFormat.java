/*
 * Builds a fixed 3-byte block with no payload, sent right after the chat header on IP-camera
 * sites.
 */
package com.obnonor.hunt.streaming.chat;

import com.obnonor.hunt.streaming.HuntHeader;

public class HuntChatFormat extends HuntHeader {

  public HuntChatFormat() {
    super();
    mByteBuffer.put((byte) 2);
    mByteBuffer.put((byte) 65);
    mByteBuffer.put((byte) 0);
  }

  @Override
  protected int getLength() {
    return 3;
  }

  @Override
  protected int getDataLength() {
    return 0;
  }

}
