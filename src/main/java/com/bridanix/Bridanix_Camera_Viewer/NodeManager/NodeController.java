/*
 * Runs the connection sequence shared by all nodes and turns request failures into NodeState
 * modes. connect() fetches the camera type, then multimedia settings, then push registration, and
 * stops at the first step that fails. Each step returns null or an error message and records
 * results in the shared NodeSite and NodeState. ErrorFromCameraType is set when the camera type
 * step fails, so a subclass can choose the OnQ fallback.
 */
package com.bridanix.Bridanix_Camera_Viewer.NodeManager;

import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.ConnectionManager.NodeConnection;
import com.obnonor.lib.utils.LogUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeController {
	
	private static final String TAG = "NodeController";
	/**
	 * Boundary prefix that subclasses pass to the MJPEG stream reader.
	 */
	protected String MJ_BOUNDARY_PREFIX = "--";

	/**
	 * Set true only when connectCameraType fails. Later failures in the MAC, multimedia and push
	 * steps set it back to false.
	 */
	public boolean ErrorFromCameraType = false;
	
	protected NodeSite mSite;
	protected NodeState mState;
	protected NodeConnection mConnection;
	
	public NodeController(NodeSite siteInfo) {
		
		mState = new NodeState();
		mConnection = new NodeConnection();
		
		mSite = siteInfo;
	}
	
	public NodeSite getSite() {
		return mSite;
	}
	
	public void setSite(NodeSite newSite) {
		mSite = newSite;
	}
	
	public NodeState getState() {
		return mState;
	}

	/**
	 * Returns null on success, otherwise the error message.
	 */
	public String connect() {
		Log.d("test","connect HUNT device");
		// Marks the node loading before any request. The camera type step then sets online or a
		// failure mode.
		mState.setLoading();
		
		String errorMsg = null;
		
		errorMsg = connectCameraType();
		Log.d(TAG,"errorMsg CameraType = " + errorMsg);
		// Only a successful camera type request sets online, so a failure there skips the
		// remaining steps and returns its message.
		if (mState.isOnline()) {
			errorMsg = connectMultimedia();
			Log.d(TAG,"errorMsg Multimidia = " + errorMsg);
			
				// Push registration runs only after multimedia settings load. A multimedia failure
				// is returned at once.
				if(errorMsg == null){
					errorMsg = connectPushVideo();
					Log.d(TAG,"errorMsg PushVideo = " + errorMsg);
				}else{
					return errorMsg;
				}
		}
		
		return errorMsg;
	}


	/**
	 * Queries the OnQ info API. Success marks the node online and flags the site as an OnQ device
	 * (1), which the snapshot methods check.
	 */
	public String OnQ_Connect(){
		mState.setLoading();
		String errorMsg = null;
		
		try {
			Hashtable<String, String> result = mConnection.openXmlUrl(mSite.getOn_Q_InfoApi());

			mState.setOnline();
			mState.setOn_Q_IPCam(result);
			mSite.setOnQ_Device(1);
			
		} catch (Exception e) {
			setNodeModeByErrorMessage(mState, e.getMessage());
			errorMsg  = e.getMessage();
		}
		
		return errorMsg;
	}
	
	/**
	 * On success, stores the online flag, device kind, video count and audio support from one XML
	 * reply. On failure, maps the message to a state and returns it.
	 */
	public String connectCameraType(){
		String errorMsg = null;
		
		try {
			Hashtable<String, String> result = mConnection.openXmlUrl(mSite.getNodeInfoApi());

			mState.setOnline();
			mState.setIPCamOrDvr(result);
			mState.setVideoNum(result);
			mState.setAudio(result);
			
		} catch (Exception e) {
			Log.d(TAG,"errorMsg e = " + e);
			setNodeModeByErrorMessage(mState, e.getMessage());
			ErrorFromCameraType = true;
			errorMsg  = e.getMessage();
		}
		
		return errorMsg;
	}
	
	/**
	 * Same LMAC_address parsing as in the IP camera connect. Returns "MacAuthBad" on bad
	 * authentication and null in every other case.
	 */
	public String connectMac(){
		String errorMsg = null;
		
		// get MAC
		String macAPI = mSite.getMacApi();
		String macString = null;
		try {
			macString = mConnection.getTextFromURL(macAPI);
			Log.d(TAG,"macString = " + macString);
		} catch (Exception ex) {
			if (ex.getMessage() == "ExceptionConnectionBadAuth") {
				Log.d(TAG,"ConnectStatus = " + ex);
				ErrorFromCameraType = false;
				return "MacAuthBad";
			}
		}

		if (macString != null) {
			String mac = "";
			String[] macSub = macString.split("<br>");
			for (int i = 0; i < macSub.length; i++) {
				String macEqualSub = macSub[i];
				String[] macEqualSubSub = macEqualSub.split("=");
				if (macEqualSubSub.length >= 2) {
					String parameter = macEqualSubSub[0];
					String value = macEqualSubSub[1];
					if (parameter.equalsIgnoreCase("LMAC_address")) {
						mac = value;
						break;
					}
				}
			}
			mSite.setMac(mac);
		}
		return errorMsg;
	}
	
	/**
	 * Besides state, passes the multimedia settings to the site so it can set its resolution.
	 */
	public String connectMultimedia(){
		String errorMsg = null;
		
		// get Multimidia
		try {
			Hashtable<String, String> setting = mConnection.openXmlUrl(mSite.getMultimediaApi());
			mState.setMultimedia(setting);
			mSite.setResolution(setting);

		} catch (Exception e) {
			ErrorFromCameraType = false;
			errorMsg  = e.getMessage();
			setNodeModeByErrorMessage(mState, errorMsg);
			e.printStackTrace();	
		}
		return errorMsg;
	}
	
	/**
	 * Skipped entirely unless the site can push. The push set request carries the current enabled
	 * flag.
	 */
	public String connectPushVideo(){
		String errorMsg = null;
		
		String result = null;
		try {
			if(mSite.canPush()){
				String strPushSetAPI = mSite.getPushSetApi(mSite.isPushEnabled());
				LogUtil.e("Push Set API: " + strPushSetAPI);
				result = mConnection.getTextFromURL(strPushSetAPI);
				LogUtil.e("Push Set Result: " + result);
				if (result != null) {
					try {
						// A reply that is not JSON throws JSONException, and errorMsg becomes that
						// exception's message.
						if(!result.equalsIgnoreCase("404")){
							// Only a reply with registered false and message "device full"
							// disables push (0) and returns that message. Other unregistered
							// replies return null.
							JSONObject object = new JSONObject(result);
							boolean registered = object.getBoolean("registered");
							if (!registered) {
								String message = object.getString("message");
								if (message.equals("device full")) {
									mSite.setPush(0);
									errorMsg = message;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg  = e.getMessage();
					}
				}
			}
		} catch (Exception e) {
		  // Any request failure marks push as -1. A not-found failure is reported as "PushNull";
		  // other failures pass their message through.
		  mSite.setPush(-1);
		  if (e.getMessage() == "ExceptionConnectionNotFound") {
			  Log.d(TAG,"ConnectStatus = " + e);
			  ErrorFromCameraType = false;
			  errorMsg  = "PushNull";
		  }else{
			  errorMsg  = e.getMessage();
		  } 	  
		}
		
		return errorMsg;
	}
	
	public void setNVRaudioFirst() {
		try {
			mConnection.openUrl(mSite.setNVRaudioFirstAPI());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "NVRaudioFirst Exception e : " + e.getMessage());
		}
	}

	/**
	 * Fail and timeout both mean offline, and bad authentication means bad account. Other messages
	 * are only logged, and null is ignored.
	 */
	protected void setNodeModeByErrorMessage(NodeState inState, String inMessage) {
		if (inMessage != null) {
			if (inMessage.equals("ExceptionConnectionFail")) {
				inState.setOffline();
			} else if (inMessage.equals("ExceptionConnectionBadAuth")) {
				inState.setBadAccount();
			} else if (inMessage.equals("ExceptionConnectionTimeOut")) {
				inState.setOffline();
			} else {
				Log.e(TAG, "Unknown Exception: " + inMessage);
			}
		}
	}
	
	public void renewConnection() {
		// Later requests from this class's methods use the new connection object.
		mConnection = new NodeConnection();
	}
	
	/**
	 * MJPEG size requested by default; the IP camera subclass overrides it with "cif".
	 */
	public String getMjSize(){
		return "qcif";
	}
}
