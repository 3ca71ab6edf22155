package com.obnonor.lib.player;

/**
 * States a SixMediaPlayerInterface player passes through.
 */
public enum SixMediaPlayerStatus {
	INIT,
	PREPARING,
	PREPARED,
	LOADED,
	PLAYING,
	PAUSED,
	COMPLETED,
	ERROR;
}
