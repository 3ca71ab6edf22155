/*
 * Shows the configured cameras in a grid, 4, 9 or 16 per page, with a ViewPager whose pages are
 * QuadIPCamPageFragment instances built by QuadIPCamPagerAdapter. The page count and the current
 * page are derived from the camera pool size, the split mode and the selected camera index, all
 * read from the shared IPCamApplication. Whenever the visible page changes or the activity pauses
 * or resumes, the old page's video is stopped and the new page's video is started. Normal, edit
 * and slideshow states decide what the button bar, action bar and options menu show, and a Handler
 * runnable drives the slideshow.
 */
package com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.PushVideo.PushListActivity;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.setting.SettingView;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;

public class QuadIPCamView extends SherlockFragmentActivity implements OnClickListener {

	private final static String TAG = "QuadIPCamView";
	/**
	 * Intent extra key; its int value is used as an ordinal of allViewType, so 1 selects QUAD.
	 */
	public final static String VIEWTYPE = "VIEWTYPE";

	// LIST for ListIPCamView, QUAD/NINE/SIXTEEN for QuadIPCamView
	private enum allViewType {
		LIST, QUAD, NINE, SIXTEEN
	};

	public static final int ID_BUTTON_LIST = 0x1101;
	public static final int ID_BUTTON_MATRIX = 0x1103;
	public static final int ID_QUAD_VIEW = 0x1201;

	public static final int ID_NODE_EDIT = 0x1301;
	/**
	 * Set from the "isVideoServer" intent extra, which defaults to -1; a value of 1 switches to a
	 * single-page layout with the button bar actions hidden.
	 */
	public static int DeviceIsVideoServer;
	public int VideoServerNum;
	private static allViewType viewType = allViewType.QUAD;

	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	private Context mContext;

	private ViewPager mViewPager;
	private QuadIPCamPagerAdapter mPagerAdapter;
	private QuadIPCamPageFragment mFragment;

	/**
	 * Cameras per page, copied from the application's split mode; every page-index calculation
	 * divides by it.
	 */
	protected static int IPCAM_PER_PAGE; // IPCAM per page
	private int mTotalPage; // Total page number
	private int mCurrentPage; // Current page

	private LinearLayout mSortIPCamButton;
	private LinearLayout mAddIPCamButton;
	private LinearLayout mSearchIPCamButton;
	private LinearLayout mListIPCamButton;
	private LinearLayout mEventButton;
	private LinearLayout mButtonBar;

	/**
	 * Edit and slideshow states are entered from the options menu and left through goNormalState;
	 * mCanSlideState gates whether the slide menu item is offered.
	 */
	private boolean mEditState = false;
	private boolean mSlideState = false;
	private boolean mCanSlideState = false;

	private boolean isLandscape = false;

	private Handler slideHandler = new Handler();

	/**
	 * Slideshow interval in milliseconds, passed to Handler.postDelayed.
	 */
	private long duration;

	private SharedPreferences settings;
	
