/*
 * Shows one live IP camera, or one channel of a DVR, per page of a ViewPager, depending on whether
 * the application is in IP-camera or DVR mode. onCreate reads the current selection from the
 * application and pool, sets up the pager, and adds four button fragments to the same bar
 * container, hiding all but one. When the page changes, the listener stops the old page's video,
 * audio and chat, stores the new index in the application, and starts the new page. Normal, PTZ,
 * edit and slide-show states live in boolean flags that the menu, the back key and goNormalState
 * all read. Static view fields let the static setTapLandscapeControlBar and changePage drive the
 * pager, so onCreate must have run first.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.ConnectionManager.NodeConnection;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.IPCamService;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.LiveView.NodeLiveView;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.DvrPlaybackSetting;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.DvrPlaybackView;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.LogBrowser;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.LogBrowserDvrSetting;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.LiveNodeEntry;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.SingleDvrView.SingleDVRButtonFragment;
import com.bridanix.Bridanix_Camera_Viewer.setting.SettingView;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Button fragments report taps as integer codes through buttonClickListener. Every action such as
 * PTZ, audio, stream quality or playback starts from that switch.
 */
public class SingleIPCamView extends SherlockFragmentActivity implements SingleTabButtonFragment.ButtonListener {

    private static final String TAG = "SingleIPCamView";

    protected NodeConnection mConnection;
    private IPCamApplication mIPCamApplication;
    private IPCamPool mIPCamPool;

    /**
     * Opened in onCreate only to read the slide-show interval.
     */
    private SharedPreferences settings;
    /**
     * Slide-show interval in milliseconds, passed straight to Handler.postDelayed. It comes from
     * the INTERVAL key, or SettingView.duration when the key is absent, and is read only once,
     * when the activity is created.
     */
    private long duration;

    private Context mContext;

    /**
     * Used for every hide and show transaction on the four button fragments, which all share the
     * R.id.tab_button container.
     */
    private FragmentManager mFragmentManager;
    private SingleTabButtonFragment tabButton;
    private SingleDVRButtonFragment dvrButton;
    private SinglePTZButtonFragment ptzButton;
    private SingleDigitFragment digitFragment;

    /**
     * Static so the static helpers at the end of the class can reach them. They hold the views of
     * whichever instance ran onCreate most recently.
     */
    private static ActionBar actionBar;
    private static LinearLayout mButtonBar;
    private static PagerTabStrip mPagerStrip;
    private static ViewPager mViewPager;
    private SingleIPCamPagerAdapter mPagerAdapter;

    private SingleIPCamPageFragment mFragment;
    private NodeLiveView mIPCamView;
    /**
     * Index of the shown page. In IP-camera mode it is the camera's index in the pool; in DVR mode
     * it is the channel number. The page-change listener relies on it still holding the old page
     * when it is called.
     */
    private static int mCurrentPage;
    /**
     * Number of pages: the pool's camera count, or the selected DVR's video channel count.
     */
    public static int mTotalPage;

    /**
     * Read by the menu, back and home handling. In this class it is only ever cleared, by
     * goNormalState.
     */
    private boolean mEditState = false;
    private boolean mPTZState = false;
    /**
     * True while the slide-show runnable is scheduled. onPause removes the callback but keeps this
     * flag, so onResume can post it again.
     */
    private boolean mSlideState = false;
    private boolean mFwIsNew;
    /**
     * Starts from the isVideoServer intent extra, with -1 when the extra is absent. onCreate
     * overwrites it except for onQ devices, which keep the extra's value.
     */
    public static int isVideoServer = -1;
    /**
     * 1 marks a video server, 2 an onQ device, and 0 a plain camera or any DVR channel.
     */
    public static int isCameraDevice = -1;
    private boolean isAudioPlaying = false;
    private boolean isChatting = false;
    private boolean isPtzEnabled = false;

    private DvrController mDvrSelected;
    private IPCamController mIPCamSelected;
    /**
     * Key used both to fetch the DVR from the pool and to write its changed site back with
     * updateDvr.
     */
    private int mDvrSelectedSN;
    
    /**
     * Created while the activity is constructed, on the main thread, so slideShow runs on the UI
     * thread and may move the pager.
     */
    private Handler slideHandler = new Handler();
    /**
     * Filled in DVR mode with one entry per channel, in channel order.
     */
    private ArrayList<LiveNodeEntry> mNodeEntries = new ArrayList<LiveNodeEntry>();

    public static final int MSG_FLING_UP = 32849;
    public static final int MSG_FLING_DOWN = 32850;
    public static final int MSG_FLING_LEFT = 32851;
    public static final int MSG_FLING_RIGHT = 32852;

    /**
     * Set only by onConfigurationChanged. Read when a new page is selected and by
     * setTapLandscapeControlBar.
     */
    private static boolean isLandscape = false;


