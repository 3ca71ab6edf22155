/*
 * Plays the media URI held in the current item by driving the shared FfmpegDecoder. Decoded video
 * frames go into a queue and decoded PCM goes into a circular byte buffer. play opens the decoder
 * on a worker thread, sets up the audio format and the video frame size, and starts decoding. Once
 * five frames are queued, onDecodeImage starts the AudioTrack feeder and the frame scheduler and
 * reports PLAYING. A Timer task writes PCM to the AudioTrack and derives mProgress from the bytes
 * written, and each video frame is shown on the Handler when its timestamp reaches mProgress.
 * Every status change is stored in mStatus and passed to all registered listeners.
 */
package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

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

public abstract class FfmpegBasePlayer implements SixMediaPlayerInterface, FfmpegDecoderListener, FfmpegDecoderBuffer
{
	
	/**
	 * Stays false until enough frames are buffered to start playback. scheduleNextFrame also sets
	 * it false when the queue runs dry while decoding, so onDecodeImage restarts audio and video
	 * once five frames are queued again.
	 */
	private boolean mVideoReady = false;
	private boolean mPlayAudio = true;
	/**
	 * Set by a successful seek. While true, a frame one second or more away from mProgress is
	 * dropped rather than shown at once. The first frame within one second ahead clears it.
	 */
	private boolean mAfterSeek = false;

	boolean released=false;
	protected final static int targetImageWidth=320;
	protected final static int targetImageHeight=240;
	/**
	 * Caps the frame queue, since allocateBitmap waits while this many frames are queued. Half of
	 * it (5) is the number of frames buffered before playback starts.
	 */
	int MAX_BITMAP_COUNT=10;
	int currentBitmap=0;

	/**
	 * Holds 1 MiB of PCM, written by onDecodePCM and read by the AudioUpdate timer task.
	 */
	private CircularByteBuffer pcmBuffer = new CircularByteBuffer(1024*1024);
	
	
	/**
	 * Read by every isXxx check and changed by the control calls, the timer task and the decoder
	 * callbacks, often from different threads.
	 */
	private SixMediaPlayerStatus mStatus = SixMediaPlayerStatus.INIT;
	
