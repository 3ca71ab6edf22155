/*
 * Shows the saved IP cameras or DVRs in one list, choosing which set each time from the
 * application's IP-camera mode flag. Button, list and menu listeners read and change a shared pool
 * of device controllers and the application's selection state, then open the single, quad, edit,
 * discovery or event-log screens. Sorting runs in an AsyncTask, and snapshot updates, firmware
 * checks and push-setting requests run on plain threads. Their results reach the screen through
 * refreshListView, which is called from handlers or from onPostExecute. deactivateButtons detaches
 * the listeners when an action starts; activateButtons restores them when that action ends or in
 * onResume when the user returns.
 */
package com.bridanix.Bridanix_Camera_Viewer.ListIPCamView;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.ConnectionManager.NodeConnection;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.IPCamService;
import com.bridanix.Bridanix_Camera_Viewer.ListDvrView.ListDvrAdapter;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.bridanix.Bridanix_Camera_Viewer.PushVideo.PushListActivity;
import com.bridanix.Bridanix_Camera_Viewer.QuadDvrView.QuadDvrView;
import com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView.QuadIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.SingleDvrView.SingleDvrView;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.component.FlashBackground;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

/**
 * Passed as `this` to both list adapters' constructors, so rows can call back into the public item
 * methods below; each of those methods takes a list position, which is also an index into the
 * pool.
 */
public class ListIPCamView extends SherlockFragmentActivity implements ListDvrAdapter.ItemButtons {
	private static final String TAG = "ListIPCamView";
	/**
	 * Context-menu item IDs counted up from Menu.FIRST so each is distinct; onContextItemSelected
	 * switches on them.
	 */
	public static final int MENU_ITEM_INSERT = Menu.FIRST;
	public static final int MENU_ITEM_REMOVE = Menu.FIRST + 1;
	public static final int MENU_ITEM_EDIT = Menu.FIRST + 2;

	//the variable of mSortState shows which mode of sorting is set, it can be 0 = by IP, 1 = by name , 2 = by online/offline. 
	private int mSortState = 1; 

	/**
	 * True while the list is in edit mode: the bottom bar is hidden, the options menu is cleared,
	 * and the adapters are built or refreshed with this flag.
	 */
	private boolean mEditState = false;
	/**
	 * Written by the thread in checkFw: true when the check URL returned text, false when the
	 * request threw; a null reply leaves the last value.
	 */
	private boolean mFwIsNew ;
	private ProgressDialog mProgressDialog = null;

	private Intent intentToVideoServerView;

	/**
	 * Bottom bar that is hidden on entering edit mode and shown again when the home item leaves
	 * it.
	 */
	private LinearLayout mButtonBar;

	/**
	 * Sort tabs; tabSelected marks the active one and removes its click listener, so tapping the
	 * current sort again does nothing.
	 */
	private LinearLayout mSortByTitleBtn;
	private LinearLayout mSortByIpBtn;
	private LinearLayout mSortByStatusBtn;

	/**
	 * Bottom-bar buttons whose listeners are switched between null and the handlers below; the
	 * sort button gets null from both activateButtons and deactivateButtons.
	 */
	private LinearLayout mSortIPCamButton;
	private LinearLayout mAddIPCamButton;
	private LinearLayout mSearchIPCamButton;
	private LinearLayout mQuadIPCamButton;
	private LinearLayout mEventButton;

	private IPCamApplication mIPCamApplication;
	private Context mContext;
	private ListIPCamHandler mListIPCamHandler;
	private ListIPCamAdapter mIPCamAdapter;
	private ListDvrAdapter mDvrAdapter;

	/**
	 * Shared pool taken from the application in onCreate; list positions index straight into its
	 * camera or DVR list.
	 */
	private IPCamPool mIPCamPool; 
	private NodeController mController; 

	private View mUpView;
	private ListView mListIPCamView;    //main device list

	private View.OnTouchListener FlashBackground = new FlashBackground();

	/**
	 * Replaced by each checkFw thread and used by the push-setting threads in itemDelete, so those
	 * threads use whichever instance was set last.
	 */
	protected NodeConnection mConnection;

	private NodeSite mNodeSite;

	private ColorDrawable colorDrawable;

