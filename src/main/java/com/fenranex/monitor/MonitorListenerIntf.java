package com.fenranex.monitor;

public interface MonitorListenerIntf {
	/**
	 * Called on the thread that sets the state, and only when the state actually changes.
	 * Exceptions are logged and ignored.
	 */
	public void onStateChange(MonitorIntf.State newState, MonitorIntf.State oldState);
}
