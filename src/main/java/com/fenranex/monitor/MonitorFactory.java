package com.fenranex.monitor;

import com.fenranex.monitor.dblink.ReplicationProcessMonitor;
import com.fenranex.monitor.dblink.SyncDbMonitor;
import com.fenranex.monitor.dblink.SyncDbWriter;
import com.fenranex.monitor.ems.EmsMonitorImpl;
import com.fenranex.monitor.ip.IPMonitorImpl;

import java.net.InetSocketAddress;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Lazily created singleton that builds each kind of monitor. Every getter returns a new instance
 * that has not been started.
 */
public class MonitorFactory {
	public static Logger log = Logger.getLogger(MonitorFactory.class);
	
	private static MonitorFactory _instance = null;
	
	/**
	 * synchronized so that concurrent first calls create only one factory.
	 */
	public static synchronized  MonitorFactory getInstance() {
		if (_instance == null)
			_instance = new MonitorFactory();
		return _instance;
	}

	private MonitorFactory() {
		log.info("Monitor Factory created.");
	}

	public MonitorIntf getIPMonitor(List<InetSocketAddress> addresses, int socketTimeoutInMillis, int socErrorThresholdInMillis) {
		log.info("Creating IP Monitor");
		return new IPMonitorImpl(addresses, socketTimeoutInMillis, socErrorThresholdInMillis);
	}
	
	public MonitorIntf getEMSMonitor(InetSocketAddress primaryEmsEndpoint, InetSocketAddress secondaryEmsEndpoint, int socketTimeoutInMillis, int socErrorThresholdInMillis) {
		log.info("Creating EMS Monitor: Primary:"+primaryEmsEndpoint+" Secondary:"+secondaryEmsEndpoint+" ThresholdTimeInMillis:"+socErrorThresholdInMillis);
		return new EmsMonitorImpl(primaryEmsEndpoint, secondaryEmsEndpoint, socketTimeoutInMillis, socErrorThresholdInMillis);
	}
	
	public MonitorIntf getDBSyncWriter(String site, String componentType, String componentId, DataSource smsDb) {
		log.info("Creating Monitor Db Writer. Site:"+site+" ComponentType:"+componentType+" ComponentId:"+componentId);
		return new SyncDbWriter(site, componentType, componentId, smsDb);
	}
	
	/**
	 * componentId is only logged here. SyncDbMonitor receives just the site and the component
	 * type.
	 */
	public MonitorIntf getDBSyncMonitor(String site, String componentType, String componentId, DataSource smsDb, 
			int syncFailureTimeoutInMillis, int thresholdTimeInMillis) {
		log.info("Creating Db Monitor. Site:"+site+" ComponentType:"+componentType+" ThresholdTimeInMillis:"+thresholdTimeInMillis);
		return new SyncDbMonitor(site, componentType, smsDb, syncFailureTimeoutInMillis, thresholdTimeInMillis);
	}
	
	/**
	 * nodeIp may be null. The monitor then treats the other node as not running.
	 */
	public MonitorIntf getGCReplicationMonitor(String command, int thresholdInMillis, String nodeIp) {
		log.info("Creating GC Replication Monitor. Command:"+command+" ThresholdInMillis:"+thresholdInMillis+" AnotherNodeIP:"+nodeIp);
		return new ReplicationProcessMonitor(command, thresholdInMillis, nodeIp);
	}
}
