/*
 * Drives the quad grid of camera tiles from Android messages. In IP camera mode a page covers pool
 * cameras, or the channels of one video server; in DVR mode it covers channels of the selected
 * DVR. INITIATE_INFORMATION binds each tile of the current page to its source. INITIATE_THREAD
 * starts a QuadNodeUpdateThread, which runs one worker per tile that pulls frames until stopped,
 * and DESTROY_THREAD stops it. Tile taps open the single or edit views, and deletion goes through
 * a confirm dialog. Page, split mode and total count are shared by all of these paths.
 */
package com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.LiveView.NodeThumbView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamView;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

public class QuadIPCamHandler extends IPCamHandler {
	private final static String TAG = "QuadIPCamHandler";
	
	public final static int UPDATE_PAGE_INFO = 0x0201;	// 513
	public final static int PREVIOUS_PAGE = 0x0401;		// 1025
	public final static int NEXT_PAGE = 0x0402;			// 1026

	public final static int INITIATE_THREAD = 0x0301;
	public final static int REFRESH_THREAD = 0x0302;
	public final static int DESTROY_THREAD = 0x0303;
	public final static int INITIATE_INFORMATION = 0x0304;
	public final static int SET_VIEW_SELECTED = 0x0501;

	public final static int MSG_GO_LISTVIEW = 0x0701;
	public final static int MSG_GO_MATRIXVIEW = 0x0703;
	public final static int MSG_GO_SINGLEVIEW = 0x0704;
	public final static int MSG_GO_NODEEDITVIEW = 0x0705;
	public final static int MSG_NODEDELETE = 0x0706;
	
	private int mSplitMode = 4;
	private Integer mTotalView;
	private Integer mCurrentPage;
	private Integer mTotalPage;
	private DvrController mDvr;
	private IPCamController mIPCam;
	private LinearLayout[] mQuadView;
	private NodeThumbView[] mIPCamView;
	private TextView[] mIPCamText;
	private TextView[] mIPCamIPText;
	private QuadNodeUpdateThread mThread;
	private NodeThumbView mIPCamViewT;
	private int videoServer;
	
	private int viewClicked;
	private int camClicked;

