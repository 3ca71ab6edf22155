/*
 * Receives the string resource id that a background DVR request reports.
 */
package com.bridanix.Bridanix_Camera_Viewer.NodeManager;

public interface HuntNetworkCallback {
	public void onGetResponse(int response); 
}
