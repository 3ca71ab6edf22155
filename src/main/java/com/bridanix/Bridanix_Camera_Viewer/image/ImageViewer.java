/*
 * Full-screen activity that shows the JPEG snapshots from the default snapshot directory one at a
 * time, moving between them with horizontal flings. Each resume reloads the file list and starts
 * again at the first image. The ViewFlipper holds only the current image view, while the previous
 * and next images are kept decoded in side fields. A fling adds the neighbour to the flipper,
 * animates to it, removes the old child and decodes a new neighbour. Bitmaps are downsampled
 * toward a 250x188 box to limit memory, and a label shows the position such as "3/12".
 */
package com.bridanix.Bridanix_Camera_Viewer.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.R;

import java.io.File;

public class ImageViewer extends SherlockFragmentActivity
{

    /**
     * Fields start empty; views and resources are only set up in onCreate and onResume, once the
     * activity is attached.
     */
    public ImageViewer()
    {
        mImageFiles = null;
        iPos = 0;
        mMessage = null;
        mGestureDetector = null;
        mAnimationRightIn = null;
        mAnimationLeftOut = null;
        mAnimationLeftIn = null;
        mAnimationRightOut = null;
        mPrevView = null;
        mCurrView = null;
        mNextView = null;
    }

    /**
     * Sets up the action bar with a custom centered title view, then creates the gesture detector
     * and the four slide animations. The image views are not built here but in init, called from
     * onResume, so they are rebuilt every time the screen returns.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setIcon(R.drawable.actionbar_back);
        actionBar.setTitle(R.string.title_activity_ipcam);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#252e40"));
        actionBar.setBackgroundDrawable(colorDrawable);
        View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        view.setLayoutParams(mParams);
        actionBar.setCustomView(view);
        mGestureDetector = new GestureDetector(this, new LearnGestureListener());
        mGestureDetector.setIsLongpressEnabled(true);
        mAnimationRightIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        mAnimationLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        mAnimationLeftIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        mAnimationRightOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
    }

    /**
     * Drops the three image views and their bitmaps so they can be collected while the activity is
     * in the background; onResume rebuilds them.
     */
    protected void onPause()
    {
        super.onPause();
        mPrevView = null;
        mCurrView = null;
        mNextView = null;
    }

    protected void onResume()
    {
        super.onResume();
        init();
    }

    /**
     * Home (the up arrow) ends the activity with RESULT_CANCELED; every item is reported as
     * handled by returning true.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch(item.getItemId())
        {
        default:
            break;

        case android.R.id.home:
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
        return true;
    }

    /**
     * Reloads the file list and shows the first image with its next neighbour prepared, or shows a
     * no-picture message when the list is empty or the folder is missing. With a single image,
     * setting the tag for index 1 throws ArrayIndexOutOfBoundsException; the catch returns, but
     * the finally block still runs and builds a one-image state without a next view. The finally
     * block also runs after a successful try, so it is what fixes the final state in both paths.
     */
    private void init()
    {
        mFlipper = (ViewFlipper)findViewById(R.id.image_viewer);
        mMessage = (TextView)findViewById(R.id.image_viewer_message);
        mPrevView = null;
        mCurrView = null;
        mNextView = null;
        loadFiles();
        if(getImageCount() > 0)
            try
            {
                iPos = 0;
                mFlipper.removeAllViews();
                mCurrView = getImageView(iPos);
                mCurrView.setTag(mImageFiles[iPos].getAbsolutePath());
                mNextView = getImageView(iPos + 1);
                mNextView.setTag(mImageFiles[iPos + 1].getAbsolutePath());
                mFlipper.addView(mCurrView, 0);
                showMessage();
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                e.printStackTrace();
                return;
            }
            finally
            {
                // Rebuilds the first view, also when there is only one image
                iPos = 0;
                mFlipper.removeAllViews();
                mCurrView = getImageView(iPos);
                mCurrView.setTag(mImageFiles[iPos].getAbsolutePath());
                if(iPos + 1 < getImageCount())
                {
                    mNextView = getImageView(iPos + 1);
                    mNextView.setTag(mImageFiles[iPos + 1].getAbsolutePath());
                }
                mFlipper.addView(mCurrView, 0);
                showMessage();
            }
        else
            mMessage.setText("There is no picture.");
    }

    /**
     * Shows the one-based position over the total: iPos 2 with 12 files gives "3/12". The text is
     * empty when nothing is loaded.
     */
    private void showMessage()
    {
        int iCount = getImageCount();
        if(iCount == 0)
            mMessage.setText("");
        else
            mMessage.setText((new StringBuilder(String.valueOf(iPos + 1))).append("/").append(iCount).toString());
    }

