/*
 * Watches a component's links to the outside and to its peer site, and raises alarms when they
 * change. After construction a subclass must call initConfig, which reads a JSON config, builds
 * the EMS, reference-IP, DB-sync and replication monitors plus a periodic checker, and then
 * attaches state-change listeners. start() then schedules every monitor. Every state change and
 * every periodic tick runs the subclass's doPeriodicCheck, which can query the shared state
 * through isIsolated, isDbLinkUp/Down and isComponentAvailableInEms. When the DB-sync or
 * replication link goes down or up, the paired alarm codes (7002/7003 and 7000/7001) are sent
 * through the EmsAgent, and only when an agent was supplied.
 */
package com.fenranex.system.monitor;

import com.fenranex.monitor.MonitorAdapter;
import com.fenranex.monitor.MonitorFactory;
import com.fenranex.monitor.MonitorIntf;
import com.fenranex.monitor.MonitorListenerIntf;
import com.fenranex.monitor.dblink.SyncDbMonitor;
import com.baypackets.bayprocessor.slee.internalservices.BpAlarm;
import com.baypackets.bayprocessor.slee.internalservices.BpSubsysTypeCode;
import com.baypackets.emsagent.EmsAgent;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public abstract class ComponentMonitor {

	 public static Logger log = Logger.getLogger(ComponentMonitor.class);

	 /**
	  * Prefixes for alarm reasons; the listeners append "down" or "up" to them.
	  */
	 public static final String REPLICATION_PROCESS =  "Replication process is ";
	 public static final String DATA_CHECK_PROCESS =  "DB update coming from peer is ";
	 
	 /** Monitor configuration loaded from the config file **/
	 JSONObject config;
	 
	 /** EMS monitor **/
	 MonitorIntf emsMonitor;

	 /** refIP monitor **/
	 MonitorIntf refIpMonitor;
	 
	 /** Link validation through SMS DB sync check **/
	 SyncDbMonitor dbLinkMonitor;
	 
	 /** DB Sync writer **/
	 MonitorIntf dbSyncWriter;

	 /** GC replication monitor **/
	 MonitorIntf gcReplicationMonitor;
	 
	 /** Know if it is Main or DR site **/
	 String site;
	 
	 /** Identifier of the component executing this monitor **/
	 String componentId;
	 
	 /** Type of the component being monitored **/
	 String componentType;
	 
	 /** Used to check ComponentState **/
	 /** If not null then AlarmHandling will be done **/
	 EmsAgent agent;
	 
	 /**
	  * Only stores its arguments; no config is loaded and every monitor stays null until
	  * initConfig runs. A null agent turns off alarm reporting and makes isComponentAvailableInEms
	  * return false.
	  */
	 protected ComponentMonitor(EmsAgent agent, String componentId, String componentType)
			 throws Exception {
		 this.agent = agent;
		 this.componentId = componentId;
		 this.componentType = componentType;
	 }

	protected void initConfig()
			throws Exception {
		// If this system property is absent, the method logs and returns, leaving config and all
		// monitors null, so start() must not be called after that.
		String configFileName = System.getProperty("ComponentMonitorConfig");
		if(configFileName == null) {
			log.error("ComponentMonitorConfig property not set");
			return;
		}
		initConfig(new File(configFileName));
	}

	protected void initConfig(File configFile)
			throws Exception {
		/** Load Config from the file **/
		 String configStr = FileUtils.readFileToString(configFile, Charset.forName("UTF-8"));
		 // org.json throws if the file is not valid JSON, and each later
		 // getString/getInt/getJSONObject throws if its key is missing, so a missing entry stops
		 // initialisation at that point.
		 this.config = new JSONObject(configStr);
		 log.info("Loading ComponentMonitor using Config: " + this.config);
		 		 
		 // Any value other than the MAIN site name is treated as DR by isMainSite and getPeerSite.
		 site = config.getString("site");
		 
		 setupEmsMonitor();
		 setupRefIpMonitor();		 
		 setupSyncMonitor();
		 setupGcReplicationMonitor();
		 
		 //Monitoring that checks for isolated sites etc..
		 periodicChecker = new MonitorAdapter("ComponentMonitor") {
			 // Each run of this adapter calls the subclass check. Its delay and interval come from
			 // siteMonitorConfig_<componentType> when start() runs.
			 @Override
			 public void process() throws Exception {
				 doPeriodicCheck();
			 }
		 };
		 
		 log.info("Monitors created.");
		 
		 // Must come last, because the listeners dereference every monitor field built above.
		 setupListeners();
	}
	
	protected void setupListeners() {
		 log.info("Setting up monitor listeners.");
		//Add State change listeners
		 emsMonitor.addStateChangeListener(new MonitorListenerIntf(){
			// REACHABLE brings back the normal interval, UNREACHABLE switches to
			// checkIntervalInSecsOnDown, and any other state keeps the current interval. The check
			// then runs at once, without waiting for the next tick.
			public void onStateChange(MonitorIntf.State newState, MonitorIntf.State oldState) {
				log.info("EMS State changed. NewState:" + newState + " OldState:" + oldState);
				JSONObject emsConfig = config.getJSONObject("emsConfig");
				if(newState == MonitorIntf.State.REACHABLE) {
					emsMonitor.setCheckInterval(emsConfig.getInt("checkIntervalInSecs"));
				} else if(newState == MonitorIntf.State.UNREACHABLE) {
					emsMonitor.setCheckInterval(emsConfig.getInt("checkIntervalInSecsOnDown"));
				}
				doPeriodicCheck();
			}
		});

		refIpMonitor.addStateChangeListener(new MonitorListenerIntf(){
			public void onStateChange(MonitorIntf.State newState, MonitorIntf.State oldState) {
				log.info("RefIP State changed. NewState:" + newState + " OldState:" + oldState);
				JSONObject refIpConfig = config.getJSONObject("refConfig");
				if(newState == MonitorIntf.State.REACHABLE) {
					refIpMonitor.setCheckInterval(refIpConfig.getInt("checkIntervalInSecs"));
				} else if(newState == MonitorIntf.State.UNREACHABLE) {
					refIpMonitor.setCheckInterval(refIpConfig.getInt("checkIntervalInSecsOnDown"));
				}
				doPeriodicCheck();
			}
		});
		
		dbLinkMonitor.addStateChangeListener(new MonitorListenerIntf(){
			public void onStateChange(MonitorIntf.State newState, MonitorIntf.State oldState) {
				log.info("DBLink State changed. NewState:" + newState + " OldState:" + oldState);
				// The periodic check runs before the alarm is raised, so the subclass sees the new
				// state first. Other states raise no alarm.
				doPeriodicCheck();
				
				if(newState == MonitorIntf.State.LINK_DOWN) {
					raiseLinkDownAlarm(7002, DATA_CHECK_PROCESS + "down");
				} else if(newState == MonitorIntf.State.LINK_UP) {
					raiseLinkUpAlarm(7003, DATA_CHECK_PROCESS + "up");
				}
			}
		});
		
		gcReplicationMonitor.addStateChangeListener(new MonitorListenerIntf(){
			public void onStateChange(MonitorIntf.State newState, MonitorIntf.State oldState) {
				log.info("Replication State changed. NewState:" + newState + " OldState:" + oldState);
				doPeriodicCheck();
				
				if(newState == MonitorIntf.State.LINK_DOWN) {
					raiseLinkDownAlarm(7000, REPLICATION_PROCESS + "down");
				} else if(newState == MonitorIntf.State.LINK_UP) {
					raiseLinkUpAlarm(7001, REPLICATION_PROCESS + "up");
				}
			}
		});

		// A second listener, registered under the componentType key through the
		// SyncDbMonitor-specific overload, that only triggers the periodic check.
		dbLinkMonitor.addStateChangeListener(componentType, new MonitorListenerIntf(){
			public void onStateChange(MonitorIntf.State newState, MonitorIntf.State oldState) {
				log.info("DBLink State changed. NewState:" + newState + " OldState:" + oldState);
				doPeriodicCheck();
			}
		});
		
		log.info("Listeners added.");
	}
	
	 private void setupSyncMonitor() {
		 log.info("Setting up Sync Monitor");
		 JSONObject syncMonitorConfig = config.getJSONObject("syncMonitorConfig");
		 // These two timeouts go to the sync monitor. The writer built below takes no timing
		 // values here; its schedule comes from syncWriterConfig in start().
		 int syncFailureTimeoutInMillis = syncMonitorConfig.getInt("syncFailureTimeoutInMillis");
		 int thresholdTimeInMillis = syncMonitorConfig.getInt("thresholdTimeInMillis");

		 JSONObject smsDbConfig = config.getJSONObject("smsDb");
		 // Spring's DriverManagerDataSource opens a new connection on each request rather than
		 // pooling. This one instance is shared by the sync monitor and the sync writer.
		 DriverManagerDataSource dataSource = new DriverManagerDataSource();
		 dataSource.setDriverClassName(smsDbConfig.getString("driverClass"));
		 dataSource.setUrl(smsDbConfig.getString("url"));
		 dataSource.setUsername(smsDbConfig.getString("username"));
		 dataSource.setPassword(smsDbConfig.getString("password"));
		 
		 // The cast throws ClassCastException if the factory returns another MonitorIntf type. The
		 // field's concrete type is needed for the keyed listener registration.
		 dbLinkMonitor = (SyncDbMonitor) MonitorFactory.getInstance().getDBSyncMonitor(site, 
				 																	   componentType, componentId,
				 																	   dataSource,
				 																	   syncFailureTimeoutInMillis,
				 																	   thresholdTimeInMillis);
		 
		 dbSyncWriter = MonitorFactory.getInstance().getDBSyncWriter(site, componentType, componentId, dataSource);
	 }
		 
	 private void setupEmsMonitor() throws Exception {
		 log.info("Setting up EMS Monitor");
		 JSONObject emsConfig = config.getJSONObject("emsConfig");
		 String hconfigFile = emsConfig.getString("hconfigFile");
		 int socketTimeoutInMillis = emsConfig.getInt("socketTimeoutInMillis");
		 int thresholdTimeInMillis = emsConfig.getInt("thresholdTimeInMillis");
		 
		 // Load EMS primary and secondary endpoints from hconfig.
		 PropertiesConfiguration emsProp = new PropertiesConfiguration(hconfigFile);
		 // Both endpoints start as the primary BMgr address. The secondary is replaced only when
		 // Backup_BMgr_IP is non-blank. For example, "  " trims to empty, so the EMS monitor gets
		 // the primary endpoint twice.
		 InetSocketAddress primaryEmsEndpoint = new InetSocketAddress(emsProp.getString("Primary_BMgr_IP"),
					emsProp.getInt("Primary_BMgr_Port"));
		 InetSocketAddress secondaryEmsEndpoint = new InetSocketAddress(emsProp.getString("Primary_BMgr_IP"),
					emsProp.getInt("Primary_BMgr_Port"));
		 String secondaryEmsIp = emsProp.getString("Backup_BMgr_IP");
		 if(secondaryEmsIp!=null && !secondaryEmsIp.trim().isEmpty()){
		   // Backup_BMgr_Port is read only on this path, so a file with no backup IP does not need
		   // a backup port.
		   secondaryEmsEndpoint = new InetSocketAddress(emsProp.getString("Backup_BMgr_IP"),
					emsProp.getInt("Backup_BMgr_Port"));
		 }
		 emsMonitor = MonitorFactory.getInstance().getEMSMonitor(primaryEmsEndpoint,
				 												 secondaryEmsEndpoint,
				 												 socketTimeoutInMillis,
				 												 thresholdTimeInMillis);	 
	 }
	 
	 private void setupGcReplicationMonitor() throws Exception {
		 log.info("Setting up GC Replication Monitor");
		 JSONObject gcReplicationMonitorConfig = config.getJSONObject("gcReplicationConfig");
		 String command = gcReplicationMonitorConfig.getString("command");
		 String nodeIp = gcReplicationMonitorConfig.getString("nodeIP");
		 int thresholdTimeInMillis = gcReplicationMonitorConfig.getInt("thresholdTimeInMillis");
		 gcReplicationMonitor = MonitorFactory.getInstance().getGCReplicationMonitor(command,
				 																	 thresholdTimeInMillis, nodeIp);
	 }
	 
	 private void setupRefIpMonitor() throws Exception {
		 log.info("Setting up RefIP Monitor");
		 JSONObject refIpConfig = config.getJSONObject("refConfig");
		 int socketTimeoutInMillis = refIpConfig.getInt("socketTimeoutInMillis");
		 int thresholdTimeInMillis = refIpConfig.getInt("thresholdTimeInMillis");

		 JSONArray refEndpoints = refIpConfig.getJSONArray("endPoints");
		 List<InetSocketAddress> addresses = new LinkedList<InetSocketAddress>();
		 
		 // Each endPoints entry must have "ip" and "port". InetSocketAddress rejects ports outside
		 // 0–65535 with IllegalArgumentException. An empty array passes an empty list to the
		 // factory.
		 for( int idx = 0; idx < refEndpoints.length(); idx++ ) {
			 JSONObject currEndPoint = refEndpoints.getJSONObject(idx);
			 InetSocketAddress currAddress = new InetSocketAddress(currEndPoint.getString("ip"),
					 											   currEndPoint.getInt("port"));
			 addresses.add(currAddress);
		 }
		 
		 refIpMonitor = MonitorFactory.getInstance().getIPMonitor(addresses,
				 												  socketTimeoutInMillis,
				 												  thresholdTimeInMillis);
	 }

	 /**
	  * Requires a successful initConfig. Each config section used here must hold initDelayInSecs
	  * and checkIntervalInSecs. The periodic checker is started last, after the monitors it reads
	  * have been scheduled.
	  */
	 public void start() {
		 log.info("Starting the Monitor threads.");
		 
		 JSONObject emsConfig = config.getJSONObject("emsConfig");
		 emsMonitor.start(emsConfig.getInt("initDelayInSecs"), emsConfig.getInt("checkIntervalInSecs"));

		 JSONObject refIpConfig = config.getJSONObject("refConfig");
		 refIpMonitor.start(refIpConfig.getInt("initDelayInSecs"), refIpConfig.getInt("checkIntervalInSecs"));

		 JSONObject replicationConfig = config.getJSONObject("gcReplicationConfig");
		 gcReplicationMonitor.start(replicationConfig.getInt("initDelayInSecs"), replicationConfig.getInt("checkIntervalInSecs"));

		 JSONObject syncWriterConfig = config.getJSONObject("syncWriterConfig");
		 dbSyncWriter.start(syncWriterConfig.getInt("initDelayInSecs"), syncWriterConfig.getInt("checkIntervalInSecs"));
		 
		 
		 JSONObject syncMonitorConfig = config.getJSONObject("syncMonitorConfig");
		 dbLinkMonitor.start(syncMonitorConfig.getInt("initDelayInSecs"), syncMonitorConfig.getInt("checkIntervalInSecs"));
		 
		 // The section name depends on the component type; for example, componentType "X" reads
		 // "siteMonitorConfig_X".
		 JSONObject monitorConfig = config.getJSONObject("siteMonitorConfig_" + componentType);
		 periodicChecker.start(monitorConfig.getInt("initDelayInSecs"), monitorConfig.getInt("checkIntervalInSecs"));
	 }
	 
	 public String getSite() {
		 return site;
	 }
	 
	 /**
	  * Returns the opposite site name. A DR or any unrecognised site gets MAIN as its peer.
	  */
	 public String getPeerSite() {
		 if(isMainSite()) {
			 return MonitorIntf.SiteName.DR.toString();
		 } else {
			 return MonitorIntf.SiteName.MAIN.toString();
		 }
	 }
	 
	 public boolean isMainSite() {
		 return site.equals(MonitorIntf.SiteName.MAIN.toString());
	 }

	 /**
	  * True if either link is down. For example, dbLink LINK_UP with replication LINK_DOWN gives
	  * true here and false in isDbLinkUp.
	  */
	 public boolean isDbLinkDown() {
		 return 	dbLinkMonitor.getCurrentState() == MonitorIntf.State.LINK_DOWN	 || 
				 	gcReplicationMonitor.getCurrentState() == MonitorIntf.State.LINK_DOWN; 
	 }

	 /**
	  * Requires both links up, so this method and isDbLinkDown can both be false. That happens
	  * when neither link is LINK_DOWN but at least one is in some other state.
	  */
	 public boolean isDbLinkUp() {
		 return 	dbLinkMonitor.getCurrentState() == MonitorIntf.State.LINK_UP	 && 
				 	gcReplicationMonitor.getCurrentState() == MonitorIntf.State.LINK_UP; 
	 }
	 
	 /**
	  * Replication state is not part of isolation, and EMS reachability counts only on the DR
	  * side.
	  */
	 public boolean isIsolated() {
		 if(isMainSite()) {
			 /** Main is isolated if both its network is down and sync is down **/
			 return 	refIpMonitor.getCurrentState() == MonitorIntf.State.UNREACHABLE && 
					 	dbLinkMonitor.getCurrentState() == MonitorIntf.State.LINK_DOWN; 
		 } else {
			 /** DR is isolated if both its network is down, sync is down and EMS is down **/
			 return    refIpMonitor.getCurrentState() == MonitorIntf.State.UNREACHABLE &&
					 	dbLinkMonitor.getCurrentState() == MonitorIntf.State.LINK_DOWN  &&
					 	emsMonitor.getCurrentState()    == MonitorIntf.State.UNREACHABLE;
		 }
	 }

	 /**
	  * Called from the periodic checker's thread and from each listener callback, so a subclass
	  * implementation may run in response to several monitors.
	  */
	 protected abstract void doPeriodicCheck();
	 
	 /**
	  * Assigned in initConfig as a MonitorAdapter that delegates to doPeriodicCheck.
	  */
	 MonitorIntf periodicChecker;
	
	/**
	 * Only component state 1 counts as available. A missing agent also returns false, so the
	 * caller cannot tell it apart from an unavailable peer.
	 */
	protected boolean isComponentAvailableInEms(String peerComponentId) {
		if(agent == null) {
			log.info("Agent is not provided to check the status.");
			return false;
		}
		int state = agent.getComponentState(peerComponentId);
		log.info("PeerComponentId: " + peerComponentId + " State:" + state);
		if(state == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	protected void raiseLinkDownAlarm(int errorCode, String reason) {
		if(agent == null) {
			return ;
		}
		log.info("Raising Down Alarm: " + errorCode + " Reason:" + reason + " SubsystemId:" + componentId );
		// The timestamp is in epoch seconds. componentId is parsed as an int for two arguments, so
		// a non-numeric id throws NumberFormatException before anything is reported.
		BpAlarm newAlarm = new BpAlarm(0, System.currentTimeMillis()/1000, errorCode, " " ,
		        				BpSubsysTypeCode.SubsysTypeCode_Slee, Integer.parseInt(componentId), "name", '\0', "none", Integer.parseInt(componentId));
		  agent.reportAlarm(newAlarm);	
	}

	protected void raiseLinkUpAlarm(int errorCode, String reason) {
		if(agent == null) {
			return ;
		}
		log.info("Raising Up Alarm: " + errorCode + " Reason:" + reason + " SubsystemId:" + componentId );
		// Built like the down alarm; only the character argument and the error code from the
		// caller differ.
		BpAlarm newAlarm = new BpAlarm(0, System.currentTimeMillis()/1000, errorCode, " " , 
		        			BpSubsysTypeCode.SubsysTypeCode_Slee, Integer.parseInt(componentId), "name", '\2', "none", Integer.parseInt(componentId));
		  agent.reportAlarm(newAlarm);	
	}

}
