/*
 * ProgressBar used as a loading spinner. Its start and stop methods only post visibility changes
 * through a Handler, so they can be called from any thread while the change itself runs on the
 * thread that created the indicator.
 */
package com.bridanix.Bridanix_Camera_Viewer.LiveView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ActivityIndicator extends ProgressBar {
    private Handler mHandler = new Handler();
    
    public ActivityIndicator(Context context) {
        super(context);
        initView();
    }

    public ActivityIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }   

    public ActivityIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
    }

    public void start() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * GONE also frees the spinner's space in the layout, unlike INVISIBLE.
     */
    public void stop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });
    }
}
