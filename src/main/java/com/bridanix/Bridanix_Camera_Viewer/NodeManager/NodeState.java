/*
 * Holds what the app knows about one camera node: a connection status, a video encoding mode, and
 * capability flags and a channel count filled in from string-valued settings tables. Most setters
 * that take a Hashtable read fixed keys, parse numbers with Integer.parseInt and overwrite their
 * flag. Model detection works on the numeric CameraType value: its lowest byte picks IP camera or
 * video server, and bits 16 to 19 give a channel code. setIPCamOrDvr should run before
 * setVideoNum, since setVideoNum reads isVideoServer and keeps a channel count already set when
 * VideoNum is missing.
 */
package com.bridanix.Bridanix_Camera_Viewer.NodeManager;

import android.util.Log;

import com.obnonor.lib.utils.LogUtil;

import java.util.Hashtable;

public class NodeState {

	private static final int STATUS_INIT = 0;
	private static final int STATUS_ONLINE = 1;
	private static final int STATUS_OFFLINE = 2;
	private static final int STATUS_LOADING = 3;
	private static final int STATUS_BAD_ACCOUNT = 5;
	private static final int STATUS_BAD_POSITION = 6;
	
	private static final int MODE_INIT = 0;
	private static final int MODE_H264 = 1;
	private static final int MODE_MJPEG = 2;
	private static final int MODE_JPEG = 3;
	
	/**
	 * Starts as STATUS_INIT, for which every isX status query returns false; no setter puts it
	 * back to that value.
	 */
	private int mStatus = STATUS_INIT;
	/**
	 * Starts as MODE_INIT, so isH264, isMJPEG and isJPEG all return false until a mode setter or
	 * setMultimedia runs.
	 */
	private int mMode = MODE_INIT;
	
	/**
	 * -1 means not yet known; setVideoNum falls back to the CameraType code only while it is
	 * negative, and getChannelCountForVideoServer writes -1 back for models other than 0xBA.
	 */
	public int numberVideoChannel = -1;
	public boolean isIPCam = false;
	public boolean isVideoServer = false;
	public boolean isPTZ = false;
	public boolean isAudio = false;
	public boolean is2way = false;
	public boolean hasPlayBack = false;
	/**
	 * Indexed by channel number, so any channel argument must lie in 0 to
	 * DvrController.MAX_DVR_CHANNEL - 1 or the access throws; entries start false, so every
	 * channel counts as PTZ until setNotPtz marks it.
	 */
	public boolean[] isNotPTZchannel = new boolean[DvrController.MAX_DVR_CHANNEL];
	/**
	 * Entries start false, so no channel reports two-way audio until set2wayAudio with a channel
	 * runs for it.
	 */
	private boolean[] is2wayChannel = new boolean[DvrController.MAX_DVR_CHANNEL];
	
	public static final String CAMERA_MODE_CAMERA_MODE = "CameraMode";
	public static final String CAMERA_MODE_BRAND = "Brand";

	public static final String SETTING_NODE_TYPE = "CameraType";

	private static final  String SETTING_VIDEO_MODE = "Mode",
						   SETTING_AUDIO_NUMBER = "AudioNum",
						   SETTING_VIDEO_NUMBER = "VideoNum",
						   SETTING_VIDEO_SERVER_VIDEO_NUMBER = "IO_InputNum",
						   SETTING_IS_PTZ = "PTZModel",
						   SETTING_CHANNEL_IS_PTZ = "PTZ_Enable",
						   SETTING_CHANNEL_IS_2WAY = "2Way";
	
	private static final String SETTING_VIDEO_MODE_H264 = "h264";
	
	
	public boolean isOnline() { return mStatus == STATUS_ONLINE; }
	public boolean isOffline() { return mStatus == STATUS_OFFLINE; }
	public boolean isLoading() { return mStatus == STATUS_LOADING; }
	public boolean isBadAccount() { return mStatus == STATUS_BAD_ACCOUNT; }
	public boolean isBadPosition() { return mStatus == STATUS_BAD_POSITION; }
	
	public void setOnline() { mStatus = STATUS_ONLINE; }
	public void setOffline() { mStatus = STATUS_OFFLINE; }
	public void setLoading() { mStatus = STATUS_LOADING; }
	public void setBadAccount() { mStatus = STATUS_BAD_ACCOUNT; }
	public void setBadPosition() { mStatus = STATUS_BAD_POSITION; }

	
	public boolean isH264() { return mMode == MODE_H264; }
	public boolean isMJPEG() { return mMode == MODE_MJPEG; }
	public boolean isJPEG() { return mMode == MODE_JPEG; }
	
	public void setH264() { mMode = MODE_H264; }
	public void setMJPEG() { mMode = MODE_MJPEG; }
	public void setJPEG() { mMode = MODE_JPEG; }
	
	public int getVideoNumber() { return this.numberVideoChannel; }
	
	public static boolean modelIsIPCam(String camType){
		// Only the low byte counts: 170 to 185 (0xAA to 0xB9) mark an IP camera; a non-numeric
		// string throws NumberFormatException.
		int byteLsb = Integer.parseInt(camType) & 0x000000FF;
		return byteLsb >= 170 && byteLsb <= 185;
	}
	
	// VideoServer 的型號低位元組為 0xBA~0xBE 或 0x39
	public static boolean modelIsVideoServer(String camType){
		int byteLsb = Integer.parseInt(camType) & 0x000000FF;
		return (byteLsb >= 186 && byteLsb <= 190) || (byteLsb == 57) || (byteLsb == 186);
	}
	