	// to notify parent.
	ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
	private JSONObject mItem;
/*****************/
/*Video Variable*/
/*****************/	
	private Handler mHandler = new Handler();

public FfmpegBasePlayer()
{
}
public FfmpegBasePlayer(boolean playAudio)
{
	mPlayAudio=playAudio;
}
/**
 * Reads "uri" from the current item and opens it on a new thread, so the call returns at once. If
 * the key is missing, the JSONException is printed and nothing starts.
 */
public void play() {
		try {
			String uri = mItem.getString("uri");
			
			/****************************************************************
			 * Setup Player for Playing From URI
			 ****************************************************************/		
			PlayAsync play = new PlayAsync(uri);
			play.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
}
private class PlayAsync extends Thread
{
	private String tUri;
	public PlayAsync(String url)
	{
		tUri=url;
	}
	@Override
	public void run()
	{
		// PREPARING is reported before the open, so listeners see it even if the open fails.
		mStatus = SixMediaPlayerStatus.PREPARING;
		notifyPlayerUpdate();
		initDecoder();
		mDecoder.open(tUri,new FfmpegDecoderOpenCallback(){
			@Override
			public void onFfmpegDecoderOpened(FfmpegDecoder decoder) {
				// Init Media and Decoder
				if (mDecoder != null) {					
					/************************************************************
					 * Initiate Audio Track & Start Decoder
					 ************************************************************/
					if (mDecoder.haveAudio()) {
						// initAudio only works out the format and buffer size; the AudioTrack
						// itself is created later in startAudio.
						if (!initAudio()) {
							notifyMediaPlayerError("Unable to Initiate Audio");
							return;
						} 
					}
					
					
					/************************************************************
					 * Initiate View & Start Decoder
					 ************************************************************/
					if (mDecoder.haveVideo()) {
						// initVideo can block this thread until the subclass reports its view
						// ready.
						if (!initVideo()) {
							notifyMediaPlayerError("Unable to Initiate Video");
							return;
						}
					}
					
					/************************************************************
					 * Check if Media not Found - Otherwise Start Decoder
					 ************************************************************/
					if (mDecoder.haveVideo()==false && mDecoder.haveAudio()==false) {
						notifyMediaPlayerError("Audio/Video not Found");
						return;
					}
					
					
					// Decoding begins here, but playback waits for onDecodeImage to queue five
					// frames.
					startDecoder();
				}
			}
			@Override
			public void onFfmpegDecoderOpenFailed(FfmpegDecoder decoder) {
				notifyMediaPlayerError("Unable to Open Decoder");
			}
		});
	
		
		super.run();
	}
	
	
}

/**
 * Tears down in the order audio, video, decoder. LOADED counts as stopped, so a later resume()
 * calls play() again.
 */
public void stop() {
	stopAudio();
	stopVideo();
	stopDecoder();
	mStatus = SixMediaPlayerStatus.LOADED;
	notifyPlayerUpdate();
	
}

public void pause() {
	if (isPlaying()) {
		// Pause Audio & Video
		pauseAudio();
		pauseVideo();
		
		// Decoder
		pauseDecoder();
		
		mStatus = SixMediaPlayerStatus.PAUSED;
		notifyPlayerUpdate();
		
	}else
	{
		LogUtil.e("Error!! Pause when Player not Playing");
	}
	
}

/**
 * From PAUSED, this continues where playback left off. From stopped or completed, it reopens the
 * item from the start through play().
 */
public void resume() {
	if (isPaused()) {
		// Decoder
		resumeDecoder();
		
		// Resume Audio & Video
		if (resumeAudio()&&resumeVideo()) {
			// Player
			mStatus = SixMediaPlayerStatus.PLAYING;
			notifyPlayerUpdate();
		}else
		{
			notifyMediaPlayerError("Unable to Resume Audio/Video");
		}
	}else if (isStopped() || isCompleted()) {
		play();
	}else
	{
		LogUtil.e("Error!! Resume when Player not Stopped, Paused, or Completed");
	}
	
}


/**
 * Works on a new thread. A failed decoder seek leaves progress and the decoder as they were.
 */
public void seekTo(int sec) {
	final int target = sec;
	if (isPrepared()) {
		new Thread()
		{
			@Override
			public void run()
			{
				// Pause Decoder
				pauseDecoder();
				// Frame runnables posted before the seek would otherwise show or drop frames
				// against the new progress.
				mHandler.removeCallbacks(postFrame);
				mHandler.removeCallbacks(removeFrame);
				// Seek Decoder
				double position=mProgress;
				mProgress=target;
				mAfterSeek=true;
				if (mDecoder.seekTo(target)) {
					LogUtil.e("Seek Success");
					// Frames and PCM decoded before the seek are discarded, and the audio clock
					// counts on from the target.
					flushBuffer();
					pcmBuffer.flush();
					// Counts the bytes the target time stands for, so AudioUpdate keeps the clock
					// going from the target. For example, 44100 Hz stereo 16-bit and a target of
					// 10 give 10 × 176400 = 1,764,000 bytes.
					mPcmBytesOut = target * (double) (mSampleRate * mChannels * mPcmUnitSizeInBytes);
					// Resume Decoder
					resumeDecoder();
					// Resume Audio & Video
					if (resumeAudio()&&resumeVideo()) {
						// Player
						mStatus = SixMediaPlayerStatus.PLAYING;
						notifyPlayerUpdate();
					}else
					{
						notifyMediaPlayerError("Unable to Resume Audio/Video");
					}
				}
				
				else
				{
					LogUtil.e("Unable to Seek");
					// Playback goes on from where it was.
					mProgress=position;
					mAfterSeek=false;
					if (isPlaying()) {
						resumeDecoder();
						resumeVideo();
					}
				}
				
				
				super.run();
			}
		}.start();
		
		
	}else
	{
		LogUtil.e("Error!! Seek when Player not Prepared");
	}
	
}

/**
 * Wraps the url as both name and uri in a new item, then stops and replays.
 */
public void setUri(String url) {
	stop();
	try {
		JSONObject item = new JSONObject();
		item.put("name", url);
		item.put("uri", url);
		mItem=item;
	} catch (JSONException e) {
		e.printStackTrace();
	}
	play();
	
}

public void setItem(JSONObject item) {
	stop();
	mItem = item;
	play();
	
}

public JSONObject getItem() {
	return mItem;
}

public boolean isPreparing() {
	return (mStatus == SixMediaPlayerStatus.PREPARING);
}

public boolean isPlaying() {
	return (mStatus == SixMediaPlayerStatus.PLAYING);
}

public boolean isPaused() {
	return (mStatus == SixMediaPlayerStatus.PAUSED);
}

public boolean isStopped() {
	return (mStatus == SixMediaPlayerStatus.INIT || mStatus == SixMediaPlayerStatus.LOADED);
}

public boolean isCompleted() {
	return (mStatus == SixMediaPlayerStatus.COMPLETED);
}

/**
 * Covers every state after the first five frames have been buffered; seekTo and restart require
 * one of these.
 */
public boolean isPrepared() {
	return (mStatus == SixMediaPlayerStatus.PREPARED || mStatus == SixMediaPlayerStatus.PLAYING ||
			mStatus == SixMediaPlayerStatus.PAUSED || mStatus == SixMediaPlayerStatus.COMPLETED);
}

public int getVolume() {
	return 0;
}

public void setVolume(int volume) {
}

public boolean isLooping() {
	return false;
}

public void setLooping(boolean isLooping) {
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

/**
 * Tears down like stop but leaves the status at INIT.
 */
public void release() {
	stopAudio();
	stopVideo();
	stopDecoder();
	
	released=true;
	mStatus = SixMediaPlayerStatus.INIT;
}

public SixMediaPlayerStatus getStatus() {
	
	return null;
}

/**
 * Restarts by seeking to zero, so the decoder stays open.
 */
public void restart() {
	if (isPrepared()) {
		seekTo(0);
	}else
	{
		LogUtil.e("Restart when not prepared");
	}
}

public void getProgress() {
	
	new Thread(
		new Runnable() {
			@Override
			public void run()
			{
				// Duration and progress are rounded to whole seconds and run on a new thread; the
				// same value is passed for the first two arguments. Once stop, release or an error
				// has let the decoder go there is nothing to report.
				FfmpegDecoder decoder = mDecoder;
				if (decoder == null)
					return;
				int duration = (int) Math.round(decoder.getDuration());
				int progress = (int) Math.round(mProgress);
				notifyProgress(progress, progress, duration);
			}
		}).start();
}


/*****************/
// Implement Base Class
/*****************/
protected abstract boolean isViewReady();

protected abstract void onImage(Bitmap bitmap, double position);

/*****************/
// Audio Variable & Method
/*****************/
private AudioTrack mAudioTrack;
private Timer mAudioUpdate;

private int mSampleRate;
private int mChannels;
private int mPcmUnitSizeInBytes;
private int mChannelFormat;
private int mDataFormat;
private int mAudioBufferMinLength;
private int mAudioUpdatePeriod;
private double mPcmBytesOut;
private double mProgress;

/**
 * Resets the audio clock and picks the channel mask. Only mono and stereo pass; any other count
 * returns false, and the open callback reports "Unable to Initiate Audio". mAudioBufferMinLength
 * sizes both the AudioTrack buffer and each timer read.
 */
private boolean initAudio() {
	mPcmBytesOut = 0;
	mProgress = 0;
	mSampleRate = mDecoder.getSampleRate();
	mChannels = mDecoder.getChannels();			
	mPcmUnitSizeInBytes = 2;// 16-bit
	
	mChannelFormat = -1;
	if (mChannels == 1) {
		mChannelFormat = AudioFormat.CHANNEL_OUT_MONO;
	} else if (mChannels == 2) {
		mChannelFormat = AudioFormat.CHANNEL_OUT_STEREO;
	} else {
		LogUtil.e("Not MONO or STERIO");
		return false;
	}
	
	mDataFormat = -1;
	if (mPcmUnitSizeInBytes == 2) {
		mDataFormat = AudioFormat.ENCODING_PCM_16BIT;
		
		mAudioBufferMinLength = AudioTrack.getMinBufferSize(mSampleRate, mChannelFormat, mDataFormat);
			
	} else
	{
		LogUtil.e("Not 16-bit PCM");
		return false;
	}
	
	return true;
}

/**
 * Creates the AudioTrack once and reuses it after a pause. stopAudio releases it, so the next
 * start creates a new one.
 */
private boolean startAudio() {
	if (mDecoder.haveAudio()) {
		// Create AudioTrack if Not Existed.
		if (mAudioTrack == null) {
			mAudioTrack = new AudioTrack(
							AudioManager.STREAM_MUSIC,
							mSampleRate, 
							mChannelFormat, 
							mDataFormat, 
							mAudioBufferMinLength, 
							AudioTrack.MODE_STREAM); 
		}
		
		return resumeAudio();
	}
	return true;
}

private boolean resumeAudio() {
	if (mDecoder.haveAudio()==false) {
		return true;
	}
	if (mAudioTrack != null) {
		// Play Update Timer
		mAudioUpdatePeriod = (int) Math.floor((1000.0 * mAudioBufferMinLength)
				/ (mSampleRate * mChannels * mPcmUnitSizeInBytes));
		mAudioUpdatePeriod--;
		// Cancelling the previous timer keeps a single feeder task running after repeated resumes.
		if (mAudioUpdate!=null) {
			mAudioUpdate.cancel();
		}
		mAudioUpdate = new Timer();
		mAudioUpdate.schedule(new AudioUpdate(), 0, mAudioUpdatePeriod);
		
		// PLAY!!
		
		mAudioTrack.play();
		return true;
	}else
	{
		LogUtil.e("Null AudioTrack");
		return false;
	}
}

/**
 * Each run moves up to one minimum buffer of PCM to the AudioTrack and advances the clock.
 */
private class AudioUpdate extends TimerTask {
	@Override
	public void run() {
		// Write
		byte[] audioInput = new byte[mAudioBufferMinLength];
		int i = pcmBuffer.read(audioInput, 0, mAudioBufferMinLength);
		if (i > 0) {
			// Track progress
			mPcmBytesOut += i;
			// mProgress is seconds of audio written and is the clock video frames are timed
			// against. For example, 176400 bytes at 44100 Hz stereo 16-bit is 1.0 s.
			mProgress = mPcmBytesOut / (double) (mSampleRate * mChannels * mPcmUnitSizeInBytes);
			
			// Write to Audio Track
			if (mAudioTrack != null) {
				mAudioTrack.write(audioInput, 0, i);			
			}
		}else
		{			
			// An empty buffer only means the end once the decoder has stopped decoding; otherwise
			// the task just waits for the next tick.
			if (isDecoding() == false) {
				stopAudio();
				mStatus = SixMediaPlayerStatus.COMPLETED;
				notifyPlayerComplete();				
			}
		}
	}				
}

private void pauseAudio() {
	if (mAudioUpdate != null) {
		mAudioUpdate.cancel();
		mAudioUpdate=null;
	}
	if (mAudioTrack != null) {
		mAudioTrack.pause();
	}
}

/**
 * pauseAudio first cancels the timer, so no write reaches the track after it is released.
 */
private void stopAudio() {
	pauseAudio();
	if (mAudioTrack != null) {					
		mAudioTrack.stop();	
		mAudioTrack.release();
		mAudioTrack=null;
	}
}

/*****************/
// Video Variable & Method
/*****************/
private boolean initVideo() {
	// Stale frames are cleared, then isViewReady is polled every 100 ms, holding the open
	// callback's thread until the subclass is ready. After that, the decoder is asked for frames
	// of the target size.
	flushBuffer();// Reset Buffer 
	// Wait for View to be Ready
	while (isViewReady()==false) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	mVideoReady = false;
	mDecoder.setFrameSize(targetImageWidth, targetImageHeight);
	return true;
}

private boolean startVideo() {
	
	if (mDecoder.haveVideo()==false) {
		return true;
		
	}
	return resumeVideo();
}

/**
 * Always returns true, so in resume and seekTo only audio can fail the check.
 */
private boolean resumeVideo() {
	if (mDecoder.haveVideo()) {
		scheduleNextFrame();
	}
	return true;
}

/**
 * Removes every callback and message on mHandler, including pending postFrame and removeFrame.
 */
private void pauseVideo() {
	if (mHandler!=null) {
		mHandler.removeCallbacksAndMessages(null);
	}
}

private void stopVideo() {
	pauseVideo();
	flushBuffer();// Reset Buffer 
}

/**
 * Compares the head frame's timestamp with mProgress. A delay of 0.04 posts postFrame after 40 ms.
 * A delay of -0.2 drops the frame. A delay of 1.5 shows it at once, or drops it after a seek. Each
 * postFrame or removeFrame calls back here, so frames are handled one after another.
 */
private void scheduleNextFrame() {	
	synchronized (frameBuffer) {
		Frame nextFrame = frameBuffer.peek();
		if (nextFrame != null) {
			double delay = nextFrame.timestamp - mProgress;
			if(Math.abs(delay) >= 1 )
			{
				if(!mAfterSeek)
				{
					LogUtil.w("Frame Jump?");
					mHandler.post(postFrame);
				}
				else
				{
					mHandler.post(removeFrame);
				}
			}
			else if (delay >= 0) {
				mAfterSeek=false;
				mHandler.postDelayed(postFrame, (long)(delay * 1000));
			} 
			else 
			{
				mHandler.post(removeFrame);
			}
		} else {
			// No frame in buffer
			if (isDecoding()) {
				// Image is coming
				mVideoReady = false;
			} else {
				// Decoded End
				stopVideo();
				// Completion is reported here only for video-only media; with audio, AudioUpdate
				// reports it when the PCM runs out.
				if(mDecoder.haveAudio()==false)
				{
					mStatus = SixMediaPlayerStatus.COMPLETED;
					notifyPlayerComplete();
				}
			}
		}
	}
}
/**
 * Runs on mHandler's thread, so onImage is called there. Without audio, the shown frame's
 * timestamp becomes the clock.
 */
private Runnable postFrame = new Runnable()
{
	
	@Override
	public void run()
	{
		synchronized (frameBuffer) {
			Frame frameToDisplay = frameBuffer.poll();
			if (frameToDisplay != null) {
				// Display Frame
				onImage(frameToDisplay.bitmap, frameToDisplay.timestamp);
				// Update Progress
				if (mDecoder.haveAudio()==false) {
					mProgress = frameToDisplay.timestamp;
				}
				
				// Schedule Next Frame
				scheduleNextFrame();
			}
		}
	}
};
/**
 * Drops the head frame without showing it and moves on to the next.
 */
private Runnable removeFrame = new Runnable()
{
	
	@Override
	public void run()
	{
		synchronized (frameBuffer) {
			Frame frameToDisplay = frameBuffer.poll();
			// A seek may have flushed the buffer since this was posted.
			if (frameToDisplay == null)
				return;
			LogUtil.w("Skip frame with timestamp "+frameToDisplay.timestamp+
					"( current progress: "+mProgress+" )");
			scheduleNextFrame();
		}
	}
};
/*****************/
// Decoder Variable & Method
/*****************/
private FfmpegDecoder mDecoder;

/**
 * Takes the shared decoder instance and resets it. Registering this player as listener and buffer
 * routes decoded images and PCM to onDecodeImage and onDecodePCM, and bitmap requests to
 * allocateBitmap.
 */
private void initDecoder() {
	mDecoder = FfmpegDecoder.getInstance();
	mDecoder.reset();
	mDecoder.mute(true);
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
		mDecoder.resume();
	}	
}

private void pauseDecoder() {
	if (mDecoder != null) {
		mDecoder.pause();
	}
}

/**
 * Detaches before closing and clears mDecoder, so isDecoding reads false and late callbacks are
 * ignored.
 */
private void stopDecoder() {
	if (mDecoder != null) {
		mDecoder.removeListener(this);
		mDecoder.setBuffer(null);
		mDecoder.close();
		mDecoder = null;
	}
}

@Override
public void onDecodeImage(Object image, double position)
{
	LogUtil.e("onDecodeImage "+position);
	// Images arriving after the decoder has stopped or been released are dropped.
	if(!isDecoding())
	{
		LogUtil.e("!isDecoding");
		return;
	}
	
	// Put Image in Frame Buffer
	Frame newFrame = new Frame();
	newFrame.bitmap = (Bitmap) image;
	newFrame.timestamp = position;
	synchronized (frameBuffer) {
		frameBuffer.add(newFrame);
		LogUtil.v("onDecodeImage "+frameBuffer.size());
		if (!mVideoReady) {
			
			LogUtil.v("!mVideoReady "+frameBuffer.size());
			// Insert at least 5 frames before Play Audio and Video
			if (frameBuffer.size() == (MAX_BITMAP_COUNT/2)) {
				LogUtil.v("frameBuffer.size()==(MAX_BITMAP_COUNT/2)");
				mVideoReady = true;
				// Start Audio & Video
				if(!isPlaying())
				{
					mStatus = SixMediaPlayerStatus.PREPARED;
					notifyPlayerUpdate();
				}
				if (startAudio()&&startVideo()) {
					// Player
					mStatus = SixMediaPlayerStatus.PLAYING;
					notifyPlayerUpdate();
				}else
				{
					notifyMediaPlayerError("Unable to Start Audio/Video");
				}
			}
		}
	}
	
}


@Override
public void onDecodePCM(byte[] pcm, int length)
{
	// PCM arriving while the decoder is not decoding is dropped.
	if(isDecoding()&&pcmBuffer!=null)
		pcmBuffer.write(pcm, 0, length);
}
	

	
/**
 * Waits, checking every 100 ms, until fewer than ten frames are queued, which holds back the
 * calling decoder thread. The width and height passed in are ignored; the bitmap is always 320×240
 * RGB_565.
 */
public Object allocateBitmap(int width,int height)
{
	while (true) {
		LogUtil.v("AllocateBitmap");
		synchronized (frameBuffer) {
			if (this.frameBuffer.size() < MAX_BITMAP_COUNT) {
				return Bitmap.createBitmap(targetImageWidth,targetImageHeight,Bitmap.Config.RGB_565);
			}
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}

private class Frame
{
	public Bitmap bitmap;
	public double timestamp;
}

private Queue<Frame> frameBuffer = new ConcurrentLinkedQueue<Frame>();

/**
 * Drops all queued frames; a pending postFrame or removeFrame then finds the queue empty.
 */
private void flushBuffer()
{
	synchronized (frameBuffer) {
		frameBuffer.clear();
	}
	System.gc();
}


/**
 * Releases audio, video and decoder before setting ERROR and telling listeners.
 */
private void notifyMediaPlayerError(String info) {
	stopAudio();
	stopVideo();
	stopDecoder();
	
	mStatus = SixMediaPlayerStatus.ERROR;	
	
	notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, info);
}


/*****************/
// Misc
/*****************/
private boolean isDecoding() {
	if (mDecoder != null && mDecoder.isDecoding()) {
		return true;				
	}else
	{
		return false;
	}
}



public void setItem(JSONObject item, boolean autoPlay) {
	 setItem(item);
}

// to notify parent.
public Queue<SixMediaPlayerListener> getListener()
{
	return mListeners;
}

public void addListener(SixMediaPlayerListener listener)
{
	mListeners.add(listener);
}

public void removeListener(SixMediaPlayerListener listener)
{
	mListeners.remove(listener);
}

/**
 * Listeners are called on whichever thread changed the state, such as a worker thread, the seek
 * thread or the audio Timer thread.
 */
private void notifyPlayerUpdate()
{
	Iterator<SixMediaPlayerListener> iterator = mListeners.iterator();
	while(iterator.hasNext())
	{
		SixMediaPlayerListener listener = iterator.next();
		listener.onPlayerUpdate();
	}
}
private void notifyPlayerComplete()
{
	Iterator<SixMediaPlayerListener> iterator = mListeners.iterator();
	while(iterator.hasNext())
	{
		SixMediaPlayerListener listener = iterator.next();
		listener.onPlayerComplete();
	}
}
private void notifyProgress(int sec,int secondary,int dur)
{
	Iterator<SixMediaPlayerListener> iterator = mListeners.iterator();
	while(iterator.hasNext())
	{
		SixMediaPlayerListener listener = iterator.next();
		listener.onProgress(sec, secondary, dur);
	}
}
private void notifyError(SixMediaPlayerError error,String info)
{
	Iterator<SixMediaPlayerListener> iterator = mListeners.iterator();
	while(iterator.hasNext())
	{
		SixMediaPlayerListener listener = iterator.next();
		listener.onError(error, info);
	}
}
}
