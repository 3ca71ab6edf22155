package com.bridanix.Bridanix_Camera_Viewer.NodeManager;

import android.net.Uri;
import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;

import java.util.Hashtable;

public class NodeSite {
	private static final String TAG = "NodeSite";
	
	private static final String HTTP_PROTOCOL = "http://";
	private static final String RTSP_PROTOCOL = "rtsp://";
	
	private static final String VIDEO_STREAM_RESOLUTION = "Resolution";
	public static final String VIDEO_STREAM_API_SIZE_QCIF = "qcif";
	public static final String VIDEO_STREAM_API_SIZE_CIF = "cif";
	public static final String VIDEO_STREAM_API_SIZE_VGA = "vga";
	public static final String VIDEO_STREAM_API_SIZE_D1 = "d1";
	/**
	 * Size used by getSnapshotApi() and by the motion JPEG builders when no size is given.
	 */
	private static final String DEFAULT_IMAGE_SIZE = VIDEO_STREAM_API_SIZE_CIF;
	
	public static final String VIDEO_STREAM_API_CODEC_MOTION_JPEG = "jpeg";
	private static final String VIDEO_STREAM_API_SIZE = "Size";
	private static final String VIDEO_STREAM_API_CHANNEL = "CH";
	private static final String VIDEO_STREAM_API_CODEC = "Codec";
	private static final String STREAM_AUDIO_API = "GetAudio.cgi";
	private static final String CAM_CHECK_FW_API="register_device.cgi?";
	private static final String CAM_PUSH_REGISTER_API="register_device.cgi?os=android&device=";
	private static final String CAM_PUSH_DEREGISTER_API="deregister_device.cgi?os=android&device=";
	private static final String CAM_PUSH_API="get_push.cgi?push=";
	private static final String CAM_MULTIMEDIA_API = "GetMultimedia.cgi";
	
	private static final String SET_ALARM_API_OUT = "Out1STA";
	
	
	/**
	 * setRtspPath indexes this by its channel argument, so only 0 and 1 are valid; any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] SETTING_RTSP_PATH = {"Path_Live1", "Path_Live2"};
	private static final String SETTING_RTSP_PORT = "Rtsp_Port";
	private static final String SETTING_RESOLUTION = "Resolution";
	
	private static final String MOTION_JPEG_API = "GetData.cgi";
	private static final String STREAM_API = "GetStream.cgi";
	private static final String CAM_MODE_API = "GetCameraMode.cgi";
	private static final String STREAM_API_I_VIDEO = "Video";
	private static final String STREAM_API_I_AUDIO = "Audio";
	private static final String SNAPSHOT_API = "GetImage.cgi";
	private static final String SNAPSHOT_API_CHANNEL = "CH";
	private static final String CAM_NETWORK_API = "GetNetwork.cgi";
	
	private static final String DVR_SNAPSHOT_API = "GetJPG.cgi";
	// record day
	private static final String GET_RECORD_TIME_API = "GetRecordTime.cgi";
	// playback event API
	private static final String GET_EVENT_API = "GetMobileEvent.cgi";
	private static final String GET_EVENT_API_N1 = "GetMobileEvent_N1.cgi";
	private static final String GET_EVENT_API_LIMIT = "limit";
	private static final String GET_EVENT_API_CHANNEL = "CH";
	private static final String GET_EVENT_API_EVENT = "EVENT";
	private static final String GET_EVENT_API_START = "START";
	private static final String GET_EVENT_API_END = "END";
	private static final String GET_EVENT_API_PAGE = "PAGE";
	private static final String GET_EVENT_API_HARD_DISK = "DISK_NO";
	// playback API
	private static final String GET_PLAY_BACK_API = "GetPlayBack.cgi";
	public static final String GET_PLAY_BACK_API_ERROR = "no sd card";
	public static final String GET_PLAY_BACK_MOTION_API_ERROR = "Format Error,Ex:List=20071212_221012m<br>";
	private static final String GET_PLAY_BACK_API_QUERY = "Show=Date";
	private static final String GET_PLAY_BACK_API_MOTION_QUERY = "List";
	
	private static final String GET_PLAY_BACK_API_DATE = "Time";
	private static final String GET_PLAY_BACK_API_CHANNEL = "CH";
	private static final String GET_PLAY_BACK_API_TIME = "TIME";
	
	private static final String GET_MAC_API = "GetMAC.cgi";
	private static final String GET_NAME_API = "GetName.cgi";
	
	
	//ON_Q_Variables
	private static final String GET_ON_Q_INFO_API = "goform";
	private static final String GET_ON_Q_CAMERATYPE_STRING = "systeminfo";
	
	private static final String GET_ON_Q_CMD_API = "cmd";
	private static final String GET_ON_Q_CMD_GET = "get";
	private static final String GET_ON_Q_CMD_SET = "set";
	
	private static final String GET_ON_Q_VIDEO_API = "stream";
	private static final String GET_ON_Q_VIDEO_CHANNEL_API = "channel";
	
	private static final String Get_On_Q_SnapShot = "snapshot";
	private static final String GET_ON_Q_SNAPSHOT_VIEW = "view0.jpg";
	
	private static final String SET_PTZ_API = "SetPTZ.cgi";
	private static final String SET_PTZ_API_COMMAND = "Dir";
	private static final String PTZ_COMMAND_UP = "Up";
	private static final String PTZ_COMMAND_DOWN = "Down";
	private static final String PTZ_COMMAND_LEFT = "Left";
	private static final String PTZ_COMMAND_RIGHT = "Right";
	private static final String PTZ_COMMAND_ZOOM_IN = "ZoomIn";
	private static final String PTZ_COMMAND_ZOOM_OUT = "ZoomOut";
	private static final String PTZ_COMMAND_HOME = "Home";
	
	public static final int PTZ_COMMAND_UP_CODE = 0;
	public static final int PTZ_COMMAND_DOWN_CODE = 1;
	public static final int PTZ_COMMAND_LEFT_CODE = 2;
	public static final int PTZ_COMMAND_RIGHT_CODE = 3;
	public static final int PTZ_COMMAND_ZOOM_IN_CODE = 4;
	public static final int PTZ_COMMAND_ZOOM_OUT_CODE = 5;
	public static final int PTZ_COMMAND_HOME_CODE = 6;
	/**
	 * Order matches the PTZ_COMMAND_*_CODE values 0 to 6, so a code is used directly as an index;
	 * a code outside 0 to 6 throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] PTZ_COMMAND_ARRAY = {
			PTZ_COMMAND_UP,
			PTZ_COMMAND_DOWN,
			PTZ_COMMAND_LEFT,
			PTZ_COMMAND_RIGHT,
			PTZ_COMMAND_ZOOM_IN,
			PTZ_COMMAND_ZOOM_OUT,
			PTZ_COMMAND_HOME,
			};
	
	private static final String GET_PTZ_API = "GetPTZ.cgi";
	private static final String GET_PTZ_API_CHANNEL = "CH";
	
	private static final String GET_AUDIO_API = "GetIPCamSupport.cgi";
	private static final String GET_AUDIO_API_CHANNEL = "CH";
	private static final String GET_AUDIO_API_IPCAM = "Chatting.cgi?Chatting=0";
	
	private static final String SET_NVR_AUDIO_FIRST_API = "SetAudioFirst.cgi";
	private static final String SET_NVR_AUDIO_FIRST_API_VALUES = "AUDIO_FIRST";
	
	
	private static final String GET_DVR_ALARM_API = "GetIPCamGPIO.cgi?ch=";
	private static final String GET_IPCAM_ALARM_API = "GetGPIO.cgi?Output=1";
	private static final String SET_DVR_ALARM_API = "SetIPCamGPIO.cgi?ch=";
	private static final String SET_IPCAM_ALARM_API = "SetGPIO.cgi?";
	
	
	
	//Live_Record
	private static final String SET_DVR_RECORD = "SetIPCamRecord.cgi?ch=";
	private static final String SET_IPCAM_RECORD = "record_to_sd.cgi";
	
	//CHSelect
	private static final String CH_SELECT_API = "SetCHEnable.cgi";
	private static final String CH_SELECT_API_I_SESSION = "session";
	private static final String CH_SELECT_API_I_NDISP = "nDISP";
	private static final String CH_SELECT_API_I_NGROUP = "nGROUP";
	private static final String CH_SELECT_API_I_CH_ENABLE = "CH_ENABLE";
	private static final String CH_SELECT_API_I_AUDIO = "AUDIO_ENABLE";
	private static final String STREAM_API_I_VIDEO_NVR="CH_ENABLE";
	/**
	 * Fixed query flags appended by getH264Api(int), each set to 0.
	 */
	private static final String STREAM_API_I_VIDEO_APPENDIX="EnableMotion=0&EnableSystem=0&EnableAlarm=0&EnableVideoLoss=0&EnableOnline=0&EnableBackupDevice=0";
	// Playback Config
	private static final String DVR_PLAYBACK_CONFIG_API = "SetTimePlay.cgi";
	private static final String DVR_PLAYBACK_CONFIG_API_I_SESSION = "session";
	private static final String DVR_PLAYBACK_CONFIG_API_I_TIME = "EVENT";
	
