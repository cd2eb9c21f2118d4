package com.torlatra.weather3d.utils;

/**
 * Manual-reset event: once set it stays signaled, and every wait returns at once.
 */
public final class ManualEvent {
	private boolean _Signaled;

	public ManualEvent(boolean signaled) {
		_Signaled = signaled;
	}

	public synchronized void set() {
		_Signaled = true;
		notifyAll();
	}

	/**
	 * Blocks until the event is set.
	 */
	public synchronized boolean waitOne() {
		while (!_Signaled) {
			try {
				wait();
			} catch (InterruptedException e) {
				return _Signaled;
			}
		}
		return true;
	}

	/**
	 * Blocks until the event is set or ms have passed; false on time-out.
	 */
	public synchronized boolean waitOne(int ms) {
		final long end = System.currentTimeMillis() + ms;
		long left = ms;
		while (!_Signaled && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				return _Signaled;
			}
			left = end - System.currentTimeMillis();
		}
		return _Signaled;
	}
}
