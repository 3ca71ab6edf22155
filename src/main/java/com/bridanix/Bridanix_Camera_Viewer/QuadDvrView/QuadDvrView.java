/*
 * Shows the live channels of the selected DVR as pages of 4, 9 or 16 tiles in a swipeable pager,
 * with a timed auto-advance, a split-mode chooser and buttons that open the event-search and
 * time-search screens. onCreate reads the DVR from the application's pool, takes the tiles per
 * page from its split mode, and derives the page count and starting page from the selected
 * channel. Page changes stop video on the old page's fragment and start it on the new one, keeping
 * the application's selected channel in step. The static VIEW_PER_PAGE and viewType outlive this
 * activity and are shared by every instance.
 */
package com.bridanix.Bridanix_Camera_Viewer.QuadDvrView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.DvrPlaybackSetting;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.LogBrowserDvrSetting;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView.QuadIPCamPageFragment;
import com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView.QuadIPCamPagerAdapter;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.setting.SettingView;
import com.obnonor.lib.utils.LogUtil;

public class QuadDvrView extends SherlockFragmentActivity implements View.OnClickListener {
	private static final String TAG = "QuadDvrView";

	public static final int ID_QUAD_VIEW = (0x12 << 8) | 1;
	public static final int ID_BUTTON_LIST = (0x11 << 8) | 1;
	public static final int ID_BUTTON_MATRIX = (0x11 << 8) | 3;
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	private IPCamController mIpCam;
	private DvrController mDvr;
	private ViewPager mViewPager;
	private QuadIPCamPagerAdapter mPagerAdapter;
	private int mTotalPage, mCurrentPage;
	/**
	 * Tiles per page, copied from the DVR's split mode in onCreate and refreshViewPager; the page
	 * arithmetic divides by it, so a split mode of zero would throw in the integer division in
	 * onCreate.
	 */
	public static int VIEW_PER_PAGE;
	private QuadIPCamPageFragment mFragment;
	private boolean isLandscape = false;
	private boolean mSlideState = false;
	private LinearLayout mButtonView, mButtonEventSearch, mButtonTimeSearch, mTabButton;

	// setting
	private long duration ;

	private SharedPreferences settings;

	private boolean DeviceIsVideoServer;
	private int VideoServerNum;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = getSharedPreferences("SETTING", MODE_PRIVATE);
		// Delay in milliseconds between automatic page turns, passed to Handler.postDelayed; the
		// default comes from SettingView when no "INTERVAL" value has been saved.
		duration = settings.getLong("INTERVAL", SettingView.duration);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// Keeps the display awake while live video is on screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.quad_dvr_view);

		// 修改上方tab的顏色
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		pagerTabStrip.setTabIndicatorColorResource(R.color.white);

		mViewPager = (ViewPager) findViewById(R.id.quad_viewpager_fragment);

		mButtonView = (LinearLayout) findViewById(R.id.btn_view);
		mButtonEventSearch = (LinearLayout) findViewById(R.id.btn_event_search);
		mButtonTimeSearch = (LinearLayout) findViewById(R.id.btn_time_search);
		mTabButton = (LinearLayout) findViewById(R.id.quad_tab_button);

		mButtonView.setOnClickListener(this);
		mButtonEventSearch.setOnClickListener(this);
		mButtonTimeSearch.setOnClickListener(this);

		mIPCamApplication = IPCamApplication.getInstance();
		mIPCamPool = mIPCamApplication.getIPCamPool();

		int dvrSelected = mIPCamApplication.getDvrSelected();
		mDvr = mIPCamPool.getDvr(dvrSelected);
		VIEW_PER_PAGE = mDvr.getDvrSplitMode();
		// Split modes other than 4, 9 or 16 leave viewType unchanged, and because it is static it
		// may still hold a previous instance's choice.
		switch (VIEW_PER_PAGE) {
		case 4:
			viewType = allViewType.QUAD;
			break;
		case 9:
			viewType = allViewType.NINE;
			break;
		case 16:
			viewType = allViewType.SIXTEEN;
			break;
		default:
			break;
		}

		// The page that holds the selected channel, e.g. channel 10 with 9 tiles per page gives
		// page 1.
		mCurrentPage = mIPCamApplication.getChannelSelected() / VIEW_PER_PAGE;
		// Rounds up so a partly filled last page still counts, e.g. 10 channels at 4 per page
		// gives ceil(2.5) = 3 pages.
		mTotalPage = (int) Math.ceil((float) mDvr.getState().getVideoNumber() / VIEW_PER_PAGE);
		mPagerAdapter = new QuadIPCamPagerAdapter(getSupportFragmentManager(), mTotalPage);
		mViewPager.setAdapter(mPagerAdapter);