	// Playback flow control
	private static final String DVR_PLAYBACK_CONFIG_API_STATUS = "SetPlayCmd.cgi";
	private static final String DVR_PLAYBACK_CONFIG_API_PLAY_STATE = "PLAYSTATE";
	private static final String DVR_PLAYBACK_CONFIG_API_PLAY = "PLAYBACK";
	private static final String DVR_PLAYBACK_CONFIG_API_STOP = "STOP";
	private static final String DVR_PLAYBACK_CONFIG_API_PAUSE = "PAUSE";
	
	//api path
	private static final String CAM_INFO_API = "GetCameraType.cgi";
	private String mName;
	private boolean mIpcam;
	private boolean mIsVideoServer; 
	/**
	 * Stored exactly as passed to setOnQ_Device; 0 until then.
	 */
	private Integer mISOnQ_Device = 0;
	/**
	 * Sized from DvrController.MAX_DVR_CHANNEL until setChannelLength replaces it; unset entries
	 * stay null.
	 */
	private String[] mChannelNames = new String[DvrController.MAX_DVR_CHANNEL];
	/**
	 * Video server channel, 1 until setVideoServerCH is called.
	 */
	private Integer mCh = 1;
	private Integer mId;
	private String mIp;
	private String mPassword;
	private String mMac = "";
	private String mAccount;
	private String mPort;
	private String mRtspPath;
	private String mRtspPort;
	/**
	 * Index, 0 or 1, of the stream whose resolution width is larger, as decided by
	 * setStreamHigher; getStream uses it to pick a stream for a quality.
	 */
	private int mStreamHigher = 0;
	private boolean mHighQuality;
	private String mResolution;
	private enum PushState { PUSH, NO_PUSH, NOT_SET }
	/**
	 * Holds the last string produced by getPushState.
	 */
	private String mPushState;
	/**
	 * Null when the no-argument constructor is used; canPush checks for null, and getPushState
	 * calls name() on it, so that method needs it set.
	 */
	private PushState mPush;
	private IPCamApplication mApplication;
	private DvrController mDvr;
	/**
	 * Leaves every field at its default: strings null, mPush null and mHighQuality false.
	 */
	public NodeSite() {
	}
	/**
	 * @param name
	 *            node name
	 * @param ip
	 *            ip address
	 * @param port
	 *            web port
	 * @param account
	 *            account
	 * @param password
	 *            password
	 */
	public NodeSite(String name, String ip, String port, String account,
			String password) {
		// The name is kept as given; only the address and credential fields below have spaces
		// stripped. Any null argument among ip, port, account and password throws
		// NullPointerException from replace.
		mName = name;
		mIp = ip.replace(" ", "");
		mPort = port.replace(" ", "");
		mAccount = account.replace(" ", "");
		mPassword = password.replace(" ", "");
		// No push preference is known yet, so canPush returns false until setPush or the other
		// constructor supplies one.
		mPush = PushState.NOT_SET;
		mHighQuality = true;
	}