	private String fontPath = "fonts/DINRg_0.ttf";
	private String fontBPath = "fonts/DINBd_0.ttf";

	/**
	 * Handles the quad-view choice dialog: position 0 only closes it, while 1, 2 and 3 set the
	 * split mode to 4, 9 or 16 and open the quad view with that position as VIEWTYPE. For example,
	 * picking position 2 sets split mode 9 and sends VIEWTYPE 2. Position 0 is preselected by
	 * GoQuadIPCam, and the dialog has no OK button, so tapping a row is the choice.
	 */
	DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int position){
			if(position > 0){
				switch(position){
				case 1: mIPCamApplication.setIpcamSplitMode(4);
				break; 
				case 2: mIPCamApplication.setIpcamSplitMode(9);
				break;
				case 3: mIPCamApplication.setIpcamSplitMode(16);
				break; 
				}
				Intent intentToQuad = new Intent(mContext , QuadIPCamView.class);
				intentToQuad.putExtra("VIEWTYPE", position);
				intentToQuad.putExtra("isVideoServer", 0);
				mContext.startActivity(intentToQuad);			
			}
			dialog.dismiss();
		}
	};

	/**
	 * Maps the tapped tab to mSortState (title 1, IP 0, status 2) and starts the sort. execute
	 * returns at once, so the tab highlight and listeners change right away while the task's
	 * progress dialog covers the sort.
	 */
	private View.OnClickListener SortIPCam = new View.OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			switch(v.getId()) {
			case R.id.list_sort_by_title:
				mSortState = 1;
				break;
			case R.id.list_sort_by_ip:
				mSortState = 0;
				break;
			case R.id.list_sort_by_status:
				mSortState = 2;
				break;
			}

			new SortIPCamAsync().execute(mSortState);
			tabSelected(mSortState);
			activateButtons();
		}
	};
	/**
	 * Opens the edit screen for a new device: both selections are cleared to -1, and
	 * isDeviceFromList is set from the current mode. Listeners stay detached until onResume calls
	 * activateButtons.
	 */
	private View.OnClickListener AddIPCam = new View.OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			if(mIPCamApplication.inIPCamMode()){
				ListNodeEditView.isDeviceFromList = true;
			}
			else{
				ListNodeEditView.isDeviceFromList = false;
			}

			mIPCamApplication.setIPCamSelected(-1);
			mIPCamApplication.setDvrSelected(-1);

			Intent intentAddIPCam = new Intent(mContext , ListNodeEditView.class);
			mContext.startActivity(intentAddIPCam);
		}
	};
	/**
	 * Starts auto-discovery, passing the current mode as the IPCAM_OR_DVR boolean; listeners come
	 * back in onResume.
	 */
	private View.OnClickListener SearchIPCam = new View.OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			Intent intentToAutoDiscovery = new Intent(ListIPCamView.this, HuntAutoDiscovery.class);
			intentToAutoDiscovery.putExtra("IPCAM_OR_DVR",mIPCamApplication.inIPCamMode());
			startActivity(intentToAutoDiscovery);
		}
	};

	/**
	 * Opens the event-log list for the current mode with FROM_PUSH set to false; listeners come
	 * back in onResume.
	 */
	private View.OnClickListener EventLog = new View.OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			Intent intentToEventLog = new Intent(ListIPCamView.this, PushListActivity.class);
			intentToEventLog.putExtra("IPCAM_OR_DVR", mIPCamApplication.inIPCamMode());
			intentToEventLog.putExtra("FROM_PUSH",false);

			startActivity(intentToEventLog);
		}
	};

	/**
	 * Offers the quad-view choice only when the pool holds at least one camera, and shows a toast
	 * otherwise. Listeners are restored right after show(), because show() does not wait for the
	 * user.
	 */
	private View.OnClickListener GoQuadIPCam = new View.OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			
			if (mIPCamPool.getIpcamSize() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setSingleChoiceItems(R.array.viewtype,0, viewTypeSelected);
				// Empty listener: a dialog button closes its AlertDialog on its own.
				builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				builder.create().show();
				
			}
			else {
				Toast.makeText(mContext, R.string.error_no_ipcam, Toast.LENGTH_SHORT).show();
			}
			
			activateButtons();
		}
	};

	//list item click in IP camera mode
	  private AdapterView.OnItemClickListener GoSingleIPCam = new AdapterView.OnItemClickListener() {    
		// Acts on the tapped camera's state. If it is online, the camera is marked selected, a
		// firmware flag is set from its push state, and the single view opens. Loading or bad
		// account shows a toast with the camera name. Any other state starts a refresh through
		// IPCamService.
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			deactivateButtons();
			final IPCamController currentIPCamController = mIPCamPool.getIPCam(position);  //get the camera at this position.

			if(currentIPCamController.getState().isOnline()) {   //if true
				mIPCamApplication.setIPCamSelected(position);
				/* the FW is treated as new when its push state is set */
				Log.d(TAG,"mFWisNew = " +mFwIsNew);
				Log.d(TAG,"MacState = "+currentIPCamController.getSite().getMac());	
				Log.d(TAG,"mPushState = "+currentIPCamController.getSite().getPushState());
			 // A push state other than "NOT_SET" enters new-firmware mode; the next branch takes
			 // "NOT_SET" and enters old-firmware mode; both open the single view.
			 if(!currentIPCamController.getSite().getPushState().equals("NOT_SET")) {  
					mIPCamApplication.enterFwIsNew();   /* FW is new*/
					Intent intentToSingleIPCamView = new Intent(mContext , SingleIPCamView.class);
					mContext.startActivity(intentToSingleIPCamView);  				/*go to SingleIPCamView*/
			}
				else if(currentIPCamController.getSite().getPushState().equals("NOT_SET")){
					mIPCamApplication.enterFwIsOld();            /* FW is old*/
					Intent intentToSingleIPCamView = new Intent(mContext , SingleIPCamView.class);
					mContext.startActivity(intentToSingleIPCamView);  				/*go to SingleIPCamView*/			
				}
				 else if(currentIPCamController.getSite().getMac().equals("")){
						mIPCamApplication.enterFwIsOld();            /* FW is old*/
						Intent intentToSingleIPCamView = new Intent(mContext , SingleIPCamView.class);
						mContext.startActivity(intentToSingleIPCamView);  				/*go to SingleIPCamView*/			
					}
         }  
			else if(currentIPCamController.getState().isLoading()) {  //if true
				String isStillLoading = mContext.getString(R.string.is_still_loading);
				String message = currentIPCamController.getSite().getName() +" "+ isStillLoading;
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

			}
			else if(currentIPCamController.getState().isBadAccount()) {
				String hasBadAccount = mContext.getString(R.string.has_bad_account);
				String message = currentIPCamController.getSite().getName() +" "+ hasBadAccount;
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
			else {
				// The camera is neither online, loading nor bad account. Its state is set to
				// loading before the service request, so a second tap shows the still-loading
				// toast instead of sending another refresh.
				Integer camId = mIPCamPool.getIPCam(position).getSite().getId();
				// CHANGE ICON TO LOAD ICON
				mIPCamPool.getIPCam(position).getState().setLoading();
				
				Intent intentLoadIPCamParameter = new Intent(mContext , IPCamService.class);
				intentLoadIPCamParameter.putExtra("Command", IPCamService.COMMAND_IPCAM_REFRESH);
				intentLoadIPCamParameter.putExtra("IPCamId", camId);
				mContext.startService(intentLoadIPCamParameter);
				
				// Refresh List to display load icons
				refreshListView();
			}

			activateButtons();
		}
	}; 

	//list item click in DVR mode
	private AdapterView.OnItemClickListener GoSingleDvr = new AdapterView.OnItemClickListener() {
		// Works like the camera handler but does not detach listeners first. An online DVR gets
		// channel 0 selected; a video count of exactly 1 opens SingleDvrView, and any other count
		// opens QuadDvrView. For example, getVideoNumber() 4 goes to the quad view.
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			DvrController currentDvrController = mIPCamPool.getDvr(position);

			if(currentDvrController.getState().isOnline()) {
				mIPCamApplication.setDvrSelected(position);
				mIPCamApplication.setChannelSelected(0);
				// As for cameras, a push state other than "NOT_SET" means new-firmware mode and
				// "NOT_SET" means old-firmware mode.
				if(!currentDvrController.getSite().getPushState().equals("NOT_SET")) {
					if(currentDvrController.getState().getVideoNumber() == 1) {
						mIPCamApplication.enterFwIsNew();   /* FW is new*/
						Intent intentGoDvrView = new Intent(mContext , SingleDvrView.class);
						mContext.startActivity(intentGoDvrView);
					}
					else {
						mIPCamApplication.enterFwIsNew();   /* FW is new*/
						Intent intentGoDvrView = new Intent(mContext , QuadDvrView.class);
						mContext.startActivity(intentGoDvrView);
					}
				}
				else if(currentDvrController.getSite().getPushState().equals("NOT_SET")) {
					if(currentDvrController.getState().getVideoNumber() == 1) {
						mIPCamApplication.enterFwIsOld();   /* FW is old*/
						Intent intentGoDvrView = new Intent(mContext , SingleDvrView.class);
						mContext.startActivity(intentGoDvrView);
					}
					else {
						mIPCamApplication.enterFwIsOld();   /* FW is old*/
						Intent intentGoDvrView = new Intent(mContext , QuadDvrView.class);
						mContext.startActivity(intentGoDvrView);
					}
				}
				else if(currentDvrController.getSite().getMac().equals("")) {
					if(currentDvrController.getState().getVideoNumber() == 1) {
						mIPCamApplication.enterFwIsOld();   /* FW is old*/
						Intent intentGoDvrView = new Intent(mContext , SingleDvrView.class);
						mContext.startActivity(intentGoDvrView);
					}
					else {
						mIPCamApplication.enterFwIsOld();   /* FW is old*/
						Intent intentGoDvrView = new Intent(mContext , QuadDvrView.class);
						mContext.startActivity(intentGoDvrView);
					}
				}
			}
			else if(currentDvrController.getState().isLoading()) {
				String dvrName = currentDvrController.getSite().getName();
				String isStillLoading = mContext.getString(R.string.is_still_loading);
				Toast.makeText(mContext, dvrName +" "+ isStillLoading, Toast.LENGTH_SHORT).show();
			}
			else if(currentDvrController.getState().isBadAccount()) {
				String dvrName = currentDvrController.getSite().getName();
				String hasBadAccount = mContext.getString(R.string.has_bad_account);
				Toast.makeText(mContext, dvrName +" "+ hasBadAccount, Toast.LENGTH_SHORT).show();
			}
			else {
				// CHANGE ICON TO LOAD ICON
				mIPCamPool.getDvr(position).getState().setLoading();

				// Asks the service to load this DVR's parameters by its site ID; the redraw below
				// shows the loading state it was just given.
				Intent intentLoadDvrParameter = new Intent(mContext , IPCamService.class);
				intentLoadDvrParameter.putExtra("Command", IPCamService.COMMAND_LOAD_DVR_PARAMETER);
				intentLoadDvrParameter.putExtra("DvrId", mIPCamPool.getDvr(position).getSite().getId());
				mContext.startService(intentLoadDvrParameter);

				// Refresh List to display load icons
				refreshListView();
			}

			activateButtons();
		}
	};


	/********check the device fw is new or old function **************/
	// Runs in the background; the returned value is the result of the previous check.
	public boolean checkFw(final int selectedIPCamSN) {

		// The thread builds a fresh NodeConnection and requests the camera's CheckFW URL. The
		// position is read on that thread, so the pool must still hold a camera at that index when
		// the thread runs.
		new Thread(new Runnable() {
			public void run() {
				mConnection = new NodeConnection();				
				final String CheckApi = mIPCamPool.getIPCam(selectedIPCamSN).getSite().CheckFW();		

				try {	
					String result = mConnection.getTextFromURL(CheckApi); 
					if(result != null){
						LogUtil.d("getPushSetApi_CheckFW = " +result);
						mFwIsNew = true;
					}
				}
				catch (Exception e) {
					mFwIsNew = false;
					e.printStackTrace();
				}
			}
		}).start();
		 
		return mFwIsNew;
	}


	/**
	 * Created with the activity, so it handles messages on the UI thread. The snapshot thread in
	 * onResume posts empty messages here to redraw the list; message contents are ignored.
	 */
	Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			refreshListView();
			super.handleMessage(msg);
		}
	};

	/**
	 * Sorts the pool off the UI thread behind an indeterminate, non-cancelable progress dialog,
	 * then redraws. The first parameter is the sort key, passed straight to sortIPCam or sortDvr;
	 * the mode is read when doInBackground runs.
	 */
	private class SortIPCamAsync extends AsyncTask<Integer, Void, Void>
	{
		/**
		 * Own field, separate from the activity's mProgressDialog, so each task dismisses the
		 * dialog it showed.
		 */
		ProgressDialog mProgressDialog;
		
		protected void onPreExecute() {
			super.onPreExecute();
			String message = mContext.getString(R.string.sorting_ipcam);
			mProgressDialog = ProgressDialog.show(mContext, null, message, true, false);

		}	
		
		protected Void doInBackground(Integer ... params) {
			
			if(mIPCamApplication.inIPCamMode()) {
				mIPCamPool.sortIPCam(params[0]);
			}
			else {
				mIPCamPool.sortDvr(params[0]);
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) {

			// Runs on the UI thread, so the adapter is refreshed safely here after the background
			// sort.
			refreshListView();
			
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Binds views and takes the application singleton and its pool. Adapters and listeners are set
	 * in onResume instead, which runs every time the screen returns.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_ipcam);

		mSortByTitleBtn = (LinearLayout)findViewById(R.id.list_sort_by_title);
		mSortByIpBtn = (LinearLayout)findViewById(R.id.list_sort_by_ip);
		mSortByStatusBtn = (LinearLayout)findViewById(R.id.list_sort_by_status);

		mListIPCamView = (ListView)findViewById(R.id.ipcam_list_view);

		mSortIPCamButton = (LinearLayout)findViewById(R.id.list_ipcam_sort_ipcam_button);
		mAddIPCamButton = (LinearLayout)findViewById(R.id.list_ipcam_add_ipcam_button);
		mSearchIPCamButton = (LinearLayout)findViewById(R.id.list_ipcam_search_ipcam_button);
		mQuadIPCamButton = (LinearLayout)findViewById(R.id.list_ipcam_go_quad_view_button);
		mEventButton = (LinearLayout) findViewById(R.id.list_ipcam_event_log);
		
		mButtonBar = (LinearLayout) findViewById(R.id.list_tab_button);
		mIPCamApplication = IPCamApplication.getInstance();
		mContext = this;


		// Its register and deregister calls are paired with onResume and onPause.
		mListIPCamHandler = new ListIPCamHandler(this);
		mConnection = new NodeConnection();

		mIPCamPool = mIPCamApplication.getIPCamPool();

		
		colorDrawable = new ColorDrawable(Color.parseColor("#252e40"));
	}

	/**
	 * Re-sorts with the remembered mode, restores the action bar for the edit state, and builds a
	 * new adapter over the pool's list for the current mode. The adapter is set before the sort
	 * task's onPostExecute can run, so that refresh reaches the new adapter.
	 */
	protected void onResume() {
		super.onResume();
		new SortIPCamAsync().execute(mSortState);
		tabSelected(mSortState);

	    if(mEditState){
			EditStateActionBar(); 

		}else{
			NormalStateActionBar();
		}

		if(mIPCamApplication.inIPCamMode()) {
			// On return from the video-server flow, the pool is emptied and the application put in
			// list-loading state before the adapter is rebuilt. The static flag is cleared first,
			// so this happens once per return.
			if (ListNodeEditView.isVideoServerBack) {
				ListNodeEditView.isVideoServerBack = false;
				mIPCamPool.removeAll();
				mIPCamApplication.setListViewLoading();
				this.refreshListView();
			}
			ArrayList<IPCamController> list =  mIPCamPool.getIPCamList();//get all camera list
			mIPCamAdapter = new ListIPCamAdapter(this , list , mEditState);
			mListIPCamView.setAdapter(mIPCamAdapter); //setting the adapter that draws the camera list.
		}
		else {
			ArrayList<DvrController> list =  mIPCamPool.getDvrList();
			mDvrAdapter = new ListDvrAdapter(this , list , mEditState);
			mListIPCamView.setAdapter(mDvrAdapter);
		}
		
		if(mIPCamApplication.inIPCamMode()) {
			// For each online camera, calls updateSnapshot up to three times, stopping at the
			// first success, which posts one refresh. For example, fail, fail, then succeed gives
			// three calls and one message; success on the first call gives one call. The loop
			// bound is reread on each pass, so a change in pool size is seen.
			new Thread(new Runnable() {
				public void run() {
					for(int currentCam=0;currentCam<mIPCamPool.getIpcamSize();currentCam++) {
						IPCamController ipcamController = mIPCamPool.getIPCam(currentCam);
						if(ipcamController.getState().isOnline()) {
							int count = 0;
							Boolean mSnapshot = false;
							while(count<3&&mSnapshot==false) {
								mSnapshot = ipcamController.updateSnapshot();
								if(mSnapshot==true) {
									Message msg = new Message();
									refreshHandler.sendMessage(msg);
								}
								count++;
								LogUtil.d("currentCam="+currentCam+", count="+count+", "+mSnapshot);
							}			
						}
					}
				}
			}).start();
		}

		// Listeners are attached and the handler registered after the adapter is set, so clicks
		// and refresh messages find the new adapter.
		activateButtons();
		mListIPCamHandler.register();
	}

	protected void onPause() {

		// Deregistered before the base pause, mirroring register at the end of onResume.
		mListIPCamHandler.deregister();
		super.onPause();
	}

	/**
	 * Inflates the edit/sort menu; onPrepareOptionsMenu rebuilds it each time it is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.button_list_edit, menu);

		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Cleared each time, so edit mode shows no items and normal mode gets exactly one inflated
		// copy instead of piling up duplicates.
		menu.clear();

		if(!mEditState) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.button_list_edit, menu);
		}

		return true;
	}

	/**
	 * The edit item enters edit mode, and the home item leaves it; EditStateActionBar turns on the
	 * up arrow, and the home item does nothing outside edit mode. Both paths redraw with the new
	 * flag, toggle the bottom bar and rebuild the menu.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch(item.getItemId()) {
		case R.id.menu_edit:
			if(!mEditState) {
				mEditState = true;
				refreshListView();
				mButtonBar.setVisibility(View.GONE);
				supportInvalidateOptionsMenu();   // triggers onPrepareOptionsMenu 
				EditStateActionBar();
			}
			break;
		case R.id.menu_sort:
			ShowSortDialog();
			break;
		case android.R.id.home:
			if(mEditState) {
				mEditState = false;
				refreshListView();
				mButtonBar.setVisibility(View.VISIBLE);
				supportInvalidateOptionsMenu();
				NormalStateActionBar();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * MSG_IPCAM_DATA_REFRESH, MSG_DVR_DATA_REFRESH and MSG_IPCAM_IMAGE_REFRESH refresh the list;
	 * every other code is logged as an error and then still passed on to the base handler.
	 */
	private class ListIPCamHandler extends IPCamHandler {
		public ListIPCamHandler(Context context) {
			super(context);
		}
		public void handleMessage(Message msg) {
			switch(msg.what) {

			case MSG_IPCAM_DATA_REFRESH:
			case MSG_DVR_DATA_REFRESH:
			case MSG_IPCAM_IMAGE_REFRESH:
				refreshListView();
				break;
			default:
				Log.e(TAG , "Error Message: " + Integer.toString(msg.what));
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Nothing is preselected (-1). Picking an entry closes the dialog and uses that entry's index
	 * in R.array.sorting_modes as both the new mSortState and the sort key.
	 */
	private void ShowSortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ListIPCamView.this);
		builder.setSingleChoiceItems(R.array.sorting_modes, -1, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				mSortState = which;
				new SortIPCamAsync().execute(which);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();
	}  

	/* Reloads the device list into the current adapter. */
	private void refreshListView() {
		if(mIPCamApplication.inIPCamMode()) {
			ArrayList<IPCamController> list =  mIPCamPool.getIPCamList();
			// Null until onResume or setListView has built the adapter for this mode, in which
			// case the refresh is skipped.
			if(mIPCamAdapter!=null) {
				mIPCamAdapter.refreshList(list , mEditState); // mEditState differentiates Edit mode and normal mode.
			}
		}
		else {
			ArrayList<DvrController> list =  mIPCamPool.getDvrList();
			if(mDvrAdapter!=null) {
				mDvrAdapter.refreshList(list, mEditState);
			}
		}
	}

	/**
	 * Clears all three tabs and gives each the sort listener, then marks the tab for the given
	 * mode and removes its listener. For example, mode 0 selects the IP tab; a mode outside 0 to 2
	 * leaves no tab selected and all three clickable.
	 */
	private void tabSelected(int mode) {
		mSortByTitleBtn.setSelected(false);
		mSortByIpBtn.setSelected(false);
		mSortByStatusBtn.setSelected(false);

		mSortByTitleBtn.setOnClickListener(SortIPCam);
		mSortByIpBtn.setOnClickListener(SortIPCam);
		mSortByStatusBtn.setOnClickListener(SortIPCam);

		switch(mode) {
		case 0:
			mSortByIpBtn.setSelected(true);
			mSortByIpBtn.setOnClickListener(null);
			break;
		case 1:
			mSortByTitleBtn.setSelected(true);
			mSortByTitleBtn.setOnClickListener(null);
			break;
		case 2:
			mSortByStatusBtn.setSelected(true);
			mSortByStatusBtn.setOnClickListener(null);
			break;
		}
	}
 
	/**
	 * Picks the item listener for the current mode, registers this activity for the list's context
	 * menu, and restores the bar buttons.
	 */
	private void activateButtons() {
		if(mIPCamApplication.inIPCamMode()) { // if ipcam
			mListIPCamView.setOnItemClickListener(GoSingleIPCam);
		}
		else { // if dvr
			mListIPCamView.setOnItemClickListener(GoSingleDvr);
		}

		mListIPCamView.setOnCreateContextMenuListener(this);

		mSortIPCamButton.setOnClickListener(null);
		mAddIPCamButton.setOnClickListener(AddIPCam);
		mSearchIPCamButton.setOnClickListener(SearchIPCam);
		mQuadIPCamButton.setOnClickListener(GoQuadIPCam);
		mEventButton.setOnClickListener(EventLog);
	}

	
	/**
	 * Removes every listener that activateButtons sets, including the context-menu one, so taps
	 * during a pending action do nothing.
	 */
	private void deactivateButtons() {
		mListIPCamView.setOnItemClickListener(null);
		mListIPCamView.setOnCreateContextMenuListener(null);

		mSortIPCamButton.setOnClickListener(null);
		mAddIPCamButton.setOnClickListener(null);
		mSearchIPCamButton.setOnClickListener(null);
		mQuadIPCamButton.setOnClickListener(null);
		mEventButton.setOnClickListener(null);
	}

	/**
	 * Stores the position as the selected camera or DVR and opens the edit screen;
	 * isDeviceFromList is true for cameras and false for DVRs.
	 */
	public void itemEdit(int selectedIPCamSN) {
		if(mIPCamApplication.inIPCamMode()){
			mIPCamApplication.setIPCamSelected(selectedIPCamSN);
			ListNodeEditView.isDeviceFromList = true;
		}
		else{
			mIPCamApplication.setDvrSelected(selectedIPCamSN);
			ListNodeEditView.isDeviceFromList = false;
		}
		Intent intentEditIPCam = new Intent(mContext , ListNodeEditView.class);
		mContext.startActivity(intentEditIPCam);
	}


	/**
	 * Sends the device's push-setting request on a background thread, then removes the device from
	 * the pool right away. On success the list is redrawn; on failure the name is read from the
	 * same position and shown in a toast and the log.
	 */
	public void itemDelete(final int selectedIPCamSN) {
		Boolean removeResult;

		if(mIPCamApplication.inIPCamMode()) {
			// read the push api before the device is removed from the pool
			final String getPushSetApi = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getPushSetApi(false);
			// The request runs on its own thread, so removal from the pool below does not wait for
			// it and its outcome never affects removeResult.
			new Thread(new Runnable() {
				public void run() {
					try {
						String getPushSetApi_Result = mConnection.getTextFromURL(getPushSetApi);
						LogUtil.d("getPushSetApi"+getPushSetApi_Result);	
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();

			removeResult = mIPCamPool.removeIPCam(selectedIPCamSN);


		}
		else {	
			// read the push api before the device is removed from the pool
			final String getPushSetApi = mIPCamPool.getDvr(selectedIPCamSN).getSite().getPushSetApi(false);
			// Same request as in the camera branch; only the reply is logged, and failures are
			// printed.
			new Thread(new Runnable() {
				public void run() {
					try {
						String getPushSetApi_Result = mConnection.getTextFromURL(getPushSetApi);
						LogUtil.d("getPushSetApi"+getPushSetApi_Result);	
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();

			removeResult = mIPCamPool.removeDvr(selectedIPCamSN);

		}
		if(removeResult) {
			refreshListView();
		}
		else {		

			String name;
			if(mIPCamApplication.inIPCamMode()) {
				name = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
			}
			else {
				name = mIPCamPool.getDvr(selectedIPCamSN).getSite().getName();
			}

			String errorMessage = mContext.getString(R.string.error_remove_ipcam) + ' ' + name;
			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
			Log.e(TAG , "Error Removing IPCam: " + name);
		}	 

	}

	/**
	 * Asks for confirmation under a fixed title and calls itemDelete with the same position only
	 * when OK is pressed.
	 */
	public void checkItemDelete(final int selectedIPCamSN) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if(mIPCamApplication.inIPCamMode()) {
			mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
		}
		else {
			mIPCamPool.getDvr(selectedIPCamSN).getSite().getName();
		}

		String checkMessage = mContext.getString(R.string.check_delete_dialog);

		builder.setTitle(checkMessage);

		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				itemDelete(selectedIPCamSN);
			}
		});


		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();
	}

/*Context Menu operation.*/
	public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast works because activateButtons registers this activity as the list's
		// context-menu listener; the position picks the header name from the pool.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		String name;
		if(mIPCamApplication.inIPCamMode()) {
			name = mIPCamPool.getIPCam(info.position).getSite().getName();
		}
		else {
			name = mIPCamPool.getDvr(info.position).getSite().getName();
		}
		menu.setHeaderTitle(name);

		// Adds only the edit and delete entries; onContextItemSelected matches their IDs.
		menu.add(Menu.NONE, MENU_ITEM_EDIT, Menu.NONE, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, MENU_ITEM_REMOVE, Menu.NONE, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);

	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The same position that onCreateContextMenu used for the header; the method returns false
		// after handling either item.
		int selectedIPCamSN = info.position;


		switch(item.getItemId()) {
		case MENU_ITEM_EDIT:
			{
				itemEdit(selectedIPCamSN);
			}
			break;
		case MENU_ITEM_REMOVE:
			{
				checkItemDelete(selectedIPCamSN);
				break;
			}
		default:
			Log.e(TAG , "Invalid Context Item Selected: " + item.getItemId()); 
		}

		return false;
	}//Context Menu operation.

	/**
	 * Shows the up arrow and a title reading the done string. A custom view is set, but
	 * DISPLAY_SHOW_CUSTOM is not among the options, so the bar draws only the title.
	 */
	private void EditStateActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);

		LayoutInflater actionBarInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myActionBar = actionBarInflater.inflate(R.layout.action_bar_title, null);

		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,Gravity.CENTER);
		myActionBar.setLayoutParams(mParams);
		actionBar.setCustomView(myActionBar);
		actionBar.setTitle(R.string.actionbar_done);

	}

	/**
	 * Shows only the inflated custom title view, centered and filling the bar, on a fixed
	 * background color; up and title are off because they are left out of the display options.
	 */
	private void NormalStateActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		LayoutInflater actionBarInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myActionBar = actionBarInflater.inflate(R.layout.action_bar_title, null);
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#252e40"));
		actionBar.setBackgroundDrawable(colorDrawable);

		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		mParams.gravity =  Gravity.CENTER;
		myActionBar.setLayoutParams(mParams);
		actionBar.setCustomView(myActionBar);

	}


	/**
	 * Builds a new camera adapter from the pool's current camera list, as onResume does in camera
	 * mode, whatever the current mode.
	 */
	public void setListView() {

		ArrayList<IPCamController> list =  mIPCamPool.getIPCamList();//get all camera list
		mIPCamAdapter = new ListIPCamAdapter(this , list , mEditState);  //setting custom list adapter
		mListIPCamView.setAdapter(mIPCamAdapter);            //setting the adapter that draws the camera list.
	}
}
