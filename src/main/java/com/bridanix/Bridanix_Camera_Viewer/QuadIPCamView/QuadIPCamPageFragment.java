/*
 * Shows one page of a camera grid inside a pager. It picks the grid size from the app's IP-camera
 * split mode, or from the selected DVR's split mode, then inflates the matching layout and binds
 * each cell's views by index from parallel id tables. Taps on a cell or on its edit and delete
 * buttons become Messages carrying the cell index, which go to a QuadIPCamHandler built in
 * onCreateView. onResume and onPause register and deregister that handler and start or stop video
 * through it, so onCreateView must have run first.
 */
package com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.LiveView.NodeThumbView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.R;

public class QuadIPCamPageFragment extends Fragment {
	public static final String ARG_PAGE = "page_num";
	/**
	 * Cells per page. It is static, so every page fragment shares it, and it is set again each
	 * time any page inflates its view. It must not exceed 16, the length of each id table below.
	 */
	protected static int IPCAM_PER_PAGE;
	/**
	 * Parallel id tables: entry i in each table names a view of cell i, so all seven tables must
	 * keep the same length and order.
	 */
	private static final int[] Quad_View_Ids = { R.id.quad_view_box1, R.id.quad_view_box2, R.id.quad_view_box3,
			R.id.quad_view_box4, R.id.quad_view_box5, R.id.quad_view_box6, R.id.quad_view_box7, R.id.quad_view_box8,
			R.id.quad_view_box9, R.id.quad_view_box10, R.id.quad_view_box11, R.id.quad_view_box12, R.id.quad_view_box13,
			R.id.quad_view_box14, R.id.quad_view_box15, R.id.quad_view_box16};
	private static final int[] IPCam_View_Ids = { R.id.ipcam_quad_view1, R.id.ipcam_quad_view2, R.id.ipcam_quad_view3,
			R.id.ipcam_quad_view4, R.id.ipcam_quad_view5, R.id.ipcam_quad_view6, R.id.ipcam_quad_view7,
			R.id.ipcam_quad_view8, R.id.ipcam_quad_view9, R.id.ipcam_quad_view10, R.id.ipcam_quad_view11,
			R.id.ipcam_quad_view12, R.id.ipcam_quad_view13, R.id.ipcam_quad_view14, R.id.ipcam_quad_view15,
			R.id.ipcam_quad_view16 };
	private static final int[] IPCam_Text_Ids = { R.id.ipcam_quad_label1, R.id.ipcam_quad_label2, R.id.ipcam_quad_label3,
			R.id.ipcam_quad_label4, R.id.ipcam_quad_label5, R.id.ipcam_quad_label6, R.id.ipcam_quad_label7,
			R.id.ipcam_quad_label8, R.id.ipcam_quad_label9, R.id.ipcam_quad_label10, R.id.ipcam_quad_label11,
			R.id.ipcam_quad_label12, R.id.ipcam_quad_label13, R.id.ipcam_quad_label14, R.id.ipcam_quad_label15,
			R.id.ipcam_quad_label16 };
	private static final int[] IPCam_IP_Ids = { R.id.ipcam_quad_ip1, R.id.ipcam_quad_ip2, R.id.ipcam_quad_ip3,
			R.id.ipcam_quad_ip4, R.id.ipcam_quad_ip5, R.id.ipcam_quad_ip6, R.id.ipcam_quad_ip7, R.id.ipcam_quad_ip8,
			R.id.ipcam_quad_ip9, R.id.ipcam_quad_ip10, R.id.ipcam_quad_ip11, R.id.ipcam_quad_ip12,
			R.id.ipcam_quad_ip13, R.id.ipcam_quad_ip14, R.id.ipcam_quad_ip15, R.id.ipcam_quad_ip16 };
	private static final int[] IPCam_Edit_Ids = { R.id.ipcam_quad_edit1, R.id.ipcam_quad_edit2, R.id.ipcam_quad_edit3,
			R.id.ipcam_quad_edit4, R.id.ipcam_quad_edit5, R.id.ipcam_quad_edit6, R.id.ipcam_quad_edit7,
			R.id.ipcam_quad_edit8, R.id.ipcam_quad_edit9, R.id.ipcam_quad_edit10, R.id.ipcam_quad_edit11,
			R.id.ipcam_quad_edit12, R.id.ipcam_quad_edit13, R.id.ipcam_quad_edit14, R.id.ipcam_quad_edit15,
			R.id.ipcam_quad_edit16 };
	private static final int[] IPCam_BtnEdit_Ids = { R.id.ipcam_quad_edit_btn1, R.id.ipcam_quad_edit_btn2,
			R.id.ipcam_quad_edit_btn3, R.id.ipcam_quad_edit_btn4, R.id.ipcam_quad_edit_btn5, R.id.ipcam_quad_edit_btn6,
			R.id.ipcam_quad_edit_btn7, R.id.ipcam_quad_edit_btn8, R.id.ipcam_quad_edit_btn9,
			R.id.ipcam_quad_edit_btn10, R.id.ipcam_quad_edit_btn11, R.id.ipcam_quad_edit_btn12,
			R.id.ipcam_quad_edit_btn13, R.id.ipcam_quad_edit_btn14, R.id.ipcam_quad_edit_btn15,
			R.id.ipcam_quad_edit_btn16 };
	private static final int[] IPCam_BtnDelete_Ids = { R.id.ipcam_quad_delete_btn1, R.id.ipcam_quad_delete_btn2,
			R.id.ipcam_quad_delete_btn3, R.id.ipcam_quad_delete_btn4, R.id.ipcam_quad_delete_btn5,
			R.id.ipcam_quad_delete_btn6, R.id.ipcam_quad_delete_btn7, R.id.ipcam_quad_delete_btn8,
			R.id.ipcam_quad_delete_btn9, R.id.ipcam_quad_delete_btn10, R.id.ipcam_quad_delete_btn11,
			R.id.ipcam_quad_delete_btn12, R.id.ipcam_quad_delete_btn13, R.id.ipcam_quad_delete_btn14,
			R.id.ipcam_quad_delete_btn15, R.id.ipcam_quad_delete_btn16 };
	private LinearLayout mQuadView[];
	private NodeThumbView mIPCamView[];
	private TextView mIPCamText[];
	private TextView mIPCamIP[];
	private LinearLayout mIPCamEdit[];
	private ImageButton mIPCamBtnEdit[];
	private ImageButton mIPCamBtnDelete[];
	/**
	 * Remembered orientation, so a setScreen call made before the views exist is applied when
	 * onCreateView runs.
	 */
	private boolean isLandscape = false;
	/**
	 * Toggled by both startVideo and stopVideo; INITIATE_THREAD is sent only when this is true on
	 * entry to startVideo.
	 */
	private boolean readyForStartVideo = false;

