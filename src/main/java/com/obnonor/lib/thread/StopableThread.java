/*
 * Thread with a volatile run flag that stopThread clears; it does not interrupt, so the thread's
 * own loop must check isRunning to end.
 */
package com.obnonor.lib.thread;

public class StopableThread extends Thread {
	protected volatile boolean threadRunning = true;

	public StopableThread() {
		super();
	}
	
	public StopableThread(Runnable runner) {
		super(runner);
	}
	
	public void stopThread() {
		threadRunning = false;
	}
	
	public boolean isRunning() {
		return threadRunning;
	}
}
