/*
 * Starts MJ playback on one IP camera, then calls updateMJ repeatedly while the running flag
 * holds. The flag starts false, so setRunning(true) must come before start, or the loop ends right
 * after playMJ. Any exception ends the thread after printing its stack trace.
 */
package com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;

public class QuadIPCamMJThread extends Thread {
	private Boolean threadRunning = false;
	private IPCamController mIPCamController;
	private boolean startDisplay;
	private int mSuccessiveNullImage;
	

	
	public QuadIPCamMJThread(IPCamController ipcam){
		mIPCamController = ipcam;
	}
	
	public void setRunning(Boolean run) {
		threadRunning = run;
	}
	
	public Boolean isRunning() {
		return threadRunning;
	}

	@Override
	public void run()
	{

		try {
				
				mIPCamController.playMJ();
				while(threadRunning) {
					mIPCamController.updateMJ();
				}

		}catch(Exception e) {
			e.printStackTrace();
		}
	}


}
