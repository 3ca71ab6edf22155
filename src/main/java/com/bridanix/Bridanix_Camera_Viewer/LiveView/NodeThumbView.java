/*
 * Shows a live thumbnail of one camera or DVR channel as an image with a centred loading spinner
 * on top. One of the set methods first picks the node controller and clears the picture. The
 * caller then calls update() again and again: it checks the node state, builds a snapshot URL,
 * fetches and resizes the image, and returns whether polling should go on. The view changes are
 * posted to a handler made when the view was created, so fetching can happen on another thread.
 * For IP cameras, playMJDateStart() instead runs an MJPEG loop on its own thread until the static
 * isRun flag is cleared.
 */
package com.bridanix.Bridanix_Camera_Viewer.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeState;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;

public class NodeThumbView extends FrameLayout {

	/**
	 * Static, so playMJDateClose() on any instance stops every MJPEG loop. Volatile, so a running
	 * loop sees the change; playMJDate() sets it back to true for the stream it starts.
	 */
	public static volatile boolean isRun = true;

	/**
	 * While the node is online, more than this many failed snapshots in a row show the offline
	 * image and make update() return false; the 16th straight failure does it.
	 */
	private static final int MAX_SUCCESSIVE_ERROR = 15;

	/**
	 * Failed decodeJpeg calls in a row; any success sets it back to zero.
	 */
	private int mSuccessiveError;
	/**
	 * Set on the handler thread once a frame has been shown; after that, start() no longer shows
	 * the spinner.
	 */
	private boolean isPlaying;
	/**
	 * True after an MJPEG frame has been posted for display; the worker thread sets it false
	 * whenever updateMJ fails.
	 */
	private boolean isMJStart;

	private ImageView mImageView;
	private ActivityIndicator mLoadingView;
	private NodeController mController;

	/**
	 * Only setIpcam sets this, and the MJPEG thread calls it with no null check, so setIpcam must
	 * come before playMJDateStart.
	 */
	private IPCamController mIpCamController;

	/**
	 * DVR channel used in the DVR snapshot URL; setIpcam leaves it as it was.
	 */
	private int mChannel;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so every
	 * posted runnable changes the views there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Stops the spinner and shows the offline image; one shared instance is posted each time.
	 */
	private Runnable notifyError = new Runnable() {
		@Override
		public void run() {
			mLoadingView.stop();
			mImageView.setImageResource(R.drawable.offline);
		}
	};
	/**
	 * Set back to zero each time an MJPEG loop starts.
	 */
	private int mSuccessiveNullImage;

	public NodeThumbView(Context context) {
		super(context);
		initView(context);
	}

	public NodeThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NodeThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * The spinner is added after the image, so it is drawn on top of it, centred.
	 */
	private void initView(Context context) {
		// ImageView
		mImageView = new ImageView(context);
		mImageView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mImageView);

		// Loading view
		mLoadingView = new ActivityIndicator(context, null,
				android.R.attr.progressBarStyleSmall);
		FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingLayoutParams.gravity = Gravity.CENTER;
		mLoadingView.setLayoutParams(loadingLayoutParams);
		addView(mLoadingView);

