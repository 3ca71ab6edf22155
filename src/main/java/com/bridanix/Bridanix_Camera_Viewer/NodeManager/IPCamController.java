/*
 * Connects to an IP camera or video server and then serves its snapshots, MJPEG frames, audio, PTZ
 * moves, presets, recording, alarm output and play back lists. connect() runs the base sequence
 * and then reads the MAC, PTZ, two-way audio, play back and multimedia settings into the shared
 * NodeSite and NodeState. All later network calls go through this class's own mConnection. That
 * field is created only inside connect(), so connect() must reach the camera branch before any of
 * those calls. The current picture is kept in mSnapshot, which the snapshot, MJPEG and setter
 * methods all overwrite.
 */
package com.bridanix.Bridanix_Camera_Viewer.NodeManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.ConnectionManager.G711ULawDecoder;
import com.bridanix.Bridanix_Camera_Viewer.ConnectionManager.NodeConnection;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.utils.HttpRuntimeException;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class IPCamController extends NodeController {
	
	private static final String TAG = "IPCamController";
	private static final int IMAGE_WIDTH_VGA = 640;
	private static final int IMAGE_HEIGHT_VGA = 480;
	/**
	 * Size limit passed to openImageUrlWithConstraint when loading play back thumbnails in
	 * getPlayBackImage.
	 */
	private static final int IMAGE_CONSTRAINT_LOG = 200;

	private IPCamApplication mApplication;
	private MJStreamController mController = null;
	private G711ULawDecoder mULawDecoder = null;	
	/**
	 * Separate from the base class field of the same name, which super.connect() uses. Stays null
	 * until connect() takes the IP camera or video server branch.
	 */
	private NodeConnection mConnection = null;
	private Bitmap mSnapshot = null;
	/**
	 * Last frame that decoded to a non-null bitmap. updateMJ shows it in place of a frame that
	 * fails to decode.
	 */
	private Bitmap mLastGoodSnapshot = null;

	public IPCamController(NodeSite siteInfo) {
		super(siteInfo);
		
	}
	
	public Bitmap getSnapshot() {
		return mSnapshot;
	}
	
	public void setSnapshot(Bitmap newBitmap) {
		mSnapshot = newBitmap;
	}
	
	/**
	 * The cast accepts only a BitmapDrawable; any other Drawable throws ClassCastException.
	 */
	public void setSnapshot(Drawable inDrawable){

		mSnapshot = ((BitmapDrawable)inDrawable).getBitmap();
	}
	@Override
	public String connect() {
		
		// The base sequence decides online state. Its error message is what this method returns,
		// unless the MAC step below returns "MacAuthBad".
		String errorMsg = super.connect();
		// Falls back to the OnQ info request only when the camera type request is the step that
		// failed.
		if(errorMsg == "ExceptionConnectionNotFound"){
			if(ErrorFromCameraType) errorMsg = super.OnQ_Connect();
		}
		if (mState.isOnline()) {
			
			// An online node that reports neither IP camera nor video server is marked bad
			// position, and none of the setting fetches below run.
			if(!mState.isIPCam && !mState.isVideoServer){
				mState.setBadPosition();
			}else{
				mConnection = new NodeConnection();

				// get MAC
				String macAPI = mSite.getMacApi();
				String macString = null;
				try {
					macString = mConnection.getTextFromURL(macAPI);
					Log.d(TAG,"macString = " + macString);
				} catch (Exception ex) {
					// Bad authentication stops the whole connect. Any other failure leaves
					// macString null, so the MAC is simply not updated.
					if (ex.getMessage() == "ExceptionConnectionBadAuth") {
						Log.d(TAG,"ConnectStatus = " + ex);
						return "MacAuthBad";
					}
				}

				if (macString != null) {
					String mac = "";
					// For example, "x=1<br>LMAC_address=AB" splits into "x=1" and
					// "LMAC_address=AB", giving mac "AB". If no LMAC_address pair is found, mac is
					// stored as "".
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
				
				// get PTZ
				Hashtable<String, String> setting;
				try {
					// A video server is asked for the PTZ settings of its selected channel. A
					// failure is only printed, and PTZ state stays as it was.
					if(mSite.isVideoServer()){
						int videoserverSelect = mSite.getVideoServerCH();
						setting = mConnection.openXmlUrl(mSite.getPtzApi(videoserverSelect));
					}else
					setting = mConnection.openXmlUrl(mSite.getPtzApi());
						mState.setPtz(setting);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// get AudioOut
				try {
					// A failure here is printed and does not affect online state.
					String value = UrlUtil.getString(mSite.get2wayAudioApi());
					LogUtil.e("IPCam 2way: " + value);
					mState.set2wayAudio(value);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// get play back
				try {
					// A null list (no SD card or failed request) means no play back. A non-empty
					// reply logs its first entry.
					ArrayList<String> parts = getPlayBack(null);
					if (parts == null) {
						mState.hasPlayBack = false;
					} else {
						LogUtil.d(parts.get(0));
						mState.hasPlayBack = true;
					}
				} catch (Exception e) {
					setNodeModeByErrorMessage(mState, e.getMessage());
				}
				
				// get Multimidia
				try {
					// Multimedia settings and both channel streams (0 and 1) are read in one try.
					// A failure in any of them skips the rest and maps the message to a state.
					setting = mConnection.openXmlUrl(mSite.getMultimediaApi());
					mState.setMultimedia(setting);
					
					Hashtable<String, String> settingHigher = mConnection.openXmlUrl(mSite.getChannelMultimediaApi(0));
					Hashtable<String, String> settingLower = mConnection.openXmlUrl(mSite.getChannelMultimediaApi(1));
					mSite.setStreamHigher(settingHigher, settingLower);
				} catch (Exception e) {
					setNodeModeByErrorMessage(mState, e.getMessage());
				}
			}
		}
		return errorMsg;
	}
	
	/**
	 * An OnQ device (flag 1) uses its own snapshot URL; other devices use the snapshot API. The
	 * result is resized to 640x480. mSnapshot is replaced only on success, so a failed fetch keeps
	 * the previous picture.
	 */
	public boolean updateSnapshot() {
		
		Bitmap result = null;
		
		if(mSite.getOnQ_Device() == 1){
			result = ImageUtil.ResizeBitmap(mSite.getOnQ_Snapshot(), IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
		}else{
			result = ImageUtil.ResizeBitmap(mSite.getSnapshotApi(), IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
			LogUtil.e("Snapshot: " + mSite.getSnapshotFunctionApi());
		}
		if (result != null) {
			mSnapshot = result;
		}
		return result == null ? false : true;
	}
	
	/**
	 * Returns null on failure even though mSnapshot still holds the older picture.
	 */
	public Bitmap updateAndGetSnapShot() {
		boolean bStatus = updateSnapshot();
		return bStatus ?mSnapshot : null;
	}
	
	public boolean updateSnapshotFunction(){
		Bitmap result = null;
		
		if(mSite.isVideoServer()){
			// Snapshot channels are numbered one higher than the channel index used for PTZ, so
			// channel 0 requests snapshot 1.
			int VideoServerSelect = mSite.getVideoServerCH() + 1;
			result = ImageUtil.ResizeBitmap(mSite.getSnapshotApi(VideoServerSelect), IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
		}else{
			InputStream is = null;
			try {
				is = UrlUtil.getInputStream(mSite.getSnapshotFunctionApi());
			} catch (HttpRuntimeException e) {
				// A refused snapshot (not 200) gives null from the fetch below as well.
				e.printStackTrace();
			}
			if (is != null) {
	            BitmapFactory.Options options= new BitmapFactory.Options();
	            BitmapFactory.decodeStream(is, null, options);
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
			}
			// The bitmap kept comes from this fetch through ResizeBitmap, not from the stream
			// decoded above.
			result = ImageUtil.ResizeBitmap(mSite.getSnapshotFunctionApi(), IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
			LogUtil.e("Snapshot: " + mSite.getSnapshotFunctionApi());
		}
		
		if (result != null) {
			mSnapshot = result;
		}
		return result == null ? false : true;
	}
	
	public Bitmap updateAndGetSnapShotFunction() {
		boolean bStatus = updateSnapshotFunction();
		return bStatus ?mSnapshot : null;
	}
	
	public void playMJ() throws Exception {
		// Requires connect() first. Uses "cif" from getMjSize and the "--" boundary prefix from
		// the base class.
		InputStream is = mConnection.getInputStreamFromUrl(mSite.getMotionJpegApi(getMjSize()));
		mController = new MJStreamController(is, MJ_BOUNDARY_PREFIX);
	}

	public boolean updateMJ() throws DecoderException {
		boolean updateResult = false;
		// Returns true when a sequence was read. The bitmap may still be the previous good frame,
		// or null if no frame has decoded yet.
		byte[] mSequence = mController.getMJSequence();
        if(mSequence!= null){
        	mSnapshot = BitmapFactory.decodeByteArray(mSequence, 0, mSequence.length);
        	// keep the last good frame when decoding fails
        	if (mSnapshot != null) {
        		mLastGoodSnapshot = mSnapshot;
        	} else {
        		mSnapshot = mLastGoodSnapshot;
        	}
        	updateResult = !updateResult;
        }
        return updateResult;
	}
	
	public void stopMJ() {
		// Requires a prior playMJ call; mController is null before that.
		mController.closeMJStream();
	}
	
	@Override
	public String getMjSize(){
		return "cif";
	}

	public void playAudio(IPCamHandler inHandler) {
		// Any running decoder is told to stop first, so repeated calls leave only the newest
		// decoder referenced.
		stopAudio();
		
		mULawDecoder = new G711ULawDecoder(mSite.getAudioApi(), inHandler);
		mULawDecoder.setRunning(true);
		mULawDecoder.start();
	}
	
	public void stopAudio() {
		if (mULawDecoder != null) {
			// Only clears the running flag and drops the reference. The decoder thread is not
			// joined.
			mULawDecoder.setRunning(false);
			mULawDecoder = null;
		}
	}
	
	/**
	 * Returns false on any exception from the request, true once the URL was opened.
	 */
	public boolean setPTZ(int code){
		try {
			if(mSite.isVideoServer()){
				int videoServerSelect = mSite.getVideoServerCH();
				mConnection.openUrl(mSite.getVideoServerPtzCommandApi(code,videoServerSelect));
			}else{
				mConnection.openUrl(mSite.getPtzCommandApi(code));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Moves to a stored preset, on the selected channel when the node is a video server.
	 */
	public boolean setPTZLoadPoint(int presetNum){
		try {
			if(mSite.isVideoServer()){
				int Channel = mSite.getVideoServerCH();
				mConnection.openUrl(mSite.getPtzPointApi(presetNum,Channel));
			}else{
				mConnection.openUrl(mSite.getPtzPointApi(presetNum));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;	
	}

	/**
	 * Stores the current position as a preset, using the same channel rule as loading.
	 */
	public boolean setPTZSavePoint(int presetNum){
		try {
			
			if(mSite.isVideoServer()){
				int Channel = mSite.getVideoServerCH();
				mConnection.openUrl(mSite.setPtzPointApi(presetNum,Channel));				
			}else{
				mConnection.openUrl(mSite.setPtzPointApi(presetNum));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;	
	}
	
	/**
	 * Runs on a new thread, so the callback is invoked off the caller's thread. A failed request
	 * leaves result null, which reports unsupported.
	 */
	public void setLiveRecord(final HuntNetworkCallback callback){
		new Thread(new Runnable() {
			String result = null;
			
			@Override
			public void run() {
				try {
				  result = mConnection.getTextFromURL(mSite.getLiveRecordApi());
				} catch(Exception e) {
				  e.printStackTrace();
				}
				
				LogUtil.d("setLiveRecord" + result);
				if(result != null && result.startsWith("status")){
					// A reply that starts with "status" but is neither "status=1" nor "status=0"
					// gets no callback.
					if (result.startsWith("status=1")){
						callback.onGetResponse(R.string.live_record_success);					  
					} else if (result.startsWith("status=0")){
						callback.onGetResponse(R.string.live_record_fail);					  
					}	
				}else{
					callback.onGetResponse(R.string.live_record_unsupport);
				}												
			}
		}).start();
	}
	
	/**
	 * Reads the current alarm output state, then writes the opposite. For example, "status=1"
	 * leads to setAlarmApi(0). Exceptions are printed and no callback is made.
	 */
	public void setAlarmOut(final HuntNetworkCallback callback){
		new Thread(new Runnable() {
			String result = null;
			
			@Override
			public void run() {
				try {
					result = mConnection.getTextFromURL(mSite.getAlarmApi());
					LogUtil.d("setAlarmOut: " + result);
					if(result != null && result.startsWith("status")){
						// toggle the current alarm state
						int status;
						if(result.startsWith("status=1")){
							status = 0;
						}else{
							status = 1;
						}
						result = mConnection.getTextFromURL(mSite.setAlarmApi(status));
						LogUtil.d("setAlarmOut: " + result);
						if(result != null && result.startsWith("status")){
							if (result.startsWith("status=1")){
								// A successful set reports the state just written, on or off.
								callback.onGetResponse(status==1?R.string.alarm_on:R.string.alarm_off);					  
							} else if (result.startsWith("status=0")){
								callback.onGetResponse(R.string.alarm_fail);					  
							}			
						}
					}else{
						callback.onGetResponse(R.string.alarm_unsupport);
					}		

				} catch(Exception e) {
					e.printStackTrace();
				}										
			}
		}).start();
	}

	/**
	 * Returns the "<br>"-separated play back entries, or null when there is no SD card or the request fails.
	 */
	public ArrayList<String> getPlayBack(String path){
		ArrayList<String> parts = new ArrayList<String>();
		try {
			String parBuf = mConnection.getTextFromURL(mSite.getPlayBackApi(path));
			// A null reply throws here, and the catch turns it into null.
			if(parBuf.toLowerCase().startsWith("no sd card"))return null;
			// split drops trailing empty strings, so "a<br>b<br>" gives the list [a, b].
			String[] parTmp = parBuf.split("<br>");
			for(int i = 0; i < parTmp.length; i++){
				parts.add(parTmp[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return parts;		
	}

	/**
	 * Returns the "<br>"-separated motion image entries, or null on a format error or failed request.
	 */
public ArrayList<String> getPlayBackMotionImage(String path,String strdate){
	ArrayList<String> parts = new ArrayList<String>();
	try {
		String parBuf = mConnection.getTextFromURL(mSite.getPlayBackMotionImageApi(path,strdate));
		// Only this exact format error reply yields null; any other text is split into entries.
		if(parBuf.equals("Format Error,Ex:List=20071212_221012m<br>"))return null;
		String[] parTmp = parBuf.split("<br>");
		for(int i = 0; i < parTmp.length; i++){
			parts.add(parTmp[i]);
		}
		
	} catch (Exception e) {
		e.printStackTrace();
		return null;
	}
	return parts;		
}
	
	public Bitmap getPlayBackImage(String mImageName){
		Bitmap itemImage = null;
		try {
			// Returns null when loading fails, since the exception is only printed.
			itemImage = mConnection.openImageUrlWithConstraint(mSite.getPlayBackImageApi(mImageName), IMAGE_CONSTRAINT_LOG);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemImage;
		
	}
	
	/**
	 * The file name is built by NodeSite; no request is made here.
	 */
	public String getAvi(String imageItem){
		return mSite.getAvi(imageItem);
	}
	
	/**
	 * Repeats the PTZ read from connect() to refresh PTZ state after connecting.
	 */
	public void getPTZState(IPCamApplication mApplication){
		// get PTZ
		Hashtable<String, String> setting;
		try {
			if(mSite.isVideoServer()){
				int videoserverSelect = mSite.getVideoServerCH();
				setting = mConnection.openXmlUrl(mSite.getPtzApi(videoserverSelect));
			}else
			setting = mConnection.openXmlUrl(mSite.getPtzApi());
			mState.setPtz(setting);

		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

}
