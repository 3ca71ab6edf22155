/*
 * Holds the ip, name and port of one node found by discovery and classifies it as an IP camera or
 * a DVR. The int overloads classify a numeric type code with NodeState and make no request. The
 * no-argument checks and isWirePath fetch an XML reply from the node through NodeConnection on
 * first use, on the calling thread, and cache the returned table. A fetch that throws is printed
 * and leaves the table null, so the next check tries again, and until then the check returns
 * false.
 */
package com.obnonor.HuntAutoDiscovery;

import com.bridanix.Bridanix_Camera_Viewer.ConnectionManager.NodeConnection;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeState;

import java.util.Hashtable;

public class DiscoveredNode {

    private String mIp;
    private String mName;
    private String mPort;
    private NodeConnection mConnection = null;
    private Hashtable<String, String> mSetting = null;
    private Hashtable<String, String> mCameraMode = null;

    public DiscoveredNode(String ip, String name, String port)
    {
        mConnection = new NodeConnection();
        mIp = ip;
        mName = name;
        mPort = port;
    }

    public String getIp(){
        return mIp;
    }

    public String getName(){
        return mName;
    }

    public String getPort(){
        return mPort;
    }

    public boolean isWirePath() {
        if (mCameraMode == null) getCameraMode();
        if (mCameraMode != null) {
            String brand = mCameraMode.get("Brand");
            String mode = mCameraMode.get("CameraMode");

            // A reply missing either key gives false.
            if ("Wirepath Surveillance".equals(brand) && "WPS-750-DOM-IP".equals(mode))
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * The type code is turned into its decimal string so it goes through the same NodeState model
     * checks as a string model; a video server counts as an IP camera here.
     */
    public boolean isIpcam(int type){
        return NodeState.modelIsIPCam(Integer.toString(type))
            || NodeState.modelIsVideoServer(Integer.toString(type));
    }

    /**
     * Exact complement of isIpcam(int).
     */
    public boolean isDvr(int type){
        return !NodeState.modelIsIPCam(Integer.toString(type))
            && !NodeState.modelIsVideoServer(Integer.toString(type));
    }

    public boolean isIpcam(){
        if (mSetting == null) getSetting();
        if (mSetting != null){
            String nodeModel = mSetting.get("CameraType");
            if (NodeState.modelIsIPCam(nodeModel))
                return true;
            else
                return false;
        } else
            return false;
    }

    public boolean isDvr(){
        if (mSetting == null) getSetting();
        if (mSetting != null){
            String nodeModel = mSetting.get("CameraType");
            // Only modelIsIPCam is consulted here, unlike isDvr(int), which also excludes video
            // servers.
            if (!NodeState.modelIsIPCam(nodeModel))
                return true;
            else
                return false;
        } else
            return false;
    }

    private void getSetting(){
        try {
            mSetting = mConnection.openXmlUrl(NodeSite.getNodeInfoApi(mIp, mPort));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCameraMode() {
        try {
            mCameraMode = mConnection.openXmlUrl(NodeSite.getCameraModeApi(mIp, mPort));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
