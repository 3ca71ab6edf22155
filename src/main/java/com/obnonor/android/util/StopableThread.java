/*
 * A thread whose stopThread only clears a volatile flag, so subclass loops must check
 * threadRunning to end.
 */
package com.obnonor.android.util;

public class StopableThread extends Thread{
	protected volatile boolean threadRunning = true;

	public StopableThread() {
		super();
	}

	public StopableThread(String threadName) {
		super(threadName);
	}

	public void stopThread(){
		this.threadRunning = false;
	}
}