    /**
     * The view setup has to finish before onConfigurationChanged is called at the end, because
     * that method uses the pager adapter and the button bar.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initiate previous setting from SharedPreference
        settings = this.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        duration = settings.getLong("INTERVAL", SettingView.duration);

        mContext = this;
        // Keeps the display awake while live video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mIPCamApplication = (IPCamApplication) getApplication();
        mIPCamPool = mIPCamApplication.getIPCamPool();

        // Default for the video-server flag; the mode branches below may replace it.
        isVideoServer = getIntent().getIntExtra("isVideoServer", -1);

        // Forces onPrepareOptionsMenu to rebuild the menu from the state flags.
        supportInvalidateOptionsMenu();

        // call customize view as custom actionbar
        actionBar = getActionBar();
        // Shows the up arrow next to a custom view instead of the default title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.action_bar_title, null);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#252e40"));
        actionBar.setBackgroundDrawable(colorDrawable);
        // Makes the inflated title layout fill the whole action bar, centred.
        ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        view.setLayoutParams(mParams);
        actionBar.setCustomView(view);

        // Must come before any findViewById, because the pager, strip and bar are found in this
        // layout.
        setContentView(R.layout.single_view);

        mPagerStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        mPagerStrip.setTabIndicatorColorResource(R.color.white);
        mViewPager = (ViewPager) findViewById(R.id.single_viewpager_fragment);
        mButtonBar = (LinearLayout) this.findViewById(R.id.tab_button);

        // add button fragment into preview activity
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        tabButton = new SingleTabButtonFragment();
        dvrButton = new SingleDVRButtonFragment();
        ptzButton = new SinglePTZButtonFragment();
        digitFragment = new SingleDigitFragment();
        // All four fragments sit in one container. Only hide and show decide which bar the user
        // sees.
        mFragmentTransaction.add(R.id.tab_button, tabButton, "tabButtons");
        mFragmentTransaction.add(R.id.tab_button, dvrButton, "dvrButtons");
        mFragmentTransaction.add(R.id.tab_button, ptzButton, "ptzButtons");
        mFragmentTransaction.add(R.id.tab_button, digitFragment, "digitFragment");

        // The two branches set the pages differently: IP-camera mode pages through every camera in
        // the pool, while DVR mode pages through the channels of the single selected DVR.
        if (mIPCamApplication.inIPCamMode()) {
            mFragmentTransaction.hide(dvrButton);

            // initiate the view page
            mCurrentPage = mIPCamApplication.getIPCamSelected();
            mTotalPage = mIPCamPool.getIpcamSize();

            // Page index and pool index are the same here, so the selected camera is the one at
            // mCurrentPage.
            mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);

            // classify the selected device: video server, onQ device or plain camera
            if (mIPCamSelected.getSite().isVideoServer()) {
                isVideoServer = 1;
                isCameraDevice = 1;
            } else if (mIPCamSelected.getSite().getOnQ_Device() == 1) {
                isCameraDevice = 2;
            } else {
                isVideoServer = 0;
                isCameraDevice = 0;
            }
        } else {
            mFragmentTransaction.hide(tabButton);

            // DVR
            mDvrSelectedSN = mIPCamApplication.getDvrSelected();
            mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);

            // add the camera into the node entry in the order of channels
            mCurrentPage = mIPCamApplication.getChannelSelected();
            // For example, a DVR with 4 video channels gives pages 0 to 3, and the saved channel
            // picks the first page shown.
            mTotalPage = mDvrSelected.getState().getVideoNumber();

            isVideoServer = 0;
            isCameraDevice = 0;

            // One LiveNodeEntry per channel, built for channels 0 up to mTotalPage minus 1.
            for (int i = 0; i < mTotalPage; i++) {
                mNodeEntries.add(new LiveNodeEntry(mDvrSelected, i));
            }
        }

        // The PTZ and digital-zoom bars start hidden in both modes; only enterPTZ shows them.
        mFragmentTransaction.hide(ptzButton);
        mFragmentTransaction.hide(digitFragment);
        mFragmentTransaction.commit();

        mPagerAdapter = new SingleIPCamPagerAdapter(getSupportFragmentManager(), mTotalPage);
        mViewPager.setAdapter(mPagerAdapter);
        // Positions the pager before the listener is attached, so this first selection does not
        // trigger the stop and start logic below.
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

                // stop the video of the page being left
                mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                mFragment.stopVideo();

                // Both calls use the old mCurrentPage, so audio and chat stop on the page being
                // left, and both flags become false.
                setAudio(false);
                setChat(false);

                if (mIPCamApplication.inIPCamMode()) {
                    // change IPCam
                    mIPCamApplication.setIPCamSelected(position);
                    mCurrentPage = mIPCamApplication.getIPCamSelected();
                    mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
                    Log.d(TAG, "changePage!!! = " + mFwIsNew);
                } else {
                    // change DVR
                    mIPCamApplication.setChannelSelected(position);
                    mCurrentPage = mIPCamApplication.getChannelSelected();
                }

                // mCurrentPage now holds the new position, so this fetches and starts the arriving
                // page.
                mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                mFragment.startVideo();

                // The new page does not know the screen orientation yet, so it gets it from the
                // last configuration change.
                if (isLandscape) {
                    mFragment.setLandscape();
                } else {
                    mFragment.setPortrait();
                }

                // adjust the page and tab bar to the type of the newly selected device
                if (mIPCamApplication.inIPCamMode()) {
                    if (mIPCamSelected.getSite().isVideoServer()) {
                        mFragment.setVideoServerVisible();
                        tabButton.SetVideoServerTabBar(true);
                    } else if (mIPCamSelected.getSite().getOnQ_Device() == 1) {
                        mFragment.setFwIsOldInvisible();
                        tabButton.SetOnQ_TabBar(true);
                    } else {
                        tabButton.SetVideoServerTabBar(false);
                        tabButton.SetOnQ_TabBar(false);
                        // The last branch can never run, because the first two already cover both
                        // outcomes of the push-state test.
                        if (!mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
                            Log.d(TAG, "Have Push!!!");
                            mFragment.setFwIsNewVisible();
                        } else if (mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
                            Log.d(TAG, "No Push!!!");
                            mFragment.setFwIsOldInvisible();
                        } else if (mIPCamSelected.getSite().getMac().equals("")) {
                            Log.d(TAG, "No Mac!!!");
                            mFragment.setFwIsOldInvisible();
                        }
                    }
                }

            }
        });

        // apply the layout for the current orientation
        onConfigurationChanged(this.getResources().getConfiguration());
    }

    /**
     * Re-reads the selection from the application instead of trusting mCurrentPage, so a selection
     * changed while paused is honoured.
     */
    @Override
    protected void onResume() {
        LogUtil.i(TAG, "onResume");
        super.onResume();

        // get the current fragment
        if (mIPCamApplication.inIPCamMode()) {
            mCurrentPage = mIPCamApplication.getIPCamSelected();
            mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
        } else {
            mCurrentPage = mIPCamApplication.getChannelSelected();
        }
        // If this differs from the pager's current item, the page-change listener runs as well.
        mViewPager.setCurrentItem(mCurrentPage);

        mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.startVideo();

        // Puts the saved PTZ and edit states back on the current page fragment.
        if (mPTZState) {
            mFragment.setPTZon();
        }
        if (mEditState) {
            mFragment.setEditBtnVisible();
        }
        if (mSlideState) {
            // Reschedules the slide show that onPause cancelled. The first page change comes a
            // full interval after resuming.
            slideHandler.postDelayed(slideShow, duration);
        }
    }

