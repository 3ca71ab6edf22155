/*
 * Streams audio over HTTP and plays it. The constructor parses the URL and its user info. start()
 * opens the connection with an Authenticator built from that user info, creates an 8 kHz mono
 * 16-bit AudioTrack and only then starts the thread. run() reads frames of a 20-byte header plus a
 * body into one shared buffer, keeping partial-read progress in fields between passes. It hands
 * type 5 bodies to post(), which decodes them with MuLawDecoder and writes them to the track in
 * batches. setRunning(true) must come before start(), since run() exits after one idle pass when
 * the flag is false.
 */
package com.bridanix.Bridanix_Camera_Viewer.ConnectionManager;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;
import com.obnonor.android.decoder.MuLawDecoder;
import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class G711ULawDecoder extends Thread
{
    /**
     * Size of each frame header; the body is read into buf right after it, from offset 20.
     */
    private static final int FIRST_RECV_LEN = 20;
    /**
     * post() holds decoded frames until more than this many are queued, then writes them all at
     * once.
     */
    private static final int FRAME_BUFFER = 10;

    private URL mURL;
    private URLConnection mConnection;
    private DataInputStream mDataInputStream = null;
    private AudioTrack mAudioTrack = null;

    /**
     * Written by other threads through setRunning() and read by run(), hence volatile; clearing it
     * ends the loop without sending the error message.
     */
    private volatile boolean threadRunning;
    private Handler mErrorHandler;
    private String mAccount;
    private String mPassword;

    private final int BUF_SIZE = 2048;

    /**
     * Holds one frame at a time: the header at 0..19 and the body from 20. A frame must fit in
     * these 2048 bytes or run() stops.
     */
    private byte[] buf = new byte[BUF_SIZE];
    /**
     * Header bytes still missing; counts down from 20 across partial reads and is reset to 20 once
     * a header is parsed.
     */
    private int iFirstRecvLen = FIRST_RECV_LEN;
    private int iDataType = 0;
    private int iRecv = 0;
    private int iOffset = 0;
    private int iDataLength = 0;
    private int iDataStart = 0;
    /**
     * Body bytes still missing for the current frame; 0 or -1 means no body is awaited, so the
     * next pass reads a header.
     */
    private int iWaitToRecv = 0;

    /**
     * Constructs the AudioStream instance.
     *
     */
    public G711ULawDecoder(String url, Handler handler)
    {
        try
        {
            LogUtil.v("Creating AudioStream: "+hideUserInfo(url));
            mURL = new URL(url);
        }
        catch(MalformedURLException e)
        {
            LogUtil.e("Invalid URL: "+hideUserInfo(url));
            e.printStackTrace();
        }

        mErrorHandler = handler;
        // If the URL failed to parse, mURL is null and there is no user info; start() then
        // returns without starting the thread.
        String userInfo = mURL == null ? null : mURL.getUserInfo();
        if(userInfo != null)
        {
            // Expects "account:password". Without a colon the password is empty.
            String[] userInfoArray = userInfo.split(":");
            // Uri.decode undoes percent-encoding after the split, so an encoded colon inside the
            // password survives as part of it.
            mAccount = android.net.Uri.decode(userInfoArray[0]);
            mPassword = userInfoArray.length > 1 ? android.net.Uri.decode(userInfoArray[1]) : "";
        }
        LogUtil.v("UserInfo: "+mAccount);
    }

    // Strips the "user:password@" part so credentials do not end up in the log
    private static String hideUserInfo(String url)
    {
        // For example "//u:p@host/a" becomes "//host/a"; only the first match is removed.
        return url == null ? null : url.replaceFirst("//[^/@]*@", "//");
    }

    public void setRunning(boolean run)
    {
        threadRunning = run;
    }

    public boolean isRunning()
    {
        return threadRunning;
    }


    /**
     * Does all setup on the caller's thread. On a malformed URL, a failed connection or no audio
     * buffer size it returns without starting the thread, so run() never runs and no error message
     * is sent.
     */
    @Override
    public synchronized void start()
    {
        if(mURL == null)
            return;

        try
        {
            // openConnection() does not send the request yet; that happens in getInputStream()
            // below, after the Authenticator is installed.
            mConnection = mURL.openConnection();
        }
        catch(IOException e)
        {
            LogUtil.e("openConnection Failed");
            e.printStackTrace();
            return;
        }

        mConnection.setRequestProperty("Host", mURL.getHost());
        // This sets the process-wide default Authenticator, so every other URLConnection in the
        // app asks it too; it answers only this URL's host and port.
        Authenticator.setDefault(new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                // Without user info in the URL (mPassword null) there are no credentials to give.
                int port = mURL.getPort() != -1 ? mURL.getPort() : mURL.getDefaultPort();
                if (mPassword == null || !mURL.getHost().equalsIgnoreCase(getRequestingHost())
                        || getRequestingPort() != port)
                    return null;
                return new PasswordAuthentication(mAccount, mPassword.toCharArray());
            }
        });

        try
        {
            mDataInputStream = new DataInputStream(new BufferedInputStream(mConnection.getInputStream()));
            LogUtil.v("Input Stream Constructed");
        }
        catch(IOException e1)
        {
            LogUtil.e("getInputStream Failed");
            e1.printStackTrace();
            closeConnection();
            return;
        }

        // Releases a track left by an earlier start() on this object before a new one is created.
        if(mAudioTrack != null)
        {
            mAudioTrack.release();
            mAudioTrack = null;
        }

        // 8 kHz, mono, 16-bit PCM
        int iMinBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports failure through these negative codes rather than an exception.
        if (iMinBufSize == AudioTrack.ERROR_BAD_VALUE || iMinBufSize == AudioTrack.ERROR) {
            LogUtil.e("Unable to get minimum buffer size");
            closeConnection();
            return;
        }

        // Create audiotrack
        if (mAudioTrack == null)
        {
            try {
                mAudioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        iMinBufSize,
                        AudioTrack.MODE_STREAM);
                if (mAudioTrack != null) {
                    mAudioTrack.play();
                }
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
        
        // The thread starts only once the stream and the track exist, so run() can read and play
        // right away.
        super.start();
    }

    /**
     * Execute the thread.
     */
    @Override
    public void run()
    {
        // Thread.run() does nothing here, as no Runnable was passed to this thread.
        super.run();

        do
        {
            if (threadRunning)
            {
                // The header is read only while no frame body is still awaited
                if(threadRunning && iWaitToRecv <= 0 && iFirstRecvLen > 0)
                {
                    try
                    {
                        // May return fewer bytes than asked; iOffset and iFirstRecvLen carry the
                        // progress. For example, 12 of 20 bytes leaves iOffset 12 and 8 still to
                        // read on the next pass.
                        iRecv = mDataInputStream.read(buf, iOffset, iFirstRecvLen);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        break;
                    }

                    // -1 means end of stream; iOffset 0 means it came between frames rather than
                    // inside a header.
                    if (iRecv < 0)
                    {
                        if (iOffset == 0)
                            LogUtil.e("HTTP No Input Data");
                        else
                            LogUtil.e("HTTP Invalid Data");
                        break;
                    }

                    LogUtil.v(iRecv + "Bytes Read");
                    iOffset += iRecv;
                    iFirstRecvLen -= iRecv;
                }
                if (threadRunning
                        && iFirstRecvLen == 0)
                {
                    // The header must start with the ASCII characters 3, 2, 9, 7; anything else
                    // ends the stream.
                    if (buf[0] != '3' || buf[1] != '2' || buf[2] != '9' || buf[3] != '7')
                    {
                        LogUtil.e("ERR_DATA_UNSUPPORT_AUDIO_FORMAT");
                        break;
                    }
                    // Byte 4 gives the offset of the body within buf and byte 5 the frame type;
                    // both are read as signed bytes.
                    int iEnd = buf[4];
                    iDataType = buf[5];
                    iDataLength = 0;
                    // Length is a 24-bit little-endian value in bytes 12..14, then halved: bytes
                    // 00 02 00 give 512, so 256 body bytes.
                    iDataLength += (buf[14] & 0xFF) << 16;
                    iDataLength += (buf[13] & 0xFF) << 8;
                    iDataLength += (buf[12] & 0xFF) << 0;
                    iDataLength = iDataLength >> 1;
                    iDataLength = iDataLength & 0x00FFFFFF;
                    // The body is read from offset 20. When byte 4 is above 20, the bytes in
                    // between are read too and skipped through iDataStart.
                    iOffset = FIRST_RECV_LEN;
                    iDataStart = iEnd;
                    // Example: byte 4 = 24 and length 256 give iWaitToRecv 260, read into
                    // buf[20..279], with the body at buf[24..279].
                    iWaitToRecv = iDataLength + (iEnd - FIRST_RECV_LEN);
                    iFirstRecvLen = FIRST_RECV_LEN;
                    
                    // Rejects frames that would overrun buf: 20 + iWaitToRecv must stay at most
                    // 2048.
                    if (BUF_SIZE < iWaitToRecv + FIRST_RECV_LEN)
                    {
                        LogUtil.e("ERR_DATA_INVALID_AUDIO_SIZE");
                        break;
                    }
                    // A header announcing no body stops the stream.
                    if (iWaitToRecv < 1)
                    {
                        LogUtil.e("ERR_DATA_INVALID_AUDIO_LENGTH");
                        break;
                    }
                    if (iDataStart < 0)
                    {
                        LogUtil.e("ERR_DATA_INVALID_AUDIO_OFFSET");
                        break;
                    }
                }
                if (threadRunning
                        && iWaitToRecv > 0)
                {
                    try
                    {
                        // Reads only the missing part of the body, continuing at iOffset after a
                        // partial read.
                        iRecv = mDataInputStream.read(buf, iOffset, iWaitToRecv);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        break;
                    }

                    if (iRecv < 0)
                    {
                        LogUtil.e("HTTP_STREAM_CLOSED");
                        break;
                    }
                    
                    LogUtil.v(iRecv+"Bytes Read");
                    iOffset += iRecv;
                    iWaitToRecv -= iRecv;
                    if (iWaitToRecv == 0)
                    {
                        // Frames of any other type are read and dropped.
                        if (iDataType == 0x05)
                            post(buf, iDataStart, iDataLength);      // Send PCM data
                        
                        // Reset
                        iDataLength = -1;
                        iWaitToRecv = -1;
                        iOffset = 0;
                    }
                }
            }
        } while (threadRunning && iRecv >= 0);

        // Still flagged running means the stream ended or failed by itself, so the owner is told;
        // a stop through setRunning(false) sends nothing.
        if(threadRunning)
        {
            if (mErrorHandler != null)
            {
                mErrorHandler.sendEmptyMessage(IPCamHandler.MSG_AUDIOPLAYER_ERROR);
            }
        }

        // Reached after every exit from the loop, so the track and the connection are released
        // here.
        if (mAudioTrack != null)
        {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        closeConnection();
    }

    // Closes the input stream and the HTTP connection behind it
    private void closeConnection()
    {
        try
        {
            if (mDataInputStream != null)
                mDataInputStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // Only an HttpURLConnection can be disconnected; other connection types are left with
        // their stream closed.
        if (mConnection instanceof HttpURLConnection)
            ((HttpURLConnection) mConnection).disconnect();
    }

    /**
     * Decoded frames waiting to be played; used only from run()'s thread through post().
     */
    private List<short[]> list = new ArrayList<short[]>();

    /**
     * Decodes the frame body of iDataLength bytes at iDataStart, as set by run(), and queues it.
     */
    protected void post(byte[] buf, int pos, int len)
    {
        // Translate the audio format to pcm
        short[] raw = MuLawDecoder.decode(buf, iDataStart, iDataLength);

        // Cache the audio data for audio play
        list.add(raw);
        // Playback comes in bursts: the 11th frame triggers writing all 11 in order, which empties
        // the list.
        if (list.size() > FRAME_BUFFER)
        {
            while (list.size() > 0) 
            {
                short[] event = list.get(0);
                list.remove(0);
        
                LogUtil.v("Get Audio Data "+event.length);
                // Play the audio
                mAudioTrack.write(event, 0, event.length);
                event = null;
            }
        }
    }
}
