/*
 * Decides on each periodic check whether this CAS node should take new calls, using the DB link,
 * reference-IP and EMS monitors held by ComponentMonitor. When isIsolated is true the process
 * exits. With the DB link up the node accepts calls. With the link down it keeps its current flag
 * if it is the main site or EMS is not reachable; otherwise it accepts calls only when no DB peer
 * is available in EMS. Flag changes are reported through onAcceptNewCallFlagChange, which
 * subclasses can override.
 */
package com.fenranex.system.monitor;

import com.fenranex.monitor.MonitorIntf;
import com.baypackets.emsagent.EmsAgent;

import java.io.File;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CasComponentMonitor extends ComponentMonitor {

	protected boolean acceptNewCallsFlag=true;
	
	public CasComponentMonitor(EmsAgent agent, String componentId) throws Exception {
		super(agent, componentId, "CAS");
		initConfig();
		start();
	}
	public CasComponentMonitor(EmsAgent agent, File configFile, String componentId) throws Exception {
		super(agent, componentId, "CAS");
		initConfig(configFile);
		start();
	}
	
	protected void onAcceptNewCallFlagChange() {
	}

	@Override
	protected final void doPeriodicCheck() {
		if(this.isIsolated()){
			log.info("Shutdown on isolation");
			shutdown();
			return;
		}
		log.info("Current State: DBLink:"+this.dbLinkMonitor.getCurrentState()+" RefIp:"+this.refIpMonitor.getCurrentState()+
				" Ems:"+this.emsMonitor.getCurrentState()+" DbPeerCas:"+this.dbLinkMonitor.getCurrentState("CAS")+
				" AcceptNewCalls:"+this.acceptNewCallsFlag);
		if(isDbLinkUp()){
			//Set acceptCalls = true
			setAcceptNewCallsFlag(true);
			return;
		} else {
			//a. Check if you're selected as MainSite
			if(isMainSite())
				return;
			
			//b. Check if you're exposed to EMS
			  if(emsMonitor.getCurrentState()==MonitorIntf.State.REACHABLE)
			  {
					if(isPeerCasAvailable())
					{
							//c. Are other CAS available in EMS - 
						    //Yes: set acceptNewCallsFlag = false
						setAcceptNewCallsFlag(false);
					}
					else
					{
						//No db peer available in EMS: set acceptNewCallsFlag = true
						setAcceptNewCallsFlag(true);
					}
			  }
		}
		
	}

	/**
	 * Only an actual change fires the hook, so repeated checks with the same outcome do not call
	 * onAcceptNewCallFlagChange again.
	 */
	private void setAcceptNewCallsFlag(boolean inFlag) {
		if(acceptNewCallsFlag==inFlag)
			return;
		acceptNewCallsFlag=inFlag;
		onAcceptNewCallFlagChange();
	}

	/**
	 * Returns true at the first peer id that EMS reports available; an empty peer set gives false,
	 * which makes the node accept calls.
	 */
	private boolean isPeerCasAvailable() {
		Set <String> peerComponentIds =dbLinkMonitor.getPeerComponentIds(); 
		log.info("Peer componentIds:"+StringUtils.join(peerComponentIds, ", "));
		for(String currPeer : peerComponentIds){
			if(isComponentAvailableInEms(currPeer))
			{
				return true;
			}
		}
		return false;
	}

	public boolean canAcceptNewCalls() {
		return acceptNewCallsFlag;
	}

	protected void shutdown() {
		log.info("Shutdown based on states.");
		System.exit(0);
	}
}
