/*
 * Drives one live-view slot for either an IP camera or a DVR channel, chosen by the application's
 * mode. The constructor resolves the device from the inherited pool. In IP-camera mode the page is
 * the camera index; otherwise it is the channel number of the selected DVR. INITIATE_INFORMATION
 * fills the name and address labels and hands the device to the NodeLiveView, while
 * INITIATE_THREAD, DESTROY_THREAD and REFRESH_THREAD start, stop or restart that view. Each
 * message, handled or not, is also passed on to the superclass handler.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;
import com.bridanix.Bridanix_Camera_Viewer.LiveView.NodeLiveView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;

public class SingleIPCamHandler extends IPCamHandler {
	
	/**
	 * These are the message codes read from msg.what in handleMessage; a code not listed here gets
	 * no handling in this class and only reaches the superclass.
	 */
	public static final int INITIATE_THREAD = 0x8041;
	public static final int DESTROY_THREAD = 0x8042;
	public static final int REFRESH_THREAD = 0x8043;
	public static final int INITIATE_INFORMATION = 0x8044;
	
	private static final String TAG = "SingleIPCamHandler"; 

    private DvrController mDvrSelected;
    private IPCamController mIPCamSelected;
    private NodeLiveView mIPCamView;
	private TextView mIPCamText;
	private TextView mIPCamIP;
	
	private boolean isPtzEnabled = false;

	private int mDvrSelectedSN;
	private int mCurrentPage;
	
	public SingleIPCamHandler(Context context, NodeLiveView image, TextView text, TextView ipText, int page) {
		super(context);
		
		mIPCamView = image;
		mIPCamText = text;
		mIPCamIP = ipText;
		mCurrentPage = page;
		
        if (mIPCamApplication.inIPCamMode()) {
            mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
        } else {
            mDvrSelectedSN = mIPCamApplication.getDvrSelected();
            mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
        }
	}
	
	@Override
    public void handleMessage(Message msg) {
		switch (msg.what) {
		case INITIATE_THREAD:
			startIPCamDisplay();
			break;
		case DESTROY_THREAD:
			stopIPCamDisplay();
			break;
		case REFRESH_THREAD:
            // Refresh stops the view before starting it again, the same calls DESTROY_THREAD
            // followed by INITIATE_THREAD would make.
            stopIPCamDisplay();
            startIPCamDisplay();
            break;
		case INITIATE_INFORMATION:
	        if (mIPCamApplication.inIPCamMode()) {
	            // The camera-or-video-server choice uses the device resolved in the constructor,
	            // and the chosen method then fetches it again from the pool.
	            if (mIPCamSelected.getState().isVideoServer) {
	                showVideoServerInformation();
	            } else {
	                showIPCamInformation();
	            }
	        } else {
	            showDvrInformation();
	        }
			break;
		}
		super.handleMessage(msg);
	}

	private void showIPCamInformation() {
		// Re-reads the page's camera from the pool instead of relying on the constructor's copy,
		// so the labels and view use the current pool entry.
		mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
		
		mIPCamText.setText(mIPCamSelected.getSite().getName());
		mIPCamIP.setText(mIPCamSelected.getSite().getIp()+":"+mIPCamSelected.getSite().getPort());
		mIPCamView.setIpcam(mIPCamSelected);
		
		Log.d("Stream", mIPCamSelected.getSite().getIp()+"SingleLiveView "+mIPCamSelected.getSite().getHighQuality());
	}
	
    private void showVideoServerInformation() {
        mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
        
        mIPCamText.setText(mIPCamSelected.getSite().getName());
        mIPCamIP.setText(mIPCamSelected.getSite().getIp()+":"+mIPCamSelected.getSite().getPort());
        mIPCamView.setVideoServer(mIPCamSelected, mIPCamSelected.getSite().getVideoServerCH());
        
        Log.d("Stream", mIPCamSelected.getSite().getIp()+"SingleLiveView "+mIPCamSelected.getSite().getHighQuality());
    }
	
	private void showDvrInformation() {
        // The DVR serial is read again from the application, so a selection changed after
        // construction is shown. mCurrentPage serves as the channel index, both for the channel
        // name and for setDvr.
        mDvrSelectedSN = mIPCamApplication.getDvrSelected();
        mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);

        mIPCamText.setText(mDvrSelected.getSite().getName()+" - "+mDvrSelected.getSite().getChannelName(mCurrentPage));
        mIPCamIP.setText(mDvrSelected.getSite().getIp()+":"+mDvrSelected.getSite().getPort());

        boolean highQuality = mDvrSelected.getSite().getHighQuality();
        mIPCamView.setDvr(mDvrSelected, mCurrentPage, highQuality);
    }

	private void startIPCamDisplay() {
		mIPCamView.start();
	}
	
	private void stopIPCamDisplay() {
		mIPCamView.stop();
	}
	
}