    @Override
    protected void onPause() {
        // Stops the slide show from turning pages while the activity is not visible. The flag
        // stays set for onResume.
        if (mSlideState) {
            slideHandler.removeCallbacks(slideShow);
        }

        // stop current fragment
        mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.stopVideo();

        // stop all video and audio
        setAudio(false);
        setChat(false);
        // Also stops the shared HuntStreamManager singleton after the page's own video has
        // stopped.
        HuntStreamManager.getInstance().stop();

        super.onPause();
    }

    /**
     * Runs from onCreate and whenever the framework delivers a configuration change to this
     * activity.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.i(TAG, "onConfigurationChanged");

        // Stop All display and audio and Chat...
        if (isAudioPlaying) {
            setAudio(false);
            isAudioPlaying = true;
        }

        // Same stop-and-restore trick for two-way chat.
        if (isChatting) {
            setChat(false);
            isChatting = true;
        }

        final ActionBar actionBar = getActionBar();

        // Fetches the current page so the restart and the orientation calls below act on the page
        // being shown.
        mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);

        // Audio and Chat back to start
        if (isAudioPlaying) {
            setAudio(true);
        }
        if (isChatting) {
            setChat(true);
        }

        // Landscape goes fullscreen and hides the action bar and button bar.
        // setTapLandscapeControlBar can bring them back.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            actionBar.hide();
            mButtonBar.setVisibility(View.GONE);

            // Leaves PTZ and edit state, because their controls live in bars hidden in landscape.
            // A running slide show continues.
            if (mEditState || mPTZState) {
                goNormalState();
            }

            isLandscape = true;
            mFragment.setScreen(isLandscape);
            // Digital zoom is switched on for the page in both orientations.
            mFragment.setDigitZoomOn();

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            actionBar.show();
            mButtonBar.setVisibility(View.VISIBLE);

            isLandscape = false;

            mFragment.setScreen(isLandscape);
            mFragment.setDigitZoomOn();
        }
    }

    /**
     * The menu's contents are built in onPrepareOptionsMenu; returning true here lets the menu be
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // This method runs again after every supportInvalidateOptionsMenu call. Clearing first
        // stops items from piling up across state changes.
        menu.clear();

        // PTZ state takes priority. Edit or slide-show state without PTZ leaves the menu empty;
        // otherwise the menu depends on the mode.
        if (mPTZState) {
            getSupportMenuInflater().inflate(R.menu.menu_ptz_ipcam, menu);
        } else {
            if (!mEditState && !mSlideState) {
                if (mIPCamApplication.inIPCamMode()) {
                    getSupportMenuInflater().inflate(R.menu.menu_single_ipcam, menu);
                } else {
                    getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Stops audio and chat on the current page before opening the node edit list.
            case R.id.menu_edit:
                if (!mEditState) {
                    setAudio(false);
                    setChat(false);

                    Intent intentToEditIPCamView = new Intent(this, ListNodeEditView.class);
                    startActivity(intentToEditIPCamView);
                }
                break;
            // Refuses with a warning when there is exactly one camera or one DVR channel to show;
            // any other count starts the slide show.
            case R.id.menu_slide:
                if (mIPCamApplication.inIPCamMode()) {
                    int ipcamsize = mIPCamPool.getIpcamSize();
                    Log.d(TAG, "IPCamSize = " + ipcamsize);

                    if (ipcamsize == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.title_warning);
                        builder.setMessage(R.string.warning_mesg_AutoPlay_IPCam);
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        startSlideShow();
                    }
                } else {
                    int DvrCh = mDvrSelected.getState().getVideoNumber();
                    Log.d(TAG, "DVRSize = " + DvrCh);

                    if (DvrCh == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.title_warning);
                        builder.setMessage(R.string.warning_mesg_AutoPlay_DVR);
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        startSlideShow();
                    }
                }
                break;
            // Save and load both open the ten-point preset dialog and differ only in which
            // listener handles the choice.
            case R.id.menu_save:
                showPTZPresetPointDialog(false);
                break;
            case R.id.menu_load:
                showPTZPresetPointDialog(true);
                break;
            // From normal state, home ends the activity with RESULT_CANCELED; from any special
            // state, it only returns to normal.
            case android.R.id.home:
                if (!mEditState && !mPTZState && !mSlideState) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    goNormalState();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mEditState && !mPTZState && !mSlideState) {
                this.setResult(RESULT_CANCELED);
                finish();
            } else {
                goNormalState();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * The first page turn happens one interval after this call, and slideShow then reschedules
     * itself. Only tabButton is hidden, so in DVR mode the dvrButton bar stays visible.
     */
    private void startSlideShow() {
        mSlideState = true;
        slideHandler.postDelayed(slideShow, duration);

        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.hide(tabButton);
        mFragmentTransaction.commit();

        // With mSlideState now true and PTZ off, onPrepareOptionsMenu leaves the menu empty.
        supportInvalidateOptionsMenu();
        final ActionBar actionBar = getActionBar();
        // Drops the standard up arrow. The custom view's own arrow image is shown instead, and
        // tapping it finishes the activity directly instead of returning to normal state.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ImageView actionbarHomeAsUp = (ImageView) view.findViewById(R.id.actionbarHomeAsUp);
        actionbarHomeAsUp.setVisibility(view.VISIBLE);
        actionbarHomeAsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        view.setLayoutParams(mParams);
        actionBar.setCustomView(view);
    }