	/**
	 * @param name
	 *            node name
	 * @param ip
	 *            ip address
	 * @param port
	 *            web port
	 * @param account
	 *            account
	 * @param password
	 *            password
	 * @param push
	 *            push enabled (true) or disabled (false)
	 * @param highQuality
	 *            high/low quality
	 */
	public NodeSite(String name, String ip, String port, String account,
			String password, boolean push, boolean highQuality) {
		mName = name;
		mIp = ip.replace(" ", "");
		mPort = port.replace(" ", "");
		mAccount = account.replace(" ", "");
		mPassword = password.replace(" ", "");
		// A boolean can only give PUSH or NO_PUSH, so nodes built here always report canPush as
		// true.
		mPush = push ? PushState.PUSH : PushState.NO_PUSH;
		mHighQuality = highQuality;
	}

	/**
	 * @return database ID
	 */
	public Integer getId() {
		return mId;
	}

	/**
	 * @param id
	 *            database ID
	 */
	public void setId(Integer id) {
		mId = id;
	}

	/**
	 * @return node name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param name
	 *            node name
	 */
	public void setName(String name) {
		mName = name;
	}
	
	//SET Video Server Channel
	public void setVideoServerCH(int ch) {
		mCh = ch;
	}
	
	public int getVideoServerCH() {
		return mCh;
	}

	
	
	public String getIp() {
		return mIp;
	}

	/**
	 * @param ip
	 *            ip address
	 */
	public void setIp(String ip) {
		// Unlike the constructors, the setters store their value without stripping spaces.
		mIp = ip;
	}

	/**
	 * @return web port
	 */
	public String getPort() {
		return mPort;
	}

	/**
	 * @param port
	 *            web port
	 */
	public void setPort(String port) {
		mPort = port;
	}

	/**
	 * @return account (nullable)
	 */
	public String getAccount() {
		return mAccount;
	}

	/**
	 * @param account
	 *            account (nullable)
	 */
	public void setAccount(String account) {
		mAccount = account;
	}

	/**
	 * @return password (nullable)
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * @param password
	 *            password (nullable)
	 */
	public void setPassword(String password) {
		mPassword = password;
	}

	public void setIpcam(int ipcam) {
		// Any nonzero value counts as an IP camera.
		if (ipcam==0) mIpcam=false;
		else mIpcam=true;
	}

	public boolean isIpcam() {
		return mIpcam;
	}
	
	//Video Server
	public void setVideoServer(int videoServer) {
		// Any nonzero value marks a video server.
		if (videoServer==0) mIsVideoServer=false;
		else mIsVideoServer=true;
	}
	
	public boolean isVideoServer() {
		return mIsVideoServer;
	}
	
	//Check OnQ_Device Bit
	public void setOnQ_Device(int isOnQDevice) {
		mISOnQ_Device = isOnQDevice;
	}
	
	public int getOnQ_Device() {
			return mISOnQ_Device;
	}

	//Empty names fall back to the channel number
	public void setChannelName(int channel,String name) {
		// A null name throws NullPointerException here; an empty one becomes the channel number as
		// text, so channel 3 gets the name "3".
		if (name.equals("")) {
			String noName = String.valueOf(channel);
			Log.d(TAG,"noName = "+noName);
			name = noName;
		}
		// channel must be within the current array length, which setChannelLength may have
		// changed.
		mChannelNames[channel] = name;
	}
	//Resets the channel name array to the given length
	public void setChannelLength(int length) {
		// Replaces the array, so every name set earlier is lost and each new entry is null.
		mChannelNames = new String[length];
	}
	public String getChannelName(int channel) {
		return mChannelNames[channel];
	}
	
	public String[] getChannelArray() {
		 // Returns the internal array itself, so changes made by the caller show up in this node.
		 return mChannelNames;
	}
	public String[] getChannelArray(int videoNum) {
	  	 // Copies the first videoNum names into a new array; a videoNum larger than the stored
	  	 // array throws ArrayIndexOutOfBoundsException.
	  	 String[] newChannel = new String[videoNum];
	     
		  for(int i = 0; i < videoNum; i++) {
			  newChannel[i] = mChannelNames[i];
		  }
		  return newChannel;
    }
	
	/**
	 * Builds labels from position only, ignoring stored names: videoNum 3 gives {"CH 1", "CH 2",
	 * "CH 3"}.
	 */
	public String[] getVideoServerChannelArray(int videoNum) {
	  	 String[] newChannel = new String[videoNum];
	  	 String[] mServerChannelNames = new String[videoNum];
	     for (int i = 0; i < mServerChannelNames.length; i++) { 
	    	  int Num = i + 1;
	    	  String VideoServerName = "CH " + Num;    	  
	    	  mServerChannelNames[i] = VideoServerName;
	    	}

		  for(int i = 0; i < videoNum; i++) {
			  newChannel[i] = mServerChannelNames[i];
		  }
		  return newChannel;
    }

	public void setHighQuality(boolean highQuality) {
		mHighQuality = highQuality;
	}

	public boolean getHighQuality() {
		return mHighQuality;
	}
	public void setResolution(Hashtable<String, String> setting) {
		// Null when the table has no "Resolution" key; getSnapshotFunctionApi then appends the
		// text "null".
		String r = setting.get(SETTING_RESOLUTION);
		mResolution = r;
	}	
	public String getResolution() {
		return mResolution;

	}
	/**
	 * Compares the widths of the two streams' resolutions. For example "vga" becomes "640x480" and
	 * then 640, while "352x288" gives 352; since 640 > 352, stream 0 is the higher one. Equal
	 * widths choose stream 1. A missing key throws NullPointerException in resolutionCorrect, and
	 * a value without "x" makes substring throw because indexOf returns -1.
	 */
	public void setStreamHigher(
			Hashtable<String, String> setting0,
			Hashtable<String, String> setting1
			) {
		String chResolution0 = setting0.get(SETTING_RESOLUTION);
		String chResolution1 = setting1.get(SETTING_RESOLUTION);
		chResolution0 = resolutionCorrect(chResolution0);
		chResolution1 = resolutionCorrect(chResolution1);
		// Keeps only the text before the first "x", which is the width.
		chResolution0 = chResolution0.substring(0, chResolution0.indexOf("x"));
		chResolution1 = chResolution1.substring(0, chResolution1.indexOf("x"));
		LogUtil.d("Channel Resolution0" + chResolution0);
		LogUtil.d("Channel Resolution1" + chResolution1);
		int res0 = Integer.valueOf(chResolution0);
		int res1 = Integer.valueOf(chResolution1);
		if( res0 > res1) mStreamHigher = 0;
		else mStreamHigher = 1;
	}
	
