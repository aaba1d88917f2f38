package com.fenranex.monitor.dblink;

import com.fenranex.monitor.MonitorAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Watches heartbeat rows written by other sites. The GLOBAL key tracks whether any peer row is
 * fresh. The componentType key tracks whether a fresh peer row has the same type.
 */
public class SyncDbMonitor extends MonitorAdapter {
	public static Logger log = Logger.getLogger(SyncDbMonitor.class);
	public SyncDbUtil db;
	
	private String siteName;
	private String componentType;
	private int syncFailureTimeoutInMillis;
	private long lastFoundError = 0;
	private long lastFoundComponentError = 0;
	private int thresholdTimeInMillis;
		
	private Set<String> peerComponentIds;
	
	public SyncDbMonitor(String siteName, String componentType, DataSource db, int syncFailureTimeoutInMillis, int thresholdTimeInMillis) {
		super("SyncDbMonitor");
		this.siteName = siteName; 
		this.componentType = componentType;
		this.syncFailureTimeoutInMillis=syncFailureTimeoutInMillis;
		this.thresholdTimeInMillis=thresholdTimeInMillis;
		this.db = new SyncDbUtil(new JdbcTemplate(db));
		peerComponentIds = Collections.synchronizedSet(new HashSet<String>());
	}
	
	/**
	 * Returns a sorted copy, so callers cannot change the shared set.
	 */
	public synchronized Set<String> getPeerComponentIds() {
		Set<String> ret = new TreeSet<String>();
		ret.addAll(peerComponentIds);
		return ret;
	}
	
	@Override
	public void process() throws Exception {
		if (log.isDebugEnabled())
			log.debug("Checking Peer Sync Data.");
		Set<String> peerComponentIds=new TreeSet<String>();
		boolean peerSiteUp=false;
		boolean peerComponentUp=false;
		try {
			for (SyncData peerData : db.getPeerSyncData(siteName)) {
				if (peerData.getComponentType().equals(componentType))
					peerComponentIds.add(peerData.getComponentId());
				// A row counts as alive if it was modified within syncFailureTimeoutInMillis. For
				// example, with a timeout of 60,000 ms at now = 1,000,000, the row needs a time
				// above 940,000.
				if (peerData.getLastModifiedTime() > System.currentTimeMillis()-syncFailureTimeoutInMillis) {
					// Any fresh row resets the site timer; only a row of this type resets its own.
					lastFoundError = 0;
					if (peerData.getComponentType().equals(componentType)) {
						lastFoundComponentError = 0;
						peerComponentUp=true;
					}
					peerSiteUp=true;
				}
			}
		} catch (Exception exp) {
			log.error("Exception performing DB Query.", exp);
		}
		// If the query failed, the stored ID set is replaced with an empty one.
		synchronized (this) {
			this.peerComponentIds.clear();
			this.peerComponentIds.addAll(peerComponentIds);
		}
		if (!peerSiteUp) {
			if (lastFoundError == 0) {
				lastFoundError=System.currentTimeMillis();
				return;
			}
			
			log.info("Before changing DBSync state to DOWN. LastFoundError: " + lastFoundError+" thresholdTimeInMillis: "+thresholdTimeInMillis
					+" CurrTimeInMillis:"+System.currentTimeMillis());
			if (System.currentTimeMillis()-lastFoundError > thresholdTimeInMillis) {
				setCurrentState(State.LINK_DOWN);
				setCurrentState(componentType, State.LINK_DOWN); 
			}
			// Within the grace period the states are left as they are.
			return;
		}
		// Reached only when a peer site is up.
		setCurrentState(State.LINK_UP);
		if (peerComponentUp)
			setCurrentState(componentType, State.LINK_UP);
		else {
			if (lastFoundComponentError == 0) {
				lastFoundComponentError=System.currentTimeMillis();
				return;
			}
			log.info("Before changing DBSync state to DOWN. LastFoundError: " + lastFoundComponentError+" thresholdTimeInMillis: "+thresholdTimeInMillis
					+" CurrTimeInMillis:"+System.currentTimeMillis());
			if (System.currentTimeMillis()-lastFoundComponentError > thresholdTimeInMillis) {
				setCurrentState(componentType, State.LINK_DOWN);
			}
		}
	}
}
