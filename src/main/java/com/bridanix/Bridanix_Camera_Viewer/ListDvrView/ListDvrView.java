/*
 * Shows the DVRs held in the application's shared pool as a list and routes each tap to the right
 * screen or action. Every change (resume, sort, edit-mode switch, removal, service message) ends
 * in refreshListView, which hands the pool's current list and the edit flag to the adapter. A
 * tapped online DVR opens a single or quad viewer depending on its channel count, and any other
 * state shows a toast or asks IPCamService to load the DVR. Other screens learn which DVR to work
 * on from the selection index stored on the application object before they start. The service
 * handler listens only between onResume and onPause, and sorting runs in a background task behind
 * a progress dialog.
 */
package com.bridanix.Bridanix_Camera_Viewer.ListDvrView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.IPCamService;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.QuadDvrView.QuadDvrView;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.SingleDvrView.SingleDvrView;
import com.bridanix.Bridanix_Camera_Viewer.component.FlashBackground;
import com.bridanix.Bridanix_Camera_Viewer.iProSecuMainMenu;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;

import java.util.ArrayList;

/**
 * List screen for DVRs; it also implements the adapter's ItemButtons callbacks, and every callback
 * takes a row position that is used directly as a pool index.
 */
public class ListDvrView extends SherlockFragmentActivity implements ListDvrAdapter.ItemButtons {
    private static final String TAG = "ListDvrView";

    /**
     * Taken from the application object in onCreate; row positions in the list view are used as
     * indexes into this pool throughout.
     */
    private IPCamPool mIPCamPool;
    private ListDvrHandler mListDvrHandler;
    private Context mContext;
    private IPCamApplication mIPCamApplication;

    /**
     * Passed to the adapter on every refresh, and it decides whether Home and Back leave edit mode
     * or leave the screen.
     */
    private boolean mEditState = false;

    /**
     * Item ids for the long-press context menu, matched again in onContextItemSelected.
     */
    public static final int MENU_ITEM_INSERT=1;
    public static final int MENU_ITEM_REMOVE=2;
    public static final int MENU_ITEM_EDIT=3;

