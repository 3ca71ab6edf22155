/*
 * Touch listener that paints the touched view's background with a highlight color on press and
 * resets it to a transparent drawable on release; returning false leaves the event to the view's
 * own handling.
 */
package com.bridanix.Bridanix_Camera_Viewer.component;

import android.view.MotionEvent;
import android.view.View;

import com.bridanix.Bridanix_Camera_Viewer.R;

public class FlashBackground implements View.OnTouchListener
{

    public FlashBackground()
    {
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            v.setBackgroundResource(R.color.lyric_blue);
            break;

        case MotionEvent.ACTION_UP:
            v.setBackgroundResource(R.drawable.transparent);
            break;
        }
        return false;
    }
}
