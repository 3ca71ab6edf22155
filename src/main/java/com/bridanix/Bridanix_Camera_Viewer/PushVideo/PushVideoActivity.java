/*
 * Plays a pushed video clip from a camera node, starting from either a direct "uri" extra or a
 * JSON push message. For a message, the node is found by MAC, and a background thread asks the
 * node's site for a push path. The returned "video" field becomes either a warning or a video URL.
 * setUrl builds a fresh player and starts a thread that copies the clip into the cache directory,
 * then posts playLocalFile to play that file. Player callbacks and button clicks post updateUi
 * through mHandler, and a loading dialog stays up until the player first reports playing or an
 * error or warning dismisses it.
 */
package com.bridanix.Bridanix_Camera_Viewer.PushVideo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.utils.HttpRuntimeException;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PushVideoActivity extends SherlockFragmentActivity
{
	/**
	 * Null until setUrl first runs.
	 */
	private FfmpegImageViewPlayer mPlayer;
	private ImageView mPlayerView;
	private TextView mVideoTime;
	private TextView mNodeName;
	private SeekBar mPlayerProgressSeekBar;
	private TextView mPlayerProgressTextView;
	private TextView mPlayerDurationTextView;
	private ImageButton mPlayerPlayPauseButton;
	private ImageButton mPlayerPlayPauseLandsButton;
	private ImageButton mPlayerReplayButton;
	private ImageButton mPlayerReplayLandsButton;
	/**
	 * Shared by onCreate, setUrl, the player listener and showWarning; each path that dismisses it
	 * also sets it to null, so a later setUrl can show a new one.
	 */
	private ProgressDialog mProgressDialog;
	private LinearLayout mBottomLayout;
	
	/**
	 * Remote URL last given to setUrl; it is handed to the download thread.
	 */
	private String mUrl;
	/**
	 * Local copy written by the download thread before it posts playLocalFile; the play/pause and
	 * replay buttons restart playback from it.
	 */
	private File mFile;

	/**
	 * Created during field initialisation on the activity's thread, so Runnables posted from
	 * worker threads run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Landscape hides the action bar, labels and bottom bar and shows the overlay buttons; any
	 * other orientation reverses all of these.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		ActionBar actionBar = getSupportActionBar();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.hide();
			mNodeName.setVisibility(View.GONE);
			mVideoTime.setVisibility(View.GONE);
			mBottomLayout.setVisibility(View.GONE);
			mPlayerPlayPauseLandsButton.setVisibility(View.VISIBLE);
			mPlayerReplayLandsButton.setVisibility(View.VISIBLE);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.show();
			mNodeName.setVisibility(View.VISIBLE);
			mVideoTime.setVisibility(View.VISIBLE);
			mBottomLayout.setVisibility(View.VISIBLE);
			mPlayerPlayPauseLandsButton.setVisibility(View.GONE);
			mPlayerReplayLandsButton.setVisibility(View.GONE);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.push_video);
		// Keeps the display awake while this activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		mPlayerView = (ImageView) findViewById(R.id.log_browser_image);
		// On a new instance mPlayer is still null here; setUrl attaches the view when it creates
		// the player.
		if (mPlayer != null)
		{
			mPlayer.setView(mPlayerView);
		}

		mNodeName = (TextView) findViewById(R.id.push_video_label);
		mVideoTime = (TextView) findViewById(R.id.push_video_time);
		mPlayerProgressSeekBar = (SeekBar) findViewById(R.id.log_browser_seek);

		mPlayerProgressTextView = (TextView) findViewById(R.id.video_progress);
		mPlayerDurationTextView = (TextView) findViewById(R.id.video_duration);

		mPlayerPlayPauseButton = (ImageButton) findViewById(R.id.player_play_pause_button);
		mPlayerPlayPauseLandsButton = (ImageButton) findViewById(R.id.player_play_pause_button_lands);
		mPlayerPlayPauseButton.setOnClickListener(playPauseListener);
		mPlayerPlayPauseLandsButton.setOnClickListener(playPauseListener);

		mPlayerReplayButton = (ImageButton) findViewById(R.id.player_replay_button);
		mPlayerReplayLandsButton = (ImageButton) findViewById(R.id.player_replay_button_lands);
		mPlayerReplayButton.setOnClickListener(replayListener);
		mPlayerReplayLandsButton.setOnClickListener(replayListener);
		
		// Shown before any URL or message is handled, so loading is visible during the network
		// lookup too.
		if( mProgressDialog == null )
		{
			mProgressDialog = ProgressDialog.show(this, "", "Loading");
		}

		mPlayerProgressSeekBar.setEnabled(true);

		if (mPlayerProgressSeekBar != null)
		{
			mPlayerProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
					LogUtil.e("onStartTrackingTouch");
				}

				// Seeking happens only when the finger lifts, so dragging does not issue a seek
				// per step; the bar's range comes from the duration set in onProgress.
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					int progress = seekBar.getProgress();
					LogUtil.e("onStopTrackingTouch " + progress);
					if (mPlayer != null)
					{
						mPlayer.seekTo(progress);
					}
				}
			});
		}

		// Applies the orientation layout once at start, since the callback is not delivered for
		// the starting configuration.
		onConfigurationChanged(getResources().getConfiguration());

		// A "uri" extra plays at once with name and time from the extras; otherwise a "message"
		// extra goes through processMessage; with neither, only the dialog shows.
		String uri = getIntent().getStringExtra("uri");
		if (uri != null)
		{
			mNodeName.setText(getIntent().getStringExtra("nodeName"));
			mVideoTime.setText(getIntent().getStringExtra("videoTime"));
			setUrl(uri);
		}
		else
		{
			String message = getIntent().getStringExtra("message");
			if (message != null)
			{
				LogUtil.e("Message " + message);
				processMessage(message);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		if (mPlayer != null)
		{
			mPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		final String message = intent.getStringExtra("message");
		LogUtil.e("Message " + message);
		if (message != null)
		{
			processMessage(message);
		}
	}

	/**
	 * Reads "time" and "mac" on the calling thread; a missing key or bad JSON throws
	 * JSONException, which is only logged at the outer catch. The network work runs on a new
	 * thread.
	 */
	private void processMessage(String message)
	{
		try
		{
			final JSONObject messageInJson = new JSONObject(message);
			String pushTime = messageInJson.getString("time");
			mVideoTime.setText(pushTime);
			String mac = messageInJson.getString("mac");

			final IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
			final NodeController node = ipCamPool.getNodeByMac(mac);

			if (node != null)
			{
				new Thread(new Runnable()
				{

					public void run()
					{
						try
						{
							// Example: "ch":"2" gives 2, a channel-specific push API and a label
							// "SiteName - ChannelName"; an absent or empty "ch" makes optString
							// return "", so ch stays -1 and the site-wide API and site name are
							// used.
							int ch = -1;
							String chString = messageInJson.optString("ch");
							if (chString.length() > 0)
							{
								ch = Integer.parseInt(chString);
							}

							String push = messageInJson.getString("push");

							String pushPathAccessUrl;
							final String label;
							if (ch >= 0)
							{
								pushPathAccessUrl = node.getSite().getPushPathApi(push, ch);
								label = node.getSite().getName() + " - " + node.getSite().getChannelName(ch);
							}
							else
							{
								pushPathAccessUrl = node.getSite().getPushPathApi(push);
								label = node.getSite().getName();
							}
							// The label is set on the UI thread through the handler.
							mHandler.post(new Runnable()
							{
								public void run()
								{
									mNodeName.setText(label);
								}
							});

							// the server answers with <...> instead of quotes around JSON values; a
							// camera that does not answer gives no push path, taken as no video
							String pushPath = UrlUtil.getString(pushPathAccessUrl);
							if (pushPath == null)
								throw new JSONException("No push path from " + pushPathAccessUrl);
							pushPath = pushPath.replace("<", "\"").replace(">", "\"");
							LogUtil.e("Push Path: " + pushPathAccessUrl + " => " + pushPath);
							JSONObject pushPathInJson = new JSONObject(pushPath);
							// A missing "video" key throws here and ends in the no-video warning.
							String videoPath = pushPathInJson.getString("video");
							// The sentinel texts are compared ignoring case, and each has its own
							// warning; any other value is treated as a video path on the node's
							// site.
							if (videoPath == null || videoPath.equalsIgnoreCase("NONE"))
							{
								String information = getString(R.string.alert_dialog_no_video);
								showWarning(information);
							}
							else if (videoPath.equalsIgnoreCase("search fail"))
							{
								String information = getString(R.string.alert_dialog_push_search_fail);
								showWarning(information);
							}
							else if (videoPath.equalsIgnoreCase("Invalid video"))
							{
								String information = getString(R.string.alert_dialog_push_avi_error);
								showWarning(information);
							}
							else if (videoPath.equalsIgnoreCase("time out"))
							{
								String information = getString(R.string.alert_dialog_push_time_out);
								showWarning(information);
							}
							else
							{
								// The URL is built on the worker thread, but setUrl is posted to
								// the UI thread because it shows a dialog and binds the player to
								// a view.
								final String pushUrl = node.getSite().getPushVideoApi(videoPath);
								LogUtil.e("Video Path: " + pushUrl);

								mHandler.post(new Runnable()
								{
									public void run()
									{
										setUrl(pushUrl);
									}
								});
							}
						}
						catch (JSONException | HttpRuntimeException e)
						{
							String information = getString(R.string.alert_dialog_no_video);
							showWarning(information);
							e.printStackTrace();
						}
					}

				}).start();
			}
			else
			{
				// No known node for this MAC; any key pressed while the alert is up finishes the
				// activity.
				String noNodeInformation = getString(R.string.alert_dialog_no_node);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(noNodeInformation);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						PushVideoActivity.this.finish();
						// Returning false leaves the key event unconsumed.
						return false;
					}
				});
				dialog.show();
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called on the UI thread, from onCreate or through mHandler.
	 */
	private void setUrl(String url)
	{
		mUrl = url;
		
		if( mProgressDialog == null )
		{
			mProgressDialog = ProgressDialog.show(this, "", "Loading");
		}
		
		// A new player is created for every URL; any earlier player is released first, and
		// onDestroy releases the latest one.
		if (mPlayer != null)
		{
			mPlayer.release();
		}
		mPlayer = new FfmpegImageViewPlayer(false);

		mPlayer.addListener(new SixMediaPlayerListener()
		{
			// Per-listener flag, so the loading dialog is handled only on the first update that
			// finds the player playing.
			boolean  prepared = false;
			public void onPlayerUpdate()
			{
				if( !prepared && mPlayer.isPlaying())
				{
					prepared = true;
					LogUtil.e("Player Prepared");
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				mHandler.post(updateUi);
			}

			public void onPlayerDestroy()
			{
			}

			public void onPlayerComplete()
			{
				LogUtil.e("Player Completed");
				mHandler.post(new Runnable()
				{
					public void run()
					{
						// On completion the bar is pinned to its maximum, whatever the last
						// reported progress was.
						mPlayerProgressSeekBar.setProgress(mPlayerProgressSeekBar.getMax());
					}
				});

				mHandler.post(updateUi);
			}

			// Values are shown as seconds. Example: progress 125 gives min 2, sec 5, "02:05";
			// duration 3600 gives "60:00", since minutes are not folded into hours.
			public void onProgress(final int progress, final int secondary, final int duration)
			{
				LogUtil.d("Progress " + progress + " " + secondary + " " + duration);
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (mPlayerProgressSeekBar != null)
						{
							// The max is set before the progress, because SeekBar clamps progress
							// to the current max.
							mPlayerProgressSeekBar.setMax(duration);
							mPlayerProgressSeekBar.setProgress(progress);
						}

						if (mPlayerProgressTextView != null)
						{
							int min = progress / 60;
							int sec = progress % 60;
							mPlayerProgressTextView.setText(String.format("%02d:%02d", min, sec));
						}

						if (mPlayerDurationTextView != null)
						{
							int min = duration / 60;
							int sec = duration % 60;
							mPlayerDurationTextView.setText(String.format("%02d:%02d", min, sec));
						}
					}
				});

			}

			public void onVolume(int volume, int maxVolume)
			{
			}

			// Errors are only logged and the dialog dismissed; no alert is shown.
			public void onError(SixMediaPlayerError code, String message)
			{
				LogUtil.e("Code " + code.ordinal() + " : " + message);
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}

		});

		mPlayer.setView(mPlayerView);
		
		// Playback never streams the URL; the clip is downloaded first and then played from the
		// file.
		new DownloadAviFile(mUrl).start();
	}

	// Downloads the video to the app's private cache and plays it from there once complete
	private class DownloadAviFile extends Thread
	{
		/**
		 * Copy taken at construction, so a later setUrl does not change what this thread fetches.
		 */
		private String mUrl;

		public DownloadAviFile(String url)
		{
			mUrl = url;
		}

		public void run()
		{
			InputStream inputStream;
			try
			{
				inputStream = UrlUtil.getInputStream(mUrl);
			}
			catch (HttpRuntimeException e)
			{
				inputStream = null;
			}
			// Fixed name in the app cache; FileOutputStream truncates it, so each download
			// overwrites the previous clip.
			File cacheRoot = getCacheDir();
			File file = new File(cacheRoot, "test.avi");
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			int downloadedSize = 0;
			FileOutputStream fileOutput;
			try
			{
				// A failed request or a status other than 200 gives no stream; it is reported
				// as the failed copy below is.
				if (inputStream == null)
				{
					throw new IOException("No video from " + mUrl);
				}
				fileOutput = new FileOutputStream(file);
				// read returns -1 at end of stream, which ends the loop.
				while( ( bufferLength = inputStream.read(buffer) ) > 0 )
				{
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
				}
				fileOutput.close();
				// Assigned only after the copy completes and the stream is closed.
				mFile = file;
				mHandler.post(playLocalFile);
				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// showWarning posts to the UI thread, so it is callable from this worker thread.
				showWarning(getString(R.string.alert_dialog_push_avi_error));
			}

			super.run();
		}

	}
	/**
	 * Points the player at the cached file; does nothing until a download has set mFile.
	 */
	private Runnable playLocalFile = new Runnable()
	{
		public void run()
		{
			if( mFile != null )
			{
				mPlayer.setUri(mFile.getAbsolutePath());
			}
		}
	};
	
	/**
	 * Playing pauses, paused resumes, and any other state restarts from the cached file; the icons
	 * are refreshed afterwards.
	 */
	private View.OnClickListener playPauseListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (mPlayer.isPlaying())
			{
				mPlayer.pause();
			}
			else
			{
				if (mPlayer.isPaused())
				{
					mPlayer.resume();
				}
				else
				{
					mHandler.post(playLocalFile);
				}
			}

			mHandler.post(updateUi);
		}
	};

	/**
	 * Stops an active or paused player, then restarts from the file; the posts run in order, so
	 * updateUi sees the restarted player.
	 */
	private View.OnClickListener replayListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (mPlayer.isPlaying() || mPlayer.isPaused())
			{
				mPlayer.stop();
			}
			mHandler.post(playLocalFile);
			mHandler.post(updateUi);
		}
	};

	/**
	 * Reposts itself every 1000 ms while playing; the bar and labels are set only in onProgress.
	 */
	private Runnable updateProgress = new Runnable()
	{
		public void run()
		{
			if (mPlayer != null && mPlayer.isPlaying())
			{
				mPlayer.getProgress();
				mHandler.postDelayed(updateProgress, 1000);
			}
			else if( mPlayer.isCompleted() )
			{
				mPlayerProgressSeekBar.setProgress(mPlayerProgressSeekBar.getMax());
			}
		}
	};

	private Runnable updateUi = new Runnable()
	{
		public void run()
		{
			// Removing pending polls first keeps repeated updateUi calls from starting parallel
			// polling loops.
			mHandler.removeCallbacks(updateProgress);
			if (mPlayer != null)
			{
				if (mPlayer.isPlaying())
				{
					mHandler.post(updateProgress);
				}

				if (mPlayer.isPlaying())
				{
					// Pause icon while playing, play icon otherwise, each with a pressed state;
					// both the portrait and landscape buttons share the drawable.
					StateListDrawable drawables1 = new StateListDrawable();
					drawables1.addState(new int[]
					{ android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.playback_pause_pressed));
					drawables1.addState(new int[]{}, getResources().getDrawable(R.drawable.playback_pause_normal));

					mPlayerPlayPauseButton.setImageDrawable(drawables1);
					mPlayerPlayPauseLandsButton.setImageDrawable(drawables1);
				}
				else
				{
					StateListDrawable drawables1 = new StateListDrawable();
					drawables1.addState(new int[]
					{ android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.playback_play_pressed));
					drawables1.addState(new int[]{}, getResources().getDrawable(R.drawable.playback_play_normal));

					mPlayerPlayPauseButton.setImageDrawable(drawables1);
					mPlayerPlayPauseLandsButton.setImageDrawable(drawables1);
				}

				// Play/pause is disabled while the player is preparing.
				if (mPlayer.isPreparing())
				{
					mPlayerPlayPauseButton.setEnabled(false);
					mPlayerPlayPauseLandsButton.setEnabled(false);
				}
				else
				{
					mPlayerPlayPauseButton.setEnabled(true);
					mPlayerPlayPauseLandsButton.setEnabled(true);
				}

				mPlayerReplayButton.setEnabled(true);
				mPlayerReplayLandsButton.setEnabled(true);

			}
		}
	};

	/**
	 * Safe to call from any thread: on the UI thread it dismisses the loading dialog and shows an
	 * alert, and any key pressed while it is up finishes the activity.
	 */
	private void showWarning(final String information)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				AlertDialog.Builder dialog = new AlertDialog.Builder(PushVideoActivity.this);
				dialog.setMessage(information);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						PushVideoActivity.this.finish();
						return false;
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Home/up cancels with RESULT_CANCELED and finishes; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}

		return true;
	}
}
