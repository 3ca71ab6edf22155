/*
 * Runs camera and DVR work on the service's worker thread, one intent at a time. Each intent
 * carries a command code and a camera or DVR id. onHandleIntent looks the controller up in the
 * application's shared pool and then connects, updates the snapshot or sends a PTZ action.
 * Afterwards it posts a Message to the application's handler. Connect and snapshot commands fill
 * in what and arg1 (the id). A missing controller sets the message to null so nothing is posted.
 * IPCam PTZ actions are retried up to PTZ_TRIES times, while DVR PTZ actions are tried once and
 * only logged.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.obnonor.lib.utils.LogUtil;

/**
 * This class conducts events in background.
 * 1. Connecting to IP cameras and DVRs.
 * 2. Updating snapshot of IP cameras.
 * 3. Sending PTZ commands.
 */
public class IPCamService extends IntentService {
	/**
	 * Intent extra keys: KEY_COMMAND picks the case, and the others carry the ids, the DVR
	 * channel, and either a PTZ command or a preset point number.
	 */
	public static final String KEY_COMMAND = "Command";
	public static final String KEY_IPCAM_ID = "IPCamId";
	public static final String KEY_DVR_ID = "DvrId";
	public static final String KEY_DVR_CHANNEL = "DvrChannel";
	public static final String KEY_IPCAM_PTZ_COMMAND = "IPCamPTZCommand";
	public static final String KEY_DVR_PTZ_COMMAND = "DvrPTZCommand";
	/**
	 * Command codes matched by the switch in onHandleIntent; they only need to be distinct from
	 * each other and from 0, which an absent command reads as.
	 */
	public static final int COMMAND_LOAD_IPCAM_PARAMETER = 0x3001;
	public static final int COMMAND_LOAD_DVR_PARAMETER = 0x3004;
	public static final int COMMAND_IPCAM_PTZ = 0x3003;
	public static final int COMMAND_DVR_PTZ = 0x3009;
	public static final int COMMAND_IPCAM_REFRESH = 0x3007;
	public static final int COMMAND_DVR_REFRESH = 0x3008;
	public static final int COMMAND_IPCAM_LOAD_IMAGE = 0x3006;
	public static final int COMMAND_IPCAM_PTZ_LOAD_POINT = 0x3010;
	public static final int COMMAND_IPCAM_PTZ_SAVE_POINT = 0x3011;
	public static final int COMMAND_DVR_PTZ_LOAD_POINT = 0x3012;
	public static final int COMMAND_DVR_PTZ_SAVE_POINT = 0x3013;
	// A PTZ command the camera does not take is tried this often, then dropped.
	private static final int PTZ_TRIES = 3;

	private static final String TAG = "IPCamService";
	/**
	 * Both are fetched again at the start of every onHandleIntent call, so they always reflect the
	 * current application object.
	 */
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;

	/**
	 * The name is handed to IntentService, which uses it for its worker thread.
	 */
	public IPCamService(String name) {
		super(name);
	}

