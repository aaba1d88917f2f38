package com.fenranex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenranex.monitor.MonitorIntf.State;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ProbeMonitorsTest {

	/** Runs process() until the threshold of 20 ms has passed, as a failing monitor would. */
	public static void outlastThreshold(MonitorIntf monitor) throws Exception {
		((MonitorAdapter) monitor).process();
		Thread.sleep(30);
		((MonitorAdapter) monitor).process();
	}

	@Test
	public void emsIsReachableWhileTheProbeIsAnsweredAndUnreachableAfterTheThreshold() throws Exception {
		EmsListener ems = new EmsListener(0);
		InetSocketAddress endpoint = new InetSocketAddress("127.0.0.1", ems.socket.getLocalPort());
		MonitorAdapter monitor = (MonitorAdapter) MonitorFactory.getInstance().getEMSMonitor(endpoint, endpoint, 1000, 20);
		monitor.process();
		assertEquals(State.REACHABLE, monitor.getCurrentState());

		ems.close();
		monitor.process();
		assertEquals("the first failure only starts the clock", State.REACHABLE, monitor.getCurrentState());
		Thread.sleep(30);
		monitor.process();
		assertEquals(State.UNREACHABLE, monitor.getCurrentState());
	}

	@Test
	public void referenceIpIsReachableOnLoopbackAndUnreachableForAnUnresolvedAddress() throws Exception {
		MonitorAdapter loopback = (MonitorAdapter) MonitorFactory.getInstance().getIPMonitor(
				Collections.singletonList(new InetSocketAddress("127.0.0.1", 9)), 1000, 20);
		loopback.process();
		assertEquals(State.REACHABLE, loopback.getCurrentState());

		MonitorAdapter unresolved = (MonitorAdapter) MonitorFactory.getInstance().getIPMonitor(
				Arrays.asList(InetSocketAddress.createUnresolved("ref.invalid", 80)), 1000, 20);
		unresolved.process();
		assertEquals(State.INIT, unresolved.getCurrentState());
		Thread.sleep(30);
		unresolved.process();
		assertEquals(State.UNREACHABLE, unresolved.getCurrentState());
	}

	@Test(timeout = 20000)
	public void replicationFollowsTheCommandThenTheOtherNode() throws Exception {
		MonitorAdapter running = (MonitorAdapter) MonitorFactory.getInstance().getGCReplicationMonitor("true", 20, null);
		running.process();
		assertEquals(State.LINK_UP, running.getCurrentState());

		PeerRecorder otherNode = new PeerRecorder();
		System.setProperty("SMS_PORT", String.valueOf(otherNode.port()));
		try {
			MonitorAdapter failing = (MonitorAdapter) MonitorFactory.getInstance().getGCReplicationMonitor("false", 2000, "127.0.0.1");
			outlastThreshold(failing);
			assertEquals(State.LINK_UP, failing.getCurrentState());
			assertTrue(otherNode.requests.get(0).startsWith("GET /sms/rest/internal/status/gcReplication?command=false"));
		} finally {
			otherNode.server.stop(0);
			System.clearProperty("SMS_PORT");
		}

		// A node that takes the connection but never answers is given up on after the threshold.
		ServerSocket silentNode = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("SMS_PORT", String.valueOf(silentNode.getLocalPort()));
		try {
			MonitorAdapter waiting = (MonitorAdapter) MonitorFactory.getInstance().getGCReplicationMonitor("false", 20, "127.0.0.1");
			outlastThreshold(waiting);
			assertEquals(State.LINK_DOWN, waiting.getCurrentState());
		} finally {
			silentNode.close();
			System.clearProperty("SMS_PORT");
		}

		MonitorAdapter alone = (MonitorAdapter) MonitorFactory.getInstance().getGCReplicationMonitor("false", 20, null);
		outlastThreshold(alone);
		assertEquals(State.LINK_DOWN, alone.getCurrentState());
	}
}
