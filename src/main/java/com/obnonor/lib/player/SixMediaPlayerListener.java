/*
 * Callbacks a player sends about completion, teardown, progress, volume, errors and other updates;
 * onProgress and onVolume carry current and maximum values.
 */
package com.obnonor.lib.player;

public interface SixMediaPlayerListener {
	public abstract void onPlayerComplete();

	public abstract void onPlayerDestroy();

	public abstract void onProgress(int position, int secondary, int duration);

	public abstract void onError(SixMediaPlayerError error, String message);
	
	public abstract void onVolume(int progress, int max);
	
	public abstract void onPlayerUpdate();
}
