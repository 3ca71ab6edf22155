/*
 * Lets HuntStreamParser hand decoded JPEG frames, with channel and time, to its owner.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;

public interface HuntStreamParserCallback {
	public void onHuntVideoImage( int channel, int time, Bitmap bitmap );
}