    /**
     * Filters the default snapshot directory with ExtensionFileFilter("jpg"), in the unsorted
     * order listFiles returns. If the directory does not exist, mImageFiles keeps its earlier
     * value; a null result from listFiles counts as zero images in getImageCount.
     */
    private void loadFiles()
    {
        try
        {
            String snapshotPath = IPCamApplication.SNAPSHOT_PATH_DEFAULT;
            File f = new File(snapshotPath);
            if(f.exists())
                mImageFiles = f.listFiles(new ExtensionFileFilter("jpg"));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a view that fills its parent and shows the image at position scaled to fit. For a
     * position outside the list the view has neither bitmap nor tag; this is how an empty
     * neighbour slot past either end is represented.
     */
    private ImageView getImageView(int position)
    {
        ImageView v = new ImageView(this);
        Bitmap bm = getBitmap(position);
        if(mImageFiles != null && position > -1 && position < mImageFiles.length)
            v.setTag(mImageFiles[position].getAbsolutePath());
        v.setImageBitmap(bm);
        v.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }

    /**
     * Decodes in two passes: the first only reads the image size, and the second decodes with a
     * sample factor so the longer side shrinks toward MAX_WIDTH or MAX_HEIGHT. Returns null for an
     * out-of-range position or when decoding fails.
     */
    private Bitmap getBitmap(int position)
    {
        Bitmap bitmap = null;
        double dSampleSize = 0.0D;
        if(mImageFiles != null && position > -1 && position < mImageFiles.length)
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeFile(mImageFiles[position].getAbsolutePath(), options);
                int srcWidth = options.outWidth;
                int srcHeight = options.outHeight;
                // The division is on ints and is truncated before widening. A 1280x720 file is
                // wider than tall, so 1280/250 gives 5 and the decode uses inSampleSize 5. A
                // 640x480 file gives 2, and a 720x1280 file gives 1280/188 = 6.
                if(srcWidth > srcHeight)
                    dSampleSize = srcWidth / MAX_WIDTH;
                else
                    dSampleSize = srcHeight / MAX_HEIGHT;
                // A fresh Options object clears inJustDecodeBounds, so the second call returns
                // pixels instead of only the size.
                options = new BitmapFactory.Options();
                // The factor computed above; below 2 it decodes at full resolution.
                options.inSampleSize = (int) dSampleSize;
                bitmap = BitmapFactory.decodeFile(mImageFiles[position].getAbsolutePath(), options);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        return bitmap;
    }

    private int getImageCount()
    {
        return mImageFiles != null ? mImageFiles.length : 0;
    }

    /**
     * Every touch goes to the gesture detector. Because onDown in the listener returns true, the
     * detector keeps receiving the rest of each gesture and can report flings.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Target box for downsampling in getBitmap, in pixels.
     */
    private static final int MAX_HEIGHT = 188;
    private static final int MAX_WIDTH = 250;
    private ViewFlipper mFlipper;
    private File mImageFiles[];
    /**
     * Zero-based index of the image in mCurrView; onFling keeps it in step with the three view
     * fields.
     */
    private int iPos;
    private TextView mMessage;
    private GestureDetector mGestureDetector;
    private Animation mAnimationRightIn;
    private Animation mAnimationLeftOut;
    private Animation mAnimationLeftIn;
    private Animation mAnimationRightOut;
    /**
     * Decoded neighbours of the shown image. A slot past either end holds a view without a bitmap,
     * and mPrevView stays null until the first forward fling.
     */
    private ImageView mPrevView;
    private ImageView mCurrView;
    private ImageView mNextView;

    /**
     * Only onFling changes anything; the other callbacks either consume events or ignore them.
     */
    class LearnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener
    {

        public boolean onSingleTapUp(MotionEvent ev)
        {
            return true;
        }

        public void onShowPress(MotionEvent ev)
        {
        }

        public void onLongPress(MotionEvent ev)
        {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return true;
        }

        public boolean onDown(MotionEvent ev)
        {
            return true;
        }

        /**
         * Time in milliseconds of the last accepted fling, used for the 600 ms debounce.
         */
        long mPreTime;

        /**
         * A fling is ignored while the flipper reports isFlipping, or within 600 ms of the last
         * accepted fling.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            Log.d("d", e1.toString());
            Log.d("e2", e2.toString());
            if(mFlipper.isFlipping() || System.currentTimeMillis() - mPreTime <= 600L)
                return true;
            mPreTime = System.currentTimeMillis();
            // Leftward movement, where the end x is smaller than the start x, advances to the next
            // image; anything else, including no horizontal movement, goes back.
            if(e2.getX() - e1.getX() < 0.0F)
            {
                if(iPos < getImageCount() - 1)
                {
                    iPos++;
                    mFlipper.setInAnimation(mAnimationRightIn);
                    mFlipper.setOutAnimation(mAnimationLeftOut);
                    // The neighbour is added as the second child and shown, then the old first
                    // child is removed, so after each step the flipper holds only the new current
                    // view.
                    mFlipper.addView(mNextView, 1);
                    showMessage();
                    mFlipper.showNext();
                    if(mFlipper.getChildCount() > 1)
                        mFlipper.removeViewAt(0);
                    // Rotates the references: current becomes previous, next becomes current, and
                    // a new next is decoded. At the last image, getImageView returns an empty
                    // view.
                    mPrevView = null;
                    mPrevView = mCurrView;
                    mCurrView = null;
                    mCurrView = mNextView;
                    mNextView = null;
                    System.gc();
                    mNextView = getImageView(iPos + 1);
                    System.gc();
                }
            } else
            if(iPos > 0)
            {
                iPos--;
                mFlipper.setInAnimation(mAnimationLeftIn);
                mFlipper.setOutAnimation(mAnimationRightOut);
                // Mirror of the forward step. mPrevView is set here because iPos only rises above
                // zero through a forward fling, and onResume resets iPos to 0.
                mFlipper.addView(mPrevView, 1);
                showMessage();
                mFlipper.showNext();
                if(mFlipper.getChildCount() > 1)
                    mFlipper.removeViewAt(0);
                mNextView = null;
                mNextView = mCurrView;
                mCurrView = null;
                mCurrView = mPrevView;
                mPrevView = null;
                System.gc();
                // At index 0 this builds an empty view for position -1, which the iPos > 0 guard
                // never displays.
                mPrevView = getImageView(iPos - 1);
                System.gc();
            }
            return true;
        }

        LearnGestureListener()
        {
            mPreTime = 0L;
        }
    }

}