		// The listener is attached after this call, so moving to the starting page does not
		// trigger the stop/start logic in onPageSelected.
		mViewPager.setCurrentItem(mCurrentPage);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// mCurrentPage still holds the page being left here, so this stops the old page's
				// video before the selection moves.
				mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				mFragment.stopVideo();

				// The selected channel becomes the first tile of the new page, e.g. page 2 at 4
				// per page selects channel 8, and mCurrentPage is then recomputed as 8 / 4 = 2.
				mIPCamApplication.setChannelSelected(VIEW_PER_PAGE * position);
				mCurrentPage = mIPCamApplication.getChannelSelected() / VIEW_PER_PAGE;

				mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				mFragment.startVideo();
				if (isLandscape) {
					mFragment.setLandscape();
				} else {
					mFragment.setPortrait();
				}
			}
		});
		// The system calls this method only on later changes, so it is called once here to apply
		// the starting orientation.
		this.onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	protected void onResume() {
		super.onResume();
		int dvrSelected = IPCamApplication.getInstance().getDvrSelected();
		mDvr = mIPCamPool.getDvr(dvrSelected);
		// An offline DVR closes the screen instead of starting video.
		if (!mDvr.getState().isOnline()) {
			this.finish();
		} else {
			// Resyncs to the channel the application holds, which another screen may have changed
			// while this one was paused.
			mCurrentPage = mIPCamApplication.getChannelSelected() / VIEW_PER_PAGE;
			mViewPager.setCurrentItem(mCurrentPage);

			mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);

			mFragment.startVideo();
			// Restarts the page timer that onPause cancelled, so an active slide show resumes
			// after one full interval.
			if (mSlideState) {
				slideHandler.postDelayed(slideShow, duration);
			}
		}
	}

	@Override
	protected void onPause() {
		if (mSlideState) {
			// Cancels the pending page turn so the pager does not advance while paused.
			slideHandler.removeCallbacks(slideShow);
		}
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.stopVideo();

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		final ActionBar actionBar = getSupportActionBar();

		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);

		// Landscape goes fullscreen and hides the action bar and the bottom button row; portrait
		// restores them, and the page fragment is told which layout to use in both cases.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;

			mFragment.setScreen(isLandscape);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.hide();
			mTabButton.setVisibility(View.GONE);
		} else {
			isLandscape = false;

			mFragment.setScreen(isLandscape);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.show();
			mTabButton.setVisibility(View.VISIBLE);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt each time it is invalidated, and the slide item is added only while
		// no slide show runs.
		menu.clear();
		if (!mSlideState) {
			getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int DvrCh;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home ends a running slide show and restores the normal title; only when no slide
			// show runs does it close the screen.
			if (mSlideState) {
				mSlideState = false;
				slideHandler.removeCallbacks(slideShow);

				supportInvalidateOptionsMenu();

				final ActionBar actionBar = getSupportActionBar();
				actionBar.setTitle(R.string.actionbar_back);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			} else {
				setResult(RESULT_CANCELED);
				this.finish();
			}
			return true;
		case R.id.menu_slide:
			// A slide show needs more than one page, so a channel count that fits on a single page
			// at the current split mode shows a warning instead, e.g. 4 channels in 4-split.
			DvrCh = mDvr.getState().getVideoNumber();
			Log.d(TAG, "DVRSize = " + DvrCh);
			Log.d(TAG, "DVRSplitMode = " + mDvr.getDvrSplitMode());
			switch (mDvr.getDvrSplitMode()) {
			case 4:
				if (DvrCh <= 4) {
					AlertDialog.Builder builder = new AlertDialog.Builder(QuadDvrView.this);
					builder.setTitle(R.string.title_warning);
					builder.setMessage(R.string.warning_mesg_AutoPlay_DVR_4_split);
					builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				} else {
					startSlideShow();
				}
				return true;

			case 9:
				if (DvrCh <= 9) {
					AlertDialog.Builder builder = new AlertDialog.Builder(QuadDvrView.this);
					builder.setTitle(R.string.title_warning);
					builder.setMessage(R.string.warning_mesg_AutoPlay_DVR_9_split);
					builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				} else {
					startSlideShow();
				}
				return true;
			case 16:
				if (DvrCh <= 16) {
					AlertDialog.Builder builder = new AlertDialog.Builder(QuadDvrView.this);
					builder.setTitle(R.string.title_warning);
					builder.setMessage(R.string.warning_mesg_AutoPlay_DVR_16_split);
					builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				} else {
					startSlideShow();
				}
				return true;
			// Split modes other than 4, 9 or 16 go to the superclass and start no slide show.
			default:
				return super.onOptionsItemSelected(item);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the home button: it stops a slide show first and closes the screen
		// only when none is running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSlideState) {
				mSlideState = false;
				slideHandler.removeCallbacks(slideShow);

				supportInvalidateOptionsMenu();

				final ActionBar actionBar = getSupportActionBar();
				actionBar.setTitle(R.string.actionbar_back);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			} else {
				setResult(RESULT_CANCELED);
				this.finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private Handler slideHandler = new Handler();
	private Runnable slideShow = new Runnable() {
		@Override
		public void run() {
			// Advances one page and wraps from the last page to the first; setCurrentItem fires
			// onPageSelected, which moves the video and updates mCurrentPage.
			if (mCurrentPage < mTotalPage - 1) {
				mViewPager.setCurrentItem(mCurrentPage + 1);
			} else {
				mViewPager.setCurrentItem(0);
			}
			// Reposts itself, so pages keep turning until removeCallbacks is called on the home,
			// back or pause paths.
			slideHandler.postDelayed(this, duration);
		}
	};

	private void startSlideShow() {
		mSlideState = true;
		// The first page turn comes one interval after starting, not at once.
		slideHandler.postDelayed(slideShow, duration);
		supportInvalidateOptionsMenu();

		final ActionBar actionBar = getSupportActionBar();
		// The title changes to the stop label because pressing home now ends the slide show.
		actionBar.setTitle(R.string.actionbar_stop);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}

	@Override
	public void onClick(View v) {

		String[] ChannelArray = mDvr.getSite().getChannelArray();
		Intent intentToLogBrowser;


		switch (v.getId()) {
		case R.id.btn_view:

			AlertDialog.Builder builder = new AlertDialog.Builder(QuadDvrView.this);
			// The dialog preselects the current mode by enum ordinal, so the entries of
			// R.array.dvrviewtype must follow the enum's order.
			builder.setSingleChoiceItems(R.array.dvrviewtype, viewType.ordinal(), viewTypeSelected);
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		case R.id.btn_event_search:
			// Both search buttons need a push state other than "NOT_SET"; otherwise a toast
			// reports an unsupported authorization when the MAC is empty and an unsupported
			// firmware when it is not.
			if (!mDvr.getSite().getPushState().equals("NOT_SET")) {
				intentToLogBrowser = new Intent(QuadDvrView.this, LogBrowserDvrSetting.class);
				intentToLogBrowser.putExtra("logEventChannel", -1);
				intentToLogBrowser.putExtra("getChannelNames", ChannelArray);
				startActivity(intentToLogBrowser);
			} else if (mDvr.getSite().getMac().equals("")) {
				Toast.makeText(QuadDvrView.this, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
			} else if (mDvr.getSite().getPushState().equals("NOT_SET")) {
				Toast.makeText(QuadDvrView.this, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_time_search:
			// Same checks as event search, but opens the playback settings screen instead.
			if (!mDvr.getSite().getPushState().equals("NOT_SET")) {
				intentToLogBrowser = new Intent(QuadDvrView.this, DvrPlaybackSetting.class);
				intentToLogBrowser.putExtra("logEventChannel", -1);
				intentToLogBrowser.putExtra("getChannelNames", ChannelArray);
				startActivity(intentToLogBrowser);
			} else if (mDvr.getSite().getMac().equals("")) {
				Toast.makeText(QuadDvrView.this, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
			} else if (mDvr.getSite().getPushState().equals("NOT_SET")) {
				Toast.makeText(QuadDvrView.this, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The declaration order is the order of the dialog's choices, since the selected position
	 * indexes values().
	 */
	private enum allViewType {
		QUAD, NINE, SIXTEEN
	};

	// setting DVR view
	private static allViewType viewType = allViewType.QUAD;
	DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int position) {
			// Maps the tapped position back to a mode and writes the matching tile count to the
			// DVR.
			viewType = allViewType.values()[position];

			switch (viewType) {
			case QUAD:
				mDvr.setDvrSplitMode(4);
				viewType = allViewType.QUAD;
				break;
			case NINE:
				mDvr.setDvrSplitMode(9);
				viewType = allViewType.NINE;
				break;
			case SIXTEEN:
				mDvr.setDvrSplitMode(16);
				viewType = allViewType.SIXTEEN;
				break;
			default:
				break;
			}
			dialog.dismiss();
			// Rebuilds the pages for the new tile count after the DVR's split mode has been
			// changed.
			refreshViewPager();
		}
	};

	/**
	 * Recomputes tiles per page and page count from the DVR and passes the count to the adapter;
	 * mCurrentPage is not recomputed here and keeps its previous value.
	 */
	public void refreshViewPager() {
		VIEW_PER_PAGE = mDvr.getDvrSplitMode();
		mTotalPage = (int) Math.ceil((float) mDvr.getState().getVideoNumber() / VIEW_PER_PAGE);

		mPagerAdapter.refreshFragment(mTotalPage);
		LogUtil.e("mTotalPage: " + mTotalPage);
	}
}