		isPlaying = false;
		isMJStart = false;
		mSuccessiveError = 0;
	}

	/**
	 * Clears the picture and the spinner but leaves isPlaying as it is, so start() stays silent
	 * once a frame has been shown.
	 */
	public void reset() {
		mImageView.setImageResource(R.drawable.transparent);
		mLoadingView.stop();
	}

	/**
	 * Kept both as the generic controller for update() and as the IP camera controller for the
	 * MJPEG loop.
	 */
	public void setIpcam(IPCamController controller) {
		reset();
		mController = controller;
		mIpCamController = controller;
		LogUtil.d("ad");
	}

	/**
	 * The channel is stored, but for IP camera sites decodeJpeg takes the channel from the site
	 * and not from mChannel.
	 */
	public void setVideoServer(IPCamController controller, int channel) {
		reset();
		mController = controller;
		mChannel = channel;

	}

	public void setDvr(DvrController controller, int channel) {
		reset();
		mController = controller;
		mChannel = channel;
	}

	public void setVideoServer(DvrController controller, int channel) {
		reset();
		mController = controller;
		mChannel = channel;
	}

	/**
	 * Posted through the handler, so it can be called from any thread; it does nothing once a
	 * frame has been shown.
	 */
	public void start() {
		if (!isPlaying) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mLoadingView.start();
				}
			});
		}
	}

	/**
	 * Returns true while polling should go on: after a good snapshot, after up to 15 failures in a
	 * row, or while the node is loading. It returns false once failures pass the limit, when the
	 * node is neither online nor loading, or when no controller is set.
	 */
	public boolean update() {
		boolean bShouldUpdate = false;
		if (mController != null) {
			NodeState state = mController.getState();
			if (state.isOnline()) {
				if (decodeJpeg()) {
					mSuccessiveError = 0;
					bShouldUpdate = true;
				} else {
					mSuccessiveError++;
					if (mSuccessiveError > MAX_SUCCESSIVE_ERROR) {
						mHandler.post(notifyError);
					} else {
						bShouldUpdate = true;
					}
				}
			} else {
				if (state.isLoading()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setImageResource(R.drawable.loading);
						}
					});
					bShouldUpdate = true;
				} else {
					mHandler.post(notifyError);
				}
			}
		}
		return bShouldUpdate;
	}

	/**
	 * Picks the URL by site type. A video server with one video uses snapshot 1; otherwise it uses
	 * the site's channel plus one, so channel 0 gives 1. An OnQ device flag of 1 uses the OnQ
	 * snapshot, other IP cameras use the plain snapshot API, and DVRs use mChannel.
	 */
	private boolean decodeJpeg() {
		if (mController != null) {
			String imageURL = null;
			if (mController.getSite().isIpcam()) {
				if (mController.getSite().isVideoServer()) {
					if (mController.getState().getVideoNumber() == 1) {
						imageURL = mController.getSite()
								.getSnapshotApi(1);
					} else {
						int videoServerselect = mController
								.getSite().getVideoServerCH() + 1;

						imageURL = mController
								.getSite().getSnapshotApi(
										videoServerselect);

					}
				} else if (mController.getSite().getOnQ_Device() == 1) {
					imageURL = mController.getSite()
							.getOnQ_Snapshot();
				} else {
					imageURL = mController.getSite()
							.getSnapshotApi();
				}
			} else {
				imageURL = mController.getSite().getDvrSnapshotApi(
						mChannel);
				LogUtil.e("Image URL: " + imageURL);
			}
			if (imageURL != null) {
				// The fetch and resize run on the calling thread and use the view's current size
				// as the target.
				final Bitmap image = ImageUtil.ResizeBitmap(imageURL,
						mImageView.getWidth(), mImageView.getHeight(), true);
				if (image != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							isPlaying = true;
							mLoadingView.stop();
							mImageView.setImageBitmap(image);
						}
					});
					// Returns true as soon as the bitmap is posted, before it is on screen.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts the thread and returns at once, so the result is whatever isMJStart held before the
	 * new stream sent any frame.
	 */
	public boolean playMJDateStart() {
		playMJDate();
		return isMJStart;
	}

	private void playMJDate() {
		// Set before the thread starts so the new loop enters its while.
		isRun = true;
		Thread playMJDate = new Thread(new Runnable() {
			boolean updateResult;

			public void run() {
				try {
					// playMJ runs before the loop and stopMJ after it exits; any exception is
					// printed and ends the thread.
					mIpCamController.playMJ();
					mSuccessiveNullImage = 0;
					// Polls updateMJ over and over with no delay. Each posted runnable reads
					// getSnapshot() only when it runs, so it shows the newest snapshot at that
					// moment.
					while (isRun) {
						updateResult = mIpCamController.updateMJ();
						if (updateResult) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {

									isMJStart = true;
									isPlaying = true;
									mLoadingView.stop();
									mImageView.setImageBitmap(mIpCamController
											.getSnapshot());
								}
							});

						} else {
							isMJStart = false;
						}
					}
					mIpCamController.stopMJ();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		playMJDate.start();
	}

	/**
	 * isRun is static, so this stops the loop of every instance after its current updateMJ call
	 * returns.
	 */
	public void playMJDateClose() {
		isRun = false;

	}
}
