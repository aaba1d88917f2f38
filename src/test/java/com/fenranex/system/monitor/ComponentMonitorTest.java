package com.fenranex.system.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.baypackets.bayprocessor.slee.internalservices.BpAlarm;
import com.baypackets.emsagent.EmsAgent;
import com.fenranex.monitor.EmsListener;
import com.fenranex.monitor.MonitorAdapter;
import com.fenranex.monitor.MonitorFactory;
import com.fenranex.monitor.MonitorIntf;
import com.fenranex.monitor.MonitorIntf.State;
import com.fenranex.monitor.PeerRecorder;
import com.fenranex.monitor.ProbeMonitorsTest;
import com.fenranex.monitor.dblink.SyncDbTest;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class ComponentMonitorTest {
	private final String dbUrl = "jdbc:h2:mem:site" + System.nanoTime() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
	private final DriverManagerDataSource db = new DriverManagerDataSource(dbUrl, "sa", "");
	private final List<Integer> alarms = new CopyOnWriteArrayList<Integer>();
	private final EmsAgent agent = new EmsAgent() {
		public int getComponentState(String componentId) {
			return componentId.equals("6001") ? 1 : 0;
		}

		public void reportAlarm(BpAlarm alarm) {
			alarms.add(alarm.getAlarmCode());
		}
	};

	/**
	 * The shipped sample config, with thresholds of 20 ms and start delays long enough that the
	 * monitors' threads stay idle while the test drives process().
	 */
	private File config(String site, int emsPort, int syncFailureTimeoutInMillis, String peerEndpoint) throws Exception {
		JSONObject config = new JSONObject(FileUtils.readFileToString(new File("config/main.json"), Charset.forName("UTF-8")));
		config.put("site", site);
		for (String section : JSONObject.getNames(config)) {
			JSONObject current = config.optJSONObject(section);
			if (current != null && current.has("initDelayInSecs")) {
				current.put("initDelayInSecs", 1000).put("checkIntervalInSecs", 1000);
				if (current.has("thresholdTimeInMillis"))
					current.put("thresholdTimeInMillis", 20);
			}
		}
		File hconfig = File.createTempFile("hconfig", ".properties");
		hconfig.deleteOnExit();
		FileUtils.writeStringToFile(hconfig, "Primary_BMgr_IP=127.0.0.1\nPrimary_BMgr_Port=" + emsPort + "\nBackup_BMgr_IP=\n",
				Charset.forName("UTF-8"));
		config.getJSONObject("emsConfig").put("hconfigFile", hconfig.getPath()).put("checkIntervalInSecsOnDown", 1);
		config.getJSONObject("refConfig").put("endPoints", new JSONArray());
		config.getJSONObject("smsDb").put("url", dbUrl);
		config.getJSONObject("syncMonitorConfig").put("syncFailureTimeoutInMillis", syncFailureTimeoutInMillis);
		config.getJSONObject("syncWriterConfig").put("initDelayInSecs", 0);
		config.getJSONObject("peerSmsConfig").put("floatingEndpoint", peerEndpoint).put("retryCount", 2);
		File file = File.createTempFile("siteConfig", ".json");
		file.deleteOnExit();
		FileUtils.writeStringToFile(file, config.toString(), Charset.forName("UTF-8"));
		return file;
	}

	private static MonitorAdapter driven(MonitorIntf monitor) {
		return (MonitorAdapter) monitor;
	}

	@Test
	public void drCasStopsTakingCallsWhileMainCasRunsAndShutsDownWhenIsolated() throws Exception {
		EmsListener ems = new EmsListener(0);
		int emsPort = ems.socket.getLocalPort();
		final AtomicInteger flagChanges = new AtomicInteger();
		final AtomicInteger shutdowns = new AtomicInteger();
		CasComponentMonitor cas = new CasComponentMonitor(agent, config("DR", emsPort, 1, "http://127.0.0.1:1"), "6002") {
			@Override
			protected void onAcceptNewCallFlagChange() {
				flagChanges.incrementAndGet();
			}

			@Override
			protected void shutdown() {
				shutdowns.incrementAndGet();
			}
		};
		driven(cas.emsMonitor).process();
		assertEquals(State.REACHABLE, cas.emsMonitor.getCurrentState());
		assertTrue(cas.canAcceptNewCalls());

		// The main site's CAS heartbeat is there but stale, and the EMS reports that CAS running.
		driven(MonitorFactory.getInstance().getDBSyncWriter("MAIN", "CAS", "6001", db)).process();
		Thread.sleep(5);
		ProbeMonitorsTest.outlastThreshold(cas.dbLinkMonitor);
		assertEquals(State.LINK_DOWN, cas.dbLinkMonitor.getCurrentState());
		assertFalse(cas.canAcceptNewCalls());
		driven(cas.periodicChecker).process();
		assertEquals(1, flagChanges.get());
		assertTrue(alarms.contains(7002));

		ems.close();
		ProbeMonitorsTest.outlastThreshold(cas.emsMonitor);
		assertEquals(0, shutdowns.get());
		ProbeMonitorsTest.outlastThreshold(cas.refIpMonitor);
		assertEquals(1, shutdowns.get());

		// While the EMS is down its monitor checks every checkIntervalInSecsOnDown, so it finds
		// the EMS again without being driven.
		ems = new EmsListener(emsPort);
		try {
			for (int wait = 0; wait < 40 && cas.emsMonitor.getCurrentState() != State.REACHABLE; wait++)
				Thread.sleep(100);
			assertEquals(State.REACHABLE, cas.emsMonitor.getCurrentState());
		} finally {
			ems.close();
		}
	}

	@Test
	public void smsStartsFromTheConfigPropertyMarksPeerWorkAndPublishesToThePeer() throws Exception {
		PeerRecorder peer = new PeerRecorder();
		System.setProperty("ComponentMonitorConfig", config("MAIN", 1, 60000, "http://127.0.0.1:" + peer.port()).getPath());
		SmsComponentMonitor sms;
		try {
			sms = new SmsComponentMonitor(agent, "6001");
		} finally {
			System.clearProperty("ComponentMonitorConfig");
		}
		for (int wait = 0; wait < 40 && sms.dbLinkMonitor.db.getSyncData("6001") == null; wait++)
			Thread.sleep(100);
		assertNotNull("the started writer records this SMS", sms.dbLinkMonitor.db.getSyncData("6001"));

		// The DR site is alive through its CAS while its SMS heartbeat is stale.
		SyncDbTest.insertRow(db, "DR", "SMS", "6002", 1);
		driven(MonitorFactory.getInstance().getDBSyncWriter("DR", "CAS", "6003", db)).process();
		driven(sms.gcReplicationMonitor).process();
		ProbeMonitorsTest.outlastThreshold(sms.dbLinkMonitor);
		assertEquals(State.LINK_DOWN, sms.dbLinkMonitor.getCurrentState("SMS"));
		assertTrue(sms.provisionPeerPendingWork);
		assertTrue(alarms.contains(7003));

		assertTrue(sms.canPublish(4L, 100L, SmsComponentMonitor.PEER_PUBLISH_FLAG.Retry));
		assertTrue("nothing is sent while the peer SMS is down", peer.requests.isEmpty());

		driven(MonitorFactory.getInstance().getDBSyncWriter("DR", "SMS", "6002", db)).process();
		driven(sms.dbLinkMonitor).process();
		assertFalse(sms.provisionPeerPendingWork);
		assertTrue(sms.canPublish(5L, 1234L, SmsComponentMonitor.PEER_PUBLISH_FLAG.Retry));
		assertEquals("one accepted PUT is sent once",
				Arrays.asList("PUT /sms/rest/internal/peer/uow/5 Bearer <PEER_AUTH_TOKEN> {\"lastModifiedTime\":1234}"), peer.requests);

		peer.status = 401;
		assertFalse(sms.canPublish(5L, 1234L, SmsComponentMonitor.PEER_PUBLISH_FLAG.IgnoreError));

		peer.status = 204;
		JdbcTemplate smsDb = new JdbcTemplate(db);
		for (String message : new String[] {"create", "update"})
			smsDb.update("INSERT INTO API_OPERATION_DETAIL (UOW_ID, TIMESTAMP, MSG_STR) VALUES (?, CURRENT_TIMESTAMP, ?)", 7L, message);
		System.setProperty("NewSMS_SMSFlow", "1");
		try {
			assertTrue(sms.canPublish(7L, 1234L, SmsComponentMonitor.PEER_PUBLISH_FLAG.Retry));
		} finally {
			System.clearProperty("NewSMS_SMSFlow");
		}
		String fullUow = peer.requests.get(peer.requests.size() - 1);
		assertTrue(fullUow, fullUow.startsWith("PUT /sms/rest/internal/peer/fulluow/7 "));
		JSONObject body = new JSONObject(fullUow.substring(fullUow.indexOf('{')));
		assertEquals(7, body.getInt("uowId"));
		assertEquals("update", body.getJSONArray("info").getJSONObject(1).getString("message"));
		peer.server.stop(0);
	}
}
