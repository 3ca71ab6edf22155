/*
 * Adds nothing to NodeState and inherits all its state handling unchanged.
 */
package com.bridanix.Bridanix_Camera_Viewer.NodeManager;

public class IPCamState extends NodeState {

}
