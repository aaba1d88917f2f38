package com.fenranex.monitor;

/**
 * Contract for a polling monitor whose state can be read and watched per module key, or through
 * the default key.
 */
public interface MonitorIntf {
	public enum SiteName {MAIN, DR};
	
	/**
	 * Every state reads INIT until the first check sets it.
	 */
	public enum State {INIT, REACHABLE, UNREACHABLE, LINK_UP, LINK_DOWN};
	
	public void start(int initDelayInSecs, int intervalInSecs);
	
	public void stop();
	
	public void setCheckInterval(int intervalInSecs);
	
	public State getCurrentState();
	
	public void addStateChangeListener(MonitorListenerIntf listener);
	
	public void removeStateChangeListener(MonitorListenerIntf listener);
	
	public State getCurrentState(String module);
	
	public void addStateChangeListener(String module, MonitorListenerIntf listener);
	
	public void removeStateChangeListener(String module, MonitorListenerIntf listener);
}