	/**
	 * A no-argument constructor is what Android calls when it creates the service itself.
	 */
	public IPCamService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intentReceived) {
		// Created up front so each case only has to set what and arg1; cases that leave them
		// untouched still reach the send step at the end.
		Message retMsg = new Message();
		Log.d(TAG, "onHandleIntent");
		mIPCamApplication = (IPCamApplication) getApplicationContext();
		mIPCamPool = mIPCamApplication.getIPCamPool();

		// Bundle.getInt returns 0 when the key is absent, which matches no command and falls to
		// the default case.
		int commandReceived = intentReceived.getExtras().getInt(KEY_COMMAND);
		switch (commandReceived) {
		case COMMAND_LOAD_IPCAM_PARAMETER: {
			Integer currentIPCamId = intentReceived.getExtras().getInt(KEY_IPCAM_ID);
			IPCamController currentIPCam = mIPCamPool.getIPCamById(currentIPCamId);
			if (currentIPCam == null) {
				retMsg = null;
				break;
			}

			// Use the online icon as snapshot before connecting.
			Drawable onlineImage = getResources().getDrawable(R.drawable.list_ipcam_online);
			currentIPCam.setSnapshot(onlineImage);

			// connect() runs synchronously here, so the refresh message is only posted after the
			// attempt has finished.
			currentIPCam.connect();

			retMsg.what = IPCamHandler.MSG_IPCAM_DATA_REFRESH;
			retMsg.arg1 = currentIPCamId;
		}
			break;
		case COMMAND_IPCAM_PTZ:
		{
			Integer currentIPCamId = intentReceived.getExtras().getInt(KEY_IPCAM_ID);
			IPCamController currentIPCam = mIPCamPool.getIPCamById(currentIPCamId);

			if (currentIPCam == null) {
				retMsg = null;
				break;
			}

			int currentIPCamPTZCommand = intentReceived.getExtras().getInt(KEY_IPCAM_PTZ_COMMAND);
			int tries = 0;
			// tries counts failed attempts after the first. Three failures give 1, 2, then 3, and
			// the loop stops. A success on the third attempt leaves tries at 2.
			while (!currentIPCam.setPTZ(currentIPCamPTZCommand) && ++tries < PTZ_TRIES) {
				; // Retry
			}
			// Given the loop above, tries below PTZ_TRIES means the last call returned true.
			Log.d(TAG, "setPTZ: " + currentIPCamPTZCommand + (tries < PTZ_TRIES ? " Success" : " failed"));
			break;
		}
		case COMMAND_IPCAM_PTZ_SAVE_POINT:
		{
			Integer setIPCamId = intentReceived.getExtras().getInt(KEY_IPCAM_ID);
			IPCamController setIPCam = mIPCamPool.getIPCamById(setIPCamId);

			if (setIPCam == null) {
				retMsg = null;
				break;
			}

			// The preset number travels in the same extra that carries PTZ commands.
			int setIPCamPTZpoint = intentReceived.getExtras().getInt(KEY_IPCAM_PTZ_COMMAND);
			int tries = 0;
			while (!setIPCam.setPTZSavePoint(setIPCamPTZpoint) && ++tries < PTZ_TRIES) {
				; // Retry
			}
			Log.d(TAG, "setPTZ: savePoint" + setIPCamPTZpoint + (tries < PTZ_TRIES ? " Success" : " failed"));
			break;	
		}
		case COMMAND_IPCAM_PTZ_LOAD_POINT:
		{
			Integer loadIPCamId = intentReceived.getExtras().getInt(KEY_IPCAM_ID);
			IPCamController loadIPCam = mIPCamPool.getIPCamById(loadIPCamId);

			if (loadIPCam == null) {
				retMsg = null;
				break;
			}

			int currentIPCamPTZpoint = intentReceived.getExtras().getInt(KEY_IPCAM_PTZ_COMMAND);
			int tries = 0;
			while (!loadIPCam.setPTZLoadPoint(currentIPCamPTZpoint) && ++tries < PTZ_TRIES) {
				; // Retry
			}
			Log.d(TAG, "setPTZ: point" + currentIPCamPTZpoint + (tries < PTZ_TRIES ? " Success" : " failed"));
			break;

		
		}
		// Loading and refreshing a DVR share one body: reconnect, then report a data refresh.
		case COMMAND_LOAD_DVR_PARAMETER:
		case COMMAND_DVR_REFRESH: {
			Integer currentDvrId = intentReceived.getExtras().getInt(KEY_DVR_ID);
			DvrController currentDvr = mIPCamPool.getDvrById(currentDvrId);

			if (currentDvr == null) {
				retMsg = null;
				break;
			}

			currentDvr.connect();

			// DVR results reuse the IPCam data-refresh message, with the DVR id in arg1.
			retMsg.what = IPCamHandler.MSG_IPCAM_DATA_REFRESH;
			retMsg.arg1 = currentDvrId;
		}
			break;
		case COMMAND_IPCAM_LOAD_IMAGE: {
			Integer currentIPCamId = intentReceived.getExtras().getInt(KEY_IPCAM_ID);
			IPCamController currentIPCam = mIPCamPool.getIPCamById(currentIPCamId);

			if (currentIPCam == null) {
				retMsg = null;
				break;
			}

			// The snapshot is only fetched when the camera is online. The image-refresh message is
			// posted either way, so the UI redraws whatever snapshot is current.
			if (currentIPCam.getState().isOnline()) {
				currentIPCam.updateSnapshot();
			}

			retMsg.what = IPCamHandler.MSG_IPCAM_IMAGE_REFRESH;
			retMsg.arg1 = currentIPCamId;
		}
			break;

		case COMMAND_IPCAM_REFRESH:
			Integer currentIPCamId = intentReceived.getExtras().getInt(KEY_IPCAM_ID);
			IPCamController currentIPCam = mIPCamPool.getIPCamById(currentIPCamId);
			if (currentIPCam == null) {
				retMsg = null;
				break;
			}
			// Connecting first means the online check below sees the state from this attempt.
			currentIPCam.connect();
			if (currentIPCam.getState().isOnline()) {
				currentIPCam.updateSnapshot();

			}

			retMsg.what = IPCamHandler.MSG_IPCAM_DATA_REFRESH;
			retMsg.arg1 = currentIPCamId;
			break;
		case COMMAND_DVR_PTZ:
			Integer currentDvrId = intentReceived.getExtras().getInt(KEY_DVR_ID);
			// The channel selects which camera on the DVR the PTZ command applies to.
			Integer currentDvrChannel = intentReceived.getExtras().getInt(KEY_DVR_CHANNEL);
			DvrController currentDvr = mIPCamPool.getDvrById(currentDvrId);

			if (currentDvr == null) {
				retMsg = null;
				break;
			}

			int currentDvrPTZCommand = intentReceived.getExtras().getInt(KEY_DVR_PTZ_COMMAND);
			// Unlike the IPCam PTZ cases, DVR PTZ is attempted once with no retry.
			if (currentDvr.setPTZ(currentDvrPTZCommand, currentDvrChannel)) {
				LogUtil.e("setPTZ: " + currentDvrPTZCommand + " Success");
			} else {
				LogUtil.e("setPTZ: " + currentDvrPTZCommand + " failed");
			}
			break;
		case COMMAND_DVR_PTZ_SAVE_POINT:
		{
			Integer setDVRId = intentReceived.getExtras().getInt(KEY_DVR_ID);
			Integer setDvrChannel = intentReceived.getExtras().getInt(KEY_DVR_CHANNEL);
			DvrController currentDVR = mIPCamPool.getDvrById(setDVRId);

			if (currentDVR == null) {
				retMsg = null;
				break;
			}

			int setDVRPTZpoint = intentReceived.getExtras().getInt(KEY_DVR_PTZ_COMMAND);
			if (currentDVR.setPTZSavePoint(setDVRPTZpoint, setDvrChannel)) {
				LogUtil.e("setPTZ: savePoint" + setDVRPTZpoint + " Success");
			} else {
				LogUtil.e("setPTZ: savePoint" + setDVRPTZpoint + " failed");
			}
			break;
		}
		case COMMAND_DVR_PTZ_LOAD_POINT:
		{
			Integer loadDVRId = intentReceived.getExtras().getInt(KEY_DVR_ID);
			Integer loadDvrChannel = intentReceived.getExtras().getInt(KEY_DVR_CHANNEL);
			DvrController loadDvr = mIPCamPool.getDvrById(loadDVRId);

			if (loadDvr == null) {
				retMsg = null;
				break;
			}

			int currentDVRPTZpoint = intentReceived.getExtras().getInt(KEY_DVR_PTZ_COMMAND);
			if (loadDvr.setPTZLoadPoint(currentDVRPTZpoint, loadDvrChannel)) {
				LogUtil.e("setPTZ: point" + currentDVRPTZpoint + " Success");
			} else {
				LogUtil.e("setPTZ: point" + currentDVRPTZpoint + " failed");
			}
			break;
		}
		default:
			// Unknown codes are only logged, and the message built above still goes on to the send
			// step.
			Log.e(TAG, "Error Command: " + Integer.toString(commandReceived));
			break;
		}

		// Pass the result back to the handler.
		IPCamHandler handler = mIPCamApplication.getHandler();
		// With no handler registered on the application, the result is dropped.
		if (handler != null && retMsg != null) {
			handler.sendMessage(retMsg);
		}
	}

}