	public QuadIPCamHandler(Context context, LinearLayout[] quadview,
			NodeThumbView[] imageview,TextView[] mIPCamText, TextView[] mIPCamIPText, int page) {
		super(context);
		
		mQuadView = quadview;
		mIPCamView = imageview;

		this.mIPCamText = mIPCamText;
		this.mIPCamIPText = mIPCamIPText;

		// The page index is zero-based, since tile math multiplies it directly by the split mode.
		mCurrentPage = page;
		// The video-server flag is read once here, so later changes to QuadIPCamView's static
		// field do not reach this handler.
		videoServer = QuadIPCamView.DeviceIsVideoServer;
		if(mIPCamApplication.inIPCamMode()){
			int ipcamSelected = mIPCamApplication.getIPCamSelected();
			// A selection of -1 is replaced by 0 and written back, so the later getIPCam or getDvr
			// lookups have an index.
			if(ipcamSelected==-1)
				mIPCamApplication.setIPCamSelected(ipcamSelected=0);

			mTotalView = mIPCamPool.getIpcamSize();
			// The float cast keeps the division from truncating: for example 9 cameras at split 4
			// give ceil(2.25) = 3 pages.
			mTotalPage = (int)Math.ceil((float)mTotalView/mIPCamApplication.getIpcamSplitMode());
		}else{
			int dvrSelected = mIPCamApplication.getDvrSelected();
			if(dvrSelected==-1)
				mIPCamApplication.setDvrSelected(dvrSelected=0);
				
			mDvr = mIPCamApplication.getIPCamPool().getDvr(dvrSelected);
			mTotalView = mDvr.getState().getVideoNumber();
			mTotalPage = (int)Math.ceil((float)mTotalView/mDvr.getDvrSplitMode());
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		switch(msg.what) {
		case MSG_IPCAM_DATA_REFRESH:
			Log.d(TAG, "MSG_IPCAM_DATA_REFRESH");
			// arg1 carries a camera id, which the pool turns into the serial index used for tile
			// math.
			Integer refreshIPCamSN = mIPCamPool.getIPCamSnById(msg.arg1);
			refreshViewUpdateThreadsForIPCam(refreshIPCamSN);
			break;
		case INITIATE_INFORMATION:
			showInformation();
			break;
		case INITIATE_THREAD:
				startViewUpdateThreads();
			break;
		case REFRESH_THREAD:
				refreshViewUpdateThreads();
			break;
		case DESTROY_THREAD:
				stopViewUpdateThreads();
			break;
		//camera select
		case MSG_GO_SINGLEVIEW:
			viewClicked = msg.arg1;
			if(mIPCamApplication.inIPCamMode()){
				// Turns a tile index into a pool index; for example page 1, split mode 4, tile 2
				// gives camera 6. A video server's tiles are channels of the selected camera.
				camClicked = videoServer == 1 ? mIPCamApplication.getIPCamSelected() : mCurrentPage*mIPCamApplication.getIpcamSplitMode()+viewClicked;
				IPCamController cam = mIPCamPool.getIPCam(camClicked);
				if(cam.getState().isOnline()){
					mIPCamApplication.setIPCamSelected(camClicked);
					Intent mIntentSingle = new Intent();
					mIntentSingle.setClass(mContext, SingleIPCamView.class);
					mContext.startActivity(mIntentSingle);
				}else
					Toast.makeText(mContext, "IPCam "+cam.getSite().getName()+" Not Online", Toast.LENGTH_LONG).show();
			}else{
				// Unlike IP camera mode, online state is checked for the whole DVR, and the stored
				// value is a channel index of page times split plus tile.
				if(mDvr.getState().isOnline()){
					camClicked = mCurrentPage*mDvr.getDvrSplitMode()+viewClicked;
					mIPCamApplication.setChannelSelected(camClicked);
					Intent mIntentSingle = new Intent();
					mIntentSingle.setClass(mContext, SingleIPCamView.class);
					mContext.startActivity(mIntentSingle);
				}else
					Toast.makeText(mContext, "Dvr "+mDvr.getSite().getName()+" Not Online", Toast.LENGTH_LONG).show();
			}
			break;
		case MSG_GO_NODEEDITVIEW:
			viewClicked = msg.arg1;
			// This uses the IP camera split mode and ignores the video-server flag.
			camClicked = mCurrentPage*mIPCamApplication.getIpcamSplitMode()+viewClicked;
			
			mIPCamApplication.setIPCamSelected(camClicked);
				
			Intent mIntentforListNodeEditView = new Intent();
			mIntentforListNodeEditView.setClass(mContext, ListNodeEditView.class);
			mContext.startActivity(mIntentforListNodeEditView);

			break;
		case MSG_NODEDELETE:
			viewClicked = msg.arg1;
			camClicked = mCurrentPage*mIPCamApplication.getIpcamSplitMode()+viewClicked;
			checkItemDelete(camClicked);
			break;
		
		case SET_VIEW_SELECTED:
			// arg1 is stored as the selection directly, with no page offset added.
			mIPCamApplication.setIPCamSelected(msg.arg1);
			break;
		}
		// Every message reaches the superclass, including ones handled above and any not listed,
		// such as PREVIOUS_PAGE and NEXT_PAGE.
		super.handleMessage(msg);
	}
	
	// UPDATE information of NodeViews by UI thread. 
	private void showInformation() {
		Log.d(TAG, "startViewUpdateThreads "+mCurrentPage+" "+mTotalPage);
		Integer myView;
		// The split mode is refreshed here into mSplitMode, which the per-tile overload reads, so
		// tiles must be bound through this method.
		if(mIPCamApplication.inIPCamMode())
			mSplitMode = mIPCamApplication.getIpcamSplitMode();
		else
			mSplitMode = mDvr.getDvrSplitMode();

		for(myView=0;myView<mSplitMode;myView++) {
			showInformation(myView);
		}
	}

	// UPDATE information of NodeViews by UI thread.
	private void showInformation(int myView) {

		// Example: page 2, split 4, tile 1 gives camera or channel 9.
		Integer startCamIdx = mCurrentPage*mSplitMode;
		Integer camIdx = startCamIdx+myView;
		int page = (mCurrentPage-1)*4;

		// The total is recomputed for each tile, so pool size or channel count changes are picked
		// up; the update thread reads the same field to mark valid tiles.
		if (mIPCamApplication.inIPCamMode()) {
			if (videoServer == 1) {
				mIPCam = mIPCamApplication.getIPCamPool().getIPCam(mIPCamApplication.getIPCamSelected());
				mTotalView = mIPCam.getState().getVideoNumber();
			} else {
				mTotalView = mIPCamPool.getIpcamSize();
			}
		} else
			mTotalView = mDvr.getState().getVideoNumber();

		// Example: 6 cameras, split 4, page 1 give indices 4 to 7, so tiles 0 and 1 show and tiles
		// 2 and 3 are hidden.
		if(camIdx>=0 && camIdx<mTotalView) {
			mQuadView[myView].setVisibility(View.VISIBLE);

			// Name and address labels only show in four-way split.
			if(mSplitMode!=4) {
				mIPCamText[myView].setVisibility(View.GONE);
				mIPCamIPText[myView].setVisibility(View.GONE);
			}

			if(mIPCamApplication.inIPCamMode()){
				if (videoServer == 1) {
					// View ids are offset by ID_QUAD_VIEW, so tile ids cannot collide with -1, the value
					// given to empty tiles.
					mIPCamView[myView].setId(camIdx+QuadIPCamView.ID_QUAD_VIEW);
					mIPCamView[myView].setVideoServer(mIPCam, camIdx);
					mIPCamView[myView].start();
				} else {
					mIPCamText[myView].setText(mIPCamPool.getIPCam(camIdx).getSite().getName());
					mIPCamIPText[myView].setText(mIPCamPool.getIPCam(camIdx).getSite().getIp()+":"+mIPCamPool.getIPCam(camIdx).getSite().getPort());
					mIPCamView[myView].setId(camIdx+QuadIPCamView.ID_QUAD_VIEW);
					mIPCamView[myView].setIpcam(mIPCamPool.getIPCam(camIdx));
					mIPCamView[myView].start();
				}
			}
			else {
				// A DVR tile label joins the site name with that channel's name.
				mIPCamText[myView].setText(mDvr.getSite().getName()+" - "+mDvr.getSite().getChannelName(camIdx));
				mIPCamIPText[myView].setText(mDvr.getSite().getIp()+":"+mDvr.getSite().getPort());
				mIPCamView[myView].setId(camIdx+QuadIPCamView.ID_QUAD_VIEW);
				mIPCamView[myView].setDvr(mDvr, camIdx);
				mIPCamView[myView].start();
			}

		} else {
			// Id -1 marks the tile as empty and reset clears its content; INVISIBLE keeps its
			// layout space, so the grid does not shift.
			mIPCamView[myView].setId(-1);
			mIPCamView[myView].reset();
			mQuadView[myView].setVisibility(View.INVISIBLE);
		}
	}
	
	private void startViewUpdateThreads() {
		// Stopping first keeps at most one update thread alive for this handler.
		stopViewUpdateThreads();
		mThread = new QuadNodeUpdateThread();
		mThread.start();
	}
	
	/**
	 * Clears one tile's labels and id without touching the update thread.
	 */
	private void stopViewUpdateThreads(int myView) {
		mIPCamText[myView].setText("");
		mIPCamIPText[myView].setText("");
		
		mIPCamView[myView].setId(-1);
	}
	
	private void stopViewUpdateThreads() {
		if(mThread!=null) {
			mThread.stopThread();
			mThread = null;
		}
	}
	
	private void refreshViewUpdateThreads() {
		stopViewUpdateThreads();
		startViewUpdateThreads();
	}
	
	/**
	 * The tile index is ignored; the whole page's workers are restarted.
	 */
	private void refreshViewUpdateThreads(int myView) {
		refreshViewUpdateThreads();
	}
	
	private void refreshViewUpdateThreadsForIPCam(int ipcam) {
		// Maps a pool index to a tile on this page: camera 6 on page 1 at split 4 is tile 2, while
		// camera 2 gives -2 and is skipped.
		Integer startCamIdx = mCurrentPage*mIPCamApplication.getIpcamSplitMode();
		int myView = ipcam-startCamIdx;
		
		Log.v(TAG, "ipcam: "+Integer.toString(ipcam));
		Log.v(TAG, "currentView: "+Integer.toString(myView));

		if(myView>=0 && myView<mIPCamApplication.getIpcamSplitMode())
			refreshViewUpdateThreads(myView);
	}
	
	private void playMJDateClose(){
		// isRun is static, so this affects every NodeThumbView instance at once.
		NodeThumbView.isRun = false;
	}
	private void checkItemDelete(final int selectedIPCamSN){
		// Deletion happens only through the positive button; the negative button just closes the
		// dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		String snName = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
		String Message = mContext.getString(R.string.check_delete_dialog)+" "+snName;
		
		dialog.setMessage(Message);
		
		dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
		@Override
		 public void onClick(DialogInterface dialog, int which) {
			 // 按下"確定"按鈕會執行的程式碼
			 itemDelete(selectedIPCamSN);
		}
		});
		
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
		 }
		});

		dialog.create().show();

	}
	
   

    	
    public void itemDelete(final int selectedIPCamSN){

		 // The push API URL is read before removal, while the camera is still in the pool.
		 final String urls = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getPushSetApi(false);
		 // The request runs on a separate thread so the network call stays off the UI thread. Its
		 // result is only logged, and removal below goes ahead without waiting for it.
		 new Thread(new Runnable() {
			     public void run() {

					  String send = UrlUtil.getString(urls);
					  LogUtil.d( "getPushSetApi"+send);
		    	
			     }
		 }) .start();
		 
		 Boolean ret = mIPCamPool.removeIPCam(selectedIPCamSN);
	     if(ret==true){
	    	    // After a removal the indices shift, so the workers are restarted and the pager is
	    	    // rebuilt; the cast requires the context to be a QuadIPCamView.
	    	    refreshViewUpdateThreads();
	    	    
	    	    ((QuadIPCamView) mContext).refreshViewPager();
	    		Log.e(TAG, "Removing IPCam: "+selectedIPCamSN);
	    }
	    else{
	    	// On failure the camera is still in the pool, so its name can be read again for the
	    	// message.
	    	String snName = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
	    	String Message = mContext.getString(R.string.error_remove_ipcam)+" "+snName;
	    	Toast.makeText(mContext, Message, Toast.LENGTH_SHORT).show();
	    	
	    	Log.e(TAG, "Error Removing IPCam: "+snName);
	    }
    }
		
	
    // NodeUpdateThread is in charge of updating each NodeView of the current page.
	private class QuadNodeUpdateThread extends StopableThread{
		/**
		 * Field initialisers run when the thread object is built, so the split mode and the size
		 * of valid are fixed for this thread's life.
		 */
		private int splitMode = mIPCamApplication.inIPCamMode() ? mIPCamApplication.getIpcamSplitMode() : mDvr.getDvrSplitMode();
		private boolean[] valid = new boolean[splitMode];
		
		public void run() {
			int cam;
			int startCam = mCurrentPage * splitMode;
			
			// Mark which views of this page have a camera.
			for(cam=0;cam<splitMode;cam++) {
				int cam_tmp = cam+startCam;

				// mTotalView means total Cameras connected.
				if(cam_tmp>=0 && cam_tmp<mTotalView) {
					// valid marks the tiles of this page that hold a source, using the same range
					// test as tile binding.
					valid[cam] = true;
				}else
					valid[cam] = false;
			}
			// Create an innerthread for updating each NodeView.
			for(cam=0;cam<splitMode;cam++) {
				// A worker starts for every tile, even invalid ones; an invalid tile's worker
				// keeps looping on threadRunning without updating.
				quadviewPlayer(cam);
			}
			
			// Workers are started before the superclass run.
			super.run();
		}
		
		private void quadviewPlayer(final int cam) {
			Thread QuadViewThread = new Thread(new Runnable() {
				public void run() {
					while (threadRunning) {
						if (valid[cam]) {
							if (mIPCamView[cam] != null)
								valid[cam] = mIPCamView[cam].update();
							else valid[cam] = false;
						}
					}
				}
			}
					);
			QuadViewThread.start();
		}
    }
}
