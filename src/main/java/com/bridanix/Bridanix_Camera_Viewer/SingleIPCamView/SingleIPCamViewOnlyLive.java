/*
 * Activity with no behaviour of its own beyond what SherlockActivity provides.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import com.actionbarsherlock.app.SherlockActivity;

public class SingleIPCamViewOnlyLive extends SherlockActivity {
}