    /**
     * Clears all three state flags together and cancels any pending slide-show step, whichever
     * state was active.
     */
    private void goNormalState() {
        mEditState = false;
        mPTZState = false;
        mSlideState = false;
        slideHandler.removeCallbacks(slideShow);

        // Returning false lets the pager handle swipes again. enterPTZ installs a listener that
        // consumes every touch.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        mPagerStrip.setVisibility(View.VISIBLE);
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.hide(ptzButton);
        mFragmentTransaction.hide(digitFragment);
        // Shows the bar that belongs to the current mode and hides the PTZ and digit bars. This
        // undoes both enterPTZ and startSlideShow.
        if (mIPCamApplication.inIPCamMode()) {
            mFragmentTransaction.show(tabButton);
            mFragmentTransaction.hide(dvrButton);
        } else {
            mFragmentTransaction.hide(tabButton);
            mFragmentTransaction.show(dvrButton);
        }
        mFragmentTransaction.commit();

        mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setPTZoff();
        mFragment.setEditBtnInvisible();

        // The PTZ button appears for a PTZ camera, for a DVR channel the DVR marks as PTZ, and for
        // any onQ camera. Every other case hides it.
        if ((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
                || (mIPCamApplication.inDvrMode() && mDvrSelected.getState().isPTZChannel(mCurrentPage))) {
            mFragment.setPTZBtnVisible();
        } else if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getSite().getOnQ_Device() == 1) {
            // show the PTZ button for OnQ devices
            mFragment.setPTZBtnVisible();
        } else {
            mFragment.setPTZBtnInvisible();
        }

        // Rebuilds the menu with all flags cleared, so the mode's normal menu returns.
        supportInvalidateOptionsMenu();
        final ActionBar actionBar = getActionBar();
        // Like startSlideShow, this uses the custom view without the standard up arrow. From here
        // on, the arrow image finishes the activity.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ImageView actionbarHomeAsUp = (ImageView) view.findViewById(R.id.actionbarHomeAsUp);
        actionbarHomeAsUp.setVisibility(view.VISIBLE);
        actionbarHomeAsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        view.setLayoutParams(mParams);
        actionBar.setCustomView(view);
    }