    private ListView mListDvrView;
    private ListDvrAdapter mDvrAdapter;
    private LinearLayout mSortDvrButton;
    private LinearLayout mAddDvrButton;
    private LinearLayout mSearchDvrButton;
    private LinearLayout mEventButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_dvr);
        
        /*--- Set ActionBar with Home button, Up indicator and Title ---*/
        getSupportActionBar().setDisplayOptions(  ActionBar.DISPLAY_SHOW_HOME
                                                | ActionBar.DISPLAY_HOME_AS_UP
                                                | ActionBar.DISPLAY_SHOW_TITLE
                                                );
                                                
        /*-------------------------------------------------------*/
        /*  Get the list view and the buttons of this screen     */
        /*-------------------------------------------------------*/
        mListDvrView = (ListView)findViewById(R.id.dvr_list_view);
        
        mSortDvrButton = (LinearLayout)findViewById(R.id.list_dvr_sort_dvr_button);
        mAddDvrButton = (LinearLayout)findViewById(R.id.list_dvr_add_dvr_button);
        mSearchDvrButton = (LinearLayout)findViewById(R.id.list_dvr_search_dvr_button);
        mEventButton = (LinearLayout)findViewById(R.id.list_dvr_event_log_button);
        
        mIPCamApplication = (IPCamApplication)getApplication();
        mContext = this;
        // Created here but only receives messages between register in onResume and deregister in
        // onPause.
        mListDvrHandler = new ListDvrHandler(this);
        mIPCamPool = mIPCamApplication.getIPCamPool();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so changes to the pool made while another screen was in front
        // appear.
        refreshListView();
        // Needed because AddDvr and SearchDvr call deactivateButtons before leaving, and only this
        // call enables the listeners again.
        activateButtons();
        mListDvrHandler.register();
    }
    
    @Override
    protected void onPause() {
        // Deregistered before super.onPause so service messages no longer refresh the list of a
        // paused screen.
        mListDvrHandler.deregister();
        super.onPause();
    }
    
    /*--- Load Menu XML ---*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.menu_list_ipcam, menu);
        return true;
    }

    /*--- Handle Menu Actions ---*/
    public boolean onOptionsItemSelected(MenuItem item) {
        /* --- Handle Item Selection --- */
        boolean result = true;
        ActionBar actionBar;
        
        int id = item.getItemId();
        switch (id) {
        // In edit mode Home only leaves edit mode and stays on this screen; otherwise it returns
        // to the previous screen.
        case android.R.id.home:    // Home is clicked
            if (mEditState) {
                mEditState = false;
                refreshListView();
                actionBar = getSupportActionBar();
                actionBar.setTitle(R.string.title_activity_dvr);
                // Restores DISPLAY_SHOW_HOME, which the edit-mode branch below leaves out.
                actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE
                        );
            } else {
                iProSecuMainMenu.goBack(this);
            }
            break;
        case R.id.menu_edit:
            // A second Edit tap while already editing does nothing; the way out is Home or Back.
            if (mEditState == false) {
                mEditState = true;
                refreshListView();
                actionBar = getSupportActionBar();
                // In edit mode the title reads DONE and the home icon is hidden, so tapping the up
                // area acts as the done action handled above.
                actionBar.setTitle("DONE");
                actionBar.setDisplayOptions( ActionBar.DISPLAY_HOME_AS_UP
                                           | ActionBar.DISPLAY_SHOW_TITLE
                                           );
            }
            break;
           
        case R.id.menu_sort:
        	ShowSortDialog();
        	break;
        	
        default:
            // Any other item id, including the menu's other entries, falls through to the
            // superclass.
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }

    /*--- Handle the "Back" key action ---*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back follows the same two cases as Home. The method returns true for every key code, so
        // the superclass never handles any key press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mEditState) {
                mEditState = false;
                refreshListView();
                ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(R.string.title_activity_dvr);
                actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE
                        );
            } else {
                iProSecuMainMenu.goBack(this);
            }
        }
        return true;
    }
    
    private void ShowSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Passing -1 means no mode is preselected; the index of the chosen row, which, becomes the
        // single argument of SortDvrAsync.
        builder.setSingleChoiceItems(R.array.sorting_modes, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice list is closed before sorting starts, so the progress dialog is the
                // only dialog left on screen.
                dialog.cancel();
                new SortDvrAsync().execute(which);
            }
        });
        // The listener is empty because an AlertDialog button already dismisses the dialog when
        // tapped.
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();    // get the AlertDialog from create()
        dialog.show();
    }
    
    /**
     * onPreExecute runs on the UI thread and shows the progress dialog, doInBackground sorts the
     * pool off the UI thread, and onPostExecute runs on the UI thread again to refresh the list
     * and dismiss the dialog.
     */
    private class SortDvrAsync extends AsyncTask<Integer, Void, Void> {

    	ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String message = mContext.getString(R.string.sorting_dvr);
			// Indeterminate and not cancelable, so the user cannot close the dialog or touch the
			// list while the pool is being sorted.
			mProgressDialog = ProgressDialog.show(mContext, null, message, true, false);
		}

		@Override
		protected Void doInBackground(Integer... params) {
        	// params[0] is the sorting-mode index picked in ShowSortDialog.
        	mIPCamPool.sortDvr(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list is refreshed before the dialog closes, so the user sees the new order as
			// soon as the dialog goes away.
			refreshListView();
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}
    }


    private void refreshListView() {
    	// Reloads the DVR list from the pool into the list's adapter, which the first call makes.
    	// Called after sorting, edit-mode changes, removals and service updates.
    	ArrayList<DvrController> list = mIPCamPool.getDvrList();
    	// mDvrAdapter is null only on the first call, from the first onResume.
    	if (mDvrAdapter == null) {
    		mDvrAdapter = new ListDvrAdapter(this, list, mEditState);
    		mListDvrView.setAdapter(mDvrAdapter);
    	} else {
    		mDvrAdapter.refreshList(list, mEditState);
    	}
    }
    
    /*------------------------------------------------------*/
    /*  Set actions for components in the DVR list          */
    /*------------------------------------------------------*/
    private void activateButtons() {
    	// The context-menu listener is the activity itself, so a long press on a row ends in
    	// onCreateContextMenu below.
    	mListDvrView.setOnItemClickListener(GoSingleDvr);
    	mListDvrView.setOnCreateContextMenuListener(this);
    	mSortDvrButton.setOnClickListener(SortDvr);
    	mAddDvrButton.setOnClickListener(AddDvr);
    	mSearchDvrButton.setOnClickListener(SearchDvr);
    	mEventButton.setOnClickListener(null);
    }

    /**
     * Called before moving to another screen, so further taps are ignored until onResume calls
     * activateButtons again.
     */
    private void deactivateButtons() {
    	mListDvrView.setOnItemClickListener(null);
    	mListDvrView.setOnCreateContextMenuListener(null);
    	mSortDvrButton.setOnClickListener(null);    	
    	mAddDvrButton.setOnClickListener(null);    	
    	mSearchDvrButton.setOnClickListener(null);    	
    	mEventButton.setOnClickListener(null);
    }
    
    /* To change background when touch */
    private View.OnTouchListener FlashBackground = new FlashBackground();

	private View.OnClickListener SortDvr = new View.OnClickListener() {
        public void onClick(View view) {
            deactivateButtons();
            activateButtons();
        }
    };

    private View.OnClickListener AddDvr = new View.OnClickListener() {
        public void onClick(View view) {
            deactivateButtons();
            
            mIPCamApplication.setDvrSelected(-1);  // denote adding a new DVR
            Intent intentAddDvr = new Intent(mContext,ListNodeEditView.class);
            mContext.startActivity(intentAddDvr);
        }
    };

    private View.OnClickListener SearchDvr = new View.OnClickListener() {
        public void onClick(View view) {
            deactivateButtons();
            
            Intent intentToAutoDiscovery = new Intent(ListDvrView.this, HuntAutoDiscovery.class);
            intentToAutoDiscovery.putExtra("IPCAM_OR_DVR", false);   // False means "Find DVR"
            startActivity(intentToAutoDiscovery);
        }
    };

    /*--- Open the DVR view, or reload the DVR state, when a DVR list item is selected ---*/
    private AdapterView.OnItemClickListener GoSingleDvr = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                                View view,
                                int position,
                                long id
                               ) {
            
            // The row position is used as the pool index, which holds as long as the adapter shows
            // the list in the order getDvrList returns it.
            DvrController currentDvrController = mIPCamPool.getDvr(position);
            
            // States are checked in this order: online, loading, bad account, and then everything
            // else falls to a load request.
            if (currentDvrController.getState().isOnline()) {  //  online DVR
                mIPCamApplication.setDvrSelected(position);
                // The channel selection is reset to 0 so the viewer opens on the first channel.
                mIPCamApplication.setChannelSelected(0);
                // Only a video count of exactly 1 opens SingleDvrView; any other count, such as 4
                // or even 0, opens QuadDvrView.
                if (currentDvrController.getState().getVideoNumber() == 1) {   // single-channel DVR
                    mIPCamApplication.enterFwIsOld();
                    Intent intentGoDvrView = new Intent( mContext , SingleDvrView.class );
                    mContext.startActivity(intentGoDvrView);
                } else {                                                   // multi-channel DVR
                    mIPCamApplication.enterFwIsOld();
                    Intent intentGoDvrView = new Intent( mContext , QuadDvrView.class );
                    mContext.startActivity(intentGoDvrView);
                }
            } else if (currentDvrController.getState().isLoading()) {          // Is_Loading
                String camName = currentDvrController.getSite().getName();
                String isStillLoading = mContext.getString(R.string.is_still_loading);
                Toast.makeText( mContext , camName + " " + isStillLoading , Toast.LENGTH_SHORT ).show();
            } else if (currentDvrController.getState().isBadAccount()) {        // Bad-login 
                String camName = currentDvrController.getSite().getName();
                String hasBadAccount = mContext.getString(R.string.has_bad_account);
                Toast.makeText( mContext , camName + " " + hasBadAccount , Toast.LENGTH_SHORT ).show();
            } else {                                                               // Offline or the state is unknown 
                // The DVR is marked loading before the service is asked, so a second tap meanwhile
                // shows the still-loading toast instead of sending another request.
                mIPCamPool.getDvr(position).getState().setLoading();
              
                /*--- Load DVR parameters, mainly to confirm the state of the device ---*/
                Intent intentLoadDvrParameter = new Intent(mContext, IPCamService.class);
                intentLoadDvrParameter.putExtra("Command",
                        IPCamService.COMMAND_LOAD_DVR_PARAMETER
                        );
                // The service is given the site id rather than the row position, so the request
                // still names the right DVR if the list is reordered.
                intentLoadDvrParameter.putExtra("DvrId",
                		mIPCamPool.getDvr(
                                position
                        ).getSite().getId()
                        );
                mContext.startService(intentLoadDvrParameter);
                
                
                // Refreshes the list so the row shows the loading state just set; a later service
                // message refreshes it again.
                refreshListView();
            }
        }
    };

    /*--- For receiving message from Service ---*/
    private class ListDvrHandler extends IPCamHandler{
        public ListDvrHandler(Context ct) {
            super(ct);
        }
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Only these message codes (a DVR loaded by the service, a DVR connected at start)
            // trigger a refresh. Any other code is logged as an error but is still passed on to the
            // base handler.
            case MSG_IPCAM_DATA_REFRESH:
            case MSG_DVR_DATA_REFRESH:
                refreshListView();
                break;

            default:
                Log.e(TAG,"Error Message: " + Integer.toString(msg.what));
                break;
            }
            // Every message, including the two handled above, is passed to the base handler after
            // the switch.
            super.handleMessage(msg);
        }
    }
    
    /**
     * Does the same as the context menu's Edit item: it stores the row index as the selected DVR
     * and opens the edit screen.
     */
    public void itemEdit(int selectedDvrSN) {
        mIPCamApplication.setDvrSelected(selectedDvrSN);
        Intent intentEditDvr = new Intent(mContext,ListNodeEditView.class);
        mContext.startActivity(intentEditDvr);
    }
    
    public void itemDelete(int selectedDvrSN) {
        // This looks up and removes the entry by its DVR index, as the context menu path does.
        Boolean removeResult = mIPCamPool.removeDvr(selectedDvrSN);
        // On failure the name is read from the same index, so the entry is expected to still be in
        // the pool.
        if (removeResult) {
            refreshListView();
        } else {
            String name = mIPCamPool.getDvr(selectedDvrSN).getSite().getName();
            String errorMessage = mContext.getString(R.string.error_remove_dvr) + " " + name;
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error Removing Dvr: " + name);
        }
    }

    /*--- A row's delete button (edit mode): removes the DVR once the user confirms ---*/
    public void checkItemDelete(final int selectedDvrSN) {
        // The delete only runs from the positive button; selectedDvrSN is final so the inner
        // listener can capture it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.check_delete_dialog);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                itemDelete(selectedDvrSN);
            }
        });
        // A null listener is enough here because the button tap dismisses the dialog by itself.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    /*--- Edit/ Delete when a DVR list item is long-clicked - ListView Implementation ---*/
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, v, menuInfo);

        // The cast holds because this listener is registered on the ListView in activateButtons,
        // and an adapter view passes AdapterContextMenuInfo for the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        String name = mIPCamPool.getDvr(info.position).getSite().getName();
        contextMenu.setHeaderTitle(name);

        // Edit menu item
        contextMenu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);

        // Delete menu item
        contextMenu.add(0, MENU_ITEM_REMOVE, 0, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
    }

    /*--- Edit/ Delete an item from the context menu when a DVR list item is long-clicked ---*/
    @Override
    public boolean onContextItemSelected(android.view.MenuItem aItem) {
        // The superclass result is ignored; this method always returns false at the end.
        super.onContextItemSelected(aItem);
        
        Boolean removeResult;

        // Item contextual information is in menu info as AdapterContextMenuInfo
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        // The long-pressed row's position, used as the pool index in the same way as in
        // GoSingleDvr.
        int selectedDvrSN = info.position;

        switch(aItem.getItemId()) {
        case MENU_ITEM_EDIT:
            mIPCamApplication.setDvrSelected(selectedDvrSN);
            Intent intentEditDvr = new Intent(mContext,ListNodeEditView.class);
            mContext.startActivity(intentEditDvr);
            break;
        case MENU_ITEM_REMOVE:
            // Unlike the row delete button path through checkItemDelete, this removes the DVR at
            // once, with no confirmation dialog.
            removeResult = mIPCamPool.removeDvr(selectedDvrSN);
            if (removeResult) {
                refreshListView();
            } else {
                String name = mIPCamPool.getDvr(selectedDvrSN).getSite().getName();
                String errorMessage = mContext.getString(R.string.error_remove_dvr) + " " + name;
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error Removing Dvr: " + name);
            }
            break;
        default:
            // Reached only for ids other than the two items added in onCreateContextMenu.
            Log.e(TAG, "Invalid Context Item Selected: " + aItem.getItemId());
            break;
        }
        
        // Returns false whichever branch ran, including after an edit or removal was handled.
        return false;
    }
    
}
