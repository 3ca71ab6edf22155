/*
 * Activity that searches the network for nodes through the native hunt-autodiscovery library and
 * lists those of the kind named by the intent extra. Each start or refresh posts two tasks to the
 * main-thread handler: RefreshDiscoveredList rebinds the list view to a copy of mDiscoveredList,
 * and AutoDiscovery clears both lists and starts a new ReceiveResponse thread. That thread sends
 * requests and reads replies natively, turns each new reply into a DiscoveredNode, and posts a
 * refresh whenever it lists one; mCheckList's monitor guards both lists between the two threads.
 * Tapping a row opens ListNodeEditView with the node's name, ip and port.
 */
package com.obnonor.HuntAutoDiscovery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimerTask;

public class HuntAutoDiscovery extends SherlockFragmentActivity{

    /**
     * Intent extra key: true searches for IP cameras, false for DVRs; when the extra is absent, IP
     * cameras are searched.
     */
    public static final String EXTRA_TARGET_IS_IPCAM_OR_DVR = "IPCAM_OR_DVR";

    private Context mContext = null;
    private ReceiveResponse mReceiveResponse = null;
    private ListView mDiscoveredNodeListView;
    private TextView mNolistText;
    private boolean targetIsIpcam;
    /**
     * Created on the main thread along with the activity, so everything posted to it runs on that
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * mCheckList keeps every distinct ip seen since the last clear; only nodes matching the target
     * kind go into mDiscoveredList, which the list view shows.
     */
    ArrayList<DiscoveredNode> mDiscoveredList = new ArrayList<DiscoveredNode>();
    ArrayList<DiscoveredNode> mCheckList = new ArrayList<DiscoveredNode>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_discovery);
        mContext = this;

        ActionBar actionbarTop = getSupportActionBar();
        actionbarTop.setTitle(R.string.actionbar_back);
        actionbarTop.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        targetIsIpcam = getIntent().getBooleanExtra(EXTRA_TARGET_IS_IPCAM_OR_DVR, true);

        mDiscoveredNodeListView = (ListView) findViewById(R.id.autodiscovery_discovered_list);
        // The footer row sits after all nodes, so its position equals the node count, and the
        // click handler skips it by that bound.
        View loadingView = LayoutInflater.from(mContext).inflate(R.layout.list_loading_item, mDiscoveredNodeListView, false);
        mDiscoveredNodeListView.addFooterView(loadingView);
        mDiscoveredNodeListView.setOnItemClickListener(AddDiscoveredNode);
        
        mNolistText = (TextView)findViewById(R.id.autodiscovery_nolist_text);
        mNolistText.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the tasks onResume posted, if they have not run yet; onResume posts them again.
        handler.removeCallbacksAndMessages(null);
        if (mReceiveResponse != null) mReceiveResponse.setRunning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In this order the refresh first binds a copy of the list as it stands, then
        // AutoDiscovery clears the lists and starts a receiver; rows change again when the
        // receiver posts a refresh for a new node.
        handler.post(new RefreshDiscoveredList());
        handler.post(new AutoDiscovery());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.button_refresh_discocery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()){

        // Home returns RESULT_CANCELED and closes the activity; refresh restarts the search as
        // onResume does. true is returned for every item, marking it handled.
        case android.R.id.home:
            setResult(RESULT_CANCELED);
            finish();
            break;
        case R.id.menu_refresh:
            handler.post(new RefreshDiscoveredList());
            handler.post(new AutoDiscovery());
            break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private class AutoDiscovery implements Runnable{

        @Override
        public void run() {
            String searching = getResources().getString(R.string.searching_node);
            // Both lists are cleared under the lock the receiver takes, so it never sees one list
            // cleared and the other not.
            synchronized (mCheckList) {
                mDiscoveredList.clear();
                mCheckList.clear();
            }
            // A new receiver is started on each refresh, after the previous one is told to stop.
            if (mReceiveResponse != null) mReceiveResponse.setRunning(false);
            // The previous thread, told to stop just above, leaves its loop only when it next
            // tests its flag and is not joined, so for a moment both threads may run.
            mReceiveResponse = new ReceiveResponse();
            mReceiveResponse.start();
        }

        private class StopDiscovery extends TimerTask{
            @Override
            public void run() {
                mReceiveResponse.setRunning(false);
            }
        }
    }

    private class RefreshDiscoveredList implements Runnable{

        @Override
        public void run() {
            mNolistText.setVisibility(View.INVISIBLE);
            synchronized (mCheckList) {
                // The adapter gets its own copy, taken under the lock, so later adds by the
                // receiver reach the view only through the next refresh.
                mDiscoveredNodeListView.setAdapter(new DiscoveredListAdapter(mContext, new ArrayList<DiscoveredNode>(mDiscoveredList)));
            }
        }
    }

    private AdapterView.OnItemClickListener AddDiscoveredNode = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Positions at or past the list size, such as the loading footer's, are ignored.
            if (position < mDiscoveredList.size())
            {
                DiscoveredNode addNode = mDiscoveredList.get(position);
                IPCamApplication.getInstance().setIPCamSelected(-1);
                IPCamApplication.getInstance().setDvrSelected(-1);

                Intent intentToNodeEdit = new Intent(mContext,ListNodeEditView.class);
                intentToNodeEdit.putExtra("ListNodeEditView.Name",addNode.getName());
                intentToNodeEdit.putExtra("ListNodeEditView.IP",addNode.getIp());
                intentToNodeEdit.putExtra("ListNodeEditView.Port",addNode.getPort());
                mContext.startActivity(intentToNodeEdit);
            }
        }
    };

    private class ReceiveResponse extends Thread{
        /**
         * Volatile, so the stop flag set from the UI thread is seen by this thread.
         */
        private volatile boolean running = true;
        /**
         * Reply buffer that recvResponse fills; it is reused on every pass, so each reply is
         * parsed before the next call.
         */
        private byte IpcamInfo[] = new byte[256];
        private ByteBuffer ipcamInfoBuffer;

        public void setRunning(boolean t){
            running = t;
        }

        /**
         * Reads a Java byte as 0 to 255: -56 becomes 200, and non-negative values are kept.
         */
        private int UnsignedByte(byte b) {
            int c = b;
            if(c<0)
                c += 256;
            return c;
        }

        @Override
        public void run()
        {
            super.run();
            int tryNumber = 0;
            while (running)
            {
                // A request goes out on the first pass and then on every 32nd, so with the 100 ms
                // sleep at least 3.2 s pass between requests; every pass tries to read one reply.
                if(tryNumber%32==0)
                	sendRequest();
                tryNumber++;
                boolean ret = recvResponse(IpcamInfo);

                // The lists are read and changed under the lock the UI thread takes to clear and
                // copy them.
                if (ret) synchronized (mCheckList)
                {
                    Log.d("Receive", "Get Response");
                    int i;
                    String IpcamIpInString = "";

                    // Bytes 10 to 13 become a dotted quad; this string is both the node's ip and
                    // the key for spotting repeats.
                    IpcamIpInString = Integer.toString(UnsignedByte(IpcamInfo[10]))+ "." +Integer.toString(UnsignedByte(IpcamInfo[11]))+"."+Integer.toString(UnsignedByte(IpcamInfo[12]))+"."+Integer.toString(UnsignedByte(IpcamInfo[13]));
                    // Byte 70 is the numeric type code passed to isIpcam or isDvr below.
                    int type = IpcamInfo[70];
                    Log.w("IP" , IpcamIpInString);
                    boolean isCheck = false;
                    // Linear search over every ip seen; a repeat is dropped whether or not it was
                    // listed, until the lists are next cleared.
                    for(i=0;i<mCheckList.size();i++)
                    {
                    	if(mCheckList.get(i).getIp().equals(IpcamIpInString))
                    	{
                    		isCheck = true;
                    		break;
                    	}
                    }
                    if(!isCheck)
                    {
                        String IpcamNameInString = new String();
                        // The name is read from offset 32, at most 18 bytes, stopping at the first
                        // zero byte; each byte becomes one char.
                        for(i=0;i<18;i++)
                        {
                        	if(IpcamInfo[i+32]!=0)
                        		IpcamNameInString+=(char)IpcamInfo[i+32];
                        	else
                        		break;
                        }
                        Log.w("Name", IpcamNameInString);
                        String IpcamPortInString = new String();
                        // The port is kept as text, read from offset 50 for at most 5 bytes and
                        // stopping at a zero byte: '8', '0', 0 gives "80".
                        for(i=0;i<5;i++)
                        {
                        	if(IpcamInfo[i+50]!=0)
                        		IpcamPortInString+=(char)IpcamInfo[i+50];
                        	else
                        		break;
                        }
                        Log.w("Port", IpcamPortInString);
                        DiscoveredNode newNode = new DiscoveredNode(IpcamIpInString, IpcamNameInString, IpcamPortInString);
                        // Both lists are changed on this thread; the adapter gets a copy of the
                        // discovered list at each refresh.
                        mCheckList.add(newNode);

                        // The int overloads classify from the reply's type byte without a network
                        // request, so this thread does not wait on the node here; each listed node
                        // posts its own refresh to the main thread.
                        if(targetIsIpcam){
                            if(newNode.isIpcam(type))
                            {
                                mDiscoveredList.add(newNode);
                                handler.post(new RefreshDiscoveredList());
                            }
                        } else{
                            if(newNode.isDvr(type))
                            {
                                mDiscoveredList.add(newNode);
                                handler.post(new RefreshDiscoveredList());
                            }
                        }
                    }
                }
                try {
                    // An interrupt is printed and otherwise ignored; only the running flag ends
                    // the loop.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Implemented in the library loaded below and called from the receiver thread; a true result
     * from recvResponse makes the caller parse the buffer it filled.
     */
    public native boolean sendRequest();

    public native boolean recvResponse(byte[] buffer);

    public native boolean sendRequestAndReceive(byte[] buffer);

    static {
        // Runs when the class is first initialized, so the native methods are bound before any
        // activity code calls them; a missing library makes that initialization fail.
        System.loadLibrary("hunt-autodiscovery");
    }
}
