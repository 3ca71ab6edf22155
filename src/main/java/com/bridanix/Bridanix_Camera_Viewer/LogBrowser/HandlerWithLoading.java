/*
 * Handler contract for showing and hiding a loading indicator and for posting an alert.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import android.os.Handler;

public abstract class HandlerWithLoading extends Handler {
	public abstract void onLoadStart();
	public abstract void onLoadComplete();
	
	public abstract void onAlert(String title, String message);
}
