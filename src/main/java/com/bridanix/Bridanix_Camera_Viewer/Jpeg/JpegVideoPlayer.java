/*
 * Shows a JPEG source as a slow slideshow. A background thread reloads the image from the URI
 * about once a second, scales it to the ImageView's size and posts each bitmap to a Handler for
 * display. setUri stores the URI and starts that thread, and stop resets the status to INIT. The
 * status field is shared by callers and the thread: the first good frame sets PLAYING and tells
 * listeners, while a run of failed loads or any unsupported call sets ERROR through notifyError.
 */
package com.bridanix.Bridanix_Camera_Viewer.Jpeg;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.ImageUtil;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class JpegVideoPlayer implements SixMediaPlayerInterface
{
	/**
	 * Milliseconds the decoding thread sleeps after each attempt, whether it succeeded or failed.
	 */
	private static final int DEFAULT_DELAY = 1000;
	/**
	 * The counter must exceed this, so the 16th failed load in a row ends the thread, about 16
	 * seconds at the one-second delay.
	 */
	private static final int MAX_SUCCESSIVE_ERROR = 15;
	
	private class JpegDecodeThread extends StopableThread
	{
		/**
		 * Reset to zero by every good frame, so only consecutive failures count toward the limit.
		 */
		private int mSuccessiveErrors;
		private String mUri;
		
		public JpegDecodeThread(String uri)
		{
			mUri = uri;
			mSuccessiveErrors = 0;
		}
		
		@Override
		public void run()
		{
			while (threadRunning)
			{
				// With no ImageView nothing is loaded and the loop only sleeps.
				if (mImageView != null)
				{
					final Bitmap image = ImageUtil.ResizeBitmap(mUri, mImageView.getWidth(), mImageView.getHeight(), true);
					if (image != null)
					{
						mSuccessiveErrors = 0;
						mHandler.post(new Runnable() {
							@Override
							public void run()
							{
								// The post runs later on the Handler's thread, so the flag is
								// checked again to drop a frame that arrives after stop.
								if (threadRunning)
								{
									if (mImageView != null)
										mImageView.setImageBitmap(image);
								}
							}
						});
						// PLAYING is set and listeners told only on the first good frame after a
						// start, not once per frame, and not once stop() has run.
						synchronized (JpegVideoPlayer.this)
						{
							if (threadRunning && !isPlaying())
							{
								mStatus = SixMediaPlayerStatus.PLAYING;
								notifyPlayerUpdate();
							}
						}
					}
					else 
					{
						mSuccessiveErrors++;
						if (mSuccessiveErrors>MAX_SUCCESSIVE_ERROR)
						{
							// Reports once, then the break leaves the loop and the thread ends
							// without a new attempt.
							notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Unable to get image");
							break;
						}
					}
				}
				
				// An interrupt only prints a stack trace; the loop then tests the running flag
				// again.
				try {
					Thread.sleep(DEFAULT_DELAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Reached after the flag is cleared or after the error break.
			super.run();
		}
	}
	
	/**
	 * A Handler made with no arguments binds to the Looper of the constructing thread, so frames
	 * are shown on that thread.
	 */
	private Handler mHandler = new Handler();
	private int mDelay = DEFAULT_DELAY;
	private String mUrl;
	private ImageView mImageView;
	private JpegDecodeThread mDecodeThread;
	private SixMediaPlayerStatus mStatus;
    /**
     * A concurrent queue, so listeners can be added or removed while the decoding thread iterates
     * it, without ConcurrentModificationException.
     */
    ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();

	public JpegVideoPlayer(ImageView imageView)
	{
		mImageView = imageView;
		mStatus = SixMediaPlayerStatus.INIT;
	}
	
	public void setDelay(int delay)
	{
		mDelay = delay;
	}
	
	@Override
	public void release() {
		stop();
	}

	@Override
	public void setItem(JSONObject jsonObject, boolean startNow) {
		// Unsupported calls do not throw; they set the status to ERROR and call each listener's
		// onError.
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "setItem() not Supported");
	}

	@Override
	public void setUri(String uri) {
		mUrl = uri;
		start();
	}

	public void start() {
		// Each start makes a new thread, after stopping one still running, so a second setUri()
		// leaves only the new thread polling.
		stop();
		mDecodeThread = new JpegDecodeThread(mUrl);
		mDecodeThread.start();
	}

	@Override
	public void restart() 
	{
		stop();
		start();
	}

	@Override
	public void resume() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "resume() not Supported");
	}

	@Override
	public void pause() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "pause() not Supported");
	}

	@Override
	public synchronized void stop() {
		mStatus = SixMediaPlayerStatus.INIT;
		// A thread that has already ended, e.g. after too many errors, is not running, so its
		// reference stays until start replaces it.
		if (mDecodeThread!=null && mDecodeThread.isRunning())
		{
			mDecodeThread.stopThread();
			mDecodeThread = null;
		}
	}

	@Override
	public void seekTo(int milliseconds) {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "pause() not Supported");
	}

	@Override
	public JSONObject getItem() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "getItem() not Supported");
		return null;
	}

	@Override
	public boolean isPlaying() {
		// True only from the first good frame until stop or an error changes the status.
		return (mStatus==SixMediaPlayerStatus.PLAYING);
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public boolean isPreparing() {
		return false;
	}

	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public void getProgress() {
	}

	@Override
	public int getVolume() {
		return 0;
	}

	@Override
	public void setVolume(int level) {
	}

	@Override
	public boolean isLooping() {
		return false;
	}

	@Override
	public void setLooping(boolean on) {
	}

	public boolean update() {
		return true;
	}

	@Override
	public Queue<SixMediaPlayerListener> getListener() {
		return mListeners;
	}

	@Override
	public void addListener(SixMediaPlayerListener listener) 
	{
		mListeners.add(listener);
	}

	@Override
	public void removeListener(SixMediaPlayerListener listener) 
	{
        mListeners.remove(listener);
	}

	@Override
	public SixMediaPlayerStatus getStatus() {
		return null;
	}

	/**
	 * Runs on the caller's thread; when called from the decoding loop, listeners are called off
	 * the Handler's thread.
	 */
	protected void notifyPlayerUpdate()
	{
        if (mListeners != null)
        {
            Iterator<SixMediaPlayerListener> it = mListeners.iterator();
            while (it.hasNext() == true)
            {
                it.next().onPlayerUpdate();
            }
        }		
	}
	
	protected void notifyComplete()
	{
		// Sets the status first, so a listener that calls isPlaying from onPlayerComplete gets
		// false.
		mStatus = SixMediaPlayerStatus.COMPLETED;
        if (mListeners != null)
        {
            Iterator<SixMediaPlayerListener> it = mListeners.iterator();
            while (it.hasNext() == true)
            {
                it.next().onPlayerComplete();
            }
        }
	}

    protected void notifyError(SixMediaPlayerError what, String error)
    {
		mStatus = SixMediaPlayerStatus.ERROR;
        if (mListeners != null)
        {
            Iterator<SixMediaPlayerListener> it = mListeners.iterator();
            while (it.hasNext() == true)
            {
                it.next().onError(what, error);
            }
        }
    }
}
