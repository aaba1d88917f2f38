package com.fenranex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MonitorAdapterTest {

	static class CountingMonitor extends MonitorAdapter {
		final AtomicInteger runs = new AtomicInteger();

		CountingMonitor() {
			super("CountingMonitor");
		}

		@Override
		public void process() {
			runs.incrementAndGet();
		}
	}

	private static void waitFor(AtomicInteger counter, int atLeast, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (counter.get() < atLeast && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue("runs: " + counter.get(), counter.get() >= atLeast);
	}

	@Test
	public void processRunsEachIntervalUntilStopped() throws Exception {
		CountingMonitor monitor = new CountingMonitor();
		monitor.start(0, 100);
		waitFor(monitor.runs, 1, 2000);
		Thread.sleep(300);
		assertEquals("the long interval holds the next run back", 1, monitor.runs.get());

		// A new interval takes effect at once: one run now, then one a second.
		monitor.setCheckInterval(1);
		waitFor(monitor.runs, 3, 2500);

		monitor.stop();
		int runsAtStop = monitor.runs.get();
		Thread.sleep(1300);
		assertEquals(runsAtStop, monitor.runs.get());
	}

	@Test
	public void listenersHearEachRealChangeOfTheirModule() {
		CountingMonitor monitor = new CountingMonitor();
		final List<String> heard = new ArrayList<String>();
		MonitorListenerIntf listener = new MonitorListenerIntf() {
			public void onStateChange(MonitorIntf.State newState, MonitorIntf.State oldState) {
				heard.add(oldState + ">" + newState);
			}
		};
		monitor.addStateChangeListener("SMS", listener);
		monitor.setCurrentState("SMS", MonitorIntf.State.LINK_UP);
		monitor.setCurrentState("SMS", MonitorIntf.State.LINK_UP);
		monitor.setCurrentState(MonitorIntf.State.LINK_DOWN);
		monitor.setCurrentState("SMS", MonitorIntf.State.LINK_DOWN);

		assertEquals("[INIT>LINK_UP, LINK_UP>LINK_DOWN]", heard.toString());
		assertEquals(MonitorIntf.State.LINK_DOWN, monitor.getCurrentState());
		assertEquals(MonitorIntf.State.INIT, monitor.getCurrentState("CAS"));
	}
}
