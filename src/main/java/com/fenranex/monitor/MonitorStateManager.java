package com.fenranex.monitor;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds the current state and its listeners for one module key of a monitor.
 */
public class MonitorStateManager {
	public static Logger log = Logger.getLogger(MonitorStateManager.class);
	public final MonitorAdapter _parent;
	private volatile MonitorIntf.State _currState = MonitorIntf.State.INIT;
	private List<MonitorListenerIntf> listeners = new LinkedList<MonitorListenerIntf>();

	
	public MonitorStateManager(MonitorAdapter parent) {
		_parent = parent;
	}
	
	public synchronized void addStateChangeListener(MonitorListenerIntf listener) {
		listeners.add(listener);
	}
	
	public synchronized void removeStateChangeListener(MonitorListenerIntf listener) {
		listeners.remove(listener);
	}

	public MonitorIntf.State getCurrentState() {
		return _currState;
	}
	
	protected void setCurrentState(MonitorIntf.State inState) {
		// Setting the same state again notifies no one.
		if (_currState == inState)
			return;
		MonitorIntf.State oldState = _currState;
		log.info("State change noticed."+_parent.name+" OldState:"+oldState+" NewState:"+inState);
		_currState = inState;
		
		// Listeners are copied under the lock and called outside it. A callback can therefore add
		// or remove listeners on this manager without a ConcurrentModificationException.
		List<MonitorListenerIntf> currListeners = new LinkedList<MonitorListenerIntf>();
		synchronized (this) {
			currListeners.addAll(listeners);
		}
		for (MonitorListenerIntf curr: currListeners) {
			try {
				curr.onStateChange(inState, oldState);
			} catch (Exception exp) {
				log.error("Exception from callback.", exp);
			}
		}
	}
}
