/*
 * Plays a live H.264 stream into an ImageView by running one background decode thread per start()
 * call. setUri stores the URL and starts playback. The thread opens the URL as a stream, wraps it
 * in a camera or NVR stream controller, and pulls bitmaps in a loop, posting each one to the view.
 * Status and listeners are updated from that thread. stop() only signals the thread, and the
 * thread clears its own reference when it finishes.
 */
package com.bridanix.Bridanix_Camera_Viewer.H264;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.obnonor.android.connection.ConnectionManager;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.sixffmpeg.H264StreamController;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class HuntH264LiveVideoPlayer implements SixMediaPlayerInterface {

    private final static String HTTP_PROTOCOL = "http://";
    private final static String IPCAM_H264_API = "/GetStream.cgi?Video=0&EnableMotion=0&EnableSystem=0&EnableAlarm=0&EnableVideoLoss=0&EnableOnline=0&EnableBackupDevice=0";
    private final static int MAX_SUCCESSIVE_ERROR = 15;
    /**
     * Bound to the looper of the thread that builds the player; frames are posted through it so
     * the ImageView is only touched on that thread.
     */
    private Handler mHandler = new Handler();
    private String mUrlString;
    /**
     * Counts consecutive null frames; it is reset by every decoded frame and by each start().
     */
    private int mSuccessiveError;
    private ImageView mImageView;
    private SixMediaPlayerStatus mStatus;
    private H264DecodeThread mDecodeThread = null;
    private ConnectionManager mConnection;
    /**
     * Stays true until setChannel is called and is never set back, so once a player is switched to
     * NVR mode it keeps building NVR controllers.
     */
    private boolean isIpcam = true;
    private int mChannel;
    private DvrController mDvrController;

    public HuntH264LiveVideoPlayer(ImageView imageView) {
        this.mImageView = imageView;
        this.mStatus = SixMediaPlayerStatus.INIT;
        this.mSuccessiveError = 0;
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void setUri(String urlString) {
        this.mUrlString = urlString;
        // Playback begins at once; a null URL leaves start() doing nothing.
        start();
    }
    /**
     * Call this before setUri or start, because the decode thread reads these fields only when it
     * begins running.
     */
    public void setChannel(int channel,DvrController theDvrController){
        isIpcam = false;
        mChannel = channel;
        mDvrController = theDvrController;
    }
    /**
     * Synchronized with the thread's cleanup block, so a finishing old thread cannot clear the
     * reference to the thread created here.
     */
    public synchronized void start() {
        if (this.mUrlString != null) {
            stop();
            // The new stream starts with no failures counted, even after an earlier error.
            mSuccessiveError = 0;
            mDecodeThread = new H264DecodeThread(mUrlString);
            mDecodeThread.start();
        }
    }

    @Override
    public void restart() {
        stop();
        start();
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
        // Only requests the stop: the thread exits after its current getImage call returns.
        // Setting INIT makes isPlaying false until the next frame arrives.
        mStatus = SixMediaPlayerStatus.INIT;
        if (mDecodeThread != null) {
            if (mDecodeThread.isRunning()) {
                mDecodeThread.stopThread();
            }
        }
    }

    @Override
    public void seekTo(int milliseconds) {
    }

    @Override
    public JSONObject getItem() {
        return null;
    }

    @Override
    public void setItem(JSONObject item, boolean isPlaying) {
    }

    @Override
    public SixMediaPlayerStatus getStatus() {
        return null;
    }

    @Override
    public boolean isPlaying() {
        return mStatus == SixMediaPlayerStatus.PLAYING;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isPreparing() {
        return mStatus == SixMediaPlayerStatus.PREPARING;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void getProgress() {
    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public void setLooping(boolean loop) {
    }

    /**
     * A concurrent queue, because listeners may be added or removed while the decode thread is
     * iterating over them.
     */
    ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<>();

    @Override
    public Queue<SixMediaPlayerListener> getListener() {
        return this.mListeners;
    }

    @Override
    public void addListener(SixMediaPlayerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(SixMediaPlayerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Called from the decode thread, so listener callbacks run off the UI thread.
     */
    protected void notifyPlayerUpdate() {
        if (this.mListeners != null) {
            Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
            while (iter.hasNext()) {
                iter.next().onPlayerUpdate();
            }
        }
    }

    protected void notifyComplete() {
        mStatus = SixMediaPlayerStatus.COMPLETED;
        if (this.mListeners != null) {
            Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
            while (iter.hasNext()) {
                iter.next().onPlayerComplete();
            }
        }
    }

    protected void notifyError(SixMediaPlayerError code, String text) {
        mStatus = SixMediaPlayerStatus.ERROR;
        if (this.mListeners != null) {
            Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
            while (iter.hasNext()) {
                iter.next().onError(code, text);
            }
        }
    }

    private class H264DecodeThread extends StopableThread {
        private H264StreamController mController;
        private String threadUrl;

        public H264DecodeThread(String urlString) {
            super();
            LogUtil.e("H.264 Url " + urlString);
            this.threadUrl = urlString;
        }

        @Override
        public void run() {
            InputStream inputStream = UrlUtil.getInputStream(this.threadUrl);
            // The choice is made once per thread; changing isIpcam later only affects the next
            // start().
            if(isIpcam)
            {
                mController = new HuntIpcamH264StreamController(inputStream);
            }
            else
            {
                mController = new HuntNvrH264StreamController(inputStream, mChannel,mDvrController);
            }


            // Each pass blocks in getImage until a frame or a failure is returned.
            while (this.threadRunning && mController != null) {
                Bitmap b = mController.getImage();
                if (b != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // threadRunning is checked again because the post can run after
                            // stop(); a frame from a stopped thread is then dropped.
                            if (threadRunning && mImageView != null) {
                                mImageView.setImageBitmap(b);
                            }
                        }
                    });
                    // Only the first frame after INIT or an error changes the status, so listeners
                    // hear one update per transition, not one per frame.
                    if (!isPlaying()) {
                        mStatus = SixMediaPlayerStatus.PLAYING;
                        notifyPlayerUpdate();
                    }
                    mSuccessiveError = 0;
                } else {
                    mSuccessiveError += 1;
                    LogUtil.e("Successive Error " + mSuccessiveError);
                    // With a limit of 15, the 16th null in a row gives 16 > 15, which ends the
                    // loop and reports the error; any good frame before that resets the count to
                    // 0.
                    if (mSuccessiveError > MAX_SUCCESSIVE_ERROR) {
                        this.threadRunning = false;
                        notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Unable to get image");
                    }
                }
            }
            // Runs after either exit path, stopped or failed, so the controller is closed once per
            // thread.
            mController.close();
            // Clears the outer reference only while it is still this thread, not a newer one that
            // start() has put in its place.
            synchronized (HuntH264LiveVideoPlayer.this) {
                if (mDecodeThread == this) mDecodeThread = null;
            }
            super.run();
        }
    }
}
