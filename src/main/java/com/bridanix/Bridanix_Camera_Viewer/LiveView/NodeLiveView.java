/*
 * Shows live video from a camera or DVR channel in a FrameLayout that holds a zoomable image view
 * with a centred loading spinner on top. A caller binds a controller with setIpcam, setVideoServer
 * or setDvr and then calls start. start fetches a first still image on a background thread and, if
 * the node is online, tries players in order: H.264 through the shared HuntStreamManager, then
 * Motion JPEG, then single JPEG snapshots, each error handler moving to the next and the last one
 * showing the offline image. H.264 is skipped when the site's getOnQ_Device returns 1. View
 * changes go through mHandler or View.post so that player and stream callbacks can arrive on other
 * threads. The onTouch and firstImage flags together decide when pan and zoom touch handling is
 * attached.
 */
package com.bridanix.Bridanix_Camera_Viewer.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bridanix.Bridanix_Camera_Viewer.H264.HuntH264LiveVideoPlayer;
import com.bridanix.Bridanix_Camera_Viewer.Jpeg.JpegVideoPlayer;
import com.bridanix.Bridanix_Camera_Viewer.MotionJpeg.MotionJpegVideoPlayer;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeState;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;

public class NodeLiveView extends FrameLayout {
	public static AsyncTask.Status GetFirstImageAsync;
	private TransformableImageView mImageView;
	private ActivityIndicator mLoadingView;
	private boolean mHighQuality = true;
	private NodeController mController;
	/**
	 * The current player; each fallback step stops and releases it before replacing it, and stop
	 * uses it to end playback.
	 */
	private SixMediaPlayerInterface mVideoPlayer;
	private int mChannel;
	private boolean isDvr;
	private boolean isVideoServer;
	/**
	 * Set by setOnTouch when pan and zoom is wanted; the touch controller is only attached once a
	 * frame has arrived, which firstImage tracks.
	 */
	private boolean onTouch = false;
	private Handler mHandler = new Handler();

	/**
	 * True until the first live frame of the current attempt arrives; goH264 and goMotionJpeg set
	 * it back to true, so the touch controller is attached once per attempt.
	 */
	private boolean firstImage = true;

