/*
 * Shows a splash layout without a title bar. After one second, a Timer task opens the camera list
 * activity and finishes this one, which removes the splash from the back stack.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;

import java.util.Timer;
import java.util.TimerTask;

public class iProSecu2 extends Activity {
    public static final String TAB_NAME = "tab";
    public static final String TAB_Hunt = "hunt";
    public static final String TAB_SITE = "Site";
    public static final String TAB_PHOTO = "Photo";
    public static final String TAB_SETTING = "Setting";
    private Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        mContext = this;
        // The task runs on the Timer's own thread. It starts the next activity through the saved
        // context instead of touching views.
        Timer t = new Timer();
        t.schedule(new SwitchToMainPage(), 1000);
    }
    /**
     * Timer task for switching to the camera list page after one second.
     */
    class SwitchToMainPage extends TimerTask {
        @Override
        public void run() {
            Intent intent = new Intent(mContext, ListIPCamView.class);
            mContext.startActivity(intent);
            // Finishing here means Back from the camera list does not return to the splash.
            iProSecu2.this.finish();
        }
    }
}