	private QuadIPCamHandler mQuadIPCamHandler = null;
	private int mCurrentPage;
	private int mTotalPage;

	/**
	 * Stores the page index in the arguments Bundle rather than a field, so it survives the
	 * framework recreating the fragment; onCreate reads it back.
	 */
	public static QuadIPCamPageFragment create(int pagerNum) {
		QuadIPCamPageFragment quadPageFragment = new QuadIPCamPageFragment();
		Bundle arg = new Bundle();
		arg.putInt(ARG_PAGE, pagerNum);
		quadPageFragment.setArguments(arg);
		return quadPageFragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "onCreate..");
		mCurrentPage = getArguments().getInt(ARG_PAGE);
	}

    @Override
	public void onResume(){
        super.onResume();
        // The handler is created in onCreateView, which the fragment lifecycle runs before
        // onResume.
        mQuadIPCamHandler.register();
        mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.INITIATE_INFORMATION);
        startVideo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "onCreateView..");
        // In IP-camera mode the split mode comes from the app; otherwise it comes from the
        // selected DVR.
        if (IPCamApplication.getInstance().inIPCamMode()) {
            IPCAM_PER_PAGE = IPCamApplication.getInstance().getIpcamSplitMode();
        } else {
            // Shall get DVR split mode.
            int dvrSelected = IPCamApplication.getInstance().getDvrSelected();
            // With no DVR selected yet (-1), fall back to the first DVR and save that choice so
            // later reads agree.
            if (dvrSelected == -1) {
                dvrSelected = 0;
                IPCamApplication.getInstance().setDvrSelected(dvrSelected);
            }
            DvrController dvr = IPCamApplication.getInstance().getIPCamPool().getDvr(dvrSelected);
            IPCAM_PER_PAGE = dvr.getDvrSplitMode();
        }

        mQuadView = new LinearLayout[IPCAM_PER_PAGE];
        mIPCamView = new NodeThumbView[IPCAM_PER_PAGE];
        mIPCamText = new TextView[IPCAM_PER_PAGE];
        mIPCamIP = new TextView[IPCAM_PER_PAGE];
        mIPCamEdit = new LinearLayout[IPCAM_PER_PAGE];
        mIPCamBtnEdit = new ImageButton[IPCAM_PER_PAGE];
        mIPCamBtnDelete = new ImageButton[IPCAM_PER_PAGE];

        ViewGroup rootView;
        // The layout matches the cell count; any value other than 9 or 16 uses the four-cell
        // layout.
        switch (IPCAM_PER_PAGE) {
            case 4:
                rootView = (ViewGroup) inflater.inflate(R.layout.quad_page_fragment, container, false);
                break;

            case 9:
                rootView = (ViewGroup) inflater.inflate(R.layout.quad_page_fragment_9, container, false);
                break;

            case 16:
                rootView = (ViewGroup) inflater.inflate(R.layout.quad_page_fragment_16, container, false);
                break;

            default:
                rootView = (ViewGroup) inflater.inflate(R.layout.quad_page_fragment, container, false);
                break;
        }

        for (int i = 0; i < IPCAM_PER_PAGE; i++) {
            mQuadView[i] = (LinearLayout) rootView.findViewById(Quad_View_Ids[i]);
            mIPCamView[i] = (NodeThumbView) rootView.findViewById(IPCam_View_Ids[i]);
            mIPCamText[i] = (TextView) rootView.findViewById(IPCam_Text_Ids[i]);
            mIPCamIP[i] = (TextView) rootView.findViewById(IPCam_IP_Ids[i]);
            mIPCamEdit[i] = (LinearLayout) rootView.findViewById(IPCam_Edit_Ids[i]);
            mIPCamBtnEdit[i] = (ImageButton) rootView.findViewById(IPCam_BtnEdit_Ids[i]);
            mIPCamBtnDelete[i] = (ImageButton) rootView.findViewById(IPCam_BtnDelete_Ids[i]);

            // Each listener carries the message code and the cell index i, e.g. tapping the third
            // cell's delete button sends MSG_NODEDELETE with arg1 = 2.
            mQuadView[i].setOnClickListener(new Button_Click(QuadIPCamHandler.MSG_GO_SINGLEVIEW, i));
            mIPCamBtnEdit[i].setOnClickListener(new Button_Click(QuadIPCamHandler.MSG_GO_NODEEDITVIEW, i));
            mIPCamBtnDelete[i].setOnClickListener(new Button_Click(QuadIPCamHandler.MSG_NODEDELETE, i));
        }

		// Applies an orientation given to setScreen before the views existed.
		if (isLandscape) {
			setLandscape();
        } else {
			setPortrait();
        }

        // The handler gets the same cell arrays and this page's index, while click messages carry
        // only the cell index within the page.
        mQuadIPCamHandler = new QuadIPCamHandler(getActivity(), mQuadView, mIPCamView, mIPCamText, mIPCamIP, mCurrentPage);
		return rootView;
	}

	/**
	 * Edit mode swaps the IP text for the edit/delete panel and clears the cell tap listener, so a
	 * tap no longer sends MSG_GO_SINGLEVIEW; setPortrait puts the listener back.
	 */
	public void setEditBtnVisible() {
		for (int i = 0; i < IPCAM_PER_PAGE; i++) {
			mIPCamIP[i].setVisibility(View.INVISIBLE);
			mIPCamEdit[i].setVisibility(View.VISIBLE);
			mQuadView[i].setOnClickListener(null);
		}
	}

	public void setScreen(boolean landscape) {
		isLandscape = landscape;
		// The view arrays are null until onCreateView runs, so before then only the flag is
		// stored.
		if (mIPCamText != null) {
			if (isLandscape) {
				setLandscape();
			} else {
				setPortrait();
			}
		}
	}

    /**
     * Landscape hides every cell's name, IP and edit panel, leaving only the video views.
     */
    public void setLandscape() {
        for (int i = 0; i < IPCAM_PER_PAGE; i++) {
            mIPCamText[i].setVisibility(View.GONE);
            mIPCamIP[i].setVisibility(View.GONE);
            mIPCamEdit[i].setVisibility(View.GONE);
        }
    }

    public void setPortrait() {
        for (int i = 0; i < IPCAM_PER_PAGE; i ++) {
            // Only the four-cell layout shows the name label; larger grids keep whatever their
            // layout sets.
            if (IPCAM_PER_PAGE == 4) {
                mIPCamText[i].setVisibility(View.VISIBLE);
                mIPCamIP[i].setVisibility(View.INVISIBLE);
            }
            mIPCamEdit[i].setVisibility(View.GONE);
            // Restores the tap listener that setEditBtnVisible cleared, and hiding the edit panel
            // above also leaves edit mode.
            mQuadView[i].setOnClickListener(new Button_Click(QuadIPCamHandler.MSG_GO_SINGLEVIEW, i));
        }
    }

	/**
	 * Turns a click into a Message for the page handler: what holds the action code and arg1 holds
	 * the cell index within this page.
	 */
	class Button_Click implements View.OnClickListener {
		private int message;
		private int viewClicked;
        Button_Click(int msg, int view) {
            message = msg;
            viewClicked = view;
        }

        @Override
		public void onClick(View v) {
            Message initiateMsg = new Message();
            initiateMsg.what = message;
            initiateMsg.arg1 = viewClicked;
            mQuadIPCamHandler.sendMessage(initiateMsg);
		}
	}

	/**
	 * The flag flips on every call. A call while it is false sends nothing and only sets it to
	 * true; the next call then sends INITIATE_THREAD and sets it back to false.
	 */
	public void startVideo() {
        if (readyForStartVideo) {
            mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.INITIATE_THREAD);
        }
        readyForStartVideo = !readyForStartVideo;
	}

	public void stopVideo() {
		mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.DESTROY_THREAD);
        // DESTROY_THREAD is always sent, and the flag is flipped as well, so its value after a
        // pause depends on how many start and stop calls came before.
        readyForStartVideo = !readyForStartVideo;
	}

    @Override
	public void onPause() {
        super.onPause();
		// Video is stopped before the handler is deregistered, so DESTROY_THREAD is posted while
		// the handler is still registered.
		stopVideo();
        mQuadIPCamHandler.deregister();
    }

	@Override
	public void onDestroy(){
        super.onDestroy();
		Log.i("INFO", "MyFragment Destroy...");
	}
}
