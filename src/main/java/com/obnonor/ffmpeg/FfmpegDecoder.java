/*
 * Wraps a native FFmpeg decoder behind a status machine, with one shared instance from
 * getInstance. open() closes any earlier session, waits until the status counts as closed, then
 * opens the URL on a new thread and reports the result to the callback. start or resume then runs
 * a DecodeThread that calls nativeDecodeOneFrame in a loop. Through nativeSetListener the decoder
 * registers itself with the native side, and its listener and buffer methods pass frames on to the
 * registered listeners and to the set buffer. stop and pause end that thread, and the exiting
 * thread settles the final status.
 */
package com.obnonor.ffmpeg;

import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FfmpegDecoder
implements FfmpegDecoderListener, FfmpegDecoderBuffer 
{
	private static FfmpegDecoder sInstance;
	/**
	 * Runs once when the class is initialized, before any native method can be called; a library
	 * that cannot be found throws UnsatisfiedLinkError here.
	 */
	static
	{
		System.loadLibrary("avutil-52");
		System.loadLibrary("avcodec-55");
		System.loadLibrary("avformat-55");
		System.loadLibrary("swresample-0");
		System.loadLibrary("swscale-2");
		System.loadLibrary("ffmpeg");
	}
	public static FfmpegDecoder getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new FfmpegDecoder();
		}
		return sInstance;
	}

	private static final int targetImageHeight = 240;
	private static final int targetImageWidth = 320;
	
	/**
	 * CLOSED and OPENING count as closed for open(); OPENED, DECODING and COMPLETED count as
	 * opened for resume and pause; CLOSING tells the exiting decode thread to close the native
	 * session itself.
	 */
	private enum FfmpegDecoderStatus
	{
		CLOSED,
		OPENING,
		OPENED,
		DECODING,
		COMPLETED,
		CLOSING
	}
	
	/**
	 * Volatile because the opener thread, the decode thread and callers all read and write it.
	 */
	private volatile FfmpegDecoderStatus mStatus;
	private DecodeThread mDecodeThread;
	private String mUrl;
	private boolean valid = true;
	private boolean mPlayAudio = true;
	private boolean isClosed = true;
	/**
	 * Besides receiving results, it marks which open is current: stop clears it, and a failing
	 * open compares it against its own callback.
	 */
	private FfmpegDecoderOpenCallback mOpenCallback;
	private FfmpegDecoderBuffer mBuffer;
	
	private static native boolean nativeOpen(String url);
	private static native String nativeGetCodec();
	private static native double nativeGetDuration();
	private static native double nativeGetAudioTimebase();
	private static native double nativeGetVideoTimebase();
	private static native int nativeGetWidth();
	private static native int nativeGetHeight();
	private static native boolean nativeHaveAudio();
	private static native boolean nativeHaveVideo();
	private static native int nativeGetBitRate();
	private static native int nativeGetSampleRate();
	private static native int nativeGetChannels();
	private native void nativeSetListener(Object decoder);
	private static native boolean nativeDecodeOneFrame();
	private static native boolean nativeClose();
	private static native void nativeCancel();
	private static native boolean nativeSeekTo(int sec);
	private static native void nativeSetImageOutput(int width, int height);
	
	
	// Frames are delivered over a copy of the list, so listeners can come and go meanwhile.
	private CopyOnWriteArrayList<FfmpegDecoderListener> mListeners = new CopyOnWriteArrayList<FfmpegDecoderListener>();
	
	/**
	 * Holds mDecodeLock for its whole run, so a newly started decode thread waits until the
	 * previous one has finished its native calls.
	 */
	private class DecodeThread extends StopableThread
	{
		@Override
		public void run() {
			mDecodeLock.lock();
			nativeSetListener(new WeakReference<FfmpegDecoder>(FfmpegDecoder.this));
			// A stop that came before this thread got here has already closed the session, and
			// the status it left stands.
			synchronized (FfmpegDecoder.this) {
				if (threadRunning)
					mStatus = FfmpegDecoderStatus.DECODING;
			}
        	while (threadRunning)
        	{
        		LogUtil.v("nativeDecodeOneFrame");
        		// A false return ends the loop while threadRunning is still set, and the branch
        		// below treats that as completion.
        		if (!nativeDecodeOneFrame())
        		{
        			LogUtil.v("nativeDecodeOneFrame return false");
        			break;
        		}
        		LogUtil.v("nativeDecodeOneFrame Done");
        	}
        	// Still running means native decoding ended by itself: the status becomes COMPLETED
        	// and the field is cleared so a later resume starts a new thread. Otherwise the thread
        	// was stopped, and either closes the session for stop() or returns to OPENED after a
        	// pause.
        	if (threadRunning)
        	{
        		mStatus = FfmpegDecoderStatus.COMPLETED;
        		mDecodeThread = null;
        	}
        	else
        	{
        		if (isClosing())
        		{
        			closeDecoder();
        		}
        		else if (mStatus == FfmpegDecoderStatus.DECODING)
        		{
        			mStatus = FfmpegDecoderStatus.OPENED;
        		}
        	}
        	// Unregistered before the lock is released, so the next decode thread registers itself
        	// on a clean slate.
        	nativeSetListener(null);
        	mDecodeLock.unlock();
			LogUtil.v("Decode Thread Stopped");
			super.run();
		}
	}
	
	public FfmpegDecoder(boolean playAudio)
	{
		mPlayAudio = playAudio;
		mStatus = FfmpegDecoderStatus.CLOSED;
	}
	public FfmpegDecoder()
	{
		mStatus = FfmpegDecoderStatus.CLOSED;
	}
	
	private Lock mDecodeLock = new ReentrantLock();
	
	/**
	 * From DECODING, the polling loop waits until the decode thread has finished its current frame
	 * and closed the session.
	 */
	public void open(String url, final FfmpegDecoderOpenCallback callback)
	{
		close();
		while(!isClosed())
		{
			LogUtil.e("Waiting for previous decoder to close");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mUrl = url;
		mOpenCallback = callback;
		new Thread(new Runnable()
		{
			public void run() {
				// Set on the opener thread, so just after open() returns the status may still read
				// CLOSED.
				mStatus = FfmpegDecoderStatus.OPENING;
				if (nativeOpen(mUrl))
				{
					LogUtil.e("Open Success");
					mStatus = FfmpegDecoderStatus.OPENED;
					// The callback runs on the opener thread, not on the thread that called
					// open().
					if (mOpenCallback != null)
					{
						mOpenCallback.onFfmpegDecoderOpened(FfmpegDecoder.this);
					}
				}
				else
				{
					LogUtil.e("Open Failed");
					// An open that was cancelled or replaced by a newer one leaves the session and
					// status alone.
					if (mOpenCallback != callback)
						return;
					closeDecoder();
					if (mOpenCallback != null)
					{
						mOpenCallback.onFfmpegDecoderOpenFailed(FfmpegDecoder.this);
					}
				}
			}
		}).start();
	}
	
	public void start()
	{
		resume();
	}
	
	public void resume()
	{
		if (!isOpened())
		{
			LogUtil.e("Resume with decoder closed");
			return;
		}
		// Does nothing if a decode thread already exists.
		startDecode();
	}
	
	public void pause()
	{
		if (!isOpened())
		{
			LogUtil.e("Pause with decoder closed");
			return;
		}
		// The stopped thread turns DECODING back into OPENED when it exits, so a later resume can
		// restart decoding.
		stopDecode();
	}
	
	/**
	 * In DECODING only the status is set here, and the decode thread performs the native close
	 * when it exits. In OPENED a decode thread that has started but not begun is stopped first.
	 * The fall-through to CLOSED just breaks.
	 */
	public synchronized void stop()
	{
		switch (mStatus) {
		case OPENING:
			nativeCancel();
			// The cancelled open is no longer the current one, so it reports nothing.
			mOpenCallback = null;
			break;
		case OPENED:
		case COMPLETED:
			stopDecode();
			closeDecoder();
			break;
		// Moving to CLOSING before stopping makes the exiting thread close the session rather than
		// restore OPENED.
		case DECODING:
			mStatus = FfmpegDecoderStatus.CLOSING;
			stopDecode();
		case CLOSED:
		default:
			break;
		}
	}
	
	public void close()
	{
		stop();
	}
	
	public boolean seekTo(int sec)
	{
		return nativeSeekTo(sec);
	}
	
	public void setFrameSize(int width, int height)
	{
		nativeSetImageOutput(width, height);
	}
    
    public boolean haveVideo()
    {
    	return nativeHaveVideo();
    }
    
    public boolean haveAudio()
    {
    	// Reports no audio while muted, even if the stream has it.
    	if (mPlayAudio)
    	{
    		return nativeHaveAudio();
    	}
    	return false;
    }
	
	public boolean isDecoding()
	{
		return mDecodeThread != null && mDecodeThread.isAlive();
	}
	
	private void resetListeners()
	{
		// Locking the list keeps contains-then-add in addListener atomic against concurrent
		// removals and clears.
		synchronized (mListeners) {
			mListeners.clear();
		}
	}
	
	public void addListener(FfmpegDecoderListener listener)
	{
		synchronized (mListeners) {
			if (!mListeners.contains(listener))
			{
				mListeners.add(listener);
			}
		}
	}
	
	public void removeListener(FfmpegDecoderListener listener)
	{
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	public void setBuffer(FfmpegDecoderBuffer buffer)
	{
		mBuffer = buffer;
	}
	
	public void onDecodeImage(Object image, double timestamp) {
		// Images arriving when no decode thread is alive, for example after a pause, are dropped.
		if (mDecodeThread != null && mDecodeThread.isAlive())
		{
			for (FfmpegDecoderListener listener : mListeners) {
				listener.onDecodeImage(image, timestamp);
			}
		}
	}
	
	public void onDecodePCM(byte[] pcm, int samples) {
		// PCM is dropped while muted.
		if (mPlayAudio)
		{
			for (FfmpegDecoderListener listener : mListeners) {
				listener.onDecodePCM(pcm, samples);
			}
		}
	}

	public Object allocateBitmap(int width, int height) {
		if (mBuffer != null)
		{
			return mBuffer.allocateBitmap(width, height);
		}
		// Without a buffer set, no image object is supplied.
		return null;
	}
	
	public int getSampleRate() {
		return nativeGetSampleRate();
	}
	public int getChannels() {
		return nativeGetChannels();
	}
	public int getBitRate() {
		return nativeGetBitRate();
	}
	public String getCodec() {
		return nativeGetCodec();
	}
	public double getDuration() {
		return nativeGetDuration();
	}
	public double getAudioTimebase() {
		return nativeGetAudioTimebase();
	}
	public double getVideoTimebase()
	{
		return nativeGetVideoTimebase();
	}
	public int getWidth()
	{
		return nativeGetWidth();
	}
	public int getHeight()
	{
		return nativeGetHeight();
	}
	
	private boolean isOpened()
	{
		return mStatus == FfmpegDecoderStatus.OPENED || 
				mStatus == FfmpegDecoderStatus.DECODING ||
				mStatus == FfmpegDecoderStatus.COMPLETED;
	}
	
	private boolean isClosing()
	{
		return mStatus == FfmpegDecoderStatus.CLOSING;
	}
	
	private boolean isClosed()
	{
		// OPENING counts as closed because stop() has already cancelled that open, so open() does
		// not wait for it to finish.
		return mStatus == FfmpegDecoderStatus.CLOSED || 
				mStatus == FfmpegDecoderStatus.OPENING;
	}
	
	private void startDecode()
	{
		if (mDecodeThread == null)
		{
			mDecodeThread = new DecodeThread();
			mDecodeThread.start();
		}
	}
	
	private void stopDecode()
	{
		// Clears the field at once; the stopped thread finishes its current frame and exits on its
		// own.
		if (mDecodeThread != null)
		{
			mDecodeThread.stopThread();
			mDecodeThread = null;
		}
	}
	
	private void closeDecoder()
	{
		nativeClose();
		mStatus = FfmpegDecoderStatus.CLOSED;
	}

	public void mute(boolean mute) {
		mPlayAudio = !mute;
	}
	
	/**
	 * Unmutes audio, drops all listeners and then stops any session.
	 */
	public void reset()
	{
		mPlayAudio = true;
		resetListeners();
		stop();
	}
}
