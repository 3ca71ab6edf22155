/*
 * Connects to a node's video stream, and for IP cameras a separate audio stream, and has a
 * HuntStreamParser thread split it into two pipes. The video pipe feeds an H264VideoStreamPlayer,
 * and the audio pipe feeds a MuLawDecoder that plays through an 8000 Hz mono 16-bit AudioTrack.
 * start() opens the connection on a background thread under mOpenLock. stop() ends the threads and
 * streams and clears mOpenThread, so an open still under way closes what it opened and returns.
 * Frames come back from the player and from the parser (for JPEG) and go to every registered
 * listener. For non-IP-camera sites the session id read at connect time is sent with each stream,
 * playback, pause and play request. setNode must be called before start(), since every open and
 * request reads mNode.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.obnonor.android.decoder.MuLawDecoder;
import com.obnonor.hunt.streaming.chat.HuntChatManager;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.StreamUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.sixffmpeg.H264VideoStreamCallback;
import com.obnonor.sixffmpeg.H264VideoStreamPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HuntStreamManager implements H264VideoStreamCallback,HuntStreamParserCallback {
	private NodeController mNode;
	private String mSessionId;
	private int mChannel;
	private String mPlaybackTime;
	
    private H264VideoStreamPlayer mVideoThread;
    private HuntStreamParser mHuntStreamParserThread;
    private PipedInputStream mVideoInputStream;
    private PipedInputStream mAudioInputStream;
    private AudioTrack mAudioTrack;
    private MuLawDecoder mAudioThread;
    private boolean mAudioOn = false;
    private boolean mChatOn = false;
    /**
     * Static because the parser writes it through setImageHeaderTime; holds the data time of the
     * last H.264 image header, or -1 until one arrives. onH264VideoImage reports this value
     * instead of the player's time.
     */
    private static int mImageTime=-1;
    private boolean mHighQuality = true;

    private InputStream mHuntInputStream = null;
    private InputStream mHuntInputAudioStream = null;
    /** The thread of the latest start(); stop() clears it, so an open still under way gives up. */
    private volatile Thread mOpenThread;
    /**
     * Serializes opens only; stop() and the check inside openStream use this object's own monitor
     * instead.
     */
    private final Object mOpenLock = new Object();
    
    /**
     * A concurrent queue lets notifyImage iterate on decoder threads while listeners are added or
     * removed from other threads, without ConcurrentModificationException.
     */
    ConcurrentLinkedQueue<HuntVideoStreamCallback> mListeners = new ConcurrentLinkedQueue<HuntVideoStreamCallback>();

	private static HuntStreamManager sInstance;
    
    /**
     * Creates an instance lazily; the constructor also assigns sInstance, so the most recently
     * constructed manager is the one returned.
     */
    public static HuntStreamManager getInstance() {
    	if ( sInstance == null ) sInstance = new HuntStreamManager();
    	return sInstance;
    }
    
    /**
     * One AudioTrack per manager, sized to the minimum buffer for 8000 Hz mono 16-bit PCM;
     * setupAudio starts and stops it.
     */
    public HuntStreamManager() {
    	sInstance = this;
    	int minSize = AudioTrack.getMinBufferSize( 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );
    	mAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM );
    }

    /**
     * Replaces all current listeners with this single one.
     */
    public void setListener( HuntVideoStreamCallback listener ) {
    	mListeners.clear();
    	mListeners.add( listener );
    }
    
    public void addListener( HuntVideoStreamCallback listener ) {
    	mListeners.add(listener);
    }
    
    public void removeListener( HuntVideoStreamCallback listener ) {
    	mListeners.remove(listener);
    }
    
    private void notifyImage( int channel, int time, Bitmap bitmap ) {
    	for ( HuntVideoStreamCallback i : mListeners ) {
    		i.onHuntVideoImage(channel, time, bitmap);
    	}
    }
    
    public void setNode( NodeController node, int channel ) {
		setNode( node );
		setChannel( channel );
    }
    
    public void setNode( NodeController node ) {
		mNode = node;
    }
    
    public void setChannel( int channel ) {
    	mChannel = channel;
    }
    public static void setImageHeaderTime(int ImageTime){
    	mImageTime = ImageTime;
    }
    
    /**
     * Returns true only when the pipes and threads were created. It returns false when a parser
     * already exists, the server answers FULL, stop() or a newer start() arrived during the
     * connect, or an IOException occurs.
     */
    private boolean openStream() {
    	if ( mHuntStreamParserThread == null ) {
			String videoStreamApi;
			String audioStreamApi = null;
			
			// A video server gets only a video URL, so audioStreamApi stays null on that path.
			if(mNode.getState().isVideoServer){
				videoStreamApi = mNode.getSite().getVideoServer_StreamApi( mChannel );
			}else {
				videoStreamApi = mNode.getSite().getCameraVideoStreamApi( mChannel );
				audioStreamApi = mNode.getSite().getCameraAudioStreamApi();				
			}
			
			// Only IP cameras use a second connection for audio; other sites carry audio inside
			// the video stream.
			if(mNode.getSite().isIpcam())
				mHuntInputAudioStream = UrlUtil.getInputStream(audioStreamApi);
			
			mHuntInputStream = UrlUtil.getInputStream(videoStreamApi);
	        
			try {
					// For non-IP-camera sites the first ten bytes of the stream are the session
					// id, decoded with the platform's default charset.
					if(mNode.getSite().isIpcam() == false){
				        byte sessionIdBuffer[] = new byte[10];
				        StreamUtil.readStream(mHuntInputStream, sessionIdBuffer, sessionIdBuffer.length);
				        String sessionId = new String( sessionIdBuffer );
				        
						Log.d("HuntStreamManager", "sessionID = " +  sessionId);
				        
						if ( sessionId.startsWith("FULL")) {
							// Connection full
							LogUtil.e( "Connection Full" );
							return false;
						}
						// The session id must be stored before configStream and configPlayback,
						// whose guards return early while it is null.
						mSessionId = sessionId;
						configStream();
						
						// A stored playback time is sent again on every reopen, so a restart
						// resumes playback rather than live view.
						if ( mPlaybackTime != null )
							configPlayback();
					}

				// Uses the same monitor as stop(). Either stop() runs first and this check sees
				// mOpenThread cleared, or it runs after the threads below exist and stops them.
				synchronized (this) {
					// stop() or a newer start() came while connecting: close what was opened
					if (mOpenThread != Thread.currentThread()) {
						if (mHuntInputStream != null) mHuntInputStream.close();
						if (mHuntInputAudioStream != null) mHuntInputAudioStream.close();
						mSessionId = null;
						return false;
					}
		            // Each pipe links the parser, which writes, to one reader: the video player or
		            // the audio decoder.
		            mVideoInputStream = new PipedInputStream();
		    		PipedOutputStream pipedVideoOutputStream = new PipedOutputStream( mVideoInputStream );

		            mAudioInputStream = new PipedInputStream();
		    		PipedOutputStream pipedAudioOutputStream = new PipedOutputStream( mAudioInputStream );
					
		    		if(mNode.getSite().isIpcam()){
		    			mHuntStreamParserThread = new HuntStreamParser( mHuntInputStream, mHuntInputAudioStream, pipedVideoOutputStream, pipedAudioOutputStream ,mNode.getSite().isIpcam());
		    		} else
			    		mHuntStreamParserThread = new HuntStreamParser( mHuntInputStream, pipedVideoOutputStream, pipedAudioOutputStream ,mNode.getSite().isIpcam());
		    				
					// The callback is set before start() so JPEG frames from the first header
					// reach the manager.
					mHuntStreamParserThread.setCallback( this );
					mHuntStreamParserThread.setChannel(mChannel);
					mHuntStreamParserThread.start();
					
					mVideoThread = new H264VideoStreamPlayer(mVideoInputStream, this);
			        // The id is passed to listeners as the channel of each H.264 frame.
			        mVideoThread.id = mChannel;
			        mVideoThread.start();
			        
			        // Hands the current mAudioOn to the new parser and starts the decoder if audio
			        // is on.
			        setupAudio();
			        return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	return false;
    }
    
    public boolean isAudioOn() {
    	return mAudioOn;
    }
    
    public boolean toggleAudio() {
    	mAudioOn = !mAudioOn;
    	setAudio(mAudioOn);
    	return mAudioOn;
    }

    /**
     * configStream asks the server to include or drop audio, then setupAudio starts or stops local
     * decoding to match.
     */
    public void setAudio( boolean audio ) {
    	mAudioOn = audio;
    	configStream();
    	setupAudio();
    }
    
    /**
     * Chat starts only on a change from off to on. Any other call, including true while chat is
     * already on, calls stop() on the chat manager.
     */
    public void setChat( boolean chat ) {
    	HuntChatManager manager = HuntChatManager.getInstance();
    	if ( !mChatOn && chat ) {
       		manager.setNode( mNode, mChannel, mSessionId );
   	    	manager.start();
    	} else {
   			manager.stop();
    	}
		mChatOn = chat;
    }

    /**
     * One decoder is kept while audio stays on. Turning audio off discards it, so the next turn-on
     * builds a new one on the current mAudioInputStream.
     */
    private void setupAudio() {
    	LogUtil.e("setupAudio");
    	if(mHuntStreamParserThread != null){
    		LogUtil.e("mHuntStreamParserThread!=null");
    		mHuntStreamParserThread.setAudioOn(mAudioOn);
    	}
    	LogUtil.e("mAudioOn "+ mAudioOn);
    	if ( mAudioOn ) {
    		if ( mAudioThread == null ) {
    			LogUtil.e("mAudioThread null");
    			mAudioThread = new MuLawDecoder( mAudioInputStream, mAudioTrack );
                mAudioThread.start();
    		}else{
    			LogUtil.e("mAudioThread not null");
    		}
            mAudioTrack.play();
    	}else{
    		if ( mAudioThread != null ) {
    			mAudioThread.stopThread();
    			mAudioThread = null;
    		}
            mAudioTrack.stop();
    	}
    	
    }
    

    public boolean isHighQuality() {
    	return mHighQuality;
    }
    
    public boolean toggleHighQuality() {
    	mHighQuality = !mHighQuality;
    	setHighQuality(mHighQuality);
    	return mHighQuality;
    }

    /**
     * Only stores the flag; configStream replaces it with the site's own setting before sending.
     */
    public void setHighQuality( boolean highQuality ) {
    	mHighQuality = highQuality;
    	
    }

    /**
     * Does nothing without a session or for IP cameras. The request runs on its own thread and its
     * result is only logged.
     */
    private void configStream() {
    	if(mSessionId == null || mNode.getSite().isIpcam())
    		return;
    		
	    mHighQuality = mNode.getSite().getHighQuality();
	    
	    final String url = mNode.getSite().getStreamConfigApi(mSessionId, mChannel, mAudioOn, mHighQuality);
	    if ( url != null ) {
	    new Thread(new Runnable() {
			public void run() {
				String result = UrlUtil.getString( url );
				if ( result != null ) LogUtil.e("ConfigString API: " + url + " Result: " + result );
				else LogUtil.e("ConfigString API: " + url + " Result: null" );
			}
	    }).start();
		}
    }

    /**
     * The time is stored so openStream can send it again after a reconnect, then sent now if a
     * session is open.
     */
    public void setPlayback( String time ) {
		mPlaybackTime = time;
		configPlayback();
    }

    /**
     * Clears the playback time and reconnects, which returns to live view; this does nothing while
     * no session is open. start() returns at once and the reopen runs on its own thread.
     */
    public void resetPlayback(){
    	mPlaybackTime = null;
    	if(mSessionId != null){
	        stop();
	    	start();
    	}
    }
    /**
     * Same as resetPlayback but keeps mPlaybackTime, so the reopen seeks to the stored time.
     */
    public void ForSeekBarResetPlayback(){    	
    	if(mSessionId != null){
	        stop();
	    	start();
    	}
    }
    /**
     * Same guard and fire-and-forget request as configStream, carrying the stored playback time.
     */
    public void configPlayback() {
    	if(mSessionId == null || mNode.getSite().isIpcam())
    		return;
		
		final String url = mNode.getSite().getPlaybackConfigApi( mSessionId, mChannel, mAudioOn, mPlaybackTime );
	    if ( url != null ) {
	    	new Thread(new Runnable() {
	    		public void run() {
		    		String result = UrlUtil.getString( url );
		    		if ( result != null ) LogUtil.e("ConfigPlayback API: " + url + " Result: " + result );
		    		else LogUtil.e("ConfigPlayback API: " + url + " Result: null" );
		    	}
	    	}).start();
	    }
    }
    
    /**
     * Sends the playback-stop request for the current session; ignored without a session or for IP
     * cameras.
     */
    public void configPlaybackSTOP() {
    	if(mSessionId == null || mNode.getSite().isIpcam())
    		return;

		final String url = mNode.getSite().getPlayback_Stop_ConfigApi( mSessionId, mChannel, mAudioOn );
	    if ( url != null ) {
	    	new Thread(new Runnable() {
	    		public void run() {
		    		String result = UrlUtil.getString( url );
		    		if ( result != null ) LogUtil.e("ConfigPlayback API: " + url + " Result: " + result );
		    		else LogUtil.e("ConfigPlayback API: " + url + " Result: null" );
		    	}
	    	}).start();
	    }
    }
    
    /**
     * Sends the pause request for the current session under the same guard.
     */
    public void configPause() {
    	if(mSessionId == null || mNode.getSite().isIpcam())
    		return;

		final String url = mNode.getSite().getPlayback_pause_ConfigApi( mSessionId, mChannel, mAudioOn );
	    if ( url != null ) {
	    	new Thread(new Runnable() {
	    		public void run() {
		    		String result = UrlUtil.getString( url );
		    		if ( result != null ) LogUtil.e("ConfigPlayback API: " + url + " Result: " + result );
		    		else LogUtil.e("ConfigPlayback API: " + url + " Result: null" );
		    	}
	    	}).start();
	    }
    }

    /**
     * Sends the play request for the current session under the same guard.
     */
    public void configPlay() {
    	if(mSessionId == null || mNode.getSite().isIpcam())
    		return;

		final String url = mNode.getSite().getPlayback_play_ConfigApi( mSessionId, mChannel, mAudioOn );
	    if ( url != null ) {
	    	new Thread(new Runnable() {
	    		public void run() {
		    		String result = UrlUtil.getString( url );
		    		if ( result != null ) LogUtil.e("ConfigPlayback API: " + url + " Result: " + result );
		    		else LogUtil.e("ConfigPlayback API: " + url + " Result: null" );
		    	}
	    	}).start();
	    }
    }

    /**
     * Each call records a new thread in mOpenThread. An earlier open that reaches its check after
     * this finds it is no longer current, closes its streams and returns false.
     */
    public void start() {
    	mOpenThread = new Thread(new Runnable() {
    		public void run() {
    			// One open at a time, so the streams it keeps in the fields stay its own.
    			synchronized (mOpenLock) {
    			if(openStream())	LogUtil.e( "Stream Opened" );
   				else LogUtil.e( "Stream Open Failed" );
    			}
    		}
    	});
    	mOpenThread.start();
    }
    
    /**
     * Needs a parser thread already running. The new pipe replaces mAudioInputStream and becomes
     * the parser's audio output.
     */
    public void CameraAudioStart() {
    	new Thread(new Runnable() {
    		public void run() {
    			// An audio connection already opened by openStream() is kept, with the pipe the
    			// decoder reads.
    			if(mAudioOn && mHuntInputAudioStream == null){
    				String url = mNode.getSite().getCameraAudioStreamApi();
    				mHuntInputAudioStream = UrlUtil.getInputStream(url);
    				Log.e("ConfigString API" , "InputStream : "+url);
	    			try {
	    				mAudioInputStream = new PipedInputStream();
	    				PipedOutputStream pipedAudioOutputStream = new PipedOutputStream(mAudioInputStream);
		    			mHuntStreamParserThread.setCameraAudioStream(mHuntInputAudioStream, pipedAudioOutputStream );
					} catch (IOException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}).start();
    }

    /**
     * Clearing mOpenThread first makes any open still connecting discard its result. The parser's
     * callback is cleared before stopping it so no frame reaches listeners afterwards. Clearing
     * mSessionId turns the request methods into no-ops until the next open.
     */
    public synchronized void stop() {
    	mOpenThread = null;
    	if ( mAudioThread!=null ) {
    		if ( mAudioThread.isAlive() ) mAudioThread.stopThread();
    		mAudioThread = null;
    	} 

    	if ( mVideoThread!=null ) {
    		if ( mVideoThread.isAlive() ) {
    			// A frame still in flight from this player is reported with channel -1.
    			mVideoThread.id = -1;
    			mVideoThread.stopThread();
    		}
    		mVideoThread = null;
    	}
    	
    	if ( mHuntStreamParserThread!=null ) {
    		mHuntStreamParserThread.setCallback(null);
    		mHuntStreamParserThread.stopThread();
    		mHuntStreamParserThread=null;
    	}
    	
    	// The piped streams are closed only when a connection was opened; an IOException from one
    	// close skips the closes after it.
    	if(mHuntInputStream != null){
    		Log.d("scroll bar test", "VideoInputStream != null");
			try {
				mHuntInputStream.close();
				if (mHuntInputAudioStream != null)
					mHuntInputAudioStream.close();
				if ( mVideoInputStream != null )
					mVideoInputStream.close();
				if ( mAudioInputStream!= null )
					mAudioInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	mSessionId = null;
    }

	@Override
	public void onH264VideoImage(H264VideoStreamPlayer player, int time, Bitmap bitmap) {
		// The player's time is replaced by the last image-header time, or -1 if none has arrived.
		time=mImageTime;
		notifyImage( player.id , time , bitmap );
	}

	@Override
	public void onHuntVideoImage(final int ch, final int time, final Bitmap bitmap) {
		// IP camera frames are reported under the manager's channel; DVR frames keep the channel
		// from their own header.
		if(mNode.getSite().isIpcam()){
			notifyImage( mChannel , time , bitmap );
		}else
			notifyImage( ch , time , bitmap );
	}
}