	public int getStream(boolean highQuality) {
		// With mStreamHigher = 1, high quality returns 1 and low quality returns 1 - 1 = 0.
		return highQuality ? mStreamHigher : 1 - mStreamHigher;
	}
	
	/**
	 * Maps the named sizes to WIDTHxHEIGHT; any other text, such as "1280x720", is returned
	 * unchanged, and null throws NullPointerException on equals.
	 */
	private String resolutionCorrect(String res) {
		if( res.equals("vga")) {
			res = "640x480";
		}
		else if( res.equals("qvga")) {
			res = "320x240";
		}
		else if( res.equals("cif")) {
			res = "352x288";
		}
		else if( res.equals("qcif")) {
			res = "176x144";
		}
		else if( res.equals(VIDEO_STREAM_API_SIZE_D1)) {
			res = "704x480";
		}
		return res;
	}
	private String getHttpPath() {
		String httpPath = null;

		// Null and empty count the same, so an empty account gives a URL with no user info at all.
		boolean accountAvailable = mAccount != null && mAccount.length() > 0;
		boolean passwordAvailable = mPassword != null
				&& mPassword.length() > 0;

		// Account and password are percent-encoded, so "@", ":" or "/" in them stay in the user
		// info; the connections decode them again.
		if (accountAvailable) {// account exists
			if (passwordAvailable) // password exists
				httpPath = HTTP_PROTOCOL + Uri.encode(mAccount) + ":" + Uri.encode(mPassword) + "@"
						+ mIp + ":" + mPort;
			else
				// ignore password
				httpPath = HTTP_PROTOCOL + Uri.encode(mAccount) + "@" + mIp + ":" + mPort;
		} else {// without account information
			httpPath = HTTP_PROTOCOL + mIp + ":" + mPort;
		}
		return httpPath;
	}
	
	/**
	 * Builds the base URL from the given address alone, with no credentials, so it can be used
	 * without a NodeSite instance.
	 */
	private static String getHttpPath(String ip, String port) {
		return HTTP_PROTOCOL + ip + ":" + port;
	}
	/**
	 * @return API of getting camera type.
	 */
	public String getNodeInfoApi() {
		return getHttpPath() + "/" + CAM_INFO_API;
	}
	
	public static String getNodeInfoApi(String ip, String port) {
		return getHttpPath(ip, port) + "/" + CAM_INFO_API;
	}
	
	public String getOn_Q_InfoApi() {
		// Produces base/goform/systeminfo?cmd=get.
		return getHttpPath() + "/" + GET_ON_Q_INFO_API + "/"
				+ GET_ON_Q_CAMERATYPE_STRING + "?" + GET_ON_Q_CMD_API + "="
				+ GET_ON_Q_CMD_GET;
	}
	/**
	 * @return Network API
	 */
	public String getNetworkApi() {
		return getHttpPath() + "/" + CAM_NETWORK_API;
	}
	/**
	 * @return API of getting camera mode.
	 */
	
	public static String getCameraModeApi(String ip, String port) {
		return getHttpPath(ip, port) + "/" + CAM_MODE_API;
	}
	/**
	 * @return API of taking snapshot.
	 */
	public String getSnapshotApi() {
		// Always asks for the default cif size, whatever resolution setResolution stored.
		return getHttpPath() + "/" + SNAPSHOT_API +
				"?" + VIDEO_STREAM_API_SIZE + "=" + DEFAULT_IMAGE_SIZE;
	}
	
	/**
	 * Uses the size from the last setResolution call.
	 */
	public String getSnapshotFunctionApi() {
		return getHttpPath() + "/" + SNAPSHOT_API +
				"?" + VIDEO_STREAM_API_SIZE + "=" + mResolution;
	}
	
	public String getLiveSnapshotApi() {
		// Always asks for the vga size.
		return getHttpPath() + "/" + SNAPSHOT_API +
				"?" + VIDEO_STREAM_API_SIZE + "=" + VIDEO_STREAM_API_SIZE_VGA;
	}
	
	/**
	 * @return API of taking snapshot of a channel.
	 */
	public String getSnapshotApi(int channel) {
		// Appends CH with the channel exactly as passed, with no + 1, unlike
		// getMotionJpegApi(String, int) and getDvrSnapshotApi.
		return getSnapshotApi()
				+ "&"
				+ SNAPSHOT_API_CHANNEL
				+ "="
				+ (Integer.toString(channel));
	}
	
	//ON_Q SnapShot
	public String getOnQ_Snapshot() {
		// Produces base/snapshot/view0.jpg, with no query.
		return getHttpPath() + "/" + Get_On_Q_SnapShot + "/" + GET_ON_Q_SNAPSHOT_VIEW;
	}
	/**
	 * @return PTZ API of IPCam.
	 */
	public String getPtzApi() {
		return getHttpPath() + "/" + GET_PTZ_API;
	}
	/**
	 * @return IPCam - Audio2way
	 */
	public String get2wayAudioApi() {
		return getHttpPath() + "/" + GET_AUDIO_API_IPCAM;
	}
	/**
	 * @return DVR - Audio2way
	 */
	public String get2wayAudioApi(int channel) {
		// Produces base/GetIPCamSupport.cgi?CH=channel.
		return getHttpPath()
				+ "/"
				+ GET_AUDIO_API
				+ "?"
				+ GET_AUDIO_API_CHANNEL
				+ "="
				+ (Integer.toString(channel));
	}
	//Video Server
	public String getVideoServerPtzApi(int channel) {
		return getHttpPath() + "/" + GET_PTZ_API
				+ "?" + GET_PTZ_API_CHANNEL + "=" + channel;
	}
	/**
	 * @return PTZ API of DVR camera.
	 */
	public String getPtzApi(int channel) {
		return getHttpPath()
				+ "/"
				+ GET_PTZ_API
				+ "?"
				+ GET_PTZ_API_CHANNEL
				+ "="
				+ (Integer.toString(channel));
	}
	/**
	 * @return API to get H.264 stream of video 0; the arguments are not used.
	 */
	public String getH264Api(int channelNum, int videoNum) {
		// The Video parameter is fixed at 0.
		String h264API = getHttpPath()
				+ "/"
				+ STREAM_API
				+ "?"
				+ STREAM_API_I_VIDEO
				+ "="
				+ 0;
		
		// substring drops the scheme, credentials, host and port, so only the path and query go to
		// the log.
		LogUtil.e("H264 API "+ h264API.substring(getHttpPath().length()));
		return h264API;
	}
	
