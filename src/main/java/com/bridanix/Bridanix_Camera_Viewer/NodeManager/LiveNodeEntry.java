/*
 * Pairs a node controller with a channel number. Both values are fixed at construction and exposed
 * through getters only.
 */
package com.bridanix.Bridanix_Camera_Viewer.NodeManager;

public class LiveNodeEntry {

	public static final int IPCAM_CHANNEL = -1;
	
	private NodeController mNodeController; 
	private int mChannel; 
	
	public LiveNodeEntry(NodeController inNode, int inChannel) {
		mNodeController = inNode;
		mChannel = inChannel;
	}
	
	public NodeController getNode() {
		return mNodeController;
	}
	
	public int getChannel() {
		return mChannel;
	}
}
