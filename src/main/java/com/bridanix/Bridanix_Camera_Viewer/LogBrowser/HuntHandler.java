/*
 * Shows and hides a blocking loading dialog and shows alert dialogs by queuing every action on the
 * thread the handler was created on, so callers on other threads can use it. onLoadStart creates
 * the dialog and keeps it in mProgressDialog, and onLoadComplete dismisses whichever dialog is
 * stored there. Posted actions run in order, so a start followed by a complete shows and then
 * hides the dialog.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bridanix.Bridanix_Camera_Viewer.R;

public class HuntHandler extends HandlerWithLoading {
	
	private Context mContext;
	
	private ProgressDialog mProgressDialog;
	
	public HuntHandler(Context ctx) {
		mContext = ctx;
		mProgressDialog = null;
	}
	
	@Override
	public void onLoadStart() {
		post (new Runnable() {
			@Override
			public void run() {
				String title = "";
				String message = mContext.getString(R.string.loading);
				// Indeterminate and not cancelable, so only onLoadComplete removes it; each call
				// replaces the stored reference.
				mProgressDialog = ProgressDialog.show(mContext, title,
						message, true, false);
			}
		});
	}

	@Override
	public void onLoadComplete() {
		post (new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
			}
		});
	}
	
	@Override
	public void onAlert(final String title, final String message) {
		post (new Runnable() {
			@Override
			public void run() {
				generateAlertDialog(title, message).show();
			}
		});
	}
	
	private AlertDialog generateAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		String positiveButtonText = mContext.getString(R.string.dialog_ok);

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(positiveButtonText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		return builder.create();
	}
	
	
}
