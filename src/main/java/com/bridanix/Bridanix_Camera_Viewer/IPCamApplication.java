/*
 * Application subclass that holds the app-wide state shared by the activities: a static instance,
 * the IPCamPool of camera and DVR controllers, the current selections, the mode and firmware
 * flags, the split mode and the DVR playback window. onCreate marks every device as loading. It
 * then starts one thread per DVR and per camera; each thread waits its index in seconds, connects,
 * and posts a refresh message to whichever IPCamHandler is registered at that moment. It also
 * sends IPCamService one load-image command per camera. setListView and setListViewLoading repeat
 * the camera steps later, the second on a freshly built pool.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class IPCamApplication extends Application {

	/**
	 * mMode starts at MODE_IPCAM, not MODE_UNDEFINED; after resetMode both inIPCamMode and
	 * inDvrMode return false.
	 */
	private static final int MODE_UNDEFINED = 0;
	private static final int MODE_IPCAM = 1;
	private static final int MODE_DVR = 2;

	/**
	 * mFwVersion starts undefined, so FwIsNew and FwIsOld both return false until enterFwIsNew or
	 * enterFwIsOld is called.
	 */
	private static final int FW_isUNDEFINED = 0;
	private static final int FW_isNEW = 1;
	private static final int FW_isOLD = 2;

	
	/**
	 * Initial value of mIPcamSplitMode; setIpcamSplitMode stores any int without checking it.
	 */
	public static final int DEFAULT_SPLIT_MODE = 4;
	
	/**
	 * Assigned only in onCreate, so getInstance returns null before the application has been
	 * created.
	 */
	static IPCamApplication mInstance;

	private IPCamPool mIPCamPool;

	private IPCamHandler mIPCamHandler = null;
	/**
	 * The selection fields start at -1 and are stored exactly as given; nothing here checks them
	 * against the pool sizes.
	 */
	private Integer mIPCamSelected = -1;
	private Integer mDvrSelected = -1;

	private Integer mChannelSelected = -1;
	private Integer mVideoServerSelected = -1;
	private Integer mVideoServerChannelSelected = -1;

	private int mMode = MODE_IPCAM;
	private int mFwVersion = FW_isUNDEFINED;
	private int mIPcamSplitMode = DEFAULT_SPLIT_MODE;
	
	public static final String PREF_NAME = "tw.com.hunt";
	public static final String SNAPSHOT_PATH = "snapshot.Path";
	/**
	 * Computed once, when the class is loaded, from the external storage directory plus DCIM.
	 */
	public static final String SNAPSHOT_PATH_DEFAULT = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM";
	
	/**
	 * Both hold seconds and stay null until their setters are called; the formatters multiply
	 * mDvrPlaybackTime by 1000L to get epoch milliseconds.
	 */
	private Integer mDvrPlaybackTime;
	private Integer mRecordLength;
	
	public static IPCamApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		// Set first so the rest of onCreate, and any IPCamHandler built later, can reach the
		// instance.
		mInstance = this;
		UidUtil.setup(this);

		mIPCamPool = new IPCamPool(this);

		// Setting all IPCams' state to LOADING.
		for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
			mIPCamPool.getIPCam(i).getState().setLoading();
		}
		
		// Setting all DVR's state to LOADING.
		for (int i = 0; i < mIPCamPool.getDvrSize(); i++) {
			mIPCamPool.getDvr(i).getState().setLoading();
		}

		// Establish connection to all DVRs.
		for (int i = 0; i < mIPCamPool.getDvrSize(); i++) {
			// The DVR threads are started before the camera threads, but each one sleeps by its
			// own index, so DVR 0 and camera 0 both connect almost at once.
			InitiateDvr initiateDvr = new InitiateDvr(i);
			initiateDvr.start();
		}
						
		// Establish connection to all IPCams.
		for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
			InitiateIpcam initiateIpcam = new InitiateIpcam(i);
			initiateIpcam.start();
		}

		// Ask the service to load each IPCam's parameters.
		for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
			IPCamController ipcam = mIPCamPool.getIPCam(i);
			// One startService call per camera; the service tells the requests apart by the
			// IPCamId extra, which is the site id rather than the pool index.
			Intent intent_LoadIPCamParameter = new Intent(this,IPCamService.class);
			intent_LoadIPCamParameter.putExtra("Command",IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
			intent_LoadIPCamParameter.putExtra("IPCamId",ipcam.getSite().getId());
			startService(intent_LoadIPCamParameter);
		}

		LogUtil.setup(LogUtil.DebugLevel.VERBOSE, "Acme iProSecu v.3");
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			GCMIntentService.registerDevice(this);
		}
	}

	/**
	 * Connects one DVR off the main thread, then posts MSG_DVR_DATA_REFRESH with the pool index in
	 * arg1; if no handler is registered when connect returns, no message is sent.
	 */
	private class InitiateDvr extends Thread {
		DvrController dvr;
		int dvrSn;

		public InitiateDvr(int _dvrSn) {
			dvrSn = _dvrSn;
			// The controller is fetched at construction, so if the pool is replaced later this
			// thread still connects the old controller.
			dvr = getIPCamPool().getDvr(dvrSn);
		}

		@Override
		public void run() {
			try {
				// Staggers connections by index: DVR 3 waits 3000 ms.
				Thread.sleep(dvrSn * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dvr.connect();

			if (mIPCamHandler != null) {
				Message retMsg = new Message();
				retMsg.what = IPCamHandler.MSG_DVR_DATA_REFRESH;
				retMsg.arg1 = dvrSn;
				// sendMessage queues the message on the handler's Looper, so handleMessage runs on
				// that thread, not on this worker.
				mIPCamHandler.sendMessage(retMsg);
			}
			super.run();
		}
	}
	
	/**
	 * Same as InitiateDvr for an IPCam, posting MSG_IPCAM_DATA_REFRESH with the camera's id in arg1.
	 */
	private class InitiateIpcam extends Thread {
		IPCamController ipcam;
		int ipcamSn;

		public InitiateIpcam(int _ipcamSn) {
			ipcamSn = _ipcamSn;
			// Like InitiateDvr, the controller is captured here, from the pool that exists at
			// construction.
			ipcam = getIPCamPool().getIPCam(ipcamSn);
		}

		@Override
		public void run() {
			try {
				Thread.sleep(ipcamSn * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ipcam.connect();

			if (mIPCamHandler != null) {
				Message retMsg = new Message();
				retMsg.what = IPCamHandler.MSG_IPCAM_DATA_REFRESH;
				retMsg.arg1 = ipcam.getSite().getId();
				mIPCamHandler.sendMessage(retMsg);
			}
			super.run();
		}
	}

	/******************************************************************************
	 * Methods to share with all activities.
	 ******************************************************************************/

	public IPCamPool getIPCamPool() {
		// IPCamHandler keeps the value returned here from its constructor, so it still holds the
		// old pool after setListViewLoading swaps in a new one.
		return mIPCamPool;
	}
	
	public Integer getIPCamSelected() {
		return mIPCamSelected;
	}
	
	public void setIPCamSelected(Integer selected) {
		mIPCamSelected = selected;
	}
	
	
	public Integer getDvrSelected() {
		return mDvrSelected;
	}
	
	public void setDvrSelected(Integer selected) {
		mDvrSelected = selected;
	}

	public Integer getChannelSelected() {
		return mChannelSelected;
	}

	public void setChannelSelected(Integer selected) {
		mChannelSelected = selected;
	}
	
	public void setVideoServerSelected(Integer selected) {
		mVideoServerSelected = selected;
	}
	
	public Integer getVideoServerSelected() {
		return mVideoServerSelected;
	}

	public void setVideoServerChannelSelected(Integer selected) {
		mVideoServerChannelSelected = selected;
	}
	
	public Integer getVideoServerChannelSelected() {
		return mVideoServerChannelSelected;
	}

	/**
	 * Only one handler is held at a time; a new registration replaces the previous one, and null
	 * stops the worker threads from posting.
	 */
	public void registerHandler(IPCamHandler IPCamHandler) {
		mIPCamHandler = IPCamHandler;
	}

	public IPCamHandler getHandler() {
		return mIPCamHandler;
	}

	/******************************************************************************
	 * Methods used to define APP status.
	 ******************************************************************************/

	public boolean inIPCamMode() {
		return (mMode == MODE_IPCAM);
	}
	
	public boolean inDvrMode() {
		return (mMode == MODE_DVR);
	}

	public boolean FwIsNew() {
		return (mFwVersion == FW_isNEW);
	}
	
	public boolean FwIsOld() {
		return (mFwVersion == FW_isOLD);
	}
	
	public void enterIPCamMode() {
		mMode = MODE_IPCAM;
	}
	
	public void enterDvrMode() {
		mMode = MODE_DVR;
	}
	
	public void enterFwIsNew() {
		mFwVersion = FW_isNEW;
	}
	
	public void enterFwIsOld() {
		mFwVersion = FW_isOLD;
	}

	/**
	 * Leaves the mode undefined until enterIPCamMode or enterDvrMode is called.
	 */
	public void resetMode() {
		mMode = MODE_UNDEFINED;
	}
	
	public Integer getDvrPlaybackTime() {
		return mDvrPlaybackTime;
	}
	
	public Integer getRecordLength() {
		return mRecordLength;
	}
	/**
	 * Start plus length in seconds: a start of 1000 with the default length of 10 gives 1010.
	 */
	public Integer getDvrPlayBackTimeLength() {
		return mDvrPlaybackTime + mRecordLength;
	}
	
	/**
	 * mDvrPlaybackTime is taken as seconds since the epoch and formatted in UTC as yyMMddHHmmss,
	 * with the month counted from 0 (January is 00).
	 */
	public String getDvrPlaybackTimeString() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Example: 86400 seconds is 1970-01-02 00:00:00 UTC, which formats as "700002000000".
		calendar.setTimeInMillis(mDvrPlaybackTime * 1000L);
		return String.format(Locale.US, "%02d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR) % 100,
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}
	/**
	 * Only the milliseconds are taken from the Calendar, so the formatter's UTC zone alone decides
	 * the text: start 3600 with EventLength 90 gives 3690 seconds, "01:01:30".
	 */
	public String getDvrPlaybackTimeStringEnd_format(int EventLength) {
		SimpleDateFormat timezoneFormat = new SimpleDateFormat("HH:mm:ss");
		timezoneFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis((mDvrPlaybackTime + EventLength) * 1000L);
		
		return timezoneFormat.format(calendar.getTime());		
	}
	
	/**
	 * Same computation as getDvrPlaybackTimeStringEnd_format, with the offset named PB: start 0
	 * with PB 61 gives "00:01:01".
	 */
	public String getDvrPlaybackTimeStringStart_formatText(int PB) {
		SimpleDateFormat timezoneFormat = new SimpleDateFormat("HH:mm:ss");
		timezoneFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis((mDvrPlaybackTime + PB) * 1000L);
		
		return timezoneFormat.format(calendar.getTime());
	}
	/**
	 * Same as getDvrPlaybackTimeString but offset by PB seconds, with the same month counted from 0.
	 */
	public String getDvrPlaybackTimeStringStart_formatPlayBack(int PB) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Example: start 86400 with PB 61 gives 86461 seconds, formatted as "700002000101".
		calendar.setTimeInMillis((mDvrPlaybackTime + PB) * 1000L);
		return String.format(Locale.US, "%02d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR) % 100,
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	public void setDvrPlaybackTime(Integer _dvrPlaybackTime) {
		mDvrPlaybackTime = _dvrPlaybackTime;
	}
	
	public void setDvrPlaybackEndTime(Integer _Recordlength) {
		// A zero length is replaced by 10 seconds, so the playback window never ends at its own
		// start.
		if (_Recordlength != 0) {
			mRecordLength = _Recordlength;
		} else {
			mRecordLength = 10;
		}		
	}
	
	/**
	 * Repeats onCreate's camera steps on the current pool while leaving the DVRs alone; each call
	 * starts new threads, so calling it twice connects every camera twice.
	 */
	public void setListView() {
		//Setting all IPCams' state to LOADING.
		for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
			mIPCamPool.getIPCam(i).getState().setLoading();
		}
		for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
			InitiateIpcam initiateIpcam = new InitiateIpcam(i);
			initiateIpcam.start();
		}
		for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
			IPCamController ipcam = mIPCamPool.getIPCam(i);
			Intent intent_LoadIPCamParameter = new Intent(this,IPCamService.class);
			intent_LoadIPCamParameter.putExtra("Command",IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
			intent_LoadIPCamParameter.putExtra("IPCamId",ipcam.getSite().getId());
			startService(intent_LoadIPCamParameter);
		}
	}
	
	public void setListViewLoading() {
		// Replaces the pool with a fresh IPCamPool before reconnecting, so references already
		// handed out point at the old pool. The database load appends to the shared lists, so the
		// DVRs it adds again are replaced by the controllers they had.
		ArrayList<DvrController> dvrs = new ArrayList<DvrController>(mIPCamPool.getDvrList());
		// The camera controllers come from the new pool, so their states and connections start
		// over, while the DVR controllers keep theirs.
		mIPCamPool = new IPCamPool(this);
		mIPCamPool.getDvrList().clear();
		mIPCamPool.getDvrList().addAll(dvrs);
		for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
			mIPCamPool.getIPCam(i).getState().setLoading();
		}
		for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
			InitiateIpcam initiateIpcam = new InitiateIpcam(i);
			initiateIpcam.start();
		}
		for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
			IPCamController ipcam = mIPCamPool.getIPCam(i);
			Intent intent_LoadIPCamParameter = new Intent(this,IPCamService.class);
			intent_LoadIPCamParameter.putExtra("Command",IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
			intent_LoadIPCamParameter.putExtra("IPCamId",ipcam.getSite().getId());
			startService(intent_LoadIPCamParameter);
		}
	}
	
	
	/**
	 * The value is only stored; nothing here acts on it.
	 */
	public void setIpcamSplitMode(int mode) {
		mIPcamSplitMode = mode;
	}
	
	public int getIpcamSplitMode() {
		return mIPcamSplitMode;
	}
	
	public static final boolean  DEBUG = true;
	public static final String	 DEBUG_LOG_TAG = "iProSecu2";
	public static final boolean	 DEBUG_PRINT_OUT = true;
	
}
