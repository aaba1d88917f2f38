/*
 * Command-line harness: the first argument "sms" builds an SmsComponentMonitor, anything else a
 * CasComponentMonitor, each with a null agent and the second argument as component id, then
 * start() runs and the main thread sleeps forever in 10-second steps. main1 builds a CAS monitor
 * from a fixed site config file with overrides, replaces it with a plain one and queries
 * canAcceptNewCalls.
 */
package com.fenranex.test;

import com.fenranex.system.monitor.CasComponentMonitor;
import com.fenranex.system.monitor.ComponentMonitor;
import com.fenranex.system.monitor.SmsComponentMonitor;
import com.baypackets.emsagent.EmsAgent;

import java.io.File;

public class TestMonitor {
	public static void main(String[] args) throws Exception {
		
		ComponentMonitor monitor;
		// Both arguments are required; a missing one throws ArrayIndexOutOfBoundsException.
		if(args[0].equals("sms")) {
			monitor = new SmsComponentMonitor(null, args[1]);
		} else {
			monitor = new CasComponentMonitor(null, args[1]);
		}
		monitor.start();
		
		// Keeps the JVM alive so the monitor's work can continue.
		while(true) {
			try {
				Thread.sleep(10*1000);
			} catch(Exception exp) {}
		}
	}
	
	public static void main1(String[] args) throws Exception {
		String configFile = "/var/fenranex/siteConfig.json";
		EmsAgent agent = null;
		// The anonymous subclass leaves onAcceptNewCallFlagChange empty and lets every other
		// override delegate to super.
		CasComponentMonitor monitor = new CasComponentMonitor(agent, new File(configFile), "6001") {
			@Override
			protected void shutdown() {
				super.shutdown();
			}

			@Override
			protected void onAcceptNewCallFlagChange() {
			}

			@Override
			protected boolean isComponentAvailableInEms(String peerComponentId) {
				return super.isComponentAvailableInEms(peerComponentId);
			}

			@Override
			protected void raiseLinkDownAlarm(int errorCode, String reason) {
				super.raiseLinkDownAlarm(errorCode, reason);
			}

			@Override
			protected void raiseLinkUpAlarm(int errorCode, String reason) {
				super.raiseLinkUpAlarm(errorCode, reason);
			}
		};

		monitor = new CasComponentMonitor(agent, new File(configFile), "6001");
		if(monitor.canAcceptNewCalls()) {
		}
	}	
}