	public String getH264Api(int mChannel) {
		// Unlike the two-argument form, the channel is passed through as Video and the fixed flag
		// list follows it.
		return getHttpPath()
				+ "/"
				+ STREAM_API
				+ "?"
				+ STREAM_API_I_VIDEO
				+ "="
				+ mChannel
				+ "&"
				+ STREAM_API_I_VIDEO_APPENDIX;
	}
	
	/**
	 * @return API to get motion jpeg stream in the default size.
	 */
	public String getMotionJpegApi() {
		return getMotionJpegApi(DEFAULT_IMAGE_SIZE);
	}

	/**
	 * @param size
	 *            image size (qcif / cif / vga)
	 * @return API to get motion jpeg stream. (for IPCam)
	 */
	public String getMotionJpegApi(String size) {
		return getHttpPath() + "/" + MOTION_JPEG_API + "?"
				+ VIDEO_STREAM_API_CODEC + "=" + VIDEO_STREAM_API_CODEC_MOTION_JPEG
				+ "&" + VIDEO_STREAM_API_SIZE + "=" + size;
	}
	
	/**
	 * @param channel
	 *            DVR camera channel (0 - ?) for API
	 * @return API to get motion jpeg stream. (for DVR)
	 */
	public String getMotionJpegApi(int channel) {
		return getMotionJpegApi(DEFAULT_IMAGE_SIZE, channel);
	}
	
	public String getOn_Q_VideoApi() {
		// The channel parameter is fixed at 4.
		return getHttpPath() + "/" + GET_ON_Q_INFO_API + "/"
				+ GET_ON_Q_VIDEO_API + "?" + GET_ON_Q_CMD_API + "="
				+ GET_ON_Q_CMD_GET + "&" + GET_ON_Q_VIDEO_CHANNEL_API + "=4";
	}

	/**
	 * @param size
	 *            image size (qcif / cif / vga)
	 * @param channel
	 *            DVR camera channel (0 - ?) for API
	 * @return API to get motion jpeg stream. (for DVR)
	 */
	public String getMotionJpegApi(String size, int channel) {
		// Adds 1 to the channel, so channel 0 is requested as CH=1.
		return getMotionJpegApi(size) + "&"
				+ VIDEO_STREAM_API_CHANNEL + "=" + (Integer.toString(channel + 1));
	}


	/**
	 * @return API to get audio stream.
	 */
	public String getAudioApi() {
		String streamAPI = getHttpPath() + "/" + STREAM_API + "?"
				+ STREAM_API_I_AUDIO + "=0";					
		return streamAPI;
	}

	/**
	 * @return API to get rtsp stream path.
	 */
	public String getRtspApi() {
		// Carries no credentials, and until setRtspPath has stored a port and path, the text
		// "null" appears in their place.
		return RTSP_PROTOCOL + mIp + ":" + mRtspPort + "/"
				+ mRtspPath;
	}
	
	/**
	 * @return PTZ command API
	 */
	public String getPtzCommandApi(int code) {
		// code must be one of the PTZ_COMMAND_*_CODE values; for example 4 gives Dir=ZoomIn.
		return getHttpPath() + "/" + SET_PTZ_API + "?"
				+ SET_PTZ_API_COMMAND + "=" + PTZ_COMMAND_ARRAY[code];
	}
	
	public String getPtzPointApi(int point) {
		// Always targets CH=0; point 2 gives Dir=Point2.
		return getHttpPath() + "/" + SET_PTZ_API + "?"
				+ GET_PTZ_API_CHANNEL + "=" + "0" +
				"&" + SET_PTZ_API_COMMAND + "=" + "Point" + point;
	}
	
	public String setPtzPointApi(int point) {
		// Stores a preset; point 2 gives PointName=2:Point_2&Dir=Preset2.
		return getHttpPath() + "/" + SET_PTZ_API + "?"
				+ "PointName="+point+":Point_"+point
				+ "&" + SET_PTZ_API_COMMAND + "=" + "Preset" + point;
	}
	

	/**
	 * @param channel
	 *            stream index selecting the rtsp path key
	 * @param setting
	 *            settings holding rtsp port and paths
	 */
	public void setRtspPath(int channel, Hashtable<String, String> setting) {
		String port = setting.get(SETTING_RTSP_PORT);
		// Only keys present in the table overwrite the fields, so a table without a port keeps the
		// port from an earlier call.
		if (port != null) {
			mRtspPort = port;
		}
		// channel selects the path key through SETTING_RTSP_PATH, so only 0 and 1 are valid.
		String path = setting.get(SETTING_RTSP_PATH[channel]);
		if (path != null) {
			mRtspPath = path;
		}
	}
	/**
	 * @return playback API for the available dates, or for the given date
	 */
	public String getPlayBackApi(String targetDate) {
		String playBackApi = null;
		// A null date asks for the list of dates with recordings (Show=Date); any other value is
		// sent verbatim as Time to ask for that date's events.
		if (targetDate == null) {
			// get available date api
			playBackApi = getHttpPath() + "/" + GET_PLAY_BACK_API + "?"
					+ GET_PLAY_BACK_API_QUERY;
		} else {
			// get event list api
			playBackApi = getHttpPath() + "/" + GET_PLAY_BACK_API + "?"
					+ GET_PLAY_BACK_API_DATE + "=" + targetDate;
		}

		return playBackApi;
	}

