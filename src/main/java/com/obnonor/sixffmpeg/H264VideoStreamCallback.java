/*
 * Receives each decoded frame with the player and stream id that produced it.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

public interface H264VideoStreamCallback {
	void onH264VideoImage(H264VideoStreamPlayer streamObj, int streamId, Bitmap bitmap);
}
