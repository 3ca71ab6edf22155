/*
 * Plays a stream through an FfmpegDecoder, showing decoded frames in an ImageView and writing
 * decoded PCM to an AudioTrack. play() opens the decoder on a background thread, sets up audio and
 * video, and starts decoding. The decoder then calls onDecodeImage and onDecodePCM, which fill a
 * frame queue and a circular PCM buffer. A Timer drains PCM into the AudioTrack and advances
 * mProgress from the bytes written, while a Handler chain shows each queued frame once mProgress
 * reaches its timestamp. Bitmaps move from bitmapBuffer to the decoder through allocateBitmap,
 * then into frameBuffer, and go back to bitmapBuffer after display.
 */
package com.bridanix.Bridanix_Camera_Viewer.PushVideo;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.obnonor.ffmpeg.CircularByteBuffer;
import com.obnonor.ffmpeg.FfmpegDecoder;
import com.obnonor.ffmpeg.FfmpegDecoderBuffer;
import com.obnonor.ffmpeg.FfmpegDecoderListener;
import com.obnonor.ffmpeg.FfmpegDecoderOpenCallback;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.LogUtil;

import java.util.Iterator;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class ffmpegImageViewPlayer implements SixMediaPlayerInterface, FfmpegDecoderListener, FfmpegDecoderBuffer {

	private ImageView mImageView;

	private Handler mHandler;

	private FfmpegDecoder mDecoder;

	private JSONObject mItem;

	/**
	 * Last frame put on screen; setView reapplies it so a newly attached view shows the current
	 * picture at once.
	 */
	private Bitmap mLastBitmap;
	/**
	 * False until the frame queue first holds MAX_BITMAP_COUNT / 2 = 5 frames. scheduleNextFrame
	 * clears it again when the queue runs dry mid-stream, so playback restarts at 5 buffered
	 * frames.
	 */
	private boolean mVideoReady = false;
	private boolean mPlayAudio = true;
	/**
	 * The decoder is asked for 640x360 frames, and pool bitmaps are created at the same size.
	 */
	private static final int targetImageHeight = 360;
	private static final int targetImageWidth = 640;

	/* Audio */
	private double mPcmBytesOut;

	private int mSampleRate;
	private int mChannels;
	private int mPcmUnitSizeInBytes;
	/**
	 * Playback clock in seconds: derived from PCM bytes written when there is audio, otherwise
	 * from the timestamp of the last shown frame.
	 */
	private double mProgress;

	private AudioTrack mAudioTrack;
	int mSurfaceWidth = -1;
	int mSurfaceHeight = -1;
	boolean released = false;
	/**
	 * Target for queued frames plus pooled bitmaps. Bitmaps held by the decoder or on screen are
	 * not counted.
	 */
	int MAX_BITMAP_COUNT = 10;
	int currentBitmap = 0;

	/**
	 * 1 MiB buffer between the decoder's PCM writes and the audio timer's reads.
	 */
	private CircularByteBuffer pcmBuffer = new CircularByteBuffer(1024 * 1024);

	/**
	 * Handler() binds to the constructing thread's Looper, so frames are shown on that thread,
	 * which must have a Looper.
	 */
	public ffmpegImageViewPlayer(boolean playAudio)
	{
		mHandler = new Handler();
		mPlayAudio = playAudio;
	}

	public ffmpegImageViewPlayer()
	{
		mHandler = new Handler();
	}
	private Queue<Bitmap> bitmapBuffer = new ConcurrentLinkedQueue<Bitmap>();
	private Queue<Frame> frameBuffer = new ConcurrentLinkedQueue<ffmpegImageViewPlayer.Frame>();

	public void setView(ImageView imageView)
	{
		LogUtil.v("Set View");
		mImageView = imageView;
		if (mImageView != null && mLastBitmap != null) {

			mImageView.setImageBitmap(mLastBitmap);
		}
	}

	ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();

	private SixMediaPlayerStatus mStatus = SixMediaPlayerStatus.INIT;

	/**
	 * Opens the stream off the caller's thread. Playback itself starts later, from onDecodeImage
	 * or from the open callback.
	 */
	private class PlayAsync extends Thread {
		private String tUri;

		public PlayAsync(String tUri)
		{
			super();
			this.tUri = tUri;
		}

		@Override
		public void run() {
			mStatus = SixMediaPlayerStatus.PREPARING;
			notifyPlayerUpdate();
			initDecoder();
			mDecoder.open(tUri, new FfmpegDecoderOpenCallback() {

				@Override
				public void onFfmpegDecoderOpenFailed(FfmpegDecoder player) {
					notifyMediaPlayerError("Unable to Open Decoder");
				}

				@Override
				public void onFfmpegDecoderOpened(FfmpegDecoder player) {
					// mDecoder is null if stop, release or an error tore the decoder down while
					// the open was in progress.
					if (mDecoder != null) {

						if (mDecoder.haveAudio()) {
							if (!initAudio()) {
								notifyMediaPlayerError("Unable to Initiate Audio");
								return;
							}
						}
						if (mDecoder.haveVideo()) {
							if (!initVideo()) {
								notifyMediaPlayerError("Unable to Initiate Video");
								return;
							}
						}
						// A stream with neither audio nor video is reported as an error. Otherwise the
						// decoder starts here, once the open has finished and audio and video are set
						// up. Without video no frame starts playback, so the audio starts here too.
						if (mDecoder.haveVideo() || mDecoder.haveAudio()) {
							startDecoder();
							if (!mDecoder.haveVideo()) {
								if (startAudio()) {
									mStatus = SixMediaPlayerStatus.PLAYING;
									notifyPlayerUpdate();
								} else {
									notifyMediaPlayerError("Unable to Start Audio");
								}
							}
						} else {
							notifyMediaPlayerError("Audio/Video not Found");
						}
					}
				}
			});

			// Thread.run with no Runnable does nothing.
			super.run();
		}

	}

	public void play() {
		try {
			// A missing "uri" key only logs the JSONException, and nothing starts.
			String uri = mItem.getString("uri");
			new PlayAsync(uri).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		// The audio timer and track are stopped first and the handler chain second, so the decoder
		// is closed only after nothing reads its output. LOADED makes resume() reopen the stream
		// through play().
		stopAudio();
		stopVideo();
		stopDecoder();

		mStatus = SixMediaPlayerStatus.LOADED;
		notifyPlayerUpdate();
	}

	@Override
	public void pause() {
		if (isPlaying()) {
			pauseAudio();
			pauseVideo();
			pauseDecoder();

			mStatus = SixMediaPlayerStatus.PAUSED;
			notifyPlayerUpdate();
		} else {
			LogUtil.e("Error!! Pause when Player not Playing");
		}
	}

	@Override
	public void resume() {

		if (isPaused()) {

			resumeDecoder();
			if (resumeAudio() && resumeVideo()) {
				mStatus = SixMediaPlayerStatus.PLAYING;
				notifyPlayerUpdate();
			} else {
				notifyMediaPlayerError("Unable to Resume Audio/Video");
			}
		} else if (isStopped() || isCompleted()) {
			play();
		} else {
			LogUtil.e("Error!! Resume when Player not Stopped, Paused, or Completed");
		}
	}

	@Override
	public void seekTo(final int tTarget) {
		// Seeking is only possible while playing. The handler chain is stopped and both frame
		// queue and pool are emptied on the caller's thread; the blocking seek then runs on its
		// own thread.
		if (isPlaying()) {

			pauseVideo();
			flushBuffer();
			new Thread() {

				@Override
				public void run() {

					if (mDecoder.seekTo(tTarget)) {
						// PCM decoded before the seek is dropped as well.
						pcmBuffer.flush();
						mProgress = tTarget;
						// tTarget is in seconds, like mProgress. For example, 10 s at 44100 Hz
						// stereo 16-bit gives 10 * 44100 * 2 * 2 = 1,764,000 bytes, so the audio
						// clock continues from the new position.
						mPcmBytesOut = mProgress * mSampleRate * mChannels * mPcmUnitSizeInBytes;

						// With the frame queue empty, the pool is refilled to the full 10 bitmaps.
						initBuffer();
						resumeVideo();
					} else {
						LogUtil.e("Unable to Seek");
						// Frames keep coming from where playback was.
						resumeVideo();
					}

					super.run();
				}

			}.start();
		} else {
			LogUtil.e("Error!! Seek when Player not Playing");
		}
	}

	@Override
	public void setUri(String tUri) {
		stop();
		try {
			// A bare URI is wrapped in an item whose name and uri are both that string, the same
			// shape setItem expects.
			JSONObject item = new JSONObject();
			item.put("name", tUri);
			item.put("uri", tUri);

			mItem = item;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		play();
	}

	public void setItem(JSONObject tItem) {
		stop();
		mItem = tItem;
		play();
	}

	@Override
	public boolean isPreparing() {
		return mStatus == SixMediaPlayerStatus.PREPARING;
	}

	@Override
	public boolean isPlaying() {
		return mStatus == SixMediaPlayerStatus.PLAYING;
	}

	@Override
	public boolean isPaused() {
		return mStatus == SixMediaPlayerStatus.PAUSED;
	}

	/**
	 * Stopped is INIT (new or released) or LOADED (after stop()).
	 */
	public boolean isStopped() {
		return mStatus == SixMediaPlayerStatus.INIT || mStatus == SixMediaPlayerStatus.LOADED;
	}

	@Override
	public boolean isCompleted() {
		return mStatus == SixMediaPlayerStatus.COMPLETED;
	}

	public String getCodec() {
		return mDecoder.getCodec();
	}

	public int getBitRate() {
		return mDecoder.getBitRate();
	}

	public int getSampleRate() {
		return mDecoder.getSampleRate();
	}

	public int getChannels() {
		return mDecoder.getChannels();
	}

	@Override
	public void release() {
		stopAudio();
		stopVideo();
		stopDecoder();
		released = true;
		mStatus = SixMediaPlayerStatus.INIT;
	}

	@Override
	public void restart() {
		stop();
		play();
	}

	@Override
	public JSONObject getItem() {
		return mItem;
	}

	@Override
	public int getVolume() {
		return 0;
	}

	@Override
	public void setVolume(int tVolume) {

	}

	@Override
	public boolean isLooping() {
		return false;
	}

	@Override
	public void setLooping(boolean looping) {

	}

	@Override
	public void getProgress() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Once stop, release or an error has let the decoder go there is nothing to report.
				FfmpegDecoder decoder = mDecoder;
				if (decoder == null)
					return;
				int dur = (int) Math.round(decoder.getDuration());
				int pos = (int) Math.round(mProgress);

				notifyProgress(pos, pos, dur);
			}

		}).start();

	}

	/**
	 * FfmpegDecoderListener Implementation
	 */
	@Override
	public void onDecodeImage(Object image, double timestamp) {
		LogUtil.e("onDecodeImage " + timestamp);

		// Frames arriving after decoding has ended or the decoder was dropped are discarded.
		if (!isDecoding()) {
			LogUtil.e("!isDecoding");
			return;
		}

		Frame frame = new Frame();
		frame.bitmap = (Bitmap) image;
		frame.timestamp = timestamp;

		frameBuffer.add(frame);
		LogUtil.v("onDecodeImage " + frameBuffer.size());

		if (!mVideoReady) {
			LogUtil.v("!mVideoReady " + frameBuffer.size());
			// The queue grows by one per call while the display chain is idle, so the equality
			// check is hit exactly once per buffering round.
			if (frameBuffer.size() == MAX_BITMAP_COUNT / 2) {
				LogUtil.v("frameBuffer.size()==(MAX_BITMAP_COUNT/2)");

				mVideoReady = true;
				mStatus = SixMediaPlayerStatus.PREPARED;
				notifyPlayerUpdate();
				if (startAudio() && startVideo()) {
					mStatus = SixMediaPlayerStatus.PLAYING;
					notifyPlayerUpdate();
				} else {
					notifyMediaPlayerError("Unable to Start Audio/Video");
				}

			}
		}

	}

	@Override
	public void onDecodePCM(byte[] pcm, int size) {

		if (isDecoding() && pcmBuffer != null) {
			// Only the first size bytes of pcm are valid.
			pcmBuffer.write(pcm, 0, size);

		}

	}

	/**
	 * Initiate Audio
	 */
	private boolean initAudio() {
		boolean isOK = false;
		// Resets the byte counter and clock so a new open starts from zero.
		mPcmBytesOut = 0;
		mProgress = 0;
		mSampleRate = mDecoder.getSampleRate();
		mChannels = mDecoder.getChannels();
		mPcmUnitSizeInBytes = 2; // Hardcode

		mChannelFormat = -1;
		// Only mono and stereo can be played. Any other channel count fails initAudio, and the
		// open callback reports an error.
		if (mChannels == 1) {
			mChannelFormat = AudioFormat.CHANNEL_OUT_MONO;
		} else if (mChannels == 2) {
			mChannelFormat = AudioFormat.CHANNEL_OUT_STEREO;
		} else {
			LogUtil.e("Not MONO or STERIO");
			return isOK;
		}

		mDataFormat = -1;
		if (mPcmUnitSizeInBytes == 2) {
			mDataFormat = AudioFormat.ENCODING_PCM_16BIT;
			// The minimum buffer size serves both as the AudioTrack buffer and as the chunk each
			// AudioUpdate tick moves.
			mAudioBufferMinLength = AudioTrack.getMinBufferSize(mSampleRate, mChannelFormat, mDataFormat);
		} else {
			LogUtil.e("Not 16-bit PCM");
			return isOK;
		}

		isOK = true;
		return isOK;
	}

	/**
	 * Start Audio
	 */
	private boolean startAudio() {
		if (mDecoder.haveAudio()) {
			// The track is created once and reused after a pause. stopAudio releases it and sets
			// it to null.
			if (mAudioTrack == null) {
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelFormat, mDataFormat, mAudioBufferMinLength, AudioTrack.MODE_STREAM);
			}
			return resumeAudio();
		}
		return true;
	}

	private boolean resumeAudio() {
		if (!mDecoder.haveAudio()) {
			return true;
		}
		if (mAudioTrack != null) {
			// Milliseconds one chunk lasts, minus 1, so the timer feeds the track slightly faster
			// than it plays. For example, a 14112-byte minimum at 176400 bytes/s is 80 ms, giving
			// a 79 ms period.
			mAudioUpdatePeriod = (int) Math.floor(1000.0 * mAudioBufferMinLength / (mSampleRate * mChannels * mPcmUnitSizeInBytes)) - 1;

			// Cancelling any earlier timer keeps a single AudioUpdate task feeding the track.
			if (mAudioUpdate != null) {
				mAudioUpdate.cancel();
			}
			mAudioUpdate = new Timer();
			mAudioUpdate.schedule(new AudioUpdate(), 0, mAudioUpdatePeriod);
			mAudioTrack.play();
			return true;
		} else {
			LogUtil.e("Null AudioTrack");
		}

		return false;
	}
	private Timer mAudioUpdate;

	private int mAudioBufferMinLength;

	private int mChannelFormat;

	private int mDataFormat;

	private int mAudioUpdatePeriod;

	private void pauseAudio() {
		if (mAudioUpdate != null) {
			mAudioUpdate.cancel();
			// Set to null so resumeAudio builds a fresh Timer; a cancelled Timer cannot be
			// rescheduled.
			mAudioUpdate = null;
		}

		if (mAudioTrack != null) {
			mAudioTrack.pause();
		}
	}

	private class AudioUpdate extends TimerTask {
		@Override
		public void run() {
			// Write data
			byte[] data1 = new byte[mAudioBufferMinLength];

			int reads = pcmBuffer.read(data1, 0, mAudioBufferMinLength);

			if (reads > 0) {
				mPcmBytesOut += reads;
				// Bytes written divided by bytes per second; 1,764,000 bytes at 176400 bytes/s
				// gives 10.0 s.
				mProgress = mPcmBytesOut / (mSampleRate * mChannels * mPcmUnitSizeInBytes);
				if (mAudioTrack != null) {
					mAudioTrack.write(data1, 0, reads);
				}
			} else {
				// An empty read while still decoding is an underrun and is only waited out. Once
				// decoding has ended, an empty buffer completes the audio path.
				if (!isDecoding()) {
					stopAudio();

					mStatus = SixMediaPlayerStatus.COMPLETED;
					notifyPlayerComplete();
				}
			}
		}
	}

	private void stopAudio() {
		pauseAudio();
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	private boolean initVideo() {

		// Empties both queues and fills the pool with MAX_BITMAP_COUNT bitmaps before the first
		// allocateBitmap.
		initBuffer(); // Init Video Frame Buffer
		mVideoReady = false;
		mDecoder.setFrameSize(targetImageWidth, targetImageHeight);

		return true;
	}

	private boolean startVideo() {
		if (!mDecoder.haveVideo()) {
			return true;
		}

		return resumeVideo();
	}

	private boolean resumeVideo() {
		if (mDecoder.haveVideo()) {
			scheduleNextFrame();

		}
		return true;
	}

	private void pauseVideo() {
		if (mHandler != null) {
			// Removes every pending message of mHandler, which cancels the next scheduled frame
			// and breaks the display chain.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	private void stopVideo() {
		pauseVideo();
		flushBuffer();

	}

	private void scheduleNextFrame() {
		// The head frame is only peeked here. The posted runnable removes it when it is due.
		final Frame frame = frameBuffer.peek();

		if (frame != null) {

			// Seconds until the frame is due; timestamp 5.04 at clock 5.00 gives 40 ms. Late
			// frames get delay 0 and are shown at once.
			double delay = frame.timestamp - mProgress;

			if (delay < 0) {
				delay = 0;
			}

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					// Polls the frame that was peeked when this was scheduled. Only this handler
					// chain removes frames, so it is the same one unless a flush emptied the queue
					// in between; then there is nothing to show.
					Frame frame = frameBuffer.poll();
					if (frame == null)
						return;

					mLastBitmap = frame.bitmap;
					if (mImageView != null) {

						mImageView.setImageBitmap(frame.bitmap);
					}

					// Without audio the clock follows the frames, so each delay becomes the gap
					// between consecutive timestamps.
					if (!mDecoder.haveAudio()) {
						mProgress = frame.timestamp;
					}

					// Give the bitmap back to the decoder's pool
					bitmapBuffer.add(frame.bitmap);
					LogUtil.v("Return Bitmap Buffer " + bitmapBuffer.size());

					scheduleNextFrame();
				}
			}, (long) (1000 * delay));

		} else {
			// An empty queue with decoding still running means buffering: onDecodeImage restarts
			// the chain at 5 frames. An empty queue with decoding ended means video is finished,
			// and completion is reported here only when there is no audio, since AudioUpdate
			// reports it otherwise.
			if (isDecoding()) {
				// Wait until frames are buffered again
				mVideoReady = false;
			} else {
				// Done..
				stopVideo();

				// Notify
				if (!mDecoder.haveAudio()) {
					mStatus = SixMediaPlayerStatus.COMPLETED;
					notifyPlayerComplete();
				}
			}

		}
	}

	/**
	 * Decoder
	 */
	private void initDecoder() {
		// The player is both the decoder's listener and its bitmap source.
		mDecoder = new FfmpegDecoder(mPlayAudio);
		mDecoder.addListener(this);
		mDecoder.setBuffer(this);
	}

	private void startDecoder() {
		if (mDecoder != null) {
			mDecoder.start();
		}
	}

	private void resumeDecoder() {
		if (mDecoder != null) {
			Log.d("", "shy- ffmpeg- resume !!!");
			mDecoder.resume();
		}
	}

	private void pauseDecoder() {
		if (mDecoder != null) {
			Log.d("", "shy- ffmpeg- pause !!!");
			mDecoder.pause();
		}
	}

	private void stopDecoder() {
		if (mDecoder != null) {
			// Detaching before close keeps late callbacks off this player. Setting mDecoder to
			// null makes isDecoding false.
			mDecoder.removeListener(this);
			mDecoder.setBuffer(null);
			mDecoder.close();
			mDecoder = null;
		}
	}

	private void initBitmapBuffer(int size) {

		// Tops the pool up to size RGB_565 bitmaps, and does nothing if the pool already holds
		// that many.
		while (bitmapBuffer.size() < size) {
			Bitmap tempImage = Bitmap.createBitmap(targetImageWidth, targetImageHeight, Bitmap.Config.RGB_565);
			bitmapBuffer.add(tempImage);
		}
	}

	private void flushBitmapBuffer() {
		bitmapBuffer.clear();
	}

	private void flushFrameBuffer() {
		frameBuffer.clear();
	}

	private void initBuffer() {
		flushBuffer();
		reloadBuffer();
	}

	private void reloadBuffer() {
		// For example, with 3 frames queued the pool is topped up to 7 bitmaps.
		initBitmapBuffer(MAX_BITMAP_COUNT - frameBuffer.size());
	}

	private void flushBuffer() {
		flushFrameBuffer();
		flushBitmapBuffer();
		System.gc();
	}

	/**
	 * Notify Error
	 */
	private void notifyMediaPlayerError(String msg) {
		// Everything is torn down before ERROR is set, so no timer or frame callback keeps running
		// after the error is reported.
		stopAudio();
		stopVideo();
		stopDecoder();

		mStatus = SixMediaPlayerStatus.ERROR;
		notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, msg);
	}

	private boolean isDecoding() {
		if (mDecoder != null && mDecoder.isDecoding()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * FfmpegDecoderBuffer Implementation
	 */
	@Override
	public Object allocateBitmap(int width, int height) {

		// Blocks the decoder's calling thread, retrying every 500 ms until a bitmap is free.
		// Decoding therefore stalls while MAX_BITMAP_COUNT frames wait in the queue, and resumes
		// as the display chain returns bitmaps.
		while (true) {
			LogUtil.v("AllocateBitmap");
			Bitmap peek = bitmapBuffer.poll();

			if (peek != null) {

				return peek;
			} else {
				if (frameBuffer.size() < MAX_BITMAP_COUNT) {
					reloadBuffer();
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Media Player Interface implementation
	 */

	@Override
	public void setItem(JSONObject item, boolean autoplay) {

	}

	@Override
	public SixMediaPlayerStatus getStatus() {
		return null;
	}

	@Override
	public Queue<SixMediaPlayerListener> getListener() {
		return mListeners;
	}

	@Override
	public void addListener(SixMediaPlayerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(SixMediaPlayerListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Notify
	 */
	private void notifyPlayerUpdate() {
		// ConcurrentLinkedQueue iterators are weakly consistent, so listeners added or removed
		// during a notification do not cause a ConcurrentModificationException.
		for (Iterator<SixMediaPlayerListener> iter = mListeners.iterator(); iter.hasNext();) {
			iter.next().onPlayerUpdate();
		}
	}

	private void notifyPlayerComplete() {
		for (Iterator<SixMediaPlayerListener> iter = mListeners.iterator(); iter.hasNext();) {
			iter.next().onPlayerComplete();
		}
	}

	private void notifyProgress(int mediaProgress, int mediaBufferProgress, int mediaDuration) {
		for (Iterator<SixMediaPlayerListener> iter = mListeners.iterator(); iter.hasNext();) {
			iter.next().onProgress(mediaProgress, mediaBufferProgress, mediaDuration);
		}
	}

	private void notifyError(SixMediaPlayerError error, String message) {
		for (Iterator<SixMediaPlayerListener> iter = mListeners.iterator(); iter.hasNext();) {
			iter.next().onError(error, message);
		}
	}

	/**
	 * A decoded bitmap with its presentation time in seconds, compared against mProgress.
	 */
	private class Frame {
		public Bitmap bitmap;
		public double timestamp;
	}
}
