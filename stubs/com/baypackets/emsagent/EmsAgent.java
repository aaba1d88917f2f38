package com.baypackets.emsagent;

import com.baypackets.bayprocessor.slee.internalservices.BpAlarm;

import org.apache.log4j.Logger;

/**
 * Stand-in for the EMS agent that a CAS or SMS host hands in to the component monitors. With no
 * EMS here it reports no component as running and only logs alarms; a host or test that plays the
 * EMS overrides these methods.
 */
public class EmsAgent {
	public static Logger log = Logger.getLogger(EmsAgent.class);

	/**
	 * 1 means the component is running.
	 */
	public int getComponentState(String componentId) {
		return 0;
	}

	public void reportAlarm(BpAlarm alarm) {
		log.info("Alarm reported: " + alarm);
	}
}
