package com.obnonor.hunt.streaming.chat;

import com.obnonor.hunt.streaming.HuntStreamHeader;

/**
 * Audio-type header sent before each payload to an IP camera.
 */
public class HuntChatPayloadHeader extends HuntStreamHeader {

  public HuntChatPayloadHeader(int readLength) {
    super();
    mByteBuffer.put((byte) 51);
    mByteBuffer.put((byte) 50);
    mByteBuffer.put((byte) 57);
    mByteBuffer.put((byte) 55);
    // The header's own length, not the payload's.
    mByteBuffer.put((byte) getLength());
    mByteBuffer.put(HUNT_HEADER_TYPE_AUDIO);
    mByteBuffer.put((byte) 1);
    mByteBuffer.put((byte) 120);
    mByteBuffer.put((byte) 0);
    mByteBuffer.put((byte) 0x80);
    mByteBuffer.put((byte) 0);
    mByteBuffer.put((byte) 0);
    mByteBuffer.put((byte) 0x07);
    mByteBuffer.put((byte) 0x0);
    mByteBuffer.put((byte) 0x0);
    mByteBuffer.put((byte) 0xfe);
    mByteBuffer.put((byte) 0x0);
    mByteBuffer.put((byte) 0x80);
    mByteBuffer.put((byte) 0x0);
    mByteBuffer.put((byte) 0x80);
    // Data length is the payload size; writePayload(buff, 512) gives 512.
    setDataLength(readLength);
  }

}