	public String getPlayBackImageApi(String name) {
		// The name is appended as is, so it must be a path relative to the device root without a
		// leading slash.
		return getHttpPath() + "/" + name;
	}
	public String getPlayBackMotionImageApi(String targetDate, String name) {
		// Joins the date and name with an underscore into the List value.
		return getHttpPath() + "/" + GET_PLAY_BACK_API + "?"
		 + GET_PLAY_BACK_API_MOTION_QUERY + "=" + targetDate + "_" + name;
	}
	
	
	
	public String getDvrSnapshotApi(int channel) {
		// Adds 1 to the channel, so channel 0 is requested as CH=1.
		return getHttpPath() + "/" + DVR_SNAPSHOT_API + "?"
		+ SNAPSHOT_API_CHANNEL + "="
		+ (Integer.toString(channel + 1));
	}
	
	public String getVideoServerSnapshotApi(int channel) {
		// Sends the channel unchanged as CH.
		return getHttpPath() + "/" + SNAPSHOT_API + "?"
		+ VIDEO_STREAM_API_CHANNEL + "="
		+ (Integer.toString(channel));
	}
	
	public String getRecordTimeApi() {
		return getHttpPath() + "/" + GET_RECORD_TIME_API;
	}
	
	public String getEventApi(Integer channel, Integer diskNo) {
		
		// The query always carries limit=0.
		return getHttpPath() + "/" + GET_EVENT_API + "?"
				+ GET_EVENT_API_LIMIT + "=" 
				+ (Integer.toString(0));
	}
	
	public String getEventApi_N1(Integer channel, Integer diskNo) {
		
		return getHttpPath() + "/" + GET_EVENT_API_N1 + "?"
				+ GET_EVENT_API_LIMIT + "=" 
				+ (Integer.toString(0));
	}
	
	public String getPlayBackApi(Integer channel,Integer mPlaybackTime) {
		
	    // One bit per channel: channel 3 gives 1 << 3 = 8. Java uses only the low five bits of the
	    // shift count, so channel 32 gives 1 again, and a null channel throws NullPointerException
	    // on unboxing.
	    Integer channelCode = 1<<channel;
	    Log.e(TAG,channel.toString()+" "+channelCode.toString());
		
		
		return getHttpPath()
				+ "/"
				+ GET_PLAY_BACK_API
				+ "?"
				
				+ GET_PLAY_BACK_API_CHANNEL
				+ "="
				+ channelCode.toString()
				+ "&"
				+ GET_PLAY_BACK_API_TIME
				+ "="
				+ mPlaybackTime.toString()
				;
	}
	
	//Video Server PTZ
	public String getVideoServerPtzCommandApi(int code,int channel) {
		// Produces Dir=<command>&CH=channel; code must be 0 to 6.
		return getHttpPath() + "/" + SET_PTZ_API + "?"
				+ SET_PTZ_API_COMMAND + "=" + PTZ_COMMAND_ARRAY[code] + "&CH=" + channel;
	}
	/**
	 * @return PTZ command API
	 */
	public String getPtzCommandApi(int code,int channel) {
		String ptzAPI = getHttpPath() + "/" + SET_PTZ_API + "?"
				+ GET_PTZ_API_CHANNEL + "="+(Integer.toString(channel)) ;

		// Every command except Home carries a fixed speed of 3.
		if(code != PTZ_COMMAND_HOME_CODE)
		{
		 ptzAPI += "&SPEED=3";
		}
		// Uses the upper-case command name: code 0 gives CMD=UP, and code 6 gives
		// CH=channel&CMD=HOME with no SPEED.
		ptzAPI += "&CMD=" + PTZ_COMMAND_ARRAY[code].toUpperCase();
		return ptzAPI;
	}
	
	public String getPtzPointApi(int point,int channel) {
		// Recalls a preset: point 2 on channel 1 gives CH=1&CMD=GOPRESET&POINTER=2.
		return getHttpPath() + "/" + SET_PTZ_API + "?"
				+ GET_PTZ_API_CHANNEL + "=" + channel +
				"&CMD=GOPRESET" + "&POINTER=" + point;
	}
	
	public String setPtzPointApi(int point, int channel) {
		// Stores a preset with the same query shape as getPtzPointApi(int, int), but with
		// CMD=SETPRESET.
		return getHttpPath() + "/" + SET_PTZ_API + "?"
				+ GET_PTZ_API_CHANNEL + "="+ channel+		
				"&CMD=SETPRESET" + "&POINTER=" + point;
	}
	//logic for getting AVI from camera
	public String getAvi(String mEnPlaybackImageApi) {		
		// Delegates to getPlayBackImageApi, so the argument must be a root-relative path.
		return getPlayBackImageApi(mEnPlaybackImageApi);
	}
	
	//Multimedia API
	public String getMultimediaApi() {
		return getHttpPath()
				+ "/" + CAM_MULTIMEDIA_API;
	}
	
	//Get Channel Multimedia API
	public String getChannelMultimediaApi(int ch) {
		// Sends ch unchanged as CH.
		return getHttpPath()
				+ "/" + CAM_MULTIMEDIA_API
				+ "?" + VIDEO_STREAM_API_CHANNEL +"=" + ch;
	}
		
	
	//Push path API
	public String getPushPathApi(String ENPushAPI) {
		// The argument is appended raw right after push=, so it must already be encoded for a
		// query.
		return getHttpPath() + "/" + CAM_PUSH_API + ENPushAPI;
	}
	
	public String getPushPathApi(String ENPushAPI,int videoCh) 
 	{
 		// Adds the video channel as ch after the push value.
 		return getHttpPath() + "/" + CAM_PUSH_API + ENPushAPI + "&ch=" 
 				+ videoCh;
 	}
	
	public String getPushVideoApi(String ENPVApi){
		// Adds a leading slash when missing, so "clip.avi" becomes "/clip.avi" and "/clip.avi"
		// stays the same.
		if (!ENPVApi.startsWith("/"))
			ENPVApi = "/" + ENPVApi;
		return getHttpPath() + ENPVApi;
	}
		
