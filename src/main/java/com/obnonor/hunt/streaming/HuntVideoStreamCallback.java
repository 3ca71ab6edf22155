/*
 * Callback that receives a video image as a bitmap together with its width and height.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;

public interface HuntVideoStreamCallback {

  void onHuntVideoImage(int width, int height, Bitmap image);

}
