/*
 * Main menu with four buttons: IP cameras, DVR/NVR, album and settings. The IP camera and DVR
 * buttons open the same list activity after switching the application's mode. Each click detaches
 * all four listeners before starting the next screen, and onResume reattaches them, so a second
 * tap cannot launch a second screen. When an intent arrives with FROM_PUSH set, onResume instead
 * moves the push id to the front of a six-entry list saved in shared preferences and forwards to
 * the push list.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.PushVideo.PushListActivity;
import com.bridanix.Bridanix_Camera_Viewer.image.ImageViewer;
import com.bridanix.Bridanix_Camera_Viewer.setting.SettingView;
import com.obnonor.lib.utils.LogUtil;

import java.util.StringTokenizer;

public class iProSecuMainMenu extends SherlockFragmentActivity {
	private LinearLayout mButtonIpcam;
	private LinearLayout mButtonDvrNvr;
	private LinearLayout mButtonAlbum;
	private LinearLayout mButtonSetting;

	private Boolean enterFromPush;
	private IPCamApplication mIPCamApplication;

	private int pushID;
	private SharedPreferences prefs;
	/**
	 * Six slots, matching the six tokens of the default saved string.
	 */
	static int savedIdList[]=new int[6];

	/**
	 * CLEAR_TOP removes the activities above the menu in the task, so going back lands on the menu
	 * instead of stacking a new copy.
	 */
	public static void goBack(Context context) {
        Intent intent = new Intent(context, iProSecuMainMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_menu);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		mButtonIpcam = (LinearLayout) findViewById(R.id.button_enter_ipcam);
		mButtonDvrNvr = (LinearLayout) findViewById(R.id.button_enter_dvrnvr);
		mButtonAlbum = (LinearLayout) findViewById(R.id.button_enter_album);
		mButtonSetting = (LinearLayout) findViewById(R.id.button_enter_setting);
		mIPCamApplication = (IPCamApplication) getApplication();
		enterFromPush = getIntent().getBooleanExtra("FROM_PUSH", false);
		LogUtil.d("enterFromPush:" + enterFromPush);
	}

	@Override
	protected void onResume() {
		// The mode is reset every time the menu shows, so the IPCam or DVR choice has to be made
		// again from the buttons.
		mIPCamApplication.resetMode();
		if (enterFromPush) {
			// Cleared first so that returning from the push list takes the else branch and
			// reattaches the buttons.
			enterFromPush = false;
			// A missing PUSHID reads as 0.
			pushID = getIntent().getIntExtra("PUSHID", 0);
			RefreshNotificationIDs();
			Intent itt = new Intent(iProSecuMainMenu.this, PushListActivity.class);
			// Defaults to true when the push intent does not say whether it concerns an IP camera
			// or a DVR.
			itt.putExtra("IPCAM_OR_DVR", getIntent().getBooleanExtra("IPCAM_OR_DVR", true));
			itt.putExtra("FROM_PUSH", true);
			startActivity(itt);
		} else {
			activateButtons();
		}

		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent() calls in onResume read this intent's extras, not the
		// ones from onCreate.
		setIntent(intent);
		enterFromPush = getIntent().getBooleanExtra("FROM_PUSH", false);
		super.onNewIntent(intent);
	}

	private View.OnClickListener GoListIpcam = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Listeners are removed before the activity starts; onResume reattaches them when the
			// menu shows again.
			deactivateButtons();
			mIPCamApplication.enterIPCamMode();
			Intent intentToListIPCam = new Intent(iProSecuMainMenu.this, ListIPCamView.class);
			startActivity(intentToListIPCam);
		}
	};
	private View.OnClickListener GoListDvr = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deactivateButtons();
			mIPCamApplication.enterDvrMode();
			Intent intentToListDvr = new Intent(iProSecuMainMenu.this, ListIPCamView.class);
			startActivity(intentToListDvr);
		}
	};
	private View.OnClickListener GoAlbum = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deactivateButtons();
			Intent intentToAlbum = new Intent(iProSecuMainMenu.this, ImageViewer.class);
			startActivity(intentToAlbum);
		}
	};
	private View.OnClickListener GoSetting = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deactivateButtons();
			Intent intentToSetting = new Intent(iProSecuMainMenu.this, SettingView.class);
			startActivity(intentToSetting);
		}
	};

	private void activateButtons() {
		mButtonIpcam.setOnClickListener(GoListIpcam);
		mButtonDvrNvr.setOnClickListener(GoListDvr);
		mButtonAlbum.setOnClickListener(GoAlbum);
		mButtonSetting.setOnClickListener(GoSetting);
	}

	private void deactivateButtons() {
		mButtonIpcam.setOnClickListener(null);
		mButtonDvrNvr.setOnClickListener(null);
		mButtonAlbum.setOnClickListener(null);
		mButtonSetting.setOnClickListener(null);
	}
	// Moves the current push id to the front of the saved id list.
	private void RefreshNotificationIDs() {
		// The stored string must hold at least six comma-separated integers. Default
		// "0,1,2,3,4,5," with pushID 3 finds index 3, shifts entries right and saves
		// "3,0,1,2,4,5,". A pushID not in the list leaves the index at 0, so only the first slot
		// changes: pushID 9 gives "9,1,2,3,4,5,".
		int i;
		prefs = getSharedPreferences("NOTIFICATIONS", MODE_PRIVATE);

		String savedString = prefs.getString("PUSH_IDS", "0,1,2,3,4,5,");
		int pushIDIndex = 0;
		StringTokenizer savedIds = new StringTokenizer(savedString, ",");
		for (i = 0; i < savedIdList.length; i++) {
			savedIdList[i] = Integer.parseInt(savedIds.nextToken());
			// If the id appears more than once, the last position wins.
			if (pushID == savedIdList[i]) pushIDIndex = i;
		}
		// Shifting from the found index down to 1 overwrites the old copy of pushID and opens slot
		// 0; the entries after the index stay where they are.
		for (i = pushIDIndex; i > 0; i--) {
			savedIdList[i] = savedIdList[i - 1];
		}
		savedIdList[0] = pushID;
        StringBuilder idList = new StringBuilder();
        for (i = 0; i < savedIdList.length; i++) {
            idList.append(savedIdList[i]).append(",");
        }
        prefs = getSharedPreferences("NOTIFICATIONS", MODE_PRIVATE);
        // commit() writes synchronously before the push list activity is started.
        prefs.edit().putString("PUSH_IDS", idList.toString()).commit();
        LogUtil.d("pushIDs " + idList);
	}
}
