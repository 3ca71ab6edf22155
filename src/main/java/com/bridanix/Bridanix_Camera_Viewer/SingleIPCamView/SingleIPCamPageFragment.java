/*
 * Shows one camera page: a live view of either a single IPCam or one channel of a DVR, with
 * function, edit and PTZ controls around it. onCreateView builds the view and picks the device
 * from the application's pool by mode and page number; onResume and onPause drive the video
 * through SingleIPCamHandler messages. PTZ commands come from arrow buttons, flings or pinches, go
 * to IPCamService through an intent and also pass through LocalHandler. LocalHandler queues
 * indicator images that RemovePtzCommand drops after three seconds. The mode flags, the selected
 * device and the indicator queue are shared state read by the inner classes.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.Bridanix_Camera_Viewer.H264.HuntH264LiveVideoPlayer;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.IPCamService;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.LiveView.NodeLiveView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.HuntNetworkCallback;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.SingleDvrView.DvrSnapshotDialog;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.util.ArrayList;

/**
 * Page fragment hosting the single live view of one IPCam or DVR channel, together with its function bar,
 * edit bar and PTZ controls.
 */
public class SingleIPCamPageFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SingleIPCamPageFragment";
    /**
     * Argument key holding the page number; create stores it and onCreate reads it back.
     */
    public static final String ARG_PAGE = "page_num";
    // PTZ arrow buttons and command indicators
    private ImageButton[] mPTZArrowButton = new ImageButton[ARROW_NUM];
    /**
     * Number of PTZ arrow buttons and also of command indicator slots; refreshPtzCommand never
     * shows more than this many queued commands.
     */
    public  static final int ARROW_NUM = 4;
    /**
     * Arrow button ids in the order up, right, down, left; onCreateView binds mPTZArrowButton by
     * this index.
     */
    private static final int[] PTZ_Arrow_Ids =
        {R.id.single_ptz_up, R.id.single_ptz_right, R.id.single_ptz_down, R.id.single_ptz_left};
    private static final int[] PTZ_Indicator_Ids =
        {R.id.ipcam_ptz_command0, R.id.ipcam_ptz_command1, R.id.ipcam_ptz_command2, R.id.ipcam_ptz_command3};

    private ViewGroup rootView;
    private NodeLiveView mIPCamImage = null;
    private TextView mIPCamText = null;
    private TextView mIPCamIP = null;
    private LinearLayout mFuncBar = null;
    private LinearLayout mEditBar = null;
    private RelativeLayout mPTZButtons = null;
    private LinearLayout mPtzCommands = null;
    private ImageButton mAlertButton;
    private ImageButton mRecordButton;
    private ImageButton mSnapshotButton;
    private ImageButton mPTZButton;
    private ImageButton mEditButton;
    private ImageButton mRotateButton;
    private ImageButton mDeleteButton;
    private ImageView mAudioState = null;
    private ImageView mChatState = null;
    private ImageView[] mPtzIndicator = new ImageView[ARROW_NUM];

    private SingleTabButtonFragment.ButtonListener mButtonListener;

    /**
     * Flipped by every startVideo and stopVideo call rather than set; startVideo only sends
     * INITIATE_THREAD when it is true before the flip.
     */
    private boolean readyForStartVideo = false;
    private SingleIPCamHandler mSingleIPCamHandler = null;
    private IPCamApplication mIPCamApplication;
    private IPCamPool mIPCamPool;
    private int mCurrentPage;
    private HuntH264LiveVideoPlayer mH264LivePlayer;

    /**
     * Static, so it is shared by every page instance; stopVideo clears it whenever any page stops
     * its video.
     */
    public static boolean isAudioState = false;
    /**
     * Remembered so setScreen can be called before the view exists; onCreateView applies it once
     * the views are bound.
     */
    private boolean isLandscape = false;
    /**
     * Read by the layout listener from setDigitZoomOn, so digital zoom touch is not re-armed while
     * PTZ mode is on.
     */
    private boolean isPTZstate = false;
    private LocalHandler mLocalHandler = null;
    private SinglePTZGestureDetector mSinglePTZGestureDetector = null;
    /** Indicator images, indexed by PTZ command code */
    private int[] mPtzImageIdArray = {
            R.drawable.single_ptz_up,         R.drawable.single_ptz_down,    R.drawable.single_ptz_left,   R.drawable.single_ptz_right,
            R.drawable.single_ptz_zoom_in,    R.drawable.single_ptz_zoom_out, R.drawable.single_ptz_home
    };
    /**
     * Queue of indicator drawables for recently sent PTZ commands, oldest first; LocalHandler
     * appends and RemovePtzCommand removes from the front.
     */
    private ArrayList<Integer> mPtzViewArray = new ArrayList<Integer>();

    /** IPCam Controller is dependent on if its IPCam or DVR */
    /**For IPCam Mode */
    private IPCamController mIPCamSelected;

    /**For DvrMode */
    private int mDvrChannelSelected;
    /**
     * DVR of the application's current selection; in DVR mode the page number is used as its
     * channel.
     */
    private DvrController mDvrSelected;
    private int mDvrSelectedSN;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static SingleIPCamPageFragment create(int pageNumber) {
        // Putting the page in the arguments Bundle lets the framework restore it when it
        // re-creates the fragment, since onCreate reads it from there.
        SingleIPCamPageFragment singlePageFragment = new SingleIPCamPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        singlePageFragment.setArguments(args);
        return singlePageFragment;
    }

    /**
     * Kept empty and public so the framework can re-instantiate the fragment; the page comes from
     * the arguments instead.
     */
    public SingleIPCamPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "onCreate..");
        // Requires the fragment to have been built through create; otherwise getArguments returns
        // null here.
        mCurrentPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is built in onCreateView, which runs before onResume, so it exists here; it
        // is registered before any message is sent to it.
        mSingleIPCamHandler.register();
        // Information is requested before the video starts, the same order refreshVideo uses.
        mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_INFORMATION);
        startVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Video is stopped before deregistering, so DESTROY_THREAD reaches a handler that is still
        // registered.
        stopVideo();
        mSingleIPCamHandler.deregister();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "onCreateView..");
        // The host activity must implement ButtonListener; otherwise this cast throws
        // ClassCastException.
        mButtonListener = (SingleTabButtonFragment.ButtonListener)getActivity();
        // Any player left from an earlier view is released and dropped before a new layout is
        // inflated.
        if (mH264LivePlayer != null) {
            mH264LivePlayer.release();
            mH264LivePlayer = null;
        }
        // Inflate the page layout.
        rootView = (ViewGroup) inflater.inflate(R.layout.single_page_fragment, container, false);
        mIPCamImage = (NodeLiveView)rootView.findViewById(R.id.ipcam_single_image);
        mIPCamText = (TextView)rootView.findViewById(R.id.ipcam_single_label);
        mIPCamIP = (TextView)rootView.findViewById(R.id.ipcam_single_ip);
        mFuncBar = (LinearLayout)rootView.findViewById(R.id.single_func_bar);
        mAlertButton = (ImageButton)rootView.findViewById(R.id.single_alert);
        mRecordButton = (ImageButton)rootView.findViewById(R.id.single_record);
        mSnapshotButton = (ImageButton)rootView.findViewById(R.id.single_snapshot);
        mPTZButton = (ImageButton)rootView.findViewById(R.id.single_ptz);

        mEditBar = (LinearLayout)rootView.findViewById(R.id.single_edit_bar);
        mEditButton = (ImageButton)rootView.findViewById(R.id.ipcam_single_edit);
        mRotateButton = (ImageButton)rootView.findViewById(R.id.ipcam_single_rotate);
        mDeleteButton= (ImageButton)rootView.findViewById(R.id.ipcam_single_delete);

        // All function and edit bar buttons share one listener that switches on the view id; the
        // PTZ arrows use this fragment's own onClick instead.
        mAlertButton.setOnClickListener(EditButtonsListener);
        mRecordButton.setOnClickListener(EditButtonsListener);
        mSnapshotButton.setOnClickListener(EditButtonsListener);
        mPTZButton.setOnClickListener(EditButtonsListener);
        mEditButton.setOnClickListener(EditButtonsListener);
        mRotateButton.setOnClickListener(EditButtonsListener);
        mDeleteButton.setOnClickListener(EditButtonsListener);

        mAudioState = (ImageView)rootView.findViewById(R.id.single_audio_state);
        mChatState = (ImageView)rootView.findViewById(R.id.single_chat_state);

        // Audio and chat indicators start disabled; setAudio and setChat enable them along with
        // the stream state.
        mAudioState.setEnabled(false);
        mChatState.setEnabled(false);

        mPTZButtons = (RelativeLayout)rootView.findViewById(R.id.single_ptz_layout);
        for (int i=0; i<ARROW_NUM; i++) {
            mPTZArrowButton[i] = (ImageButton)rootView.findViewById(PTZ_Arrow_Ids[i]);
            mPTZArrowButton[i].setOnClickListener(this);
        }
        mPtzCommands = (LinearLayout)rootView.findViewById(R.id.ipcam_ptz_command);
        for (int i=0; i<ARROW_NUM; i++) {
            mPtzIndicator[i] = (ImageView)rootView.findViewById(PTZ_Indicator_Ids[i]);
        }

        // Applies an orientation that setScreen may have stored before the views existed.
        if(isLandscape) { setLandscape(); }
        else { setPortrait(); }

        // The handler gets the live view and labels to update, plus the page number, so it can
        // work on this page's device.
        mSingleIPCamHandler = new SingleIPCamHandler(getActivity(), mIPCamImage, mIPCamText, mIPCamIP, mCurrentPage);
        mLocalHandler = new LocalHandler(getActivity());
        mSinglePTZGestureDetector = new SinglePTZGestureDetector();

        mIPCamApplication = (IPCamApplication) getActivity().getApplication();
        mIPCamPool = mIPCamApplication.getIPCamPool();
        // In IPCam mode the page number is the IPCam serial number in the pool; in DVR mode the
        // DVR comes from the application's selection and the page is its channel.
        if(mIPCamApplication.inIPCamMode()) {
            mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
        } else {
            mDvrSelectedSN = mIPCamApplication.getDvrSelected();
            mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
        }
        // The PTZ button appears only for a PTZ-capable IPCam or a DVR channel the DVR reports as
        // PTZ.
        if( (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) || (mIPCamApplication.inDvrMode() && mDvrSelected.getState().isPTZChannel(mCurrentPage))) {
            setPTZBtnVisible();
        } else {
            setPTZBtnInvisible();
        }
        // The firmware check runs after the PTZ choice and can override it: old firmware hides
        // every function button, PTZ included, and a video server forces PTZ visible; new firmware
        // without a video server leaves the PTZ choice as it was.
        if(mIPCamApplication.FwIsNew()) {
            if(SingleIPCamView.isVideoServer == 1) { setVideoServerVisible(); }
            else { setFwIsNewVisible(); }
        } else {
            setFwIsOldInvisible();
        }
        setDigitZoomOn();
        return rootView;
    }

    private View.OnClickListener EditButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            case R.id.single_ptz:
                // PTZ mode is not switched here; the host activity is told and decides what to do.
                mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ);
            break;
            case R.id.single_snapshot:
                if(mIPCamApplication.inIPCamMode()) {
                    // IPCam mode takes a snapshot of the selected camera; DVR mode passes the DVR
                    // and the page as its channel.
                    SnapshotDialog snapshotDialog = new SnapshotDialog(getActivity(), mIPCamSelected);
                    snapshotDialog.show();
                } else {
                    DvrSnapshotDialog snapshotDialog = new DvrSnapshotDialog(getActivity(), mDvrSelected, mCurrentPage);
                    snapshotDialog.show();
                }
            break;
            case R.id.single_alert:
                if(mIPCamApplication.inIPCamMode()) {
                    // The network reply is a key that showToast passes to Toast.makeText as a
                    // string resource id.
                    mIPCamSelected.setAlarmOut(new HuntNetworkCallback() {
                        @Override
                        public void onGetResponse(int key) {
                            mLocalHandler.showToast(key);
                        }
                    });
                } else {
                    mDvrSelected.setAlarmOut(mCurrentPage, new HuntNetworkCallback() {
                        @Override
                        public void onGetResponse(int key) {
                            mLocalHandler.showToast(key);
                        }
                    });
                }
            break;
            case R.id.single_record:
                if(mIPCamApplication.inIPCamMode()) {
                    mIPCamSelected.setLiveRecord(new HuntNetworkCallback() {
                        @Override
                        public void onGetResponse(int key) {
                            mLocalHandler.showToast(key);
                        }
                    });
                } else {
                    mDvrSelected.setLiveRecord(mCurrentPage, new HuntNetworkCallback() {
                        @Override
                        public void onGetResponse(int key) {
                            mLocalHandler.showToast(key);
                        }
                    });
                }
            break;
            case R.id.ipcam_single_edit:
                // Audio and two-way chat are switched off before leaving for the edit screen.
                setAudio(false);
                setChat(false);
                Intent intentToEditIPCamView = new Intent(getActivity(), ListNodeEditView.class);
                getActivity().startActivity(intentToEditIPCamView);
            break;
            case R.id.ipcam_single_delete:
                // Asks for confirmation before anything is removed; the page number is passed as
                // the serial number.
                checkItemDelete(mCurrentPage);
            break;
            default:
            break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.single_ptz_up:
            // In IPCam mode a command is sent only when the camera is PTZ-capable; in DVR mode it
            // is always sent, whatever the channel reports.
            if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                initiatePTZService(0);
            } else if(mIPCamApplication.inDvrMode()) {
                initiateDvrPTZService(0);
            }
        break;
        case R.id.single_ptz_right:
            if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                // The right arrow sends code 3 and the left arrow code 2, per the codes listed on
                // initiatePTZService.
                initiatePTZService(3);
            } else if(mIPCamApplication.inDvrMode()) {
                initiateDvrPTZService(3);
            }
        break;
        case R.id.single_ptz_down:
            if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                initiatePTZService(1);
            } else if(mIPCamApplication.inDvrMode()) {
                initiateDvrPTZService(1);
            }
        break;
        case R.id.single_ptz_left:
            if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                initiatePTZService(2);
            } else if(mIPCamApplication.inDvrMode()) {
                initiateDvrPTZService(2);
            }
        break;
        default:
        break;
        }
    }

    /** Re-enables digital zoom touch handling on the live view after each layout, unless PTZ mode is on */
    @SuppressLint("NewApi")
    public void setDigitZoomOn() {
        Log.d(TAG, "digitZoom!!!");
        // Each call adds a new layout listener; on every layout it re-arms digital zoom on the
        // live view unless isPTZstate is true at that moment.
        if(mIPCamImage != null) {
            mIPCamImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    if(!isPTZstate) {
                        mIPCamImage.setOnTouch();
                    }
                }
            });
        }
    }

    public void setDigitZoomOff() {
        if(mIPCamImage != null) {
            mIPCamImage.resetOnTouch();
        }
    }

    /**
     * The PTZ button is hidden and digital zoom is turned off first; the gesture detector and
     * arrow layout are only installed when the device can take PTZ commands, so for a non-PTZ
     * IPCam the view is left with no touch handling.
     */
    public void setPTZon() {
        setPTZBtnInvisible();
        setDigitZoomOff();
        isPTZstate = true;
        if((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) || mIPCamApplication.inDvrMode()) {
            mIPCamImage.setOnTouchListener(mSinglePTZGestureDetector);
            mPTZButtons.setVisibility(View.VISIBLE);
            mPtzCommands.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the PTZ button again and hides the indicators, but leaves the touch listener and the
     * arrow layout as they were.
     */
    public void setOnQ_PTZoff() {
        setPTZBtnVisible();
        setDigitZoomOff();
        mPtzCommands.setVisibility(View.GONE);
        isPTZstate = false;
    }

    /**
     * Removes the gesture detector before digital zoom is re-armed through a new layout listener,
     * so the two touch handlers are not active together.
     */
    public void setPTZoff() {
        mIPCamImage.setOnTouchListener(null);
        setPTZBtnInvisible();
        mPTZButtons.setVisibility(View.INVISIBLE);
        mPtzCommands.setVisibility(View.GONE);
        setDigitZoomOn();
        isPTZstate = false;
    }

    public void setPTZBtnVisible() {
        mPTZButton.setVisibility(View.VISIBLE);
    }

    public void setPTZBtnInvisible() {
        mPTZButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Video server mode keeps only snapshot and PTZ, forcing PTZ visible even if the device check
     * hid it.
     */
    public void setVideoServerVisible() {
        mAlertButton.setVisibility(View.INVISIBLE);
        mRecordButton.setVisibility(View.INVISIBLE);
        mSnapshotButton.setVisibility(View.VISIBLE);
        mPTZButton.setVisibility(View.VISIBLE);
    }

    public void setVideoServerInvisible() {
        mAlertButton.setVisibility(View.INVISIBLE);
        mRecordButton.setVisibility(View.INVISIBLE);
        mSnapshotButton.setVisibility(View.INVISIBLE);
        mPTZButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Does not touch the PTZ button, so the visibility chosen from the device's PTZ capability
     * stays.
     */
    public void setFwIsNewVisible() {
        mAlertButton.setVisibility(View.VISIBLE);
        mSnapshotButton.setVisibility(View.VISIBLE);
        mRecordButton.setVisibility(View.VISIBLE);
    }

    public void setFwIsOldInvisible() {
        mPTZButton.setVisibility(View.INVISIBLE);
        mAlertButton.setVisibility(View.INVISIBLE);
        mSnapshotButton.setVisibility(View.INVISIBLE);
        mRecordButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The edit and function bars take turns: one is shown and the other gone.
     */
    public void setEditBtnVisible() {
        mEditBar.setVisibility(View.VISIBLE);

        mFuncBar.setVisibility(View.GONE);
    }

    public void setEditBtnInvisible() {
        mEditBar.setVisibility(View.GONE);

        mFuncBar.setVisibility(View.VISIBLE);
    }

    /**
     * The null check covers calls made before onCreateView has bound the views; the value is still
     * stored for later.
     */
    public void setScreen(boolean screen) {
        isLandscape = screen;
        if(mIPCamText != null) {
            if(isLandscape) {
                setLandscape();
            } else {
                setPortrait();
            }
        }
    }

    public void setLandscape() {
        mIPCamText.setVisibility(View.GONE);
        mIPCamIP.setVisibility(View.GONE);
        mFuncBar.setVisibility(View.GONE);
        mAudioState.setVisibility(View.GONE);
        mChatState.setVisibility(View.GONE);
    }

    public void setPortrait() {
        mIPCamText.setVisibility(View.VISIBLE);
        // In portrait the IP label stays invisible but keeps its space, unlike landscape where it
        // is gone.
        mIPCamIP.setVisibility(View.INVISIBLE);
        mFuncBar.setVisibility(View.VISIBLE);
        mAudioState.setVisibility(View.VISIBLE);
        mChatState.setVisibility(View.VISIBLE);
    }

    /**
     * With the flag at its initial false, the first call sends nothing and sets it to true; a
     * message goes out only when the flag was true on entry.
     */
    public void startVideo() {
        if(readyForStartVideo)
            mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_THREAD);

        this.readyForStartVideo = !this.readyForStartVideo;
    }

    /**
     * The order matters: stop first so the following start sees the flag armed.
     * INITIATE_INFORMATION is sent between the two, in the same order onResume uses before
     * starting.
     */
    public void refreshVideo() {
        stopVideo();
        mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_INFORMATION);
        startVideo();
    }

    public void stopVideo() {
        // Audio state is cleared for every page, since the field is static.
        isAudioState = false;
        // DESTROY_THREAD is sent unconditionally; only the start side is gated by the flag, which
        // this call flips as well.
        mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.DESTROY_THREAD);
        this.readyForStartVideo = !this.readyForStartVideo;
    }

    /** For Audio Streaming Enabled on Dialog Page */
    public void setAudio(boolean state) {
        mAudioState.setEnabled(state);
        // The view state and the shared stream manager are changed together so the indicator
        // matches what is streaming.
        HuntStreamManager.getInstance().setAudio(state);
    }

    /** For TwoWay Audio Streaming Enabled on Dialog Page*/
    public void setChat(boolean mode) {
        mChatState.setEnabled(mode);
        HuntStreamManager.getInstance().setChat(mode);
    }

    /**
     *  PTZ Function for Dialog Page of IPCam.
     *  PTZ codes: 0 up, 1 down, 2 left, 3 right, 4 zoom in, 5 zoom out.
     */
    public void initiatePTZService(int PTZCommand){
        Message msg = new Message();
        // The local message only drives the on-screen indicator: arg1 holds the site id, so
        // LocalHandler can check the command belongs to this page, and arg2 holds the command code
        // used to pick the image.
        msg.what = IPCamHandler.MSG_PTZ_COMMAND_SENT;
        msg.arg1 = mIPCamSelected.getSite().getId();
        msg.arg2 = PTZCommand;
        mLocalHandler.sendMessage(msg);

        // The command itself is carried out by IPCamService, started with the camera's site id and
        // the command code as extras.
        Intent intentLoadIPCamParameter = new Intent(getActivity(), IPCamService.class);
        intentLoadIPCamParameter.putExtra("Command", IPCamService.COMMAND_IPCAM_PTZ);
        intentLoadIPCamParameter.putExtra("IPCamId", mIPCamSelected.getSite().getId());
        intentLoadIPCamParameter.putExtra("IPCamPTZCommand", PTZCommand);
        getActivity().startService(intentLoadIPCamParameter);
    }

    /**
     * PTZ Function for Dialog Page of DVR
     */
    public void initiateDvrPTZService(int PTZCommand){
        // Same indicator message as the IPCam path, but arg1 is the DVR's site id, so LocalHandler
        // matches it against the selected DVR.
        Message msg = new Message();
        msg.what = IPCamHandler.MSG_PTZ_COMMAND_SENT;
        msg.arg1 = mDvrSelected.getSite().getId();
        msg.arg2 = PTZCommand;
        mLocalHandler.sendMessage(msg);

        Intent intentLoadDvrParameter = new Intent(getActivity(), IPCamService.class);
        intentLoadDvrParameter.putExtra("Command", IPCamService.COMMAND_DVR_PTZ);
        intentLoadDvrParameter.putExtra("DvrId", mDvrSelected.getSite().getId());
        intentLoadDvrParameter.putExtra("DvrPTZCommand", PTZCommand);
        // The page number is sent as the DVR channel the command is meant for.
        intentLoadDvrParameter.putExtra("DvrChannel", mCurrentPage);
        getActivity().startService(intentLoadDvrParameter);
    }

    public class SinglePTZGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener {
        /**
         * Touch modes; only ZOOM changes behaviour, and it is set while a second finger is down.
         */
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;

        int mode = NONE;

        /**
         * Finger spacing in pixels at the start and end of a pinch; the starting value of 1 is
         * replaced before any comparison.
         */
        float oldDist = 1f;
        float newDist = 1f;

        /**
         * Minimum pixel travel on an axis before a fling sends a command on that axis.
         */
        private static final int PTZ_THRESHOLD_X = 100;
        private static final int PTZ_THRESHOLD_Y = 100;

        private GestureDetector mGestureDetector = new GestureDetector(this);

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the GestureDetector keep tracking the gesture, which it
            // needs before it can report a fling.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "Tap!!!!Tap!!!");
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float flingFirstX = e1.getX();
            float flingFirstY = e1.getY();
            float flingSecondX = e2.getX();
            float flingSecondY = e2.getY();

            // Each axis is judged on its own, so a diagonal fling past both thresholds sends two
            // commands. For example, from (50, 300) to (200, 100): X moves 150 to the right,
            // sending code 2, and Y moves 200 upward, sending code 1.
            float distanceX = Math.abs(flingFirstX - flingSecondX);
            float distanceY = Math.abs(flingFirstY - flingSecondY);

            // True when the finger moved right or down; a move of exactly zero counts as the other
            // direction but cannot pass the threshold anyway.
            Boolean scrollOnX = (flingFirstX < flingSecondX)? true: false;
            Boolean scrollOnY = (flingFirstY < flingSecondY)? true: false;

            if (distanceX > PTZ_THRESHOLD_X) {
                if (scrollOnX) {
                    if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                        initiatePTZService(2);
                    } else if(mIPCamApplication.inDvrMode()) {
                        initiateDvrPTZService(2);
                    }
                } else {
                    if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                        initiatePTZService(3);
                    } else if(mIPCamApplication.inDvrMode()) {
                        initiateDvrPTZService(3);
                    }
                }
            }
            if (distanceY > PTZ_THRESHOLD_Y) {
                if (scrollOnY) {
                    if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                        initiatePTZService(0);
                    } else if(mIPCamApplication.inDvrMode()) {
                        initiateDvrPTZService(0);
                    }
                } else {
                    if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                        initiatePTZService(1);
                    } else if(mIPCamApplication.inDvrMode()) {
                        initiateDvrPTZService(1);
                    }
                }
            }
            // The fling is always reported as handled, even when neither threshold was passed.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // On first touch the parent is told not to intercept, so a swipe on the live
                    // view reaches this detector instead of the parent view group.
                    this.stopInterceptEvent();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Spacing is measured when the second finger lands; spacing reads pointers 0
                    // and 1, which exist at this action.
                    oldDist = spacing(event);
                    mode = ZOOM;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                {
                    // A pinch is judged once, when a finger lifts. For example, fingers 100 px
                    // apart growing to 250 px send code 4, zoom in; any distance not greater than
                    // the start, including an equal one, sends code 5, zoom out.
                    if(mode == ZOOM) {
                        newDist = spacing(event);
                        if(newDist > oldDist) {
                            if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                                initiatePTZService(4);
                            } else if(mIPCamApplication.inDvrMode()) {
                                initiateDvrPTZService(4);
                            }
                        } else {
                            if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
                                initiatePTZService(5);
                            } else if(mIPCamApplication.inDvrMode()) {
                                initiateDvrPTZService(5);
                            }
                        }
                    }
                    // Mode resets after any finger lifts, so a third finger or a second lift does
                    // not send another zoom command.
                    mode = NONE;
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // When the last finger lifts, the parent may intercept touches again.
                    this.startInterceptEvent();
                    break;
            }
            // Every event is also fed to the GestureDetector so flings are recognised alongside
            // pinches.
            return mGestureDetector.onTouchEvent(event);
        }

        private void stopInterceptEvent() {
            mIPCamImage.getParent().requestDisallowInterceptTouchEvent(true);
        }

        private void startInterceptEvent() {
            mIPCamImage.getParent().requestDisallowInterceptTouchEvent(false);
        }

        private float spacing(MotionEvent event) {
          float x = event.getX(0) - event.getX(1);
          float y = event.getY(0) - event.getY(1);
          // Straight-line distance between the first two pointers, e.g. offsets of 30 and 40 give
          // 50.
          return FloatMath.sqrt(x * x + y * y);
        }
    }

    public class LocalHandler extends IPCamHandler {
        public LocalHandler(Context context) {
            super(context);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_PTZ_COMMAND_SENT:
            {
                Log.e(TAG, "MSG_PTZ_COMMAND_SENT");
                int id = msg.arg1;
                // IPCam mode matches the command's camera against this page's serial number; DVR
                // mode matches the selected DVR, so every channel page of that DVR shows the
                // command.
                if( (mIPCamApplication.inIPCamMode()
                        && mIPCamPool.getIPCamSnById(id) == mCurrentPage) || (mIPCamApplication.inDvrMode()
                        && mIPCamPool.getDvrSnById(id) == mDvrSelectedSN) ) {
                    Log.e(TAG, "mIPCamPool.getIPCamSnById(id) == mIPCamSelectedSN");
                    // arg2 is the command code used as an index into mPtzImageIdArray, which has
                    // seven entries.
                    int rid = mPtzImageIdArray[msg.arg2];
                    mPtzViewArray.add(rid);
                    // Each added image schedules exactly one removal three seconds later, so
                    // entries leave in the order they arrived.
                    postDelayed(new RemovePtzCommand(), 3000);
                    refreshPtzCommand();
                }
            }
            break;
            default:
            break;
            }
            // Every message, handled here or not, is also passed to IPCamHandler.
            super.handleMessage(msg);
        }

        public void showToast(final int key) {
            // Posting to this handler means the toast is made on the handler's thread, whatever
            // thread delivers the network callback.
            post(new Runnable() {
                @Override
                public void run() {
                    // The answer may come after the page has left its activity.
                    Toast.makeText(mIPCamApplication, key,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private class RemovePtzCommand implements Runnable {

        @Override
        public void run() {
            // Removes the oldest entry; it pairs with the add that scheduled this runnable, so the
            // queue is not empty when it runs.
            mPtzViewArray.remove(0);
            refreshPtzCommand();
        }
    }

    private void refreshPtzCommand() {
        // Shows the oldest queued commands, at most four. For example, with six queued, slots 0 to
        // 3 show entries 0 to 3, and entry 4 moves into view after the next removal; with two
        // queued, slots 2 and 3 are hidden.
        int lastCommandShow = (mPtzViewArray.size() > ARROW_NUM) ? ARROW_NUM: mPtzViewArray.size();
        for(int i = 0; i < lastCommandShow; i++) {
            mPtzIndicator[i].setVisibility(View.VISIBLE);
            mPtzIndicator[i].setImageResource(mPtzViewArray.get(i));
        }
        for(int i = lastCommandShow; i < ARROW_NUM; i++) {
            mPtzIndicator[i].setVisibility(View.INVISIBLE);
        }
    }

    private void checkItemDelete(final int selectedIPCamSN) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog only confirms; nothing is removed unless OK is pressed.
        final String checkMessage = getActivity().getString(R.string.check_delete_dialog);
        builder.setTitle(checkMessage);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Audio and chat are turned off before the device is removed, as the edit path
                // does before leaving the page.
                setAudio(false);
                setChat(false);
                itemDelete(selectedIPCamSN);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                // Canceled.
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void itemDelete(final int selectedIPCamSN) {
        // delete device push set when delete ipcam or dvr; the api is read before the device is removed
        final String getString = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getPushSetApi(false);
        // The request runs on its own thread so the UI thread does not wait on the network; its
        // result is only logged and does not affect the removal.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = UrlUtil.getString(getString);
                LogUtil.d("getPushSetApi"+result);
            }
        }).start();

        // On success the hosting activity is closed; on failure the device is still in the pool,
        // so its name can be read for the error toast.
        Boolean removeResult = mIPCamPool.removeIPCam(selectedIPCamSN);
        if(removeResult) {
            getActivity().finish();
            Log.e(TAG, "Removing IPCam: "+selectedIPCamSN);
        } else {
            String name = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
            String errorMessage = getActivity().getString(R.string.error_remove_ipcam) + " " + name;
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error Removing IPCam: "+name);
        }
    }
}
