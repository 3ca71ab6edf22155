/*
 * Handles GCM callbacks for the app. On registration it reports the device's registration ID to
 * the push server, and on each message it parses a JSON payload and posts a notification if the
 * payload's mac matches a known node. Notification IDs come from a list of six IDs saved in
 * SharedPreferences. LoadNotificationIDs must run before a post, so that pushID holds the list's
 * head. SaveNotificationIDs runs after it, so that ID moves to the end. The static pushID and
 * savedIdList are shared by all push threads, which take the class lock while using them.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
  private SharedPreferences prefs;
  public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
  /**
   * Name of the SharedPreferences file that holds the ID list.
   */
  public static final String notifications="NOTIFICATIONS";
	public static final String pushIDs="PUSH_IDS";	
	/**
	 * Used when nothing is saved yet. It holds six tokens, one per slot of savedIdList. Fewer
	 * tokens would make nextToken throw in LoadNotificationIDs.
	 */
	public static final String defaultIDs="0,1,2,3,4,5,";
	public static final String PUSHID="PUSHID";
  
  public static final int maxNotificationNum=6;
	/**
	 * Serves as both the notification ID and the PendingIntent request code. Because IDs cycle
	 * through six values, a seventh push reuses the oldest ID and replaces that notification, so
	 * at most six stay visible.
	 */
	static int pushID=0;
	static int []savedIdList=new int[maxNotificationNum];
  
  public GCMIntentService() {
    super(SENDER_ID);
  }
  
  /**
   * Reads the stored registration ID and sends it to the push server with an HTTP GET on a new
   * thread, since network work cannot run on the caller's thread. The response is ignored, and
   * failures are only printed.
   */
  static void registerDevice(Context context) {
      final String registrationId = GCMRegistrar.getRegistrationId(context);
      LogUtil.d("Register Device "+UidUtil.getDeviceUuid()+" as "+registrationId);
      (new Thread(new Runnable(){
				@Override
				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					String httpGetUrl=PushServer.getRegisterApi(registrationId);
					HttpGet httpget = new HttpGet(httpGetUrl);
				     // Execute HTTP Get Request
					LogUtil.d("Execute "+httpGetUrl);
				     try {
	                    httpclient.execute(httpget);
	                } catch (ClientProtocolException e) {
	                    e.printStackTrace();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }	
				}			
			})).start();	   
  }
  
  @Override
  protected void onError(Context context, String errorId) {
    LogUtil.e("onError "+errorId);
  }

  @Override
  protected void onMessage(Context context, Intent data) {
     // The message carries its JSON in the "payload" extra.
     String payload = data.getStringExtra("payload");
     LogUtil.d("onMessage "+payload);
     createNotification(context,payload);
  }

  @Override
  protected void onRegistered(Context context, String registrationId) {
    LogUtil.d("onRegistered "+registrationId);
    LogUtil.d("Device "+UidUtil.getDeviceUuid());
    registerDevice(context);
  }

  @Override
  protected void onUnregistered(Context context, String registrationId) {
    LogUtil.d("onUnregistered "+registrationId);
  }

  /**
   * The JSON is parsed on the caller's thread. A payload missing mac, name or time throws and is
   * caught at the end, so nothing is posted. An unknown mac also posts nothing.
   */
  private void createNotification(final Context context, String payload) { 
    final NotificationManager notificationManager = 
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);   
    try {
			final JSONObject pushInJson = new JSONObject(payload);
			final String mac = pushInJson.getString("mac");
			final String name=pushInJson.getString("name");
			final String time = pushInJson.getString("time");
	    IPCamPool ipCamPool =IPCamApplication.getInstance().getIPCamPool();
	    final NodeController node = ipCamPool.getNodeByMac(mac);
	    if(node != null){
	    	(new Thread(new Runnable(){
					@Override
					public void run() {
						// One push at a time reads the ID list, posts in its head slot and rotates
						// the list, so pushes arriving together get different slots.
						synchronized (GCMIntentService.class) {
						LoadNotificationIDs();
						node.getSite().getName();
						String pushCh=null;
						int ch=-1;
						// A payload without "ch" makes getString throw. That leaves pushCh null
						// and ch at -1, which selects the IPCam branch below. A channel that is
						// present but negative matches neither branch.
						try {
							pushCh=pushInJson.getString("ch");
							if(pushCh != null)
								ch=Integer.parseInt(pushCh);
	   			    	if(pushCh!=null && ch>=0){
	   			    		LogUtil.d("CH "+pushCh+", pushID="+pushID);
	   			    		Intent notificationIntent = new Intent(context, iProSecuMainMenu.class);  
	   			    		// False marks a DVR/NVR push; the IPCam branch sends true.
	   			    		notificationIntent.putExtra("IPCAM_OR_DVR",false);
	   			    		notificationIntent.putExtra("FROM_PUSH",true);
	   			    		notificationIntent.putExtra(PUSHID, pushID);
	   			    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   			    		// Using pushID as the request code with FLAG_CANCEL_CURRENT replaces
	   			    		// any earlier PendingIntent for the same slot, so its PUSHID extra is
	   			    		// current.
	   			    		PendingIntent appIntent = PendingIntent.getActivity(context, pushID, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
	   			    		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
	   			    		builder.setAutoCancel(true);
	   			    		builder.setContentTitle("Push from DVR/NVR ");
	   			    		// Channels arrive zero-based and are shown one-based: "ch":"0" is
	   			    		// displayed as "CH 1".
	   			    		builder.setContentText(new StringBuilder(name).append(" - CH ").append(ch+1).append(" , Time : ").append(time).toString());
	   			    		builder.setSmallIcon(R.drawable.program);
	   			    		builder.setContentIntent(appIntent);
	   			    		builder.setDefaults(Notification.DEFAULT_ALL);
	   	            Notification notification = builder.build();
	   	       			notificationManager.notify(pushID, notification); 
	   	       			// Runs only after a post, so the list rotates once per shown notification.
	   	       			SaveNotificationIDs();
	   			        } 
						}
					  catch (JSONException e) {e.printStackTrace();}
					  // Pushes without a channel come from an IPCam
					  if(pushCh==null && ch<0){
   			    		LogUtil.d("CH "+pushCh+", pushID="+pushID);
   			    		Intent notificationIntent = new Intent(context, iProSecuMainMenu.class);  
   			    		notificationIntent.putExtra("IPCAM_OR_DVR",true);
   			    		notificationIntent.putExtra("FROM_PUSH",true);
   			    		notificationIntent.putExtra(PUSHID, pushID);
   			    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
   			    		PendingIntent appIntent = PendingIntent.getActivity(context, pushID, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
   			    		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
   			    		builder.setAutoCancel(true);
   			    		builder.setContentTitle("Push from IPCam ");
   			    		builder.setContentText(new StringBuilder(name).append(" , Time : ").append(time).toString());
   			    		builder.setSmallIcon(R.drawable.program);
   			    		builder.setContentIntent(appIntent);
   			    		builder.setDefaults(Notification.DEFAULT_ALL);	
	    		        Notification notification = builder.build();
	       					notificationManager.notify(pushID, notification); 
	       					SaveNotificationIDs();
					  }
						}
					}
	    	})).start();   
		  }
		} catch (JSONException e) {
      e.printStackTrace();
		}
  }
    
  private void CancelNotification(Context ctx, int notifyId) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
    nMgr.cancel(0);
  }
  
	/**
	 * Splits the saved comma list into savedIdList; the trailing comma yields no empty token. The
	 * head becomes pushID.
	 */
	private void LoadNotificationIDs() {
		prefs = getSharedPreferences(notifications, MODE_PRIVATE);
		String pushIDs=prefs.getString(GCMIntentService.pushIDs, GCMIntentService.defaultIDs);
		StringTokenizer IDs=new StringTokenizer(pushIDs,",");	
		for(int i=0;i<savedIdList.length;i++)	
			savedIdList[i]=Integer.parseInt(IDs.nextToken());
		pushID=savedIdList[0];
		LogUtil.d("pushIDs "+pushIDs);
	}
	
	// Rotates the ID list so the ID just used moves to the end
	private void SaveNotificationIDs() {
		// Shifts every entry one slot left and puts pushID last. For example, 0,1,2,3,4,5 with
		// pushID 0 becomes 1,2,3,4,5,0, so the next push uses 1.
		int i = 0;
		for(i=0;i<savedIdList.length-1;i++)
				savedIdList[i]=savedIdList[i+1];
		savedIdList[savedIdList.length-1]=pushID;
		StringBuilder IDs=new StringBuilder();
		for(i=0;i<savedIdList.length;i++) {			
			IDs.append(savedIdList[i]).append(",");
		}
		prefs = getSharedPreferences(notifications, MODE_PRIVATE);
		// commit writes synchronously before returning, so the next push, which waits on the class
		// lock, loads the rotated list.
		prefs.edit().putString(pushIDs,IDs.toString()).commit();
	}
}
