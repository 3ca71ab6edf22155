/*
 * Lets the user add or edit one camera or recorder entry. The form is filled from the node the
 * application has selected, looked up in the camera or recorder pool according to the current
 * mode, or else from intent extras plus defaults. Save, Save as new and Test each set the
 * testConnect and saveAsNew flags, then call saveNode, which builds a NodeSite and runs
 * CheckNodeStatusAsync to probe the device off the main thread. The probe result leads either to a
 * warning dialog or to goSaveNode. goSaveNode sets the camera and video-server flags, then either
 * shows test feedback or starts saveNodeAsync to add or update the pool entry, connect it and
 * finish. mProgressDialog is shared by both tasks as the busy marker, and video-server adds repeat
 * once per channel using counters that persist across task runs.
 */
package com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.IPCamService;
import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeState;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

/**
 * The activity reports RESULT_OK after a successful save and RESULT_CANCELED on discard or a
 * failed save. A finished video-server save also raises the static isVideoServerBack flag, which
 * this class never clears.
 */
public class ListNodeEditView extends SherlockFragmentActivity {

    public static final String TAG = "ListNodeEditView";

    /**
     * Intent extra keys, prefixed with TAG. They are read by initializeNodeData only when no node
     * is selected, to prefill a new entry.
     */
    public static final String KEY_NODE_NAME = TAG + ".Name";
    public static final String KEY_NODE_IP = TAG + ".IP";
    public static final String KEY_NODE_PORT = TAG + ".Port";

    public static final int MENU_ITEM_SAVE = Menu.FIRST;
    public static final int MENU_ITEM_DELETE = Menu.FIRST + 1;
    public static final int MENU_ITEM_DISCARD = Menu.FIRST + 2;

    // Device Set
    private IPCamController mIPCam;
    /**
     * mDvr is set in recorder mode and mIPCam in camera mode, and only when a node is selected.
     * Otherwise both stay null, and initializeNodeData dereferences only the one matching the
     * current mode.
     */
    private DvrController mDvr;
    private IPCamPool mIPCamPool;
    private IPCamApplication mIPCamApplication;

    /**
     * Counts the video-server channels saved so far in one add. saveNodeAsync uses it as the
     * channel index and name suffix and increments it each run. It goes back to 0 only when the
     * last channel finishes.
     */
    private int VideoServerCount = 0;

    /**
     * Static, so it outlives this activity. It is set true when a video-server save completes and
     * is not reset anywhere in this class.
     */
    static public Boolean isVideoServerBack = false;
    /**
     * Base name captured from the first channel saved. Later channels reuse it, so suffixes do not
     * pile up: "Lobby" becomes "Lobby_CH 1", then "Lobby_CH 2", not "Lobby_CH 1_CH 2".
     */
    private String VideoServerName = null;

    // Input Data
    private NodeSite mNodeSite;
    /**
     * Pool index of the node being edited, or -1 for a new one. saveNodeAsync overwrites it with
     * -1 for save-as-new and with the new index when adding a recorder.
     */
    private int mNodeSerialNumber;

    // UI Components
    private NodeController mController;
    private ListIPCamView mListIPCamView;
    private Context mContext;

    private EditText mEditName;
    private EditText mEditIP;
    private EditText mEditPort;
    private EditText mEditAccount;
    private EditText mEditPassword;
    private LinearLayout mStreamLayout;
    private LinearLayout mStatuslayout;
    private TextView mStatus;
    private ToggleButton mStreamSelector;
    private ToggleButton mPushCheckBox;

    private Button mTestButton;
    private Button mSaveButton;
    private Button mSaveAsNewButton;

    /**
     * Non-null while a check or save is running. saveNode refuses to start another check until it
     * is cleared, so every path that ends a flow must dismiss it and set it back to null.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * testConnect makes goSaveNode show feedback instead of saving and hides the inverse-save
     * button in TripleOptionAlert. saveAsNew forces the add path in saveNodeAsync.
     * isEditForVideoServer keeps an edited video-server entry from taking the channel-by-channel
     * finish logic.
     */
    private boolean testConnect = false;
    private boolean saveAsNew = false;
    private boolean isEditForVideoServer = false;