	/**
	 * The dialog position is used directly as an enum ordinal, so the entries of R.array.viewtype
	 * must be in the order LIST, QUAD, NINE, SIXTEEN.
	 */
	DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int position) {
			viewType = allViewType.values()[position];
			switch (viewType) {
			case LIST:
				Intent intentToList = new Intent(QuadIPCamView.this,
						ListIPCamView.class);
				startActivity(intentToList);
				break;
			case QUAD:
				mIPCamApplication.setIpcamSplitMode(4);
				viewType = allViewType.QUAD;
				break;
			case NINE:
				mIPCamApplication.setIpcamSplitMode(9);
				viewType = allViewType.NINE;
				break;
			case SIXTEEN:
				mIPCamApplication.setIpcamSplitMode(16);
				viewType = allViewType.SIXTEEN;
				break;
			}
			dialog.dismiss();
			// Runs for every choice, LIST included, so the pager is rebuilt for whatever split
			// mode the application now holds.
			refreshViewPager();

		}
	};

	/**
	 * Moves to the next page, wrapping to the first after the last, then reposts itself, so it
	 * repeats until removeCallbacks is called. With 3 pages and mCurrentPage 2, it shows page 0.
	 * mCurrentPage itself is updated by the page-change listener, not here.
	 */
	private Runnable slideShow = new Runnable() {

		@Override
		public void run() {
			if (mCurrentPage < mTotalPage - 1) {
				mViewPager.setCurrentItem(mCurrentPage + 1);
			} else {
				mViewPager.setCurrentItem(0);
			}
			slideHandler.postDelayed(this, duration);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = getSharedPreferences("SETTING", MODE_PRIVATE);
		// The interval comes from the "SETTING" preferences, falling back to SettingView.duration
		// when nothing is stored.
		duration = settings.getLong("INTERVAL", SettingView.duration);

		// set to awake
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// set action bar
		ActionBar actionBar = getActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = mInflater.inflate(R.layout.action_bar_title, null);
		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		
		
		ImageView actionbarHomeAsUp =(ImageView)view.findViewById(R.id.actionbarHomeAsUp);
		actionbarHomeAsUp.setVisibility(View.VISIBLE);
		actionbarHomeAsUp.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				QuadIPCamView.this.finish();
				
			}
			
		});
		
		
		view.setLayoutParams(mParams);
		actionBar.setCustomView(view);

		Log.e(TAG, "onCreate");

		Intent intent = getIntent();
		// The default of 1 is QUAD's ordinal.
		int type = intent.getIntExtra(VIEWTYPE, 1);
		DeviceIsVideoServer = intent.getIntExtra("isVideoServer", -1);
		viewType = allViewType.values()[type];

		setContentView(R.layout.quad_view);

		PagerTabStrip PagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		PagerTabStrip.setTabIndicatorColorResource(R.color.white);
		mViewPager = (ViewPager) findViewById(R.id.quad_viewpager_fragment);
		mSortIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_sort_ipcam_button);
		mAddIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_add_ipcam_button);
		mSearchIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_search_ipcam_button);
		mListIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_go_list_view_button);
		mEventButton = (LinearLayout) findViewById(R.id.quad_ipcam_event_log);
		mButtonBar = (LinearLayout) findViewById(R.id.quad_tab_button);

		mIPCamApplication = IPCamApplication.getInstance();
		mIPCamPool = mIPCamApplication.getIPCamPool();
		IPCAM_PER_PAGE = mIPCamApplication.getIpcamSplitMode();
		mContext = this;

		if (DeviceIsVideoServer == 1) {
			this.mTotalPage = 1;
			mCurrentPage = 1;
			mSearchIPCamButton.setVisibility(View.INVISIBLE);
			mSortIPCamButton.setVisibility(View.INVISIBLE);
			mAddIPCamButton.setVisibility(View.INVISIBLE);
			mListIPCamButton.setVisibility(View.INVISIBLE);
			mEventButton.setVisibility(View.INVISIBLE);

		} else {
			// The float cast stops integer division from truncating before ceil. For example, 10
			// cameras at 4 per page give ceil(2.5) = 3 pages.
			this.mTotalPage = (int) Math.ceil((float) mIPCamPool
					.getIpcamSize() / IPCAM_PER_PAGE);
			// The page holding the selected camera. For example, camera index 6 at 4 per page is
			// on page 1.
			mCurrentPage = mIPCamApplication.getIPCamSelected() / IPCAM_PER_PAGE;
		}

		mPagerAdapter = new QuadIPCamPagerAdapter(getSupportFragmentManager(),
				mTotalPage);

		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mCurrentPage);

		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					// When this runs, mCurrentPage still holds the old page, so that page's video
					// is stopped before the index is overwritten. Selection then moves to the
					// first camera of the new page, whose video starts and which receives the
					// current edit or orientation layout.
					@Override
					public void onPageSelected(int position) {
						mFragment = (QuadIPCamPageFragment) mPagerAdapter
								.getItem(mCurrentPage);
						mFragment.stopVideo();
						mIPCamApplication.setIPCamSelected(position
								* IPCAM_PER_PAGE);
						mCurrentPage = mIPCamApplication.getIPCamSelected()
								/ IPCAM_PER_PAGE;
						mFragment = (QuadIPCamPageFragment) mPagerAdapter
								.getItem(mCurrentPage);
						mFragment.startVideo();
						if (mEditState) {
							mFragment.setEditBtnVisible();
						} else {
							if (isLandscape)
								mFragment.setLandscape();
							else
								mFragment.setPortrait();
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}
				});

		mSortIPCamButton.setOnClickListener(this);
		mAddIPCamButton.setOnClickListener(this);
		mSearchIPCamButton.setOnClickListener(this);
		mListIPCamButton.setOnClickListener(this);
		mEventButton.setOnClickListener(this);

		// Applies the starting orientation by hand. It must come after the adapter and button bar
		// are set up, because onConfigurationChanged uses both.
		onConfigurationChanged(getResources().getConfiguration());
		autoOpenSlide();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Another screen may have changed the selected camera or the camera count, so the page
		// index is recomputed and the pager is rebuilt when the page count no longer matches.
		mCurrentPage = mIPCamApplication.getIPCamSelected() / IPCAM_PER_PAGE;

		if (mTotalPage != (int) Math.ceil((float) mIPCamPool.getIpcamSize() / IPCAM_PER_PAGE))
			refreshViewPager();

		mViewPager.setCurrentItem(mCurrentPage);
		mFragment = (QuadIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.startVideo();

		if (mSlideState)
			slideHandler.postDelayed(slideShow, duration);

		Log.e(TAG, "onResume");
	}

	@Override
	protected void onPause() {

		// Stops the slideshow timer and the current page's video while the activity is not in the
		// foreground; onResume restarts both.
		if (mSlideState)
			slideHandler.removeCallbacks(slideShow);

		mFragment = (QuadIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.stopVideo();

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		ActionBar actionBar = getActionBar();
		mFragment = (QuadIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);

		// Landscape always leaves edit mode and goes fullscreen with no action bar or button bar.
		// Portrait keeps the button bar invisible while a slideshow runs.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mEditState)
				goNormalState();
			isLandscape = true;
			mFragment.setScreen(isLandscape);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.hide();
			mButtonBar.setVisibility(View.GONE);
		} else {

			isLandscape = false;
			mFragment.setScreen(isLandscape);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.show();
			if (mSlideState) {
				mButtonBar.setVisibility(View.INVISIBLE);
			} else {
				mButtonBar.setVisibility(View.VISIBLE);
			}
		}

		Log.e(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.quad_ipcam_go_list_view_button:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Opens the view-type chooser with the current type preselected; viewTypeSelected
			// handles the choice.
			builder.setSingleChoiceItems(R.array.viewtype, viewType.ordinal(),
					viewTypeSelected);
			builder.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			break;

		case R.id.quad_ipcam_add_ipcam_button:
			// An index of -1 is set before opening the editor.
			mIPCamApplication.setIPCamSelected(-1);
			Intent intentAddIPCam = new Intent(this, ListNodeEditView.class);
			startActivity(intentAddIPCam);
			break;
		case R.id.quad_ipcam_search_ipcam_button:
			Intent intentToAutoDiscovery = new Intent(this,
					HuntAutoDiscovery.class);
			intentToAutoDiscovery.putExtra("IPCAM_OR_DVR", true);
			startActivity(intentToAutoDiscovery);
			break;
		case R.id.quad_ipcam_event_log:
			Intent intentToEventLog = new Intent(this, PushListActivity.class);
			// Passes whether the application is in IPCam mode, read from
			// IPCamApplication.inIPCamMode().
			intentToEventLog.putExtra("IPCAM_OR_DVR",
					mIPCamApplication.inIPCamMode());
			intentToEventLog.putExtra("FROM_PUSH", false);
			startActivity(intentToEventLog);
			break;
		}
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
		// The menu is rebuilt on each invalidate: the slide item appears only outside edit mode,
		// when there are more cameras than one page holds, and while no slideshow is running. The
		// state-changing methods below call supportInvalidateOptionsMenu to refresh it.
		menu.clear();

		if (!mEditState && mCanSlideState && !mSlideState) {
			getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// In edit or slideshow mode, the home button acts as the Done/Stop title button and
			// returns to normal state; otherwise it opens the list view.
			if (mEditState || mSlideState) {
				goNormalState();
			} else {
				Intent toListView = new Intent(
						this,ListIPCamView.class);
				startActivity(toListView);
			}
			break;
		case R.id.menu_edit:
			if (!mEditState)
				goEditState();
			break;

		case R.id.menu_slide:
			startSlideShow();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back always leaves for the list view and finishes this activity; the event is still
			// passed on to the superclass.
			Intent toListView = new Intent(this,
					ListIPCamView.class);
			startActivity(toListView);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void startSlideShow() {
		mSlideState = true;
		// The first page change happens one interval after start, not immediately.
		slideHandler.postDelayed(slideShow, duration);
		mButtonBar.setVisibility(View.INVISIBLE);
		supportInvalidateOptionsMenu();

		ActionBar actionBar = getActionBar();
		// Removing the custom title view lets the plain title show the stop text, and home then
		// ends the slideshow through onOptionsItemSelected.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.actionbar_stop);
	}

	private void goEditState() {
		mEditState = true;
		mFragment = (QuadIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.setEditBtnVisible();
		mButtonBar.setVisibility(View.INVISIBLE);
		supportInvalidateOptionsMenu();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		// The title shows the done text; pressing home calls goNormalState.
		actionBar.setTitle(R.string.actionbar_done);
	}

	/**
	 * Leaves both edit and slideshow modes, cancels any pending slide step, and puts back the
	 * custom title view that startSlideShow and goEditState removed.
	 */
	private void goNormalState() {
		mEditState = false;
		mSlideState = false;
		slideHandler.removeCallbacks(slideShow);
		mFragment = (QuadIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.setPortrait();
		mButtonBar.setVisibility(View.VISIBLE);
		supportInvalidateOptionsMenu();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View mCustomView = mInflater.inflate(R.layout.action_bar_title, null);

		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);

		mParams.gravity = Gravity.CENTER;
		mCustomView.setLayoutParams(mParams);
		actionBar.setCustomView(mCustomView);

	}

	// Recompute the page count from the current split mode and rebuild the pages
	public void refreshViewPager() {

		// Re-reads the split mode, because the view-type dialog may have just changed it.
		IPCAM_PER_PAGE = mIPCamApplication.getIpcamSplitMode();

		if (DeviceIsVideoServer == 1) {

			this.mTotalPage = 1;

		} else
			this.mTotalPage = (int) Math.ceil((float) mIPCamPool
					.getIpcamSize() / IPCAM_PER_PAGE);

		// The adapter rebuilds its fragments for the new page count, and the slide option is
		// re-evaluated because it depends on pages per split.
		mPagerAdapter.refreshFragment(mTotalPage);
		Log.e(TAG, "mTotalPage: " + mTotalPage);
		autoOpenSlide();
	}

	/**
	 * Allows the slideshow only when there are more cameras than one page holds, for example 5
	 * cameras in 4-split mode. A split mode other than 4, 9 or 16 leaves the flag unchanged, and
	 * the menu is invalidated so onPrepareOptionsMenu reflects the flag.
	 */
	private void autoOpenSlide() { 
		int ipcamsize = mIPCamPool.getIpcamSize();
		Log.d(TAG, "IPCamSize = " + ipcamsize);
		Log.d(TAG, "IPCamSplitMode = " + mIPCamApplication.getIpcamSplitMode());
		
		switch (mIPCamApplication.getIpcamSplitMode()) {
		case 4:
			if (ipcamsize > 4)
				mCanSlideState = true;
			break;
		case 9:
			if (ipcamsize > 9)
				mCanSlideState = true;
			break;
		case 16:
			if (ipcamsize > 16)
				mCanSlideState = true;
			break;
		}
		supportInvalidateOptionsMenu();
	}
}
