/*
 * Runs a two-way-audio chat session through one shared instance. Callers set the node, channel and
 * session, then start() opens a HuntChatSocket on a background thread. Once that socket reports
 * the camera's 200 response, a second thread records microphone audio, encodes each chunk to u-law
 * and writes it as payload. stop() cancels a pending start, ends recording and closes the socket,
 * and start() calls it first, so an older session is shut down before a new one opens. The
 * manager's monitor guards both the socket handover and the creation of the recorder, so a stop
 * that arrives during connection closes the new socket instead of keeping it.
 */
package com.obnonor.hunt.streaming.chat;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.obnonor.android.encoder.UlawEncoderInputStream;
import com.obnonor.lib.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HuntChatManager {

  private NodeController mNode;
  private int mChannel;
  private String mSessionId;
  private static HuntChatManager sInstance;
  private HuntChatSocket mSocket;
  private writeAudio mWriteAudio;
  private RecordPlayThread mRecordThread;
  /** The thread of the latest start(); stop() clears it, so a start still connecting gives up. */
  private volatile Thread mStartThread;

  /**
   * Creates the shared instance on the first call and returns that same one afterward.
   */
  public static HuntChatManager getInstance() {
    if (sInstance == null) {
      sInstance = new HuntChatManager();
    }
    return sInstance;
  }

  /**
   * The background thread reads these values when it runs, so set them before calling start().
   */
  public void setNode(NodeController node, int channel, String sessionId) {
    setNode(node);
    setChannel(channel);
    setSessionId(sessionId);
  }

  public void setNode(NodeController node) {
    mNode = node;
  }

  public void setChannel(int channel) {
    mChannel = channel;
  }

  public void setSessionId(String sessionId) {
    mSessionId = sessionId;
  }

  public void start() {
    stop();
    // With no node set nothing is started, and the manager stays stopped.
    if (mNode != null) {
      mStartThread = new Thread(new Runnable() {

        @Override
        public void run() {
          // The constructor connects and sends the request synchronously, so it blocks this
          // background thread rather than the caller.
          HuntChatSocket socket = new HuntChatSocket(mNode, mChannel, mSessionId);
          synchronized (HuntChatManager.this) {
            // stop() or a newer start() came while connecting: this socket is closed, not kept
            if (mStartThread != Thread.currentThread()) {
              try {
                socket.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
              return;
            }
            mSocket = socket;
          }
          // The listener can fire at once if the response already came, because the socket
          // remembers that it is prepared.
          mSocket.setOnPreparedListener(new OnChatSocketPreparedListener() {

            @Override
            public void onChatSocketPrepared(HuntChatSocket socket) {
              synchronized (HuntChatManager.this) {
                // no recording once stop() has closed the socket
                if (socket.isClosed()) return;
                mRecordThread = new RecordPlayThread();
                mRecordThread.start();
              }
            }
          });
        }
      });
      mStartThread.start();
    }
  }

  /**
   * Clearing mStartThread makes a start thread that is still connecting close its socket.
   * Recording ends after the current chunk, because the record thread checks its flag once per
   * loop.
   */
  public synchronized void stop() {
    mStartThread = null;
    if (mRecordThread != null) {
      mRecordThread.stopRecording();
    }
    try {
      if (mSocket != null) {
        mSocket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Thread that sends one buffer through the current socket; writeValue must be called before
   * start().
   */
  class writeAudio extends Thread {
    private int lenA;
    private byte[] buffA;

    public void writeValue(byte[] buff, int len) {
      this.buffA = buff;
      this.lenA = len;
    }

    @Override
    public void run() {
      LogUtil.v("Request-WriteAudio " + lenA);
      mSocket.writePayload(buffA, lenA);
    }
  }

  /**
   * Records 8 kHz mono 16-bit PCM from the microphone until stopRecording is called, sending each
   * chunk it reads as u-law payload through mSocket.
   */
  class RecordPlayThread extends Thread {

    private volatile boolean isRecording;
    // audio param

    static final int frequency = 8000;
    static final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int recBufSize;
    private AudioRecord mRecorder;

    public RecordPlayThread() {
      isRecording = true;
      // IP-camera sites get five times the platform minimum buffer, so each read, and each chunk
      // sent, is larger; e.g. a minimum of 640 bytes gives 3200.
      if (mNode.getSite().isIpcam()) {
        recBufSize = 5 * AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
      } else {
        recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
      }

      mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, recBufSize);

    }

    public void stopRecording() {
      isRecording = false;
    }

    @Override
    public void run() {
      try {
        byte[] buffer = new byte[recBufSize];
        mRecorder.startRecording();
        while (isRecording) {
          int bufferReadResult = mRecorder.read(buffer, 0, recBufSize);
          LogUtil.v("Request-bufferReadResult " + recBufSize + " ==> Get " + bufferReadResult);
          int max = UlawEncoderInputStream.maxAbsPcm(buffer, 0, bufferReadResult);
          LogUtil.v("Request-MAX " + max);

          // encode the PCM chunk to u-law and send it in payload packets
          InputStream is = new ByteArrayInputStream(buffer, 0, bufferReadResult);
          UlawEncoderInputStream uis = new UlawEncoderInputStream(is, max);

          // buff is as large as the PCM chunk; the encoded stream is drained in reads of up to
          // that size until a read returns 0 or -1, and each read goes out as one payload.
          byte[] buff = new byte[bufferReadResult];
          int len = uis.read(buff);

          while (len > 0) {
            mSocket.writePayload(buff, len);
            len = uis.read(buff);
            LogUtil.v("Request-len-E " + bufferReadResult + " ==> Get " + len);
          }
          uis.close();
          // Pauses 10 ms between chunks before the stop flag is checked again.
          Thread.sleep(10);
        }
        // Reached only on a normal exit from the loop; in every case the finally block then
        // releases the recorder.
        mRecorder.stop();

      } catch (Throwable t) {
        t.printStackTrace();
      } finally {
        // frees the microphone, after an error too (release stops a recording still running)
        mRecorder.release();
      }
    }

  }

}
