/*
 * Plays back a recording from the DVR channel chosen in the application, drawing each decoded
 * frame into an ImageView and moving a SeekBar one step for each new frame timestamp. onCreate
 * binds the views and sets the bar maximum from the "PlayBackType" extra: type 1 uses the
 * application's record length and type 0 uses 60. onResume restarts the shared HuntStreamManager
 * on the selected node and start time, shows the loading dialog and arms a 20-second timeout that
 * the first frame cancels. Frame callbacks post seekBarRunnable to mHandler, which counts steps up
 * to EventTimeLength and then pauses the stream. onPause stops the stream and zeroes the counters.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;

public class DvrPlaybackView extends SherlockFragmentActivity {

	/**
	 * True while playback counts as running; the play/pause button flips it and replay forces it
	 * back to true.
	 */
	private boolean PlayerStatus = true;
	
	private String mPlaybackTimeString;
	
	private String mPlaybackTimeStringEnd_format;
	
	/**
	 * Steps played so far; seekBarRunnable, replay, a drag and onPause keep it equal to the
	 * SeekBar progress.
	 */
	private int processEventTime = 0;
	
	/**
	 * Steps in the whole recording and the SeekBar maximum; 0 after onPause tells seekBarRunnable
	 * to restore it. For a type other than 0 or 1 it stays 0, so the bar does not advance.
	 */
	private int EventTimeLength = 0;
	
	/**
	 * Start time of the recording from the application; when seekBarRunnable has to run inline, a
	 * frame stamped earlier than this is not counted.
	 */
	private int EventStartTime;
	
	/**
	 * Timestamp of the latest frame, written by the stream callback and read by seekBarRunnable.
	 */
	private int mImageTime;
	
	/**
	 * Timestamp of the last frame that was counted; 0 means no frame seen yet, so the next frame
	 * only seeds it.
	 */
	private int mImageTimeFirst = 0;
	
	private ImageView mScreen;

	private SeekBar mDvr_PlayerProgressSeekBar;
	
	private LinearLayout mDvr_BottomLayout;
	
	private LinearLayout mDvr_Audio_BottomLayout;
	
	private ImageButton mDvr_PlayerPlayPauseButton;

	private ImageButton mDvr_PlayerReplayButton;
	
	private ImageButton mDvr_PlayerReplayLandsButton;
	
	private ImageButton mDvr_PlayerPlayBackAudioButton;
	
	private ImageView mAudioState = null;
	
	private TextView mEventVideoTimeStart;
	
	private TextView mEventVideoTimeEnd;
	
	/**
	 * Value of the "PlayBackType" extra, -1 when absent; it picks the recording length.
	 */
	private int playBackType;

	/**
	 * Index 0 is shown while audio is off and index 1 while it is on.
	 */
	private int[] mAudioImageIdArray = { R.drawable.single_audio_mute, R.drawable.single_audio_out };
	
	/**
	 * Created in onCreate on the main thread, so everything posted to it runs on that thread.
	 */
	private HuntHandler mHandler = null;

	/**
	 * Shared singleton, fetched again and reconfigured on each onResume.
	 */
	private HuntStreamManager mManager = null;

	private Integer mDvrSn;

	private Integer mDvrChannel;

	private DvrController mDvr;

	private boolean isPlaybackAudio = false;

	/**
	 * Runs 20 seconds after the stream starts unless a frame arrives or the screen pauses first,
	 * then stops the stream and closes the screen.
	 */
	private Runnable onTimeout = new Runnable() {

		@Override
		public void run() {
			mHandler.onLoadComplete();
			mManager.stop();

			finish();
		}
	};


	/**
	 * Runs once per frame on mHandler's thread. Example with length 60: frames stamped 100, 100,
	 * 101 first seed mImageTimeFirst at 100, then skip the repeat, then step to progress 1. Once
	 * 60 steps are counted, every later frame calls configPause instead.
	 */
	private Runnable seekBarRunnable = new Runnable() {

		@Override
		public void run() {
		
			Log.d("Scroll Bar Test", "mImageTime-1 = " + mImageTime);
			
			if (mImageTimeFirst == 0) {
				mImageTimeFirst = mImageTime;
			}
			
			// The nonzero check keeps a zero length from pausing at once, since 0 >= 0 holds.
			if (processEventTime >= EventTimeLength && EventTimeLength != 0) {
				mManager.configPause();
				
				Log.d("Scroll Bar Test", "Scroll Run Done !!!");
			} else {	
										
				// onPause resets the length to 0, so the first frame after a resume only restores
				// it (the record length or 60) and does not count as a step.
				if (EventTimeLength == 0) {
					
					if (playBackType == 1) {
						EventTimeLength = IPCamApplication.getInstance().getRecordLength();
					} else if (playBackType == 0) {
						EventTimeLength = 60;
					}
				} else {
					// Advance one step per new frame timestamp
					if (mImageTimeFirst != mImageTime) {

						mImageTimeFirst = mImageTime;
						
						processEventTime += 1;

						mDvr_PlayerProgressSeekBar.incrementProgressBy(1);
					
						
					}
				}
		
			}
		}
	};

	private View.OnClickListener Dvr_PlayPauseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Each tap toggles the manager between configPause and configPlay and swaps the icon:
			// a play icon while paused, a pause icon while playing.
			if (PlayerStatus) {
				PlayerStatus = false;
				mManager.configPause();
				StateListDrawable s = new StateListDrawable();
				// The pressed state goes in before the empty state set because a StateListDrawable
				// uses the first matching entry, and the empty set matches every state.
				s.addState(new int[] { android.R.attr.state_pressed },
						getResources().getDrawable(
								R.drawable.playback_play_pressed));
				s.addState(new int[] {}, getResources().getDrawable(
						R.drawable.playback_play_normal));
				mDvr_PlayerPlayPauseButton.setImageDrawable(s);
			} else {
				PlayerStatus = true;
				mManager.configPlay();
				StateListDrawable s = new StateListDrawable();
				s.addState(new int[] { android.R.attr.state_pressed },
						getResources().getDrawable(R.drawable.playback_pause_pressed));
				s.addState(new int[] {}, getResources().getDrawable(
						R.drawable.playback_pause_normal));
				mDvr_PlayerPlayPauseButton.setImageDrawable(s);
			}
		}
	};


	
	/**
	 * Restarts from the recording's start string: the manager is reset and given
	 * mPlaybackTimeString, and the counters are zeroed so the next frame only seeds
	 * mImageTimeFirst. If paused, the flag and icon are set back to playing.
	 */
	private View.OnClickListener Dvr_PlayReplayListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mManager.resetPlayback();
			
			mManager.setPlayback(mPlaybackTimeString);
			
			processEventTime = 0;
			
			mImageTimeFirst = 0;
			
			// If the progress was not already 0, this reaches onProgressChanged with fromUser
			// false, which rewrites the start label.
			mDvr_PlayerProgressSeekBar.setProgress(0);
			if (!PlayerStatus) {
				PlayerStatus = true;
				StateListDrawable s = new StateListDrawable();
				s.addState(new int[] { android.R.attr.state_pressed },
						getResources().getDrawable(R.drawable.playback_pause_pressed));
				s.addState(new int[] {}, getResources().getDrawable(
						R.drawable.playback_pause_normal));
				mDvr_PlayerPlayPauseButton.setImageDrawable(s);

			}

		}
	};
	
	/**
	 * Toggles audio in the manager and shows the icon for the new state.
	 */
	private View.OnClickListener DvrPlaybackAudioListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (isPlaybackAudio) {
				isPlaybackAudio = false;
				mManager.setAudio(isPlaybackAudio);
				mAudioState.setImageResource(mAudioImageIdArray[0]);
			} else {
				isPlaybackAudio = true;
				mManager.setAudio(isPlaybackAudio);
				mAudioState.setImageResource(mAudioImageIdArray[1]);

			}
		}
	};

	/**
	 * Turns the bar position into a seek. Progress is an offset in steps from the start, formatted
	 * by the application once as label text and once as the playback request string.
	 */
	private SeekBar.OnSeekBarChangeListener DvrPlayBackSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		
		// Set during a user drag and when the drag ends, from the bar's progress, so a touch
		// without a move plays from where the bar stands.
		String processEventTimeString;
		String processEventTimeFormat_String;
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {	
			// Seeking happens only when the finger lifts: the manager is reset for the bar and
			// given the start string for the chosen offset, and counting then continues from this
			// progress.
			processEventTime = seekBar.getProgress();
			processEventTimeString = IPCamApplication.getInstance()
					.getDvrPlaybackTimeStringStart_formatPlayBack(processEventTime);
			
			mManager.ForSeekBarResetPlayback();			
			mManager.setPlayback(processEventTimeString);
			Log.d("ScrollTEST bar Test", "onStopTrackingTouch " +processEventTime);
		}
		
		
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.d("ScrollTEST bar Test", "onStartTrackingTouch");
		}
		
		

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// A drag updates the counter and the label live; progress set by code
			// (incrementProgressBy, setProgress) only refreshes the label.
			if (fromUser) {
				Log.d("ScrollTEST bar Test", "From USER onProgress " + progress);
				processEventTime = progress;
				processEventTimeFormat_String = IPCamApplication.getInstance()
						.getDvrPlaybackTimeStringStart_formatText(processEventTime);
				
				mEventVideoTimeStart.setText(processEventTimeFormat_String);
				processEventTimeString = IPCamApplication.getInstance()
						.getDvrPlaybackTimeStringStart_formatPlayBack(progress);
			
				} else {
					String progressString = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatText(progress);
					mEventVideoTimeStart.setText(progressString);
				}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		setContentView(R.layout.dvr_playback_view);

		playBackType = getIntent().getIntExtra("PlayBackType", -1);
		
		Log.d("ScrollBarTest", "playBackType = "+playBackType);
		
		mScreen = (ImageView) findViewById(R.id.ipcam_single_image);
		
		mDvr_BottomLayout = (LinearLayout)findViewById(R.id.Dvr_bottom_layout);
		
		mDvr_Audio_BottomLayout = (LinearLayout)findViewById(R.id.Dvr_Audio_bottom_layout);
		
		mDvr_PlayerPlayPauseButton = (ImageButton)findViewById(R.id.Dvr_player_play_pause_button);
		
		mDvr_PlayerPlayPauseButton.setOnClickListener(Dvr_PlayPauseListener);
		
		mDvr_PlayerReplayButton = (ImageButton)findViewById(R.id.Dvr_player_replay_button);
		
		mDvr_PlayerReplayButton.setOnClickListener(Dvr_PlayReplayListener);
		
		mDvr_PlayerPlayBackAudioButton = (ImageButton)findViewById(R.id.Dvr_player_PlayBackAudio_button_lands);
		
		mDvr_PlayerPlayBackAudioButton.setOnClickListener(DvrPlaybackAudioListener);
		
		mAudioState = (ImageView) findViewById(R.id.single_Dvr_Playback_audio_state);
		
		mEventVideoTimeStart = (TextView)findViewById(R.id.Dvr_video_progress_time);
		
		mEventVideoTimeEnd = (TextView)findViewById(R.id.Dvr_video_duration_time);
		
		mDvr_PlayerProgressSeekBar = (SeekBar)findViewById(R.id.Dvr_log_browser_seek);
		
		// Same length rule as in seekBarRunnable; the bar maximum equals it so a full run ends at
		// the right end of the bar.
		if (playBackType == 1) {
			EventTimeLength = IPCamApplication.getInstance().getRecordLength();
		} else if (playBackType == 0) {
			EventTimeLength = 60;
		}
		
		Log.d("scrollerBar Test", "ON PAUSE EventTimeLength !!!" + EventTimeLength);
		
		mDvr_PlayerProgressSeekBar.setMax(EventTimeLength);
		
		mDvr_PlayerProgressSeekBar.setOnSeekBarChangeListener(DvrPlayBackSeekBarListener);

		mHandler = new HuntHandler(this);

		// Applies the current orientation once at start so the bottom bar's visibility matches it.
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	protected void onResume() {
		// The node and start time come from the application's current selection and are read again
		// on each resume.
		mDvrSn = IPCamApplication.getInstance().getDvrSelected();
		mDvrChannel = IPCamApplication.getInstance().getChannelSelected();
		mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(mDvrSn);
		
		IPCamApplication.getInstance().getDvrPlaybackTime();
			
		mPlaybackTimeString = IPCamApplication.getInstance()
				.getDvrPlaybackTimeString();
		
		EventStartTime = IPCamApplication.getInstance()
				.getDvrPlaybackTime();
		
		// The end label follows the same length rule as onCreate.
		if (playBackType == 1) {
			mPlaybackTimeStringEnd_format = IPCamApplication.getInstance()
					.getDvrPlaybackTimeStringEnd_format(IPCamApplication.getInstance().getRecordLength());
		} else if (playBackType == 0) {
			mPlaybackTimeStringEnd_format = IPCamApplication.getInstance()
					.getDvrPlaybackTimeStringEnd_format(60);
		}
		
		mEventVideoTimeEnd.setText(mPlaybackTimeStringEnd_format);
		
		// The dialog stays until the first frame or the timeout calls onLoadComplete.
		mHandler.onLoadStart();

		mManager = HuntStreamManager.getInstance();
		// The manager is shared, so it is stopped before being pointed at this node and start
		// time.
		mManager.stop();
		mManager.setNode(mDvr, mDvrChannel);
		mManager.setPlayback(mPlaybackTimeString);
		
		
		mManager.setListener(new HuntVideoStreamCallback() {
			// Records the timestamp and hands drawing and counting to mHandler. Each frame also
			// removes the pending timeout, so the timeout fires only if no frame arrives within 20
			// seconds.
			@Override
			public void onHuntVideoImage(int ch, int timestamp, final Bitmap bitmap) {
				mImageTime = timestamp;
				mHandler.onLoadComplete();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mScreen.setImageBitmap(bitmap);
						// post returns false when the handler's looper is exiting; the step then
						// runs inline, but only for frames at or after the recording start time.
						if ( !mHandler.post(seekBarRunnable) ) {
							if ( mImageTime >= EventStartTime ) {
								seekBarRunnable.run();
							}
							
							
						}
						Log.d("scrollerBar Test", "set Image !!!" + mImageTime + " bitmap_high = " + bitmap.getHeight() + " bitmap_width = "+  bitmap.getWidth());
						
					}
				});
				mHandler.removeCallbacks(onTimeout);
			}
		});
		mManager.start();

		mHandler.postDelayed(onTimeout, 20000);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("scrollerBar Test", "ON PAUSE !!!");
		// Stops streaming and audio and resets every counter, so onResume starts the recording
		// again from the beginning. A pending timeout and its loading dialog end here too;
		// onResume shows and posts them again.
		mHandler.removeCallbacks(onTimeout);
		mHandler.onLoadComplete();
		mManager.stop();
		mManager.setAudio(false);
		mManager.resetPlayback();
		
		processEventTime = 0;
		mImageTimeFirst = 0;
		EventTimeLength = 0;
		mDvr_PlayerProgressSeekBar.setProgress(0);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// In landscape the bottom control bar is hidden, and in any other orientation it is shown;
		// the audio bar layout is left as is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {		
			mDvr_BottomLayout.setVisibility(View.GONE);		
		} else {			
			mDvr_BottomLayout.setVisibility(View.VISIBLE);
			
		}
		super.onConfigurationChanged(newConfig);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home (up) item is handled, closing the screen with RESULT_CANCELED; true is
		// returned for every item.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}
	
	private void EventTimeLength_equal_0 () {
		Toast.makeText(this, "EventTimeLength = 0", Toast.LENGTH_SHORT).show();
	}
	
}