    /**
     * Audio on lowers quality to the non-high stream, and audio off switches back to high. The
     * change is saved in the pool and the video refreshed only when the stored quality actually
     * differs. For example, a DVR stored at high quality with AudioOn true gets
     * setHighQuality(false), then updateDvr, then refreshVideo; calling it again with AudioOn true
     * does nothing.
     */
    public void setAudioChangeVideoStream(boolean AudioOn) {

        boolean isHighQuality;

        if (AudioOn) {
            isHighQuality = false;
        } else {
            isHighQuality = true;
        }

        if (mIPCamApplication.inIPCamMode() && isHighQuality != mIPCamSelected.getSite().getHighQuality()) {
            mIPCamSelected.getSite().setHighQuality(isHighQuality);
            mIPCamPool.updateIPCam(mCurrentPage, mIPCamSelected.getSite());
            mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
            mFragment.refreshVideo();
        } else if (mIPCamApplication.inDvrMode() && isHighQuality != mDvrSelected.getSite().getHighQuality()) {
            mDvrSelected.getSite().setHighQuality(isHighQuality);
            mIPCamPool.updateDvr(mDvrSelectedSN, mDvrSelected.getSite());
            mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
            mFragment.refreshVideo();
        }

    }


    @Override
    public void buttonClickListener(int id) {
        // Fetches the current page first, so every case below acts on the page being shown.
        mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        // The ids are the ButtonListener codes that the button fragments and the page send.
        switch (id) {
            case MSG_PTZ:
                // PTZ is refused during the slide show, which keeps turning pages.
                if (!mSlideState) {
                    enterPTZ();
                } else {
                    Toast.makeText(mContext, "auto play can't use PTZ", Toast.LENGTH_SHORT).show();
                }
                break;
            case MSG_PTZ_ZOOM_IN:
                // A camera only gets the command when it reports PTZ support. In DVR mode the
                // command always goes to the DVR path, with the same code.
                if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                    mFragment.initiatePTZService(4);
                } else if (mIPCamApplication.inDvrMode()) {
                    mFragment.initiateDvrPTZService(4);
                }
                break;
            case MSG_PTZ_ZOOM_OUT:
                if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                    mFragment.initiatePTZService(5);
                } else if (mIPCamApplication.inDvrMode()) {
                    mFragment.initiateDvrPTZService(5);
                }
                break;
            case MSG_PTZ_HOME:
                if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                    mFragment.initiatePTZService(6);
                } else if (mIPCamApplication.inDvrMode()) {
                    mFragment.initiateDvrPTZService(6);
                }
                break;
            case MSG_SWITCH_CHANNEL:
                // switch camera / channel
                if (mIPCamApplication.inIPCamMode() && mIPCamPool.getIpcamSize() > 1) {
                    if (mIPCamSelected.getState().isVideoServer) {
                        showSwitchChannelDialog(1);
                    } else {
                        showSwitchChannelDialog(1);
                    }
                } else if (mIPCamApplication.inDvrMode() && mDvrSelected.getState().getVideoNumber() > 1) {
                    showSwitchChannelDialog(2);
                }
                break;
            case MSG_SWITCH_AUDIO: {
                // audio
                if (mIPCamApplication.inIPCamMode()) {
                    if (!mIPCamSelected.getSite().getPushState().equals("NOT_SET") && mIPCamSelected.getState().isAudio) {
                        showAudioDialog();
                    } else if (mIPCamSelected.getSite().getMac().equals("")) {
                        Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
                    } else if (mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
                        Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "this's device unsupport Audio!!!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
                        showAudioDialog();
                    } else if (mDvrSelected.getSite().getMac().equals("")) {
                        Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
                    } else if (mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
                        Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "this's device unsupport Audio!!!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

            // Unlike MSG_PTZ, this code enters PTZ even while the slide show runs.
            case MSG_SWITCH_PTZ:
                enterPTZ();
                break;
            // Reads mIPCamSelected without a mode check, so this code must only arrive in
            // IP-camera mode. SD-card playback also needs the camera to report playback support.
            case MSG_SDCARD:
                // IPCam SD card playback
                if (!mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
                    if (mIPCamSelected.getState().hasPlayBack) {
                        showIPCamSDCard();
                    } else {
                        Toast.makeText(mContext, "No SD Card !", Toast.LENGTH_SHORT).show();
                    }
                } else if (mIPCamSelected.getSite().getMac().equals("")) {
                    Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
                } else if (mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
                    Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
                }
                break;
            // Reads mDvrSelected without a mode check, so this code must only arrive in DVR mode.
            // It uses the same push-state and MAC checks as the other cases.
            case MSG_EVENT_SEARCH:
                // DVR event search
                if (!mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
                    DvrEventSearch();
                } else if (mDvrSelected.getSite().getMac().equals("")) {
                    Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
                } else if (mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
                    Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
                }
                break;
            // Same checks as event search, but it opens the DVR time-based playback setup instead.
            case MSG_TIME_SEARCH:
                // DVR time search
                if (!mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
                    DvrTimeSearch();
                } else if (mDvrSelected.getSite().getMac().equals("")) {
                    Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
                } else if (mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
                    Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
                }
                break;

            // Stream selection uses the same push-state and MAC checks for either kind of device.
            case MSG_SWITCH_STREAM: {
                // stream quality
                if (mIPCamApplication.inIPCamMode()) {
                    if (!mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
                        showSwitchStreamDialog();
                    } else if (mIPCamSelected.getSite().getMac().equals("")) {
                        Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
                    } else if (mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
                        Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
                        showSwitchStreamDialog();
                    } else if (mDvrSelected.getSite().getMac().equals("")) {
                        Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
                    } else if (mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
                        Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Type 1 lists every camera name with the current page checked, type 2 lists the DVR's
     * channels, and type 3 lists the video server's channels with the application's saved channel
     * checked. All three send the choice to channelSelected.
     */
    private void showSwitchChannelDialog(int DeviceType) {
        AlertDialog.Builder builder;
        switch (DeviceType) {
            case 1:
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.select_ipcam);
                builder.setSingleChoiceItems(mIPCamPool.getAllIpcamName(), mCurrentPage, channelSelected);
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                break;
            case 2:
                int videoNum = mDvrSelected.getState().getVideoNumber();
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.select_channel);
                builder.setSingleChoiceItems(mDvrSelected.getSite().getChannelArray(videoNum), mCurrentPage, channelSelected);
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                break;
            case 3:
                int VideoServerNum = mIPCamSelected.getState().getVideoNumber();
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle("VideoServer CH Select :");
                builder.setSingleChoiceItems(mIPCamSelected.getSite().getVideoServerChannelArray(VideoServerNum), mIPCamApplication.getVideoServerChannelSelected(), channelSelected);
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                break;
        }
    }

    /**
     * Index 0 means not high quality and index 1 means high. streamSelected maps the index back
     * the same way, with position 1 meaning high.
     */
    private void showSwitchStreamDialog() {
        NodeController node;
        CharSequence[] streamList = new CharSequence[2];

        streamList[0] = "Medium";
        streamList[1] = "High";

        if (mIPCamApplication.inIPCamMode()) {
            node = mIPCamSelected;
        } else {
            node = mDvrSelected;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_stream);
        // Pre-checks the entry that matches the site's stored quality.
        builder.setSingleChoiceItems(streamList, !node.getSite().getHighQuality() ? 0 : 1, streamSelected);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Shows the audio options, including two-way audio when the device supports it.
     */
    private void showAudioDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("");

        boolean is2way = false;
        // Two-way audio counts as supported when the camera reports it, or when the DVR reports it
        // for the current channel.
        if ((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().is2way)
                || (mIPCamApplication.inDvrMode() && mDvrSelected.getState().is2wayChannel(mCurrentPage))) {
            is2way = true;
        }
        // Passing -1 leaves no item checked. The chosen index reaches audioSelected, where 0 and 1
        // switch listening on and off and 2 and 3 switch two-way audio on and off.
        builder.setSingleChoiceItems(is2way ? R.array.two_way_audio : R.array.set_audio, -1, audioSelected);

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();

    }

    /**
     * Moving the pager to the chosen position triggers the page-change listener, which stops the
     * old page and starts the new one. Before moving, IP-camera mode records in the application
     * whether the current camera has a push state.
     */
    DialogInterface.OnClickListener channelSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int position) {
            if (mIPCamApplication.inIPCamMode()) {
                if (mIPCamSelected.getSite().isVideoServer()) {
                    mFragment.setVideoServerVisible();
                    mViewPager.setCurrentItem(position);
                } else {
                    Log.d(TAG, "Switch Channel in IPCamMode!!!");
                    if (!mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
                        Log.d(TAG, "Have Push!!!");
                        mIPCamApplication.enterFwIsNew();
                        mViewPager.setCurrentItem(position);
                        mFragment.setFwIsNewVisible();
                    } else if (mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
                        Log.d(TAG, "No Push!!! = " + mIPCamSelected.getSite().getPushState());
                        mIPCamApplication.enterFwIsOld();
                        mViewPager.setCurrentItem(position);
                        mFragment.setFwIsOldInvisible();
                    } else if (mIPCamSelected.getSite().getMac().equals("")) {
                        Log.d(TAG, "No Mac!!!");
                        mIPCamApplication.enterFwIsOld();
                        mViewPager.setCurrentItem(position);
                        mFragment.setFwIsOldInvisible();
                    }
                }
            } else {
                Log.d(TAG, "Switch Channel in DVRMode!!!");
                mViewPager.setCurrentItem(position);
            }
            // Single-choice items do not close the dialog by themselves, so each listener
            // dismisses it.
            dialog.dismiss();
        }
    };


    DialogInterface.OnClickListener streamSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int position) {
            // Position 1 is the High entry and position 0 is Medium.
            boolean isHighQuality = ((position == 1) ? true : false);

            // For a camera, audio and chat stop before the stream is swapped. Either way, the new
            // quality is written to the pool before the page refreshes its video.
            if (mIPCamApplication.inIPCamMode() && (isHighQuality != mIPCamSelected.getSite().getHighQuality())) {
                setAudio(false);
                setChat(false);
                mIPCamSelected.getSite().setHighQuality(isHighQuality);
                mIPCamPool.updateIPCam(mCurrentPage, mIPCamSelected.getSite());
                mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                mFragment.refreshVideo();
            } else if (mIPCamApplication.inDvrMode() && (isHighQuality != mDvrSelected.getSite().getHighQuality())) {
                mDvrSelected.getSite().setHighQuality(isHighQuality);
                mIPCamPool.updateDvr(mDvrSelectedSN, mDvrSelected.getSite());
                mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                mFragment.refreshVideo();
            }
            dialog.dismiss();
        }
    };

    DialogInterface.OnClickListener audioSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // An online camera just starts audio. An offline camera or a DVR also switches to
                // the lower-quality stream through setAudioChangeVideoStream.
                case 0: // Audio_On
                    if (!isAudioPlaying) {
                        if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isOnline()) {
                            setAudio(true);
                        } else {
                            setAudio(true);
                            setAudioChangeVideoStream(true);
                        }
                    }
                    break;
                // Only DVR mode switches back to high quality when audio stops.
                case 1: // Audio_Off
                    if (isAudioPlaying) {
                        setAudio(false);
                        if (!mIPCamApplication.inIPCamMode()) {
                            setAudioChangeVideoStream(false);
                        }
                    }
                    break;
                // Chat starts for an online camera or for any DVR channel; otherwise the choice is
                // ignored.
                case 2: // Two_Way_Audio_on
                    if (!isChatting) {
                        if ((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isOnline()) || mIPCamApplication.inDvrMode()) {
                            setChat(true);
                        }
                    }
                    break;
                case 3: // Two_Way_Audio_off
                    if (isChatting) {
                        setChat(false);
                    }
                    break;
            }
            dialog.dismiss();
        }
    };

    /**
     * Preset numbers are one-based: list position 0 is sent as preset 1. The command goes to
     * IPCamService as intent extras, and for a DVR the current page is sent as the channel.
     */
    DialogInterface.OnClickListener loadPointSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int position) {
            if (mIPCamApplication.inIPCamMode()) {
                Intent intentLoadPoint = new Intent(mContext, IPCamService.class);
                intentLoadPoint.putExtra("Command", IPCamService.COMMAND_IPCAM_PTZ_LOAD_POINT);
                intentLoadPoint.putExtra("IPCamId", mIPCamSelected.getSite().getId());
                intentLoadPoint.putExtra("IPCamPTZCommand", position + 1);
                startService(intentLoadPoint);
            } else if (mIPCamApplication.inDvrMode()) {
                Intent intentLoadDvrParameter = new Intent(mContext, IPCamService.class);
                intentLoadDvrParameter.putExtra("Command", IPCamService.COMMAND_DVR_PTZ_LOAD_POINT);
                intentLoadDvrParameter.putExtra("DvrId", mDvrSelected.getSite().getId());
                intentLoadDvrParameter.putExtra("DvrPTZCommand", position + 1);
                intentLoadDvrParameter.putExtra("DvrChannel", mCurrentPage);
                startService(intentLoadDvrParameter);
            }
            dialog.dismiss();
        }
    };

    /**
     * Same extras as loadPointSelected, but with the save commands, so the current position is
     * stored under the chosen preset.
     */
    DialogInterface.OnClickListener savePointSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int position) {
            if (mIPCamApplication.inIPCamMode()) {
                Intent intentLoadPoint = new Intent(mContext, IPCamService.class);
                intentLoadPoint.putExtra("Command", IPCamService.COMMAND_IPCAM_PTZ_SAVE_POINT);
                intentLoadPoint.putExtra("IPCamId", mIPCamSelected.getSite().getId());
                intentLoadPoint.putExtra("IPCamPTZCommand", position + 1);
                startService(intentLoadPoint);
            } else if (mIPCamApplication.inDvrMode()) {
                Intent intentLoadDvrParameter = new Intent(mContext, IPCamService.class);
                intentLoadDvrParameter.putExtra("Command", IPCamService.COMMAND_DVR_PTZ_SAVE_POINT);
                intentLoadDvrParameter.putExtra("DvrId", mDvrSelected.getSite().getId());
                intentLoadDvrParameter.putExtra("DvrPTZCommand", position + 1);
                intentLoadDvrParameter.putExtra("DvrChannel", mCurrentPage);
                startService(intentLoadDvrParameter);
            }
            dialog.dismiss();
        }
    };

    /**
     * Always acts on the current page's fragment. The flag records the last request sent, not a
     * confirmed result.
     */
    private void setAudio(boolean on) {
        mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setAudio(on);

        isAudioPlaying = on;
    }

    /**
     * Same pattern as setAudio, for two-way chat and isChatting.
     */
    private void setChat(boolean on) {
        mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setChat(on);

        isChatting = on;
    }


    /**
     * Sets the PTZ flag before the menu refresh below, so onPrepareOptionsMenu inflates the PTZ
     * menu.
     */
    private void enterPTZ() {
        mPTZState = true;

        // Consuming every touch stops swipes from changing page while PTZ controls are shown.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // INVISIBLE keeps the strip's space in the layout, so the video area does not jump.
        mPagerStrip.setVisibility(View.INVISIBLE);
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        if (mIPCamApplication.inIPCamMode()) {
            mFragmentTransaction.hide(tabButton);
        } else {
            mFragmentTransaction.hide(dvrButton);
        }

        // A PTZ camera or any DVR gets the PTZ bar. A camera without PTZ gets the digital-zoom bar
        // instead.
        if ((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) || (mIPCamApplication.inDvrMode())) {
            // ptz camera or dvr related
            mFragmentTransaction.hide(digitFragment);
            mFragmentTransaction.show(ptzButton);
        } else {
            mFragmentTransaction.hide(ptzButton);
            mFragmentTransaction.show(digitFragment);
        }
        mFragmentTransaction.commit();

        mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setPTZon();

        supportInvalidateOptionsMenu();

        final ActionBar actionBar = getActionBar();
        // Switches from the custom view to a plain Done title with the standard up arrow. Home
        // then reaches onOptionsItemSelected, which calls goNormalState.
        actionBar.setTitle(R.string.actionbar_done);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * Stops audio and chat before leaving for the log browser, as the edit menu does.
     */
    private void showIPCamSDCard() {
        setAudio(false);
        setChat(false);
        Intent intentToLogBrowser = new Intent(this, LogBrowser.class);
        startActivity(intentToLogBrowser);
    }

    private void DvrEventSearch() {
        // Passes the application's selected channel, which the page listener keeps equal to the
        // current page in DVR mode.
        Intent intentToLogBrowser = new Intent(this, LogBrowserDvrSetting.class);
        intentToLogBrowser.putExtra("logEventChannel", mIPCamApplication.getChannelSelected());
        startActivity(intentToLogBrowser);
    }

    /**
     * Offers ten fixed points with none pre-checked. The chosen index plus one is what the load or
     * save listener sends.
     */
    private void showPTZPresetPointDialog(boolean load) {
        CharSequence[] points = {"Point1", "Point2", "Point3", "Point4", "Point5", "Point6", "Point7", "Point8", "Point9",
                "Point10"};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_preset_point);
        builder.setSingleChoiceItems(points, -1, load ? loadPointSelected : savePointSelected);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }


    /**
     * Advances one page and wraps from the last page to the first. For example, with 4 pages it
     * goes 0, 1, 2, 3, then back to 0. Each step goes through the page-change listener and then
     * reschedules itself until goNormalState or onPause removes it.
     */
    private Runnable slideShow = new Runnable() {

        @Override
        public void run() {
            if (mCurrentPage < (mTotalPage - 1)) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            } else {
                mViewPager.setCurrentItem(0);
            }
            slideHandler.postDelayed(this, duration);
        }
    };

    /**
     * Shared by onDateSet and onTimeSet, which fill in the date and then the time. It must be
     * non-null before either listener runs.
     */
    private Calendar mCalendar;

    private void DvrTimeSearch() {
        Intent intentToPlaybackView = new Intent(this, DvrPlaybackSetting.class);
        // Uses the same logEventChannel extra as event search, so both playback screens start on
        // the selected channel.
        intentToPlaybackView.putExtra("logEventChannel", mIPCamApplication.getChannelSelected());
        startActivity(intentToPlaybackView);
    }


    /**
     * Copies the picked date, with Calendar's zero-based month, then chains straight into a
     * 12-hour time picker that starts at the calendar's current hour and minute.
     */
    private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, day);

            new TimePickerDialog(SingleIPCamView.this, onTimeSet, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar
                    .get(Calendar.MINUTE), false).show();
        }
    };


    /**
     * Sets the picked time, marks the calendar as UTC, and converts milliseconds to whole seconds.
     * For example, 1,000,000,000,999 ms becomes 1,000,000,000 s, which still fits an int. The
     * result is stored in the application before the playback view starts.
     */
    private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hour);
            mCalendar.set(Calendar.MINUTE, minute);
            mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

            int playbackTime = (int) (mCalendar.getTimeInMillis() / 1000);
            IPCamApplication.getInstance().setDvrPlaybackTime(playbackTime);

            Intent intentToPlaybackView = new Intent(SingleIPCamView.this, DvrPlaybackView.class);
            startActivity(intentToPlaybackView);
        }
    };

    /**
     * Works only in landscape, and uses the button bar's visibility to toggle the action bar,
     * button bar and strip together. A bar that is INVISIBLE matches neither branch and is left
     * alone.
     */
    public static void setTapLandscapeControlBar() {
        if (isLandscape) {
            if (mButtonBar.getVisibility() == View.VISIBLE) {
                actionBar.hide();
                mButtonBar.setVisibility(View.GONE);
                mPagerStrip.setVisibility(View.GONE);
            } else if (mButtonBar.getVisibility() == View.GONE) {
                actionBar.show();
                mButtonBar.setVisibility(View.VISIBLE);
                mPagerStrip.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the static pager one page back when direction is true, otherwise one page forward. For
     * example, page 2 of 4 goes to 1 or 3, and the page-change listener then stops and starts the
     * video. It returns early when mCurrentPage is -1 or past the last page.
     */
    public static void changePage(Boolean direction) {
        // direction true = previous page
        if (mCurrentPage > (mTotalPage - 1) || mCurrentPage == -1) {
            return;
        }

        int nextPage;
        if (direction) {
            nextPage = mCurrentPage - 1;
            mViewPager.setCurrentItem(nextPage);
        } else {
            nextPage = mCurrentPage + 1;
            mViewPager.setCurrentItem(nextPage);
        }
    }
}