	//以第 16~19 位元取得頻道數，僅 0xBA 型號有效，其餘回傳 -1
	private int getChannelCountForVideoServer(String camType){
		int byteLsb = Integer.parseInt(camType) & 0x000000FF;
		// For CameraType 262330 (0x400BA), bits 16 to 19 hold 4 and the low byte is 0xBA, so the
		// result is 4.
		int channelCount = (Integer.parseInt(camType) & 0x000F0000) >> 16;
		if (byteLsb != 186) //'BA'
			channelCount = -1;
		return channelCount;
	}
	
	/**
	 * Nothing changes when CameraType is absent; otherwise both flags and numberVideoChannel are
	 * overwritten, the count becoming -1 for any model other than 0xBA.
	 */
	public void setIPCamOrDvr(Hashtable<String,String> setting){
		String nodeModel = setting.get(SETTING_NODE_TYPE);
		if(nodeModel != null){
			isIPCam = modelIsIPCam(nodeModel);
			isVideoServer = modelIsVideoServer(nodeModel);
			if(isVideoServer){
				Log.d("VideoServer Test", "This device is Video Server !!!");
			}
			numberVideoChannel = getChannelCountForVideoServer(nodeModel);
		}
	}
	
	public void setOn_Q_IPCam(Hashtable<String,String> setting){
		isIPCam = true;
	}
	public void setVideoNum(Hashtable<String,String> setting){
		String nodeModel = setting.get(SETTING_NODE_TYPE);
		String videoNumber = setting.get(SETTING_VIDEO_NUMBER);
		String VideoServerVideoNumber = setting.get(SETTING_VIDEO_SERVER_VIDEO_NUMBER);
		
		// An explicit VideoNum always wins over the model code.
		if(videoNumber != null){
			numberVideoChannel = Integer.parseInt(videoNumber);
			if(isVideoServer){
				// For a video server, IO_InputNum replaces VideoNum when present, and a value of 2
				// is stored as 1 channel.
				if(VideoServerVideoNumber != null){
					numberVideoChannel = Integer.parseInt(VideoServerVideoNumber);
					if(numberVideoChannel == 2) numberVideoChannel = 1;
				}
			}
		}else if(numberVideoChannel < 0){
			// Reached only without VideoNum and while the count is unknown; a count already set,
			// such as one from setIPCamOrDvr for a 0xBA model, is kept.
			if(nodeModel != null){
				// Bits 16 to 19 map codes 0 to 5 to 1, 2, 4, 8, 16 and 9 channels; for 196778
				// (0x300AA) the code is 3, giving 8, and any other code gives 0.
				int byteVideo = (Integer.parseInt(nodeModel) >> 16) & 0x0000000F;
				switch(byteVideo){
					case 0x00:
						numberVideoChannel = 1; break;
					case 0x01:
						numberVideoChannel = 2; break;
					case 0x02:
						numberVideoChannel = 4; break;
					case 0x03:
						numberVideoChannel = 8; break;
					case 0x04:
						numberVideoChannel = 16; break;
					case 0x05:
						numberVideoChannel = 9; break;
					default:
						numberVideoChannel = 0;
						LogUtil.e("Unknown Video Number: Video Byte " + Integer.toString(byteVideo));
						break;
					}
			}else{
				// With neither VideoNum nor CameraType the count becomes 0.
				numberVideoChannel = 0;
			}
		}
		LogUtil.d("Set numberVideoChannel " + Integer.toString(numberVideoChannel));
	}
	
	public void setAudio(Hashtable<String,String> setting){
		String audioSetting = setting.get(SETTING_AUDIO_NUMBER);
		// A missing AudioNum or exactly "0" turns audio off; any other text, even "00", turns it
		// on.
		if(audioSetting != null && !audioSetting.equals("0")){
			isAudio = true;
		}else{
			isAudio = false;
		}
	}
	
	public void setPtz(Hashtable<String,String> setting){
		String ptzSetting = setting.get(SETTING_IS_PTZ);
		// Same rule as setAudio, applied to PTZModel.
		if(ptzSetting != null && !ptzSetting.equals("0")){
			isPTZ =  true;
		}else{
			isPTZ =  false;
		}
	}
	
	
	public void setNotPtz(Hashtable<String,String> setting, int channel){
			String ptzSetting = setting.get(SETTING_CHANNEL_IS_PTZ);
			// Only an explicit "0" marks the channel as non-PTZ, so a missing PTZ_Enable leaves it
			// a PTZ channel.
			if(ptzSetting != null && ptzSetting.equals("0")){
				isNotPTZchannel[channel] = true;
			}else{
				isNotPTZchannel[channel] =  false;
			}
	}
	public boolean isPTZChannel(int channel){
			return !isNotPTZchannel[channel];
	}
	

	public void set2wayAudio(String cmd){
			// Any reply starting with "No support audio" disables two-way audio; every other reply
			// enables it.
			if(cmd.startsWith("No support audio")){
				is2way = false;
			}else{
				is2way = true;
			}
	}
	public void set2wayAudio(Hashtable<String,String> setting, int channel){
			String audioSetting = setting.get(SETTING_CHANNEL_IS_2WAY);
			// Only the exact value "1" enables two-way audio on the channel; a missing or any
			// other value disables it.
			if(audioSetting != null && audioSetting.equals("1")){
				is2wayChannel[channel] = true;
			}else{
				is2wayChannel[channel] = false;
			}
	}
	
	public boolean is2wayChannel(int channel){
			return is2wayChannel[channel];
	}
	
	public void setMultimedia(Hashtable<String,String> setting){
		// Mode must be present, since its value is dereferenced; "h264" in any letter case selects
		// H264, everything else MJPEG, and JPEG is never chosen here.
		if(setting.get(SETTING_VIDEO_MODE).equalsIgnoreCase(SETTING_VIDEO_MODE_H264)){
			setH264();
		}else{
			setMJPEG();
		}
	}
}
