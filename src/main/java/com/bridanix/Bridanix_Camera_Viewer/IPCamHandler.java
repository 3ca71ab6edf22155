/*
 * Base Handler whose constructor captures the context, the application instance and the pool that
 * exists at that time. It defines the message codes the application and other components post.
 * register makes this the application's single message target, and deregister clears that target.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Base handler for messages posted through IPCamApplication.
 */
public class IPCamHandler extends Handler {
	/**
	 * For MSG_IPCAM_DATA_REFRESH, arg1 is the camera's site id; for MSG_DVR_DATA_REFRESH, arg1 is
	 * the DVR's index in the pool.
	 */
	public static final int MSG_IPCAM_DATA_REFRESH = 0xA001;
	public static final int MSG_DVR_DATA_REFRESH = 0xA002;

	public static final int MSG_IPCAM_IMAGE_REFRESH = 0xA003;
	public static final int MSG_IPCAM_SNAPSHOT_REFRESH = 0xB101;

	public static final int MSG_AUDIOPLAYER_ERROR = 0x9102;

	public static final int MSG_PTZ_COMMAND_SENT = 0xC001;
	public static final int MSG_PTZ_TEST_DONE = 0xC002;

	protected Context mContext;
	protected IPCamApplication mIPCamApplication;
	protected IPCamPool mIPCamPool;
	protected ProgressDialog mProgressDialog = null;
	
	public IPCamHandler(Context context) {
		mContext = context;
		// getInstance must already be non-null, so handlers can only be built after the
		// application's onCreate has run.
		mIPCamApplication = IPCamApplication.getInstance();
		mIPCamPool = mIPCamApplication.getIPCamPool();
	}

	public void register() {
		mIPCamApplication.registerHandler(this);
	}

	/**
	 * Clears whatever handler is registered, even if another handler has replaced this one since
	 * it registered.
	 */
	public void deregister() {
		mIPCamApplication.registerHandler(null);
	}
}