	public boolean canPush() {
		// True for PUSH and NO_PUSH; false when the state is null or NOT_SET.
		return mPush != null && mPush != PushState.NOT_SET;
	}
	
	public boolean isPushEnabled() {
		return mPush == PushState.PUSH;
	}
	
	public String getPushState() {
		// Returns the enum constant's name, such as "NOT_SET", and keeps a copy in mPushState.
		mPushState = mPush.name();
		return mPushState;
	}
	
	public String getPushSetApi(boolean pushState){
		// The device UUID with its hyphens removed is the device value, for both registering and
		// deregistering.
		String uuid = UidUtil.getDeviceUuid().toString().replace("-", "");
		return
			pushState
				?  getHttpPath() + "/" + CAM_PUSH_REGISTER_API + uuid 
				:  getHttpPath() + "/" + CAM_PUSH_DEREGISTER_API + uuid;
	}

	public void setPush(int mPushset){
		LogUtil.e("Set Push: Push Code "+mPushset);
		// 0 maps to NO_PUSH and 1 to PUSH; any other code, such as -1 or 2, maps to NOT_SET.
		if(mPushset==0) {
			mPush = PushState.NO_PUSH;
			LogUtil.e("Set Push: Push State "+mPush);
		}
		else if(mPushset==1) {
			mPush = PushState.PUSH;
			LogUtil.e("Set Push: Push State "+mPush);
		}
		else {
			mPush = PushState.NOT_SET;
			LogUtil.e("Set Push: Push State "+mPush);
		}
	}
	
	public String getChannelSelect(String sessionID, int ch, int videoNum) {
		// Builds a one-hot mask with a '1' at index ch: ch = 2 gives "0010000000000000". For ch
		// from 0 to 15 the mask is 16 characters; for ch of 16 or more the second loop adds
		// nothing, leaving ch + 1 characters.
		String channelTable = "";
		for(int i=0; i<ch; i++)
			channelTable+= "0";
		channelTable+= "1";
		for(int i=ch+1;i<16; i++)
			channelTable+= "0";
		// nDISP and audio are fixed at 0, and nGROUP repeats the channel; the session id is
		// inserted as given.
		String h264API = getHttpPath()
 				+ "/"
 				+ CH_SELECT_API
 				+ "?"
 				+ CH_SELECT_API_I_SESSION
 				+ "="
 				+ sessionID
 				+ "&"
 				+ CH_SELECT_API_I_NDISP
 				+ "=0"
 				+ "&"
 				+ CH_SELECT_API_I_NGROUP
 				+ "="
 				+ ch
 				+ "&"
 				+ CH_SELECT_API_I_CH_ENABLE
 				+ "="
 				+ channelTable
 				+ "&"
 				+ CH_SELECT_API_I_AUDIO
 				+ "=0";
		// Logs only the path and query, without the base URL.
		LogUtil.e("Channel Select API "+ h264API.substring(getHttpPath().length()));
 		return h264API;
	}
	
	public String getMacApi() {
		return getHttpPath() + "/" + GET_MAC_API;
	}
	
	public String getMac() {
		return mMac;
	}

	public void setMac(String mac) {
		mMac = mac;
	}
	
	public String getNameApi() {
		return getHttpPath() + "/" + GET_NAME_API;
	}
	
	public String getLiveRecordApi() {
		return getHttpPath() + "/" + SET_IPCAM_RECORD;
	}
	
	public String getLiveRecordApi(int channel) {
		// The channel follows the ch= already in the endpoint constant.
		return getHttpPath() + "/" + SET_DVR_RECORD + channel;
	}
	
	public String getAlarmApi() {
		return getHttpPath() + "/" + GET_IPCAM_ALARM_API;
	}
	
	public String getAlarmApi(int channel) {
		// The channel follows the ch= already in the endpoint constant.
		return getHttpPath() + "/" + GET_DVR_ALARM_API + channel;
	}
	
	public String setAlarmApi(int num) {
		// Sets output 1 to num through Out1STA=num.
		return getHttpPath() + "/" + SET_IPCAM_ALARM_API
							+ SET_ALARM_API_OUT + "=" + num;
	}
	
	public String setAlarmApi(int channel, int num) {
		// The channel follows the ch= in the endpoint constant, then output 1 is set to num.
		return getHttpPath() + "/" + SET_DVR_ALARM_API
							+ channel
							+ "&" + SET_ALARM_API_OUT + "=" + num;
	}

	public String CheckFW() {
		// The endpoint constant ends in "?" with nothing after it, so the query is empty.
		return getHttpPath() + "/" + CAM_CHECK_FW_API;
	}
	
	public String getStreamApi(int channel) {
		// Video=channel with audio fixed at Audio=0.
		return getHttpPath() + "/" + STREAM_API + "?"
				+ STREAM_API_I_VIDEO + "="+channel+"&"
				+ STREAM_API_I_AUDIO + "=0";
	}
	public String getNVR_AudioStreamApi(int channel){
		// Always GetAudio.cgi with no query, whatever channel is passed.
		return getHttpPath() + "/" + STREAM_AUDIO_API;
	}
	
	public String getCameraVideoStreamApi(int channel){
		return getHttpPath() + "/" + STREAM_API + "?"
				+ STREAM_API_I_VIDEO + "="+channel;
	}
	public String getCameraAudioStreamApi(){
		return getHttpPath() + "/" + STREAM_API + "?"
				
				+ STREAM_API_I_AUDIO + "=0";
	}
	
	public String setNVRaudioFirstAPI(){
		// Always sends AUDIO_FIRST=1.
		return getHttpPath() + "/" + SET_NVR_AUDIO_FIRST_API+"?"+SET_NVR_AUDIO_FIRST_API_VALUES+"=1";
	}
	
	public String getVideoServer_StreamApi(int channel) {
		return getHttpPath() + "/" + STREAM_API + "?"
				+ STREAM_API_I_VIDEO + "="+channel+"&"
				+ STREAM_API_I_AUDIO + "=" + 0;
	}
	
