/*
 * Talks to a DVR or video server over HTTP, using URLs built by mSite and fetched through
 * mConnection. After the base connect(), an online device that is not an IP camera is queried for
 * its MAC (JSON), site and channel names (text split on "<br>"), per-channel PTZ and two-way audio
 * settings (XML) and record time. Live view holds one MJStreamController per channel: playMJ opens
 * it, each updateMJ decodes the next frame into mSnapshot, and stopMJ closes it, so a channel must
 * be opened before it is read or closed. Playback follows the same order with a single controller.
 * Live record and alarm requests run on new threads and report a string resource id to a
 * HuntNetworkCallback.
 */
package com.bridanix.Bridanix_Camera_Viewer.NodeManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.DvrEventLog;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.DvrRecordTime;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DvrController extends NodeController {
	private static final String TAG = "DvrCamController";
	/**
	 * Size of the per-channel arrays, so valid channel indexes are 0 to 24; a larger index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int MAX_DVR_CHANNEL = 25;
	private MJStreamController[] mController;
	private MJStreamController mPlayBackController;
	/**
	 * Constraint passed to openImageUrlWithConstraint for snapshots and playback images.
	 */
	private static final int IMAGE_CONSTRAINT_LOG = 200;
	/**
	 * Latest frame per channel, written by updateSnapshot and updateMJ; null until a channel has
	 * one.
	 */
	private Bitmap[] mSnapshot;
	private DvrRecordTime mRecord;
	/**
	 * Stored and returned only; starts at 4.
	 */
	private int mDvrSplitMode = 4;
	/**
	 * Static, so shared by all instances: true when the last event query went through the _N1 API,
	 * false for the other; starts true.
	 */
	public static Boolean Event_N1_CGI = true;

	public DvrController(NodeSite node) {
		super(node);
		mController = new MJStreamController[MAX_DVR_CHANNEL];
		mSnapshot = new Bitmap[MAX_DVR_CHANNEL];
	}

	public String connect() {
		// Kept from the base class unless the MAC request fails with the bad-auth message; other
		// failures leave it unchanged with macString null.
		String errorCode = super.connect();
		if (mState.isOnline()) {
			if (!mState.isIPCam) {
				/* get mac */
				Hashtable<String, String> setting = new Hashtable<String, String>();
				String url = mSite.getMacApi();
				String macString = null;

				try {
					macString = mConnection.getTextFromURL(url);
					Log.d(TAG, "macString = " + macString);
				} catch (Exception e) {
					if ("ExceptionConnectionBadAuth".equals(e.getMessage())) {
						Log.d(TAG, "ConnectStatus = " + e);
						errorCode = "MacAuthBad";
					}
				}
				if (macString != null) {
					try {
						JSONObject jsonObject = new JSONObject(macString);
						// A missing "mac" key throws JSONException, caught below, so the stored
						// MAC stays as it was.
						String mac = jsonObject.getString("mac");

						if (mac != null) {
							Log.d(TAG, "Dvr-Mac = " + mac);
							mSite.setMac(mac);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				/* get channel name */
				url = mSite.getNameApi();
				String nameString = null;
				try {
					nameString = mConnection.getTextFromURL(url);
				} catch (Exception e) {
				}
				if (nameString != null) {
					// Example: "name=Site<br>ch1=Front<br>ch2=Back" gives three entries; "Site" is
					// used only if the site has no name yet, the channel length becomes 2, and the
					// channels become "Front" and "Back". An entry without "=" is kept whole,
					// since indexOf returns -1 and the substring starts at 0.
					String[] nameStrings = nameString.split("<br>");
					if (mSite.getName().equals("")) {
						nameStrings[0] = nameStrings[0].substring(nameStrings[0].indexOf("=") + 1);
						mSite.setName(nameStrings[0]);
						// Writes the new name back into the application-wide pool entry for this
						// DVR.
						int dvrSN = IPCamApplication.getInstance().getIPCamPool().getDvrSnById(mSite.getId());
						IPCamApplication.getInstance().getIPCamPool().updateDvr(dvrSN, mSite);
					}
					mSite.setChannelLength(nameStrings.length - 1);
					/* first entry is the site name, the rest are channel names */
					for (int i = 1; i < nameStrings.length; ++i) {
						nameStrings[i] = nameStrings[i].substring(nameStrings[i].indexOf("=") + 1);
						mSite.setChannelName(i - 1, nameStrings[i]);
					}
				}

				// Both requests share one try, so a PTZ failure skips that channel's two-way audio
				// read, and the loop goes on with the next channel.
				for (int i = 0; i < mState.getVideoNumber(); ++i) {
					try {
						setting = mConnection.openXmlUrl(mSite.getPtzApi(i));
						mState.setNotPtz(setting, i);
						setting = mConnection.openXmlUrl(mSite.get2wayAudioApi(i));
						mState.set2wayAudio(setting, i);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				/* update recode time & harddisk count */
				DvrRecordTime record = getRecordTime();
				// A failed read returns null and keeps the previous record.
				if (record != null) {
					mRecord = record;
				}
			} else {
				mState.setBadPosition();
			}

		}
		return errorCode;
	}

	public Bitmap getSnapshot(int channel) {
		return mSnapshot[channel];
	}

	/**
	 * Returns false on any exception and leaves the previous snapshot in place.
	 */
	public boolean updateSnapshot(int channel) {
		try {
			String url;
			if (mState.isVideoServer) {
				// video server skip ch1
				if (mState.getVideoNumber() == 1 || mState.getVideoNumber() == 2) {
					url = mSite.getVideoServerSnapshotApi(channel);
				} else {
					// With three or more videos the index is shifted by one, e.g. channel 0
					// requests server channel 1.
					url = mSite.getVideoServerSnapshotApi(channel + 1);
				}
			} else {
				url = mSite.getDvrSnapshotApi(channel);
			}
			mSnapshot[channel] = mConnection.openImageUrlWithConstraint(url, IMAGE_CONSTRAINT_LOG);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public Bitmap updateAndGetSnapshot(int channel) {
		if (updateSnapshot(channel)) {
			return mSnapshot[channel];
		} else {
			return null;
		}
	}

	/**
	 * Exceptions from opening the stream reach the caller; a normal return is always true.
	 */
	public boolean playMJ(int channel) throws Exception {
		LogUtil.v("playMJ " + Integer.toString(channel));
		String url = mSite.getMotionJpegApi(getMjSize(), channel);
		mController[channel] = new MJStreamController(mConnection.getInputStreamFromUrl(url), MJ_BOUNDARY_PREFIX);

		LogUtil.v("MJStreamController created " + Integer.toString(channel));
		return true;

	}

	/**
	 * Needs playMJ for the same channel first, or the slot is null. True means bytes arrived; the
	 * stored Bitmap can still be null if they do not decode.
	 */
	public boolean updateMJ(int channel) throws DecoderException {
		boolean right_to_go = false;
		byte[] RawImage = mController[channel].getMJSequence();
		if (RawImage != null) {
			mSnapshot[channel] = BitmapFactory.decodeByteArray(RawImage, 0, RawImage.length);
			right_to_go = true;

			LogUtil.e("RawImage length " + RawImage.length);
			if (mSnapshot[channel] != null)
				LogUtil.e("RawImage " + mSnapshot[channel].getWidth() + " X " + mSnapshot[channel].getHeight());
			LogUtil.e("Have Raw Image " + Integer.toString(channel));
		} else {
			right_to_go = false;
			LogUtil.v("No Raw Image " + Integer.toString(channel));
		}
		return right_to_go;
	}

	/**
	 * Needs an earlier playMJ for the channel, like updateMJ.
	 */
	public void stopMJ(int channel) {
		mController[channel].closeMJStream();
	}

	@Override
	public String getMjSize() {
		// Always "cif", passed to getMotionJpegApi in playMJ.
		return "cif";
	}

	/**
	 * Builds numbered labels, not the names read in connect(): three videos give "Channel 1",
	 * "Channel 2", "Channel 3".
	 */
	public String[] getAllChannelName() {
		String[] mChannelName = new String[mState.getVideoNumber()];
		for (int i = 0; i < mState.getVideoNumber(); ++i) {
			mChannelName[i] = "Channel " + Integer.toString(i + 1);
		}
		return mChannelName;
	}

	/**
	 * Returns null when the request fails or the device answers with its exact format-error text;
	 * otherwise each "<br>"-separated entry, without trailing empty ones.
	 */
	public ArrayList<String> getPlayBack(String date) {
		ArrayList<String> dates = new ArrayList<String>();
		String playBackDate = null;
		try {
			playBackDate = mConnection.getTextFromURL(mSite.getPlayBackApi(date));
			if (!playBackDate.equals("Format Error,Ex:List=20071212_221012m<br>")) {
				String[] temp = playBackDate.split("<br>");
				for (int i = 0; i < temp.length; ++i) {
					dates.add(temp[i]);
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return dates;
	}

	/**
	 * Same shape as getPlayBack, with "no sd card" as the answer that yields null.
	 */
	public ArrayList<String> getPlayBackMotionImage(String date, String channel) {
		ArrayList<String> image = new ArrayList<String>();
		String playBackImage = null;
		try {
			playBackImage = mConnection.getTextFromURL(mSite.getPlayBackMotionImageApi(date, channel));
			if (!playBackImage.equals("no sd card")) {
				String[] temp = playBackImage.split("<br>");
				for (int i = 0; i < temp.length; ++i) {
					image.add(temp[i]);
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return image;
	}

	/**
	 * Null when the request throws.
	 */
	public Bitmap getPlayBackImage(String date) {
		Bitmap image = null;
		try {
			image = mConnection.openImageUrlWithConstraint(mSite.getPlayBackImageApi(date), IMAGE_CONSTRAINT_LOG);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * 0 until connect() has read a record time.
	 */
	public Integer getHardDiskCount() {
		if (mRecord != null) {
			return mRecord.getHardDiskCount();
		}
		return 0;
	}

	/**
	 * Null on failure, so connect() keeps any earlier record.
	 */
	private DvrRecordTime getRecordTime() {
		Hashtable<String, String> setting = new Hashtable<String, String>();
		try {
			setting = mConnection.openXmlUrl(mSite.getRecordTimeApi());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return new DvrRecordTime(setting);
	}

	public ArrayList<DvrEventLog> getEvent(Integer channel, Integer time) {
		ArrayList<DvrEventLog> event = null;
		try {
			// Set before the request, so the flag changes even when the request fails.
			Event_N1_CGI = false;
			event = mConnection.getDvrLogFromURL(mSite.getEventApi(channel, time));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return event;
	}

	public ArrayList<DvrEventLog> getEvent_N1(Integer channel, Integer time) {
		ArrayList<DvrEventLog> event = null;
		try {
			Event_N1_CGI = true;
			event = mConnection.getDvrLogFromURL(mSite.getEventApi_N1(channel, time));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return event;
	}

	/**
	 * One playback stream per controller; updatePlayBack and stopPlayBack need this call first.
	 */
	public boolean startPlayBack(Integer channel, Integer time) throws Exception {
		LogUtil.v("startPlayBack " + channel.toString() + " " + time.toString());

		mPlayBackController = new MJStreamController(mConnection.getInputStreamFromUrl(mSite.getPlayBackApi(channel, time)), MJ_BOUNDARY_PREFIX);

		LogUtil.v("MJStreamController created " + Integer.toString(channel));
		return true;
	}

	public Bitmap updatePlayBack() throws DecoderException {
		// Null from the controller yields null; undecodable bytes also yield null from
		// decodeByteArray.
		byte[] RawImage = mPlayBackController.getMJSequence();
		if (RawImage != null) {
			return BitmapFactory.decodeByteArray(RawImage, 0, RawImage.length);
		} else {
			return null;
		}
	}

	public void stopPlayBack() {
		mPlayBackController.closeMJStream();
	}

	/**
	 * True when the request does not throw; video servers use their own command URL.
	 */
	public boolean setPTZ(int command, int channel) {
		try {
			if (mState.isVideoServer) {
				/* video server patch */
				LogUtil.e(mSite.getVideoServerPtzCommandApi(command, channel));
				mConnection.openUrl(mSite.getVideoServerPtzCommandApi(command, channel));
			} else {
				LogUtil.e(mSite.getPtzCommandApi(command, channel));
				mConnection.openUrl(mSite.getPtzCommandApi(command, channel));
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Recalls a stored preset; setPTZSavePoint stores one through setPtzPointApi.
	 */
	public boolean setPTZLoadPoint(int number, int channel) {
		boolean ptzLoadPoint = false;
		try {
			mConnection.openUrl(mSite.getPtzPointApi(number, channel));
			ptzLoadPoint = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ptzLoadPoint;
	}

	public boolean setPTZSavePoint(int number, int channel) {
		boolean ptzSavePoint = false;
		try {
			mConnection.openUrl(mSite.setPtzPointApi(number, channel));
			ptzSavePoint = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ptzSavePoint;
	}

	/**
	 * The callback runs on the new thread, not the UI thread. "record_status=1" reports success
	 * and "=0" failure; a null or differently prefixed answer reports unsupported; other
	 * "record_status" values give no callback.
	 */
	public void setLiveRecord(final int channel, final HuntNetworkCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				String response = null;
				try {
					response = mConnection.getTextFromURL(mSite.getLiveRecordApi(channel));
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.d("setLiveRecord" + response);
				if (response != null && response.startsWith("record_status")) {
					if (response.startsWith("record_status=1")) {
						callback.onGetResponse(R.string.live_record_success);
					} else if (response.startsWith("record_status=0")) {
						callback.onGetResponse(R.string.live_record_fail);
					}
				} else {
					callback.onGetResponse(R.string.live_record_unsupport);
				}
			}
		}).start();
	}

	public void setAlarmOut(final int channel, final HuntNetworkCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String response = mConnection.getTextFromURL(mSite.getAlarmApi(channel));
					LogUtil.d("setAlarmOut: " + response);
					if (response != null && response.startsWith("Output")) {
						// Toggles the current state: "Output1=1" leads to mode 0, anything else to
						// mode 1. Example: "Output1=0" gives mode 1, and an answer "output=1"
						// reports alarm_on.
						int mode = response.startsWith("Output1=1") ? 0 : 1;
						response = mConnection.getTextFromURL(mSite.setAlarmApi(channel, mode));
						LogUtil.d("setAlarmOut: " + response);
						if (response != null && response.startsWith("output")) {
							if (response.startsWith("output=1")) {
								callback.onGetResponse((mode == 1) ? R.string.alarm_on : R.string.alarm_off);
							} else if (response.startsWith("output=0")) {
								callback.onGetResponse(R.string.alarm_fail);
							}
						} else {
							callback.onGetResponse(R.string.alarm_unsupport);
						}
					} else {
						callback.onGetResponse(R.string.alarm_unsupport);
					}
				} catch (Exception e) {
					// An exception ends the request without any callback.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Stored only.
	 */
	public void setDvrSplitMode(int channelNumber) {
		mDvrSplitMode = channelNumber;
	}

	public int getDvrSplitMode() {
		return mDvrSplitMode;
	}

}
