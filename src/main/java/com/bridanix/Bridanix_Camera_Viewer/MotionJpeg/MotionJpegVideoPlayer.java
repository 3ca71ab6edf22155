/*
 * Plays a Motion JPEG stream into an ImageView. setUri() stores the URL and start() launches a
 * fresh decode thread. That thread opens the stream, pulls JPEG sequences through
 * MJStreamController, decodes each one to a Bitmap and posts it to the view through a Handler. The
 * first frame from the current thread switches the status to PLAYING and notifies listeners.
 * Stream failures set ERROR and notify listeners, and operations the player lacks report
 * ERROR_UNSUPPORT_OPERATION the same way.
 */
package com.bridanix.Bridanix_Camera_Viewer.MotionJpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.UrlUtil;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class MotionJpegVideoPlayer implements SixMediaPlayerInterface {

	private MotionJpegDecodeThread mDecodeThread;
	/**
	 * Consecutive DecoderExceptions tolerated: with the count checked as greater than 15, the 16th
	 * failure in a row ends the thread.
	 */
	private static final int MAX_SUCCESSIVE_ERROR = 15;

	/**
	 * One instance per start(); the loop runs while the inherited threadRunning flag stays set and
	 * a controller exists.
	 */
	private class MotionJpegDecodeThread extends StopableThread {
		private String mUri;
		private MJStreamController mController;
		/**
		 * Reset to 0 on every decoded frame, so only an unbroken run of failures can end playback.
		 */
		private int mSuccessiveErrors;

		public MotionJpegDecodeThread(String uri) {
			mUri = uri;
			mSuccessiveErrors = 0;
		}

		@Override
		public void run() {
			Bitmap image = null;
			Log.e("Test", "mUri = " + mUri);
			// If the stream cannot be opened, mController stays null and the loop below never
			// runs. The error is reported then, unless the player was stopped meanwhile.
			InputStream in = UrlUtil.getInputStream(mUri);

			if (in != null) {
				mController = new MJStreamController(in,MJ_BOUNDARY_PREFIX);
			} else if (threadRunning) {
				notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Unable to open stream");
			}

			while (threadRunning && mController != null) {
				try {
					byte[] buffer = null;

					buffer = mController.getMJSequence();

					// Sequences of 10000 bytes or fewer are skipped unseen, and so are bytes that
					// decode to null; neither changes the error count.
					if (buffer != null && buffer.length > 10000) {
						image = BitmapFactory.decodeByteArray(buffer, 0,
							buffer.length);
						if (image != null) {
							mSuccessiveErrors = 0;
							PostImage(image);
						}
					}
				} catch (DecoderException e) {
					e.printStackTrace();

					++mSuccessiveErrors;

					// give up only after too many errors in a row
					if (mSuccessiveErrors > MAX_SUCCESSIVE_ERROR) {
						notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER,
								"Unable to get image");
						break;
					}
				}
			}
			// A stream opened after stopThread() ran (or left after the errors) is closed here.
			if (mController != null) mController.closeMJStream();

			super.run();
		}

		@Override
		public void stopThread() {
			// Closes the stream from the stopping thread, so the loop does not keep reading it
			// after the flag is cleared.
			if (mController != null) mController.closeMJStream();
			super.stopThread();
		}
	}

	/**
	 * Boundary prefix handed to each MJStreamController to split the multipart stream.
	 */
	protected String MJ_BOUNDARY_PREFIX = "--";

	public static Bitmap image2;

	private String mUrl;
	private ImageView mImageView;
	private SixMediaPlayerStatus mStatus;

	/**
	 * Created with the player, so it is bound to the constructing thread's Looper, and frames are
	 * set on the view from that thread; that thread needs a Looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Concurrent queue so listeners can be added or removed while the decode thread is iterating
	 * it in a notify call.
	 */
	ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();

	public MotionJpegVideoPlayer(ImageView imageView) {
		mImageView = imageView;
		mStatus = SixMediaPlayerStatus.INIT;
	}

	public void release() {
		stop();
	}

	public void setItem(JSONObject obj, boolean isLocal) {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION,
				"setItem() not Supported");
	}

	/**
	 * Setting a URL starts playback at once; a second call switches streams.
	 */
	public void setUri(String url) {
		mUrl = url;
		start();
	}

	/**
	 * Every call creates a new decode thread, after stopping one that is still running, so a
	 * second setUri() switches streams.
	 */
	public void start() {
		stop();
		mDecodeThread = new MotionJpegDecodeThread(mUrl);
		mDecodeThread.start();
	}

	public void restart() {
		stop();
		start();
	}

	public void resume() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION,
				"resume() not Supported");
	}

	public void pause() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION,
				"pause() not Supported");
	}

	/**
	 * Synchronized with the block in PostImage, so a status reset and thread swap cannot
	 * interleave with the first-frame check. A thread that has already ended is not cleared here;
	 * the next start() replaces it.
	 */
	public synchronized void stop() {
		mStatus = SixMediaPlayerStatus.INIT;
		if (mDecodeThread != null && mDecodeThread.isRunning()) {
			mDecodeThread.stopThread();
			mDecodeThread = null;
		}

	}

	public void seekTo(int progress) {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION,
				"pause() not Supported");

	}

	public JSONObject getItem() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION,
				"getItem() not Supported");
		return null;
	}

	/**
	 * PLAYING is set only by PostImage; stop() resets to INIT and notifyError() sets ERROR.
	 */
	public boolean isPlaying() {
		return mStatus == SixMediaPlayerStatus.PLAYING;
	}

	public boolean isPaused() {
		return false;
	}

	public boolean isPreparing() {
		return false;
	}

	public boolean isCompleted() {
		return false;

	}

	public void getProgress() {

	}

	public int getVolume() {
		return 0;

	}

	public void setVolume(int Volume) {

	}

	public boolean isLooping() {
		return false;

	}

	public void setLooping(boolean isLooping) {

	}

	public Queue<SixMediaPlayerListener> getListener() {
		return mListeners;

	}

	public void addListener(SixMediaPlayerListener callback) {
		mListeners.add(callback);

	}

	public void removeListener(SixMediaPlayerListener callback) {
		mListeners.remove(callback);
	}

	/**
	 * Listeners run on the calling thread; for frame updates and stream errors that is the decode
	 * thread, not the UI thread.
	 */
	protected void notifyPlayerUpdate() {
		if (mListeners != null) {
			Iterator<SixMediaPlayerListener> lst = mListeners.iterator();
			while (lst.hasNext()) {
				SixMediaPlayerListener listener = lst.next();
				listener.onPlayerUpdate();
			}
		}
	}

	protected void notifyComplete() {
		mStatus = SixMediaPlayerStatus.COMPLETED;
		if (mListeners != null) {
			Iterator<SixMediaPlayerListener> lst = mListeners.iterator();
			while (lst.hasNext()) {
				SixMediaPlayerListener listener = lst.next();
				listener.onPlayerComplete();
			}
		}
	}

	/**
	 * ERROR is not final: the next frame from the current thread finds isPlaying() false and sets
	 * PLAYING again with another update.
	 */
	protected void notifyError(SixMediaPlayerError err, String msg) {
		mStatus = SixMediaPlayerStatus.ERROR;
		if (mListeners != null) {
			Iterator<SixMediaPlayerListener> lst = mListeners.iterator();
			while (lst.hasNext()) {
				SixMediaPlayerListener listener = lst.next();
				listener.onError(err, msg);
			}
		}
	}

	public SixMediaPlayerStatus getStatus() {
		return null;
	}

	/**
	 * Runs on the decode thread; only the view update is deferred to the Handler's thread.
	 */
	private void PostImage(final Bitmap image) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mImageView != null) {
					mImageView.setImageBitmap(image);
				}
			}
		});

		// Not after stop(): a frame decoded while the player stopped leaves the status INIT.
		synchronized (this) {
			// The thread check keeps a stopped thread that is still finishing its last frame from
			// marking the player as playing.
			if (!isPlaying() && Thread.currentThread() == mDecodeThread){
				mStatus =SixMediaPlayerStatus.PLAYING ;
				notifyPlayerUpdate();
			}
		}
	}

}