	private SixMediaPlayerListener h264LiveVideoPlayerListener = new SixMediaPlayerListener() {

		@Override
		public void onPlayerDestroy() {
		}

		@Override
		public void onError(SixMediaPlayerError code, String message) {
			LogUtil.e("H.264 Player Error: Code " + code.name() + " Message "
					+ message);
			// An H.264 error moves on to Motion JPEG, after ending the shared stream that fed this
			// view.
			HuntStreamManager.getInstance().stop();
			goMotionJpeg();
		}

		@Override
		public void onProgress(int progress, int secondary, int duration) {
		}

		@Override
		public void onPlayerUpdate() {
			// Only a player that is playing counts as having delivered a frame; the scale type and
			// touch listener changes are posted with mImageView.post so they run on the UI thread.
			if (mVideoPlayer.isPlaying()) {
				mLoadingView.stop();
				if (onTouch && firstImage) {
					firstImage = false;
					mImageView.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setScaleType(ImageView.ScaleType.MATRIX);
							mImageView.setOnTouchListener(new TouchController(
									getContext(), mImageView));
						}
					});
				}
			}
		}

		@Override
		public void onPlayerComplete() {
		}

		@Override
		public void onVolume(int volume, int maxVolume) {
		}
	};

	private SixMediaPlayerListener motionJpegLiveVideoPlayerListener = new SixMediaPlayerListener() {

		@Override
		public void onPlayerDestroy() {
		}

		@Override
		public void onError(SixMediaPlayerError code, String message) {
			LogUtil.e("Motion JPEG Player Error: Code " + code.name()
					+ " Message " + message);
			goJpeg();
		}

		@Override
		public void onProgress(int progress, int secondary, int duration) {
		}

		@Override
		public void onPlayerUpdate() {
			if (mVideoPlayer.isPlaying()) {
				mLoadingView.stop();
				if (onTouch && firstImage) {
					firstImage = false;
					mImageView.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setScaleType(ImageView.ScaleType.MATRIX);
							mImageView.setOnTouchListener(new TouchController(
									getContext(), mImageView));
						}
					});
				}
			}
		}

		@Override
		public void onPlayerComplete() {
		}

		@Override
		public void onVolume(int volume, int maxVolume) {
		}
	};

	private SixMediaPlayerListener jpegLiveVideoPlayerListener = new SixMediaPlayerListener() {

		@Override
		public void onPlayerDestroy() {
		}

		@Override
		public void onError(SixMediaPlayerError code, String message) {
			LogUtil.e("Motion JPEG Player Error: Code " + code.name()
					+ " Message " + message);
			// This is the end of the fallback chain; notifyError changes views, so it is run
			// through mHandler instead of on the callback's thread.
			mHandler.post(notifyError);
		}

		@Override
		public void onProgress(int progress, int secondary, int duration) {
		}

		@Override
		public void onPlayerUpdate() {
			if (mVideoPlayer.isPlaying()) {
				mLoadingView.stop();
				if (onTouch && firstImage) {
					firstImage = false;
					mImageView.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setScaleType(ImageView.ScaleType.MATRIX);
							mImageView.setOnTouchListener(new TouchController(
									getContext(), mImageView));
						}
					});
				}
			}
		}

		@Override
		public void onPlayerComplete() {
		}

		@Override
		public void onVolume(int volume, int maxVolume) {
		}
	};

	public NodeLiveView(Context context) {
		super(context);
		initView(context);
	}

	public NodeLiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NodeLiveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * The image view fills the frame and is added first, so the spinner added after it is drawn on
	 * top of it, centred.
	 */
	private void initView(Context context) {
		// Create ImageView
		mImageView = new TransformableImageView(context);
		mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.addView(mImageView);

		// Create ProgressBar View
		mLoadingView = new ActivityIndicator(context, null,
				android.R.attr.progressBarStyleLarge);
		LayoutParams progressBarLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.gravity = Gravity.CENTER;
		mLoadingView.setLayoutParams(progressBarLayoutParams);
		this.addView(mLoadingView);
	}

	public void setOnTouch() {
		LogUtil.d("LiveView setOnTouch");
		onTouch = true;
		// If a frame is already showing, touch handling is attached now; otherwise the first-frame
		// code in the player listeners or in the stream callback attaches it later.
		if (!firstImage) {
			LogUtil.d("LiveView setOnTouch" + firstImage);
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setOnTouchListener(new TouchController(getContext(),
					mImageView));
		}
	}

	public void resetOnTouch() {
		onTouch = false;
		// Back to FIT_CENTER with no touch listener, so the image is fitted to the view again and
		// touches are ignored.
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setOnTouchListener(null);
	}

	/**
	 * Called by every setter before a new controller is bound, so the old player is shut down and
	 * the old picture cleared.
	 */
	private void reset() {
		stop();
		mImageView.setImageResource(R.drawable.transparent);
	}

	public void setIpcam(IPCamController controller) {
		reset();
		isDvr = false;
		mController = controller;
		// Quality comes from the site, and mChannel is whatever the site returns from getStream
		// for that quality flag.
		mHighQuality = mController.getSite().getHighQuality();
		mChannel = mController.getSite().getStream(mHighQuality);
	}

	public void setIpcam(IPCamController controller, int channel) {
		reset();
		isDvr = false;
		isVideoServer = false;
		mController = controller;
		mChannel = channel;
	}

	public void setVideoServer(IPCamController controller, int channel) {
		reset();
		isDvr = false;
		isVideoServer = true;
		mController = controller;
		mChannel = channel;
	}

	public void setDvr(DvrController controller, int channel, boolean high) {
		reset();
		isDvr = true;
		mController = controller;
		mChannel = channel;
		// Only the DVR path passes mHighQuality on to the stream manager in goH264.
		mHighQuality = high;
	}

	/**
	 * All the work runs inside one posted runnable, so a caller on any thread gets its view
	 * changes on mHandler's thread; the node state is read when the runnable runs, not when start
	 * is called.
	 */
	public void start() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Get First Image
				GetFirstImage();

				NodeState state = mController.getState();
				NodeSite site = mController.getSite();
				if (state.isOnline()) {
					mLoadingView.start();
					// A site reporting 1 here goes straight to Motion JPEG; any other value tries
					// H.264 first.
					if (site.getOnQ_Device() == 1) {
						goMotionJpeg();
					} else {
						goH264();
					}
				} else if (state.isLoading()) {
					mImageView.setImageResource(R.drawable.loading);
				} else {
					// The node is neither online nor loading, so the offline image is shown at
					// once and no player is created.
					notifyError.run();
				}
			}
		});
	}

	public void stop() {
		if (mVideoPlayer != null) {
			mVideoPlayer.stop();
			mVideoPlayer.release();
		}
	}

	private void goH264() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				firstImage = true;
				LogUtil.e("LiveView H.264");
				mVideoPlayer = new HuntH264LiveVideoPlayer(mImageView);
				mVideoPlayer.addListener(h264LiveVideoPlayerListener);
				// The stream manager is a single shared instance, so any stream it was running is
				// stopped before it is pointed at this node and channel.
				HuntStreamManager manager = HuntStreamManager.getInstance();
				manager.stop();
				manager.setNode(mController, mChannel);

				// H.264 LiveView could also play DVR, so we need to tell the
				// player to play DVR or not
				if (isDvr) {
					// Play DVR
					manager.setHighQuality(mHighQuality);
				}

				manager.setListener(new HuntVideoStreamCallback() {
					@Override
					public void onHuntVideoImage(int ch, int timestamp,
							final Bitmap bitmap) {
						// The shared stream reports a channel with each frame, and only frames for
						// mChannel are drawn; each one is posted to mHandler so the view is
						// updated on that thread.
						if (ch == mChannel) {
							LogUtil.d("Image-size ", "bitmap-Heigh = "
									+ bitmap.getHeight() + " bitmap-width = "
									+ bitmap.getWidth());
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mLoadingView.stop();

									mImageView.setImageBitmap(bitmap);

									if (onTouch && firstImage) {
										firstImage = false;
										mImageView
												.setScaleType(ImageView.ScaleType.MATRIX);
										mImageView
												.setOnTouchListener(new TouchController(
														getContext(),
														mImageView));
									}
								}
							});
						}
					}
				});
				manager.start();
			}
		});
	}

	private void goMotionJpeg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				firstImage = true;
				LogUtil.e("Motion JPEG");
				// The player before (H.264 after its error) is stopped and released first.
				stop();
				mVideoPlayer = new MotionJpegVideoPlayer(mImageView);

				mVideoPlayer.addListener(motionJpegLiveVideoPlayerListener);
				// A DVR uses the site's Motion JPEG API with the "vga" argument and the channel; a
				// live camera uses the site's video API, which takes no channel.
				if (isDvr) { // DVR MotionJpeg
					mVideoPlayer.setUri(mController.getSite()
							.getMotionJpegApi("vga", mChannel));
				} else { // Live MotionJpeg
					mVideoPlayer.setUri(mController.getSite()
							.getOn_Q_VideoApi());
				}
			}
		});
	}

	private void goJpeg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LogUtil.e("JPEG");
				// The Motion JPEG player before is stopped and released first.
				stop();
				mVideoPlayer = new JpegVideoPlayer(mImageView);
				mVideoPlayer.addListener(jpegLiveVideoPlayerListener);
				// The same split applies to snapshots: a DVR asks for the snapshot of its channel,
				// a camera for the site's single snapshot.
				if (isDvr) {
					mVideoPlayer.setUri(mController.getSite().getSnapshotApi(
							mChannel));
				} else {
					mVideoPlayer.setUri(mController.getSite().getSnapshotApi());
				}
			}
		});
	}

	private Runnable notifyError = new Runnable() {
		@Override
		public void run() {
			mLoadingView.stop();
			mImageView.setImageResource(R.drawable.offline);
		}
	};

	/**
	 * ImageUtil.ResizeBitmap is called on a new thread with the snapshot URL and the image view's
	 * current width and height, so this work stays off the UI thread; the result is then handed to
	 * PostFirstImage.
	 */
	private void GetFirstImage() {
		Thread GetFirstImageThread = new Thread(new Runnable() {
			Bitmap FirstImage = null;
			String ImageURL;

			@Override
			public void run() {
				if (isDvr) {
					ImageURL = mController.getSite().getDvrSnapshotApi(
							mChannel);
					FirstImage = ImageUtil.ResizeBitmap(ImageURL,
							mImageView.getWidth(), mImageView.getHeight(),
							true);
					PostFirstImage(FirstImage);
				} else {
					ImageURL = mController.getSite().getLiveSnapshotApi();
					FirstImage = ImageUtil.ResizeBitmap(ImageURL,
							mImageView.getWidth(), mImageView.getHeight(),
							true);
					PostFirstImage(FirstImage);
				}
			}
		});
		GetFirstImageThread.start();
	}

	private void PostFirstImage(final Bitmap FirstImage) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A null result shows the loading image instead; in both cases the scale type goes
				// back to FIT_CENTER.
				if (FirstImage != null) {
					mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mImageView.setImageBitmap(FirstImage);
				} else {
					mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mImageView.setImageResource(R.drawable.loading);
				}
			}
		});
	}
}