	/**
	 * Uses the same one-hot mask as getChannelSelect. High quality sends nDISP=0 and
	 * nGROUP=channelID; low quality sends nDISP=1 and nGROUP=0. For example channelID 1, low
	 * quality, with audio gives nDISP=1&nGROUP=0&CH_ENABLE=0100000000000000&AUDIO_ENABLE=1.
	 */
	public String getStreamConfigApi(String sessionID, int channelID, boolean enableAudio, boolean highQuality){
		String channelTable = "";
		for(int i=0; i<channelID; i++)
			channelTable+= "0";
		channelTable+= "1";
		for(int i=channelID+1;i<16; i++)
			channelTable+= "0";
		
		String streamConfigApi = getHttpPath()
 				+ "/"
 				+ CH_SELECT_API
 				+ "?"
 				+ CH_SELECT_API_I_SESSION
 				+ "="
 				+ sessionID
 				+ "&"
 				// 0 main / 1 sub stream
 				+ CH_SELECT_API_I_NDISP
 				+ "=" 
 				+ (highQuality? 0 : 1)
 				+ "&"
 				+ CH_SELECT_API_I_NGROUP
 				+ "=" 
 				+ (highQuality? channelID : 0)
 				+ "&"
 				+ CH_SELECT_API_I_CH_ENABLE
 				+ "=" 
 				+ channelTable
 				+ "&"
 				+ CH_SELECT_API_I_AUDIO
 				+ "="
 				+ (enableAudio? 1 : 0);
		LogUtil.e("Stream Config API "+ streamConfigApi.substring(getHttpPath().length()));
 		return streamConfigApi;

	}
	
	/**
	 * Starts playback at timeToPlayback, which is sent verbatim as EVENT together with the one-hot
	 * channel mask and the audio flag.
	 */
	public String getPlaybackConfigApi(String sessionID, int channelID, boolean enableAudio, String timeToPlayback){
		String channelTable = "";
		for(int i=0; i<channelID; i++)
			channelTable+= "0";
		channelTable+= "1";
		for(int i=channelID+1;i<16; i++)
			channelTable+= "0";
		String Playback_play_ConfigApi = getHttpPath()
 				+ "/"
 				+ DVR_PLAYBACK_CONFIG_API
 				+ "?"
 				+ CH_SELECT_API_I_SESSION
 				+ "="
 				+ sessionID
 				+ "&"

 				+ DVR_PLAYBACK_CONFIG_API_I_TIME
 				+ "=" 
 				+ timeToPlayback
 				+ "&"
 				+ CH_SELECT_API_I_CH_ENABLE
 				+ "=" 
 				+ channelTable
 				+ "&"
 				+ CH_SELECT_API_I_AUDIO
 				+ "=" 
 				+ (enableAudio? 1 : 0);
		LogUtil.e("Playback Config API "+ Playback_play_ConfigApi.substring(getHttpPath().length()));
 		return Playback_play_ConfigApi;

	}
	
	/**
	 * Sends PLAYSTATE=PAUSE to SetPlayCmd.cgi; the play and stop builders below build the same
	 * mask and query and differ only in this value.
	 */
	public String getPlayback_pause_ConfigApi(String sessionID, int channelID, boolean enableAudio){
		String channelTable = "";
		for(int i=0; i<channelID; i++)
			channelTable+= "0";
		channelTable+= "1";
		for(int i=channelID+1;i<16; i++)
			channelTable+= "0";
		return getHttpPath()
 				+ "/"
 				+ DVR_PLAYBACK_CONFIG_API_STATUS
 				+ "?"
 				+ CH_SELECT_API_I_SESSION
 				+ "="
 				+ sessionID
 				+ "&"
 				
 				+ DVR_PLAYBACK_CONFIG_API_PLAY_STATE
 				+ "=" 
 				+ DVR_PLAYBACK_CONFIG_API_PAUSE
 				+ "&"
 				+ CH_SELECT_API_I_CH_ENABLE
 				+ "=" 
 				+ channelTable
 				+ "&"
 				+ CH_SELECT_API_I_AUDIO
 				+ "=" 
 				+ (enableAudio? 1 : 0);

	}
	/**
	 * Same query as the pause builder, with PLAYSTATE=PLAYBACK.
	 */
	public String getPlayback_play_ConfigApi(String sessionID, int channelID, boolean enableAudio){
		String channelTable = "";
		for(int i=0; i<channelID; i++)
			channelTable+= "0";
		channelTable+= "1";
		for(int i=channelID+1;i<16; i++)
			channelTable+= "0";
		return getHttpPath()
 				+ "/"
 				+ DVR_PLAYBACK_CONFIG_API_STATUS
 				+ "?"
 				+ CH_SELECT_API_I_SESSION
 				+ "="
 				+ sessionID
 				+ "&"
 				
 				+ DVR_PLAYBACK_CONFIG_API_PLAY_STATE
 				+ "=" 
 				+ DVR_PLAYBACK_CONFIG_API_PLAY
 				+ "&"
 				+ CH_SELECT_API_I_CH_ENABLE
 				+ "=" 
 				+ channelTable
 				+ "&"
 				+ CH_SELECT_API_I_AUDIO
 				+ "=" 
 				+ (enableAudio? 1 : 0);

	}
	/**
	 * Same query as the pause builder, with PLAYSTATE=STOP.
	 */
	public String getPlayback_Stop_ConfigApi(String sessionID, int channelID, boolean enableAudio){
		String channelTable = "";
		for(int i=0; i<channelID; i++)
			channelTable+= "0";
		channelTable+= "1";
		for(int i=channelID+1;i<16; i++)
			channelTable+= "0";
		return getHttpPath()
 				+ "/"
 				+ DVR_PLAYBACK_CONFIG_API_STATUS
 				+ "?"
 				+ CH_SELECT_API_I_SESSION
 				+ "="
 				+ sessionID
 				+ "&"
 				
 				+ DVR_PLAYBACK_CONFIG_API_PLAY_STATE
 				+ "=" 
 				+ DVR_PLAYBACK_CONFIG_API_STOP
 				+ "&"
 				+ CH_SELECT_API_I_CH_ENABLE
 				+ "=" 
 				+ channelTable
 				+ "&"
 				+ CH_SELECT_API_I_AUDIO
 				+ "=" 
 				+ (enableAudio? 1 : 0);

	}
}
