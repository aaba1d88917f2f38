package com.fenranex.monitor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base for polling monitors. One background thread calls process() once per interval. A state is
 * kept per module key, and GLOBAL is the default key.
 */
abstract public class MonitorAdapter implements MonitorIntf {
	public static Logger log = Logger.getLogger(MonitorAdapter.class);
	public final static String GLOBAL = "Global";
	public enum MonitorState {INIT, RUNNING, STOPPED};
	
	private MonitorState _monitorState = MonitorState.INIT;
	private Thread _processingThread = null;
	private Object _synchronizer = new Object();
	private int initDelayInSecs = 0;
	private int intervalInSecs = 0;
	private boolean skipSleep = false;
	
	public final String name;
	Map<String, MonitorStateManager> stateManagers = new HashMap<String, MonitorStateManager>();
	
	public MonitorAdapter(String name) {
		this.name=name;
		log.info("New Monitor created. "+name);
	}
	
	@Override
	public void start(int initDelayInSecs, int intervalInSecs) {
		log.info("Starting the Monitor:"+name+" State:"+_monitorState);
		// Only the first start from INIT has any effect. Later calls, including any after stop,
		// return without starting a thread.
		if (_monitorState != MonitorState.INIT)
			return;
		this.initDelayInSecs=initDelayInSecs;
		this.intervalInSecs=intervalInSecs;
		log.info("Monitor starting. "+name);
		createProcessingThreads();
	}
	
	private void createProcessingThreads() {
		// The state is set to RUNNING before the thread starts, so the loop condition holds on its
		// first check.
		_monitorState= MonitorState.RUNNING;
		_processingThread = new Thread() {
			public void run() {
				Thread.currentThread().setName(name);
				startMonitor();
			}
		};
		_processingThread.start();
	}
	
	private void startMonitor() {
		log.info("Monitor processing loop started. "+name);
		if (initDelayInSecs!=0) {
			try {
				synchronized (_synchronizer) {
					// wait takes milliseconds, so a 5-second delay waits 5000 ms. A notify from
					// stop or setCheckInterval ends the wait early; a stop before the lock is held
					// is seen by the state check.
					if (_monitorState == MonitorState.RUNNING)
						_synchronizer.wait(initDelayInSecs*1000);
				}
			} catch (Exception exp) {
				log.error("Exception occured.", exp);
			}
		}
		while (_monitorState == MonitorState.RUNNING) {
			try {
				process();
			} catch (Exception exp) {
				log.error("Exception in processing.", exp);
			}
			// Checked again after process() so that a stop during processing skips the wait.
			if (_monitorState != MonitorState.RUNNING)
				break;
			try {
				// setCheckInterval sets this flag so the next cycle runs at once instead of
				// sleeping out the old interval.
				if (skipSleep) {
					skipSleep=false; 
					continue;
				}
				synchronized (_synchronizer) {
					// With an interval of 0 this is wait(0), which blocks until a notify arrives.
					// The state is checked under the lock, so a stop's notify cannot be missed.
					if (_monitorState == MonitorState.RUNNING)
						_synchronizer.wait(intervalInSecs*1000);
				}
			} catch (Exception exp) {
				log.error("Exception in timer wait.", exp);
			}
		}
		log.info("Monitor processing loop ended. "+name);
	}

	public abstract void process() throws Exception;
	
	public void setCheckInterval(int intervalInSecs) {
		if (this.intervalInSecs == intervalInSecs)
			return;
		log.info("Changing the check interval. From:"+this.intervalInSecs+" To:"+intervalInSecs);
		skipSleep=true;
		this.intervalInSecs = intervalInSecs;
		synchronized (_synchronizer) {
			_synchronizer.notify();
		}
	}
	
	public void stop() {
		log.info("Stopping the Monitor: "+name);
		_monitorState=MonitorState.STOPPED;
		synchronized (_synchronizer) {
			_synchronizer.notify();
		}
		try {	
			// Blocks until the processing loop has exited. Without a prior start the thread is
			// null, and the resulting exception is ignored.
			_processingThread.join();
		} catch (Exception e) {
		}
		log.info("Return from Monitor stop: "+name);
	}
	
	/**
	 * Creates the manager for a module on first use. Any query or listener call with a new key
	 * registers that key with state INIT.
	 */
	private synchronized MonitorStateManager getStateManager(String module) {
		MonitorStateManager currModule = stateManagers.get(module);
		if (currModule == null) {
			currModule = new MonitorStateManager(this);
			stateManagers.put(module, currModule);
		}
		return currModule;
	}
	
	public State getCurrentState() {
		return getCurrentState(GLOBAL);
	}
	
	public State getCurrentState(String module) {
		return getStateManager(module).getCurrentState();
	}
	
	protected void setCurrentState(State inState) {
		setCurrentState(GLOBAL, inState);
	}
	
	protected void setCurrentState(String module, State inState) {
		getStateManager(module).setCurrentState(inState);
	}
	
	public synchronized void addStateChangeListener(MonitorListenerIntf listener) {
		addStateChangeListener(GLOBAL, listener);
	}
	
	public synchronized void removeStateChangeListener(MonitorListenerIntf listener) {
		removeStateChangeListener(GLOBAL, listener);
	}
	
	public synchronized void addStateChangeListener(String module, MonitorListenerIntf listener) {
		getStateManager(module).addStateChangeListener(listener);
	}
	
	public synchronized void removeStateChangeListener(String module, MonitorListenerIntf listener) {
		getStateManager(module).removeStateChangeListener(listener);
	}
}
