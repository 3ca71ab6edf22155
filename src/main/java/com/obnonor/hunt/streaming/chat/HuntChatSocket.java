/*
 * Opens a TCP connection to the node's site and sets up a two-way-audio session over it. The
 * constructor connects, sends an HTTP GET whose path and headers differ for IP-camera sites, and
 * starts a reader thread. When the reader sees the 200 response, it sends the chat header and
 * format block (IP cameras only), marks the socket prepared and notifies the listener. After that,
 * writePayload streams audio, with each chunk preceded by its own header on IP-camera sites. The
 * prepared flag and the listener share one lock, so the listener is told whether it was set before
 * or after the response.
 */
package com.obnonor.hunt.streaming.chat;

import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Locale;

public class HuntChatSocket extends Socket {

  private NodeController mNode;
  private int mChannel;
  private String mSessionId;
  private OnChatSocketPreparedListener mOnPreparedListener;
  /** The camera's 200 came; a listener set after it is told at once. */
  private boolean mPrepared;
  private final Object mPreparedLock = new Object();

  /**
   * If the connection fails, no request is sent and no reader starts, so the socket never becomes
   * prepared and no listener is ever called.
   */
  public HuntChatSocket(NodeController node, int channel, String sessionId) {
    super();
    mNode = node;
    mChannel = channel;
    mSessionId = sessionId;
    if (connectIpcam()) {
      writeRequest();
      new ReadResponse().start();
    }
  }

  private boolean connectIpcam() {
    // The site port is stored as text, and a non-numeric value throws NumberFormatException out of
    // the constructor.
    int port = Integer.parseInt(mNode.getSite().getPort());
    SocketAddress address = new InetSocketAddress(mNode.getSite().getIp(), port);
    boolean isConnected;
    try {
      // connect without a timeout blocks until the connection succeeds or fails.
      connect(address);
      isConnected = true;
    } catch (IOException e) {
      e.printStackTrace();
      isConnected = false;
    }
    return isConnected;
  }

  private void writeData(byte[] data) {
    writeData(data, data.length);
  }

  /**
   * Flushes after every write so each header and chunk leaves at once; write errors are only
   * printed, so callers cannot tell that a send failed.
   */
  private void writeData(byte[] data, int size) {

    try {
      Log.d("Chat_Stream", "Chat_Stream");

      OutputStream os = getOutputStream();
      os.write(data, 0, size);
      os.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the buffer's remaining bytes, from its position on, through a channel wrapped around
   * the socket's output stream.
   */
  public void writeDataNIO(ByteBuffer data, int length) {
    try {
      OutputStream os = getOutputStream();
      WritableByteChannel wbc = Channels.newChannel(os);

      wbc.write(data);

    } catch (Exception e) {

    }
  }

  private void writeRequest() {
    // Both request forms carry Basic credentials built from the site account and password.
    String auth = UrlUtil.getBasicAuth(mNode.getSite().getAccount(), mNode.getSite().getPassword());
    String request;
    // IP cameras get a Chatting.cgi request with audio content headers, and other sites get a
    // SendChatting.cgi request naming the session and channel.
    if (mNode.getSite().isIpcam()) {
      request = String.format(Locale.US, "GET /Chatting.cgi?Chatting=1 HTTP/1.1\r\nAuthorization:Basic %s\r\nContent-Length: 0\r\nContent-Type: audio/ACAS\r\nConnection: Keep-Alive\r\n\r\n", auth);
    } else {
      request = String.format(Locale.US, "GET /SendChatting.cgi?session=%s&CH=%d HTTP/1.1\r\nAuthorization:Basic %s\r\n\r\n", mSessionId, mChannel, auth);
    }
    Log.d("Chat_Stream", "Chat_Stream_writeRequest");
    writeData(request.getBytes());
  }

  /**
   * Non-IP-camera sites send nothing here, so after the 200 their stream carries raw payload only.
   */
  private void writeFormat() {
    if (mNode.getSite().isIpcam()) {
      HuntChatHeader header = new HuntChatHeader();
      writeData(header.getBytes());
      HuntChatFormat chatHeader = new HuntChatFormat();
      writeData(chatHeader.getBytes());
    }
  }

  /**
   * On IP-camera sites each chunk goes out as a header holding its length, followed by the bytes;
   * while disconnected the chunk is dropped and a reconnect is tried instead.
   */
  public void writePayload(byte[] payload, int size) {
    if (isConnected()) {
      if (mNode.getSite().isIpcam()) {
        HuntChatPayloadHeader payloadHeader = new HuntChatPayloadHeader(size);
        byte[] header = payloadHeader.getBytes();
        writeData(header);
      }

      writeData(payload, size);
    } else {
      connectIpcam();
    }
  }

  /**
   * Calls the listener at once, under the lock, when the 200 has already arrived, so a listener
   * set late is not missed.
   */
  public void setOnPreparedListener(OnChatSocketPreparedListener listener) {
    synchronized (mPreparedLock) {
      mOnPreparedListener = listener;
      if (mPrepared && listener != null) {
        listener.onChatSocketPrepared(this);
      }
    }
  }

  private class ReadResponse extends Thread {

    @Override
    public void run() {
      try {
        InputStream is = getInputStream();
        byte[] buffer = new byte[1024];
        try {
          // Reads up to 1 KB at a time and checks each read on its own for the status line; the
          // listener runs on this reader thread.
          int count = is.read(buffer);
          Log.e("Count", "" + count);
          while (count >= 0) {
            String response = new String(buffer, 0, count);
            Log.e("Response", response);
            if (response.contains("HTTP/1.0 200 Ok")) {
              // The format is written before the flag is set, so the header and format block go
              // out ahead of any payload sent from the prepared listener.
              writeFormat();
              synchronized (mPreparedLock) {
                mPrepared = true;
                if (mOnPreparedListener != null) {
                  mOnPreparedListener.onChatSocketPrepared(HuntChatSocket.this);
                }
              }
              break;
            }
            count = is.read(buffer);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      super.run();
    }
  }
}
