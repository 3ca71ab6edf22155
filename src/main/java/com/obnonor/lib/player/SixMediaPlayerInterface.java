/*
 * Contract for a media player that plays a URI or a JSON item, reports its state through getStatus
 * and the is* queries, and notifies a queue of SixMediaPlayerListener objects. getProgress returns
 * nothing, so progress can only reach callers through the listeners' onProgress callback.
 */
package com.obnonor.lib.player;

import java.util.Queue;

import org.json.JSONObject;

public interface SixMediaPlayerInterface {
	public SixMediaPlayerStatus getStatus();

	public Queue<SixMediaPlayerListener> getListener();

	public void addListener(SixMediaPlayerListener listener);

	public void removeListener(SixMediaPlayerListener listener);

	public void setUri(String uri);
	
	public void setLooping(boolean looping);

	public void setItem(JSONObject itemJsonObject, boolean isBackHome);

	public JSONObject getItem();

	public void getProgress();
	
	public int getVolume();

	public void setVolume(int vol);

	public void seekTo(int time);

	public void pause();

	public void resume();

	public void stop();

	public void restart();

	public void release();

	public boolean isPlaying();

	public boolean isPaused();

	public boolean isCompleted();

	public boolean isPreparing();
	
	public boolean isLooping();
}
