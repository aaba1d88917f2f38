package com.fenranex.monitor.dblink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenranex.monitor.MonitorFactory;
import com.fenranex.monitor.MonitorIntf.State;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class SyncDbTest {
	private DataSource db;

	@Before
	public void newDatabase() {
		db = new DriverManagerDataSource("jdbc:h2:mem:sync" + System.nanoTime()
				+ ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
	}

	private SyncDbWriter writer(String site, String type, String id) {
		return (SyncDbWriter) MonitorFactory.getInstance().getDBSyncWriter(site, type, id, db);
	}

	private SyncDbMonitor monitor(int syncFailureTimeoutInMillis) {
		return (SyncDbMonitor) MonitorFactory.getInstance().getDBSyncMonitor("MAIN", "SMS", "6001", db,
				syncFailureTimeoutInMillis, 50);
	}

	public static void insertRow(DataSource db, String site, String type, String id, long lastModifiedTime) {
		SyncData row = new SyncData();
		row.setSiteName(site);
		row.setComponentType(type);
		row.setComponentId(id);
		row.setLastModifiedTime(lastModifiedTime);
		new SyncDbUtil(new JdbcTemplate(db)).insertSyncData(row);
	}

	@Test
	public void writerInsertsThenUpdatesItsRow() throws Exception {
		SyncDbWriter writer = writer("MAIN", "SMS", "6001");
		writer.process();
		SyncData first = writer.db.getSyncData("6001");
		assertNotNull(first);
		assertEquals("MAIN", first.getSiteName());
		Thread.sleep(5);
		writer.process();
		assertTrue(writer.db.getSyncData("6001").getLastModifiedTime() > first.getLastModifiedTime());
		assertEquals(1, (int) new JdbcTemplate(db).queryForObject("SELECT COUNT(*) FROM SYNC_MONITOR", Integer.class));
	}

	@Test
	public void freshPeerRowsGiveLinkUpAndStaleOnesLinkDownAfterTheThreshold() throws Exception {
		writer("DR", "SMS", "6002").process();
		writer("DR", "CAS", "6003").process();
		writer("MAIN", "SMS", "6001").process();
		SyncDbMonitor monitor = monitor(200);
		monitor.process();
		assertEquals(State.LINK_UP, monitor.getCurrentState());
		assertEquals(State.LINK_UP, monitor.getCurrentState("SMS"));
		assertEquals("[6002]", monitor.getPeerComponentIds().toString());

		Thread.sleep(250);
		monitor.process();
		assertEquals(State.LINK_UP, monitor.getCurrentState());
		Thread.sleep(60);
		monitor.process();
		assertEquals(State.LINK_DOWN, monitor.getCurrentState());
		assertEquals(State.LINK_DOWN, monitor.getCurrentState("SMS"));
	}

	@Test
	public void staleRowsOfThisTypeGoDownWhileAnotherTypeKeepsTheSiteUp() throws Exception {
		insertRow(db, "DR", "SMS", "6002", 1);
		SyncDbMonitor monitor = monitor(60000);
		for (int cycle = 0; cycle < 3; cycle++) {
			writer("DR", "CAS", "6003").process();
			monitor.process();
			Thread.sleep(30);
		}
		assertEquals(State.LINK_UP, monitor.getCurrentState());
		assertEquals(State.LINK_DOWN, monitor.getCurrentState("SMS"));
	}

	@Test
	public void noPeerRowsLeaveTheStateUntilTheThresholdPasses() throws Exception {
		SyncDbMonitor monitor = monitor(60000);
		monitor.process();
		monitor.process();
		assertEquals(State.INIT, monitor.getCurrentState());
		Thread.sleep(60);
		monitor.process();
		assertEquals(State.LINK_DOWN, monitor.getCurrentState());
		assertEquals(State.LINK_DOWN, monitor.getCurrentState("SMS"));
	}
}