    /**
     * Written by CheckNodeStatusAsync.doInBackground on the worker thread and read afterwards in
     * onPostExecute on the UI thread to choose a warning.
     */
    private String MacErrorMessage;
    private String errorMessage;
    /**
     * Title and four message lines for the push-notification info dialog. They are refilled on
     * each tap so the wording follows isDeviceFromList at that moment.
     */
    private String PushVideoAlertTitle;
    private String PushVideoAlertMessage;
    private String PushVideoAlertMessage2;
    private String PushVideoAlertMessage3;
    private String PushVideoAlertMessage4;
    /**
     * Channel count the device reports. It is the loop bound for saving a new video server and the
     * count at which saveNodeAsync finishes the activity.
     */
    private int VideoServerNum;
    /**
     * Static. Within this class it is read only by the push toggle, to pick camera versus NVR
     * wording.
     */
    static public boolean isDeviceFromList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_setting);


        Typeface.createFromAsset(getAssets(), "fonts/DINBd_0.ttf");
        Typeface roboto_regular = Typeface.createFromAsset(getAssets(), "fonts/DINRg_0.ttf");

        // Set Custom ActionBar
        ActionBar actionBar = getActionBar();
        // Replaces the standard title with a custom view whose back-arrow image cancels the edit.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ImageView actionbarHomeAsUp = (ImageView) view.findViewById(R.id.actionbarHomeAsUp);
        actionbarHomeAsUp.setVisibility(View.VISIBLE);
        actionbarHomeAsUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves with RESULT_CANCELED and no save.
                discardNode();
            }
        });

        view.setLayoutParams(mParams);
        actionBar.setCustomView(view);

        // Get UI Components
        mEditName = (EditText) findViewById(R.id.site_setting_name_edit);
        mEditIP = (EditText) findViewById(R.id.site_setting_ip_edit);
        mEditPort = (EditText) findViewById(R.id.site_setting_port_edit);
        mEditAccount = (EditText) findViewById(R.id.site_setting_account_edit);
        mEditPassword = (EditText) findViewById(R.id.site_setting_password_edit);
        mEditName.setTypeface(roboto_regular);
        mEditIP.setTypeface(roboto_regular);
        mEditPort.setTypeface(roboto_regular);
        mEditAccount.setTypeface(roboto_regular);
        mEditPassword.setTypeface(roboto_regular);

        mPushCheckBox = (ToggleButton) this.findViewById(R.id.checkbox_push);
        mStreamSelector = (ToggleButton) this.findViewById(R.id.site_setting_stream);
        mStreamLayout = (LinearLayout) this.findViewById(R.id.site_setting_stream_layout);
        mStatuslayout = (LinearLayout) this.findViewById(R.id.site_setting_status_layout);
        mStatus = (TextView) this.findViewById(R.id.site_setting_status);
        mTestButton = (Button) this.findViewById(R.id.site_setting_test_button);
        mTestButton.setOnClickListener(TestConnectListener);
        mSaveButton = (Button) this.findViewById(R.id.site_setting_Save_button);
        mSaveButton.setOnClickListener(SaveListener);
        mSaveAsNewButton = (Button) this.findViewById(R.id.site_setting_save_as_new_button);
        mSaveAsNewButton.setOnClickListener(SaveAsNewListener);

        mTestButton.setTypeface(roboto_regular);
        mSaveButton.setTypeface(roboto_regular);
        mSaveAsNewButton.setTypeface(roboto_regular);

        // Get Resource
        mIPCamApplication = (IPCamApplication) getApplicationContext();
        mContext = this;
        // Mode decides which pool is consulted. A selection of -1 means a new entry, and then
        // mIPCam, mDvr and mNodeSite all stay null.
        mIPCamPool = mIPCamApplication.getIPCamPool();

        // Get the selected node
        if (mIPCamApplication.inIPCamMode()) {
            mNodeSerialNumber = mIPCamApplication.getIPCamSelected();
            if (mNodeSerialNumber != -1) {
                mIPCam = mIPCamPool.getIPCam(mNodeSerialNumber);
                mNodeSite = mIPCam.getSite();
            }
        } else {
            mNodeSerialNumber = mIPCamApplication.getDvrSelected();
            if (mNodeSerialNumber != -1) {
                mDvr = mIPCamPool.getDvr(mNodeSerialNumber);
                mNodeSite = mDvr.getSite();
            }
        }

        //   Initial setting of PushVideo Button
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The builder is created once and reused for every tap. The dialog appears only when the
        // toggle turns on; turning it off shows nothing.
        mPushCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPushCheckBox.isChecked()) {
                    Log.d(TAG, "Push Notification OPEN!!!");
                    if (isDeviceFromList) {
                        Log.d(TAG, "is From IPCam!!!");
                        PushVideoAlertTitle = mContext.getString(R.string.alert_push_video_tittle);
                        PushVideoAlertMessage = mContext.getString(R.string.alert_push_video_message_IPCam_1);
                        PushVideoAlertMessage2 = mContext.getString(R.string.alert_push_video_message_IPCam_2);
                        PushVideoAlertMessage3 = mContext.getString(R.string.alert_push_video_message_IPCam_3);
                        PushVideoAlertMessage4 = mContext.getString(R.string.alert_push_video_message_IPCam_4);
                    } else {
                        Log.d(TAG, "is From DVR!!!");
                        PushVideoAlertTitle = mContext.getString(R.string.alert_push_video_tittle);
                        PushVideoAlertMessage = mContext.getString(R.string.alert_push_video_message_NVR_1);
                        PushVideoAlertMessage2 = mContext.getString(R.string.alert_push_video_message_NVR_2);
                        PushVideoAlertMessage3 = mContext.getString(R.string.alert_push_video_message_NVR_3);
                        PushVideoAlertMessage4 = mContext.getString(R.string.alert_push_video_message_NVR_4);
                    }
                    dialog.setTitle(PushVideoAlertTitle);
                    dialog.setNegativeButton("OK", null);
                    // The four message strings are joined with line breaks into one body.
                    dialog.setMessage(PushVideoAlertMessage + " \n" + PushVideoAlertMessage2 +"\n" + PushVideoAlertMessage3 + "\n" + PushVideoAlertMessage4);
                    dialog.show();
                }
            }
        });

        // Must run after the node lookup above, because it branches on mNodeSerialNumber and reads
        // mNodeSite and the controller.
        initializeNodeData();
    }

    /**
     * Fills the form for the current selection. It requires onCreate to have set mNodeSerialNumber
     * and, when that is not -1, mNodeSite together with the controller for the current mode.
     */
    public void initializeNodeData() {

        if (mNodeSerialNumber != -1) {
            // Update Value of UI Components
            mEditName.setText(mNodeSite.getName());
            mEditIP.setText(mNodeSite.getIp());
            mEditPort.setText(mNodeSite.getPort());
            mEditAccount.setText(mNodeSite.getAccount());
            mEditPassword.setText(mNodeSite.getPassword());
            // The push toggle is on only when the site both supports push and has it enabled;
            // every other combination turns it off.
            if (mNodeSite.canPush()) {
                if (mNodeSite.isPushEnabled()) {
                    mPushCheckBox.setChecked(true);
                } else {
                    mPushCheckBox.setChecked(false);
                }
            } else {
                mPushCheckBox.setChecked(false);
            }
            if (mNodeSite.getHighQuality()) {
                mStreamSelector.setChecked(true);
            } else {
                mStreamSelector.setChecked(false);
            }
            // The status is tested in a fixed order: online, loading, bad account, bad position,
            // then offline. The first match wins, so a state reporting several flags shows the
            // earliest one.
            if (mIPCamApplication.inIPCamMode()) {
                if (mIPCam.getState().isOnline()) {
                    mStatus.setText(R.string.ipcam_status_online);
                } else if (mIPCam.getState().isLoading()) {
                    mStatus.setText(R.string.ipcam_status_loading);
                } else if (mIPCam.getState().isBadAccount()) {
                    mStatus.setText(R.string.ipcam_status_bad_account);
                } else if (mIPCam.getState().isBadPosition()) {
                    mStatus.setText(R.string.ipcam_status_bad_position);
                } else {
                    mStatus.setText(R.string.ipcam_status_offline);
                }
            } else {
                if (mDvr.getState().isOnline()) {
                    mStatus.setText(R.string.ipcam_status_online);
                } else if (mDvr.getState().isLoading()) {
                    mStatus.setText(R.string.ipcam_status_loading);
                } else if (mDvr.getState().isBadAccount()) {
                    mStatus.setText(R.string.ipcam_status_bad_account);
                } else if (mDvr.getState().isBadPosition()) {
                    mStatus.setText(R.string.ipcam_status_bad_position);
                } else {
                    mStatus.setText(R.string.ipcam_status_offline);
                }
            }
            mStatuslayout.setVisibility(View.VISIBLE);
        } else {
            // Set Default Value
            String name = getIntent().getStringExtra(KEY_NODE_NAME);
            // Each extra is applied only when present; a missing one leaves that field at its
            // layout default.
            if (name != null) {
                mEditName.setText(name);
            }
            String ip = getIntent().getStringExtra(KEY_NODE_IP);
            if (ip != null) {
                mEditIP.setText(ip);
            }
            String port = getIntent().getStringExtra(KEY_NODE_PORT);
            if (port != null) {
                mEditPort.setText(port);
            }
            // A new entry defaults to admin/admin and the high-quality stream. The status row is
            // hidden because an unsaved node has no state yet.
            mEditAccount.setText("admin");
            mEditPassword.setText("admin");
            mStreamSelector.setChecked(true);
            mStatuslayout.setVisibility(View.GONE);

            // When opened with any prefill extra, the bar switches to a title plus home-as-up. A
            // home press then reaches onOptionsItemSelected as android.R.id.home and discards.
            if (name != null || ip != null || port != null) {
                ActionBar actionBar = getActionBar();
                actionBar.setTitle(R.string.actionbar_cancel);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            }
        }
    }

	/*
     * Click Event
	 */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getSupportMenuInflater().inflate(R.menu.button_item_save, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                discardNode();
                return false;
            case R.id.menu_save:
                // These set the same flags as SaveListener and SaveAsNewListener. The flags must
                // be set before saveNode, because both async tasks read them later.
                testConnect = false;
                saveAsNew = false;
                saveNode();
                return false;
            case R.id.menu_save_as_new:
                testConnect = false;
                saveAsNew = true;
                saveNode();
                return false;
        }
        return false;
    }

    /**
     * Returns an empty string when all five fields are non-empty, otherwise the "incomplete"
     * message. The caller tests the length rather than null, and the push and stream toggles are
     * not checked.
     */
    private String checkInput(NodeSite site) {
        String errorMsg = "";
        if (site.getName().length() == 0 || site.getIp().length() == 0
                || site.getPort().length() == 0 || site.getAccount().length() == 0
                || site.getPassword().length() == 0) {
            errorMsg = mContext.getString(R.string.error_info_incomplete);
        }
        return errorMsg;
    }

    /**
     * Builds the candidate node from the current field values. Invalid input shows an error
     * dialog. Valid input starts the device probe, but only while no progress dialog is open, so
     * repeated taps during a check or save are ignored.
     */
    public void saveNode() {
        NodeSite newNode = new NodeSite(mEditName.getText().toString(), mEditIP.getText().toString(),
                mEditPort.getText().toString(), mEditAccount.getText().toString(),
                mEditPassword.getText().toString(), mPushCheckBox.isChecked(),
                mStreamSelector.isChecked());
        String errorMsg = checkInput(newNode);
        if (errorMsg.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            String error = mContext.getString(R.string.title_error);
            builder.setTitle(error);
            builder.setMessage(errorMsg);
            String ok = mContext.getString(R.string.dialog_ok);
            builder.setNegativeButton(ok, nullListener);
            builder.create().show();
        } else {
            if (mProgressDialog == null) {
                new CheckNodeStatusAsync().execute(newNode);
            }
        }
    }

    public void discardNode() {
        setResult(RESULT_CANCELED);
        finish();
    }

    //   Handle BACK Key Event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without calling setResult, so the caller gets whatever result was last
        // set, which is RESULT_CANCELED unless a save already set RESULT_OK.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finish();
            }
            break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Probes the device described by the form and routes to a warning or to goSaveNode. mNode
     * holds the probed site so goSaveNode and the dialog listeners can set its flags and pass it
     * on to saveNodeAsync.
     */
    private class CheckNodeStatusAsync extends AsyncTask<NodeSite, Void, NodeState> {

        private NodeSite mNode;

        @Override
        protected void onPreExecute() {
            String connecting = mContext.getString(R.string.ipcam_status_loading);
            // Indeterminate and not cancelable. Assigning it here marks the activity busy before
            // the background work starts.
            mProgressDialog = ProgressDialog.show(mContext, "", connecting, true, false);
            super.onPreExecute();
        }

        @Override
        protected NodeState doInBackground(NodeSite... node) {

            // Runs on the worker thread. mController is created here and later read by
            // saveNodeAsync to tell the device type, so a save always follows a completed probe.
            mNode = node[0];
            mController = new NodeController(mNode);
            errorMessage = mController.OnQ_Connect();
            Log.e("Test", "errMsg = " + errorMessage);
            MacErrorMessage = mController.connectMac();
            if (errorMessage == "ExceptionConnectionNotFound") {
                errorMessage = mController.connect();
            }
            Log.d(TAG, "MacErrorMessage = " + MacErrorMessage);
            Log.d(TAG, "PushErrorMessage = " + errorMessage);

            return mController.getState();
        }

        @Override
        protected void onPostExecute(NodeState state) {

            // Branches are tried in order and the first match wins: mode mismatch, device full,
            // then the push and authentication warnings, then a save chosen by device type. For
            // example, in camera mode a device reporting neither camera nor video server gets the
            // not-a-camera warning, whose neutral button saves it as a recorder.
            if (state.isOnline()) {
                Log.d(TAG, "errorMessage = " + errorMessage);
                // TripleOptionAlert labels its neutral button with its third argument, and that
                // button saves with the inverse flags.
                if (!state.isIPCam && mIPCamApplication.inIPCamMode() && !state.isVideoServer) {
                    String errorMsg = mContext.getString(R.string.warning_not_ipcam);
                    String operationSaveDvr = mContext.getString(R.string.dialog_save_dvr);
                    String operationSaveIPCam = mContext.getString(R.string.dialog_save_ipcam);
                    TripleOptionAlert(errorMsg, operationSaveIPCam, operationSaveDvr);
                    // This dialog is cleared here because no save follows; paths that call
                    // goSaveNode at once or on OK leave it for the save task or the test branch to
                    // dismiss, all but the device-full one, whose test connect stops at its OK.
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                } else if (state.isIPCam && !mIPCamApplication.inIPCamMode() && state.isVideoServer) {
                    String errorMsg = mContext.getString(R.string.warning_not_dvr);
                    String operationSaveDvr = mContext.getString(R.string.dialog_save_dvr);
                    String operationSaveIPCam = mContext.getString(R.string.dialog_save_ipcam);
                    TripleOptionAlert(errorMsg, operationSaveDvr, operationSaveIPCam);
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                } else if (errorMessage != null && errorMessage.equals("device full")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.err_full_device);
                    String ok = mContext.getString(R.string.dialog_ok);
                    builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!testConnect) {
                                goSaveNode(false);
                            }
                        }
                    });
                    builder.create().show();
                    // A save after OK shows its own dialog; a test connect ends here.
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                } else if (MacErrorMessage != null && errorMessage != null && errorMessage.equals("PushNull") &&
                        MacErrorMessage.equals("MacAuthBad") && !state.isVideoServer) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.title_warning);
                    builder.setMessage(R.string.warning_mesg_FW_AUTH_unsupported);
                    // OK is the only way on: the progress dialog waits for the save that OK starts.
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goSaveNode(false);
                        }
                    });
                    builder.create().show();
                }else if (errorMessage != null && errorMessage.equals("PushNull") && !state.isVideoServer) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.title_warning);
                    builder.setMessage(R.string.warning_mesg_FW_unsupported);
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goSaveNode(false);
                        }
                    });
                    builder.create().show();
                } else if (MacErrorMessage != null && MacErrorMessage.equals("MacAuthBad") && !state.isVideoServer) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.title_warning);
                    builder.setMessage(R.string.warning_mesg_AUTH_unsupported);
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goSaveNode(false);
                        }
                    });
                    builder.create().show();
                } else if (mController.getState().isIPCam && !mController.getState().isVideoServer) {
                    goSaveNode(false);
                } else if (!mController.getState().isIPCam && mController.getState().isVideoServer) {
                    VideoServerNum = mController.getState().getVideoNumber();
                    // A new video server is saved once per channel
                    if (!testConnect && (mNodeSerialNumber == -1 || saveAsNew)) {
                        for (int i = 0; i < VideoServerNum; i++) {
                            goSaveNode(false);
                        }
                    } else {
                        goSaveNode(false);
                    }
                } else {
                    // Covers recorders, and devices reporting both camera and video-server flags.
                    goSaveNode(false);
                }
            } else if (state.isOffline()) {
                // Offline and bad-account results show a cancel-only warning and end the flow,
                // leaving the form open for corrections.
                String errorMsg = mContext.getString(R.string.warning_node_offline);
                DualOptionAlert(errorMsg);
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } else if (state.isBadAccount()) {
                String errorMsg = mContext.getString(R.string.warning_bad_account);
                DualOptionAlert(errorMsg);
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } else {
                // Any state that is none of online, offline or bad account just clears the busy
                // marker.
                Log.e(TAG, "Unknow State");
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            super.onPostExecute(state);
        }

        /**
         * Sets the stored type flags from the mode. Normal in camera mode gives ipcam 1 with
         * videoServer 1 or 0, following the probe. Normal in recorder mode gives 0/0. Inverse is
         * passed only by saveNodeInverseListener: in camera mode it gives 0/0, saving as a
         * recorder, and in recorder mode 1/1.
         */
        private void goSaveNode(boolean inverse) {
            if (inverse) {
                if (mIPCamApplication.inIPCamMode()) {
                    if (mController.getState().isVideoServer) {
                        mNode.setIpcam(0);
                        mNode.setVideoServer(0);
                    } else {
                        mNode.setIpcam(0);
                        mNode.setVideoServer(0);
                    }
                } else {
                    mNode.setIpcam(1);
                    mNode.setVideoServer(1);
                }
            } else {
                if (mIPCamApplication.inIPCamMode()) {
                    if (mController.getState().isVideoServer) {
                        mNode.setIpcam(1);
                        mNode.setVideoServer(1);
                    } else {
                        mNode.setIpcam(1);
                        mNode.setVideoServer(0);
                    }
                } else {
                    mNode.setIpcam(0);
                    mNode.setVideoServer(0);
                }
            }
            // No name entered: fetch it from the device in the background
            if (mNode.getName().length() == 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String getNameApi = mNode.getNameApi();
                        String getNameString = UrlUtil.getString(getNameApi);
                        if (getNameString != null) {
                            // Takes the text before the first "<br>", then everything after the
                            // first "=". For example, "name=Front<br>x" yields "Front". Without
                            // "=", indexOf gives -1, so the whole segment is used. A null reply
                            // leaves the name unchanged.
                            String nameEqualString = getNameString.split("<br>")[0];
                            String name = nameEqualString.substring(nameEqualString.indexOf("=") + 1);
                            LogUtil.d("getNameString" + name);
                            mNode.setName(name);
                            // The name arrives on a background thread, so the field update is
                            // posted back to the UI thread.
                            mEditName.post(new Runnable() {
                                @Override
                                public void run() {
                                    mEditName.setText(mNode.getName());
                                }
                            });
                        }
                    }
                }).start();
            }

            // A test ends here. The busy marker is cleared first. A plain camera is connected and
            // shown in TestConnectDialog; any other type just gets a success message.
            if (testConnect) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                if (mNode.isIpcam() && !mNode.isVideoServer()) {
                    IPCamController ipcam = new IPCamController(mNode);
                    ipcam.connect();
                    new TestConnectDialog(mContext, ipcam).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.msg_successful);
                    String ok = mContext.getString(R.string.dialog_ok);
                    builder.setNegativeButton(ok, nullListener);
                    builder.create().show();
                }

            } else {
                // Each call queues a separate save task, which is how the per-channel loop in
                // onPostExecute produces one entry per channel.
                new saveNodeAsync().execute(mNode);
            }
        }

        private DialogInterface.OnClickListener saveNodeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                goSaveNode(false);
            }
        };
        /**
         * Wired as the neutral button of TripleOptionAlert; it saves the node as the other device
         * type.
         */
        private DialogInterface.OnClickListener saveNodeInverseListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                goSaveNode(true);
            }
        };

        /**
         * Despite its name, it shows a warning with a single Cancel button that does nothing,
         * leaving the user on the form.
         */
        private void DualOptionAlert(String errorMsg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            String warning = mContext.getString(R.string.title_warning);
            builder.setTitle(warning);
            builder.setMessage(errorMsg);
            String operationCancel = mContext.getString(R.string.dialog_cancel);
            builder.setNegativeButton(operationCancel, nullListener);
            builder.create().show();
        }

        /**
         * Shows at most two buttons: the neutral inverse-save button labelled caption2, left out
         * during a test connect, and Cancel.
         */
        private void TripleOptionAlert(String errorMsg, String caption1, String caption2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            String warning = mContext.getString(R.string.title_warning);
            builder.setTitle(warning);
            builder.setMessage(errorMsg);
            if (!testConnect) {
                builder.setNeutralButton(caption2, saveNodeInverseListener);
            }
            String operationCancel = mContext.getString(R.string.dialog_cancel);
            builder.setNegativeButton(operationCancel, nullListener);
            builder.create().show();
        }
    }

    /**
     * Adds or updates one pool entry, connects it, and finishes the activity when the flow is
     * complete. mNodeSerialNumber_LAN holds the camera pool index to connect, or -1 to mark a new
     * video-server channel.
     */
    private class saveNodeAsync extends AsyncTask<NodeSite, Void, Boolean> {
        int mNodeSerialNumber_LAN;

        @Override
        protected void onPreExecute() {
            // Reuses the probe's dialog when it is still open, as on the plain-camera path, and
            // shows one only when a warning dialog's OK cleared it or it was never kept.
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(mContext, "", "Connecting...", true, false);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(NodeSite... node) {

            Boolean result;
            NodeSite newSiteInfo = node[0];

            // Save-as-new writes -1 into the activity field, so the add path below is taken and
            // the edited entry stays unchanged.
            if (saveAsNew) {
                mNodeSerialNumber = -1;
            }

            mNodeSerialNumber_LAN = mNodeSerialNumber;

            if (mNodeSerialNumber == -1) {
                if (newSiteInfo.isIpcam() && !newSiteInfo.isVideoServer()) {
                    // Records the camera pool size before the add; the code below uses it as the
                    // new entry's index.
                    mNodeSerialNumber_LAN = mIPCamPool.getIpcamSize();
                    result = mIPCamPool.addIPCam(newSiteInfo);
                } else if (newSiteInfo.isVideoServer()) {
                    mNodeSerialNumber_LAN = mIPCamPool.getIpcamSize();
                    if (VideoServerName == null) {
                        VideoServerName = newSiteInfo.getName();
                    }
                    // For example, with VideoServerCount 0 the channel is named "<base>_CH 1" and
                    // gets channel index 0; the count then becomes 1.
                    newSiteInfo.setName(VideoServerName + "_CH " + (VideoServerCount + 1));
                    newSiteInfo.setVideoServerCH(VideoServerCount);
                    VideoServerCount++;
                    result = mIPCamPool.addIPCam(newSiteInfo);
                } else {
                    // For a recorder, the activity's mNodeSerialNumber takes the pre-add recorder
                    // pool size, so the connect below uses that index.
                    mNodeSerialNumber = mIPCamPool.getDvrSize();
                    result = mIPCamPool.addDvr(newSiteInfo);
                }
            } else {
                // Any entry flagged as a camera, video-server channels included, is updated in the
                // camera pool, and isEditForVideoServer is set.
                if (newSiteInfo.isIpcam()) {
                    isEditForVideoServer = true;
                    result = mIPCamPool.updateIPCam(mNodeSerialNumber, newSiteInfo);
                } else {
                    result = mIPCamPool.updateDvr(mNodeSerialNumber, newSiteInfo);
                }
            }
            // On success a plain camera gets a placeholder online image, is connected, and
            // IPCamService is asked to load its image by site id. A recorder is only connected,
            // and video-server entries are connected nowhere here.
            if (result) {
                if (newSiteInfo.isIpcam() && !newSiteInfo.isVideoServer()) {
                    IPCamController ipcam = mIPCamPool.getIPCam(mNodeSerialNumber_LAN);
                    Drawable onlineImage = mContext.getResources().getDrawable(
                            R.drawable.list_ipcam_online);
                    ipcam.setSnapshot(onlineImage);
                    ipcam.connect();
                    Intent intentLoadIPCamParameter = new Intent(mContext, IPCamService.class);
                    intentLoadIPCamParameter.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
                    intentLoadIPCamParameter.putExtra("IPCamId", mIPCamPool.getIPCam(mNodeSerialNumber_LAN).getSite().getId());
                    startService(intentLoadIPCamParameter);
                } else if (!newSiteInfo.isVideoServer()) {
                    mIPCamPool.getDvr(mNodeSerialNumber).connect();
                }
            }

            // For a video-server add this clears the index, so onPostExecute waits for the channel
            // count. An edit keeps the index and finishes after one save.
            if (mController.getState().isVideoServer && !isEditForVideoServer) {
                mNodeSerialNumber_LAN = -1;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                ListNodeEditView.this.setResult(RESULT_OK);
            } else {
                Log.e("ListNodeEditView", "Modified Error");
                ListNodeEditView.this.setResult(RESULT_CANCELED);
            }
            // For a 4-channel add, tasks 1 to 3 see counts 1 to 3 with index -1, so neither branch
            // runs and the dialog stays up. Task 4 sees count 4, then dismisses, resets the count,
            // raises isVideoServerBack and finishes.
            if (VideoServerCount == VideoServerNum && mController.getState().isVideoServer ||
                    mNodeSerialNumber_LAN != -1 && mController.getState().isVideoServer) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                VideoServerCount = 0;
                isVideoServerBack = true;
                ListNodeEditView.this.finish();
            } else if (mController.getState().isIPCam && !mController.getState().isVideoServer ||
                    !mController.getState().isIPCam && !mController.getState().isVideoServer) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                ListNodeEditView.this.finish();
            }
            super.onPostExecute(result);
        }
    }

    private View.OnClickListener TestConnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only testConnect is set. saveAsNew keeps its last value, because the test path stops
            // before anything reads it.
            testConnect = true;
            saveNode();
        }
    };
    private View.OnClickListener SaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            testConnect = false;
            saveAsNew = false;
            saveNode();
        }
    };
    private View.OnClickListener SaveAsNewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            testConnect = false;
            saveAsNew = true;
            saveNode();
        }
    };

    /**
     * A no-op listener; the dialog still closes when its button is pressed.
     */
    private DialogInterface.OnClickListener nullListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
        }
    };
}
