/*
 * Probes an EMS over TCP and turns the results into a REACHABLE or UNREACHABLE state, with a grace
 * period before declaring it down. Each process call tries, in order, the last address that
 * answered, the primary, the primary's port plus one, the secondary and the secondary's port plus
 * one, stopping at the first success. A probe succeeds when it connects, sends a length-prefixed
 * request and reads a reply without an exception or timeout. A success also moves
 * lastConnectedEms, so the next run starts with that address.
 */
package com.fenranex.monitor.ems;

import com.fenranex.monitor.MonitorAdapter;
import com.fenranex.monitor.MonitorIntf;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class EmsMonitorImpl extends MonitorAdapter {

	public static Logger log=Logger.getLogger(EmsMonitorImpl.class );
	private InetSocketAddress primaryEms;
	private InetSocketAddress secondaryEms;
	private InetSocketAddress lastConnectedEms;
	private int timeoutInMillis;
	/**
	 * Time of the first failed run in the current outage, or 0 while the EMS answers; every
	 * successful run resets it to 0.
	 */
	private long lastFoundError=0;
	private int thresholdTimeInMillis;

	public EmsMonitorImpl(InetSocketAddress primaryEms, InetSocketAddress secondaryEms, int timeoutInMillis, int thresholdTimeInMillis) {
		super("EmsMonitor");
		this.primaryEms = primaryEms;
		this.secondaryEms = secondaryEms;
		this.lastConnectedEms = primaryEms;
		this.timeoutInMillis = timeoutInMillis;
		this.thresholdTimeInMillis=thresholdTimeInMillis;
		log.info("EMS Monitor created. Primary:" + primaryEms + " Seconday:"
				+ secondaryEms);
	}

	@Override
	public void process() throws Exception {
		if (this._getConnectionStatus(lastConnectedEms)) {
		} else if (this._getConnectionStatus(primaryEms)) {
		} else if (this._getConnectionStatus(new InetSocketAddress(primaryEms.getAddress(), primaryEms.getPort()+1))) {
		} else if (this._getConnectionStatus(secondaryEms)) {
		} else if (this._getConnectionStatus(new InetSocketAddress(secondaryEms.getAddress(), secondaryEms.getPort()+1))) {
		} else {
			// The first run in which every address fails only records the time and leaves the
			// state unchanged, so a single missed round never flips the state.
			if(lastFoundError==0){
				lastFoundError=System.currentTimeMillis();
				return;
			}
			log.info("Before changing Ems state to unreachable. LastFoundError: "+lastFoundError+ " thresholdTimeInMillis: "+thresholdTimeInMillis+" CurrTimeInMillis:"+System.currentTimeMillis());
			// With a threshold of 30000 ms and the first failure at T, a failing run at T+20000
			// only logs, while one at T+31000 sets UNREACHABLE.
			if((System.currentTimeMillis()-lastFoundError)>thresholdTimeInMillis)
				setCurrentState(MonitorIntf.State.UNREACHABLE);
			return;
		}
		lastFoundError=0;
		setCurrentState(MonitorIntf.State.REACHABLE);
	}

	private boolean _getConnectionStatus(InetSocketAddress inAddress) {
		Socket imSocket = null;
		try {
			// Create a socket
			imSocket = new Socket();
			imSocket.connect(new InetSocketAddress(inAddress.getAddress(), inAddress.getPort()), timeoutInMillis);
			imSocket.setSoTimeout(timeoutInMillis);

			// Create a reader to read in the data
			final InputStream in = imSocket.getInputStream();

			// Get the output streams
			final OutputStream out = imSocket.getOutputStream();
			final BufferedReader rx = new BufferedReader(new InputStreamReader(in));
			final PrintWriter tx = new PrintWriter(new OutputStreamWriter(out), true);

			// Send the length-prefixed AdminIOR request and read the reply
			final String msg = "Send AdminIOR\0";
			// The four-byte length prefix goes straight to the raw stream before the text is
			// written through the PrintWriter, so the prefix reaches the EMS ahead of the message.
			final byte[] intBytes = _intToBytes(msg.length());
			tx.flush();
			out.write(intBytes, 0, 4);
			tx.println(msg);
			tx.flush();
			final byte[] len = new byte[4];
			// The reply's four-byte prefix and first line are read but not examined; only the
			// absence of an exception or a read timeout counts.
			in.read(len, 0, 4);
			rx.readLine();
			lastConnectedEms = inAddress;
			tx.close();
			rx.close();
			imSocket.close();
			if(log.isDebugEnabled())
				log.debug("Ems reachable at: "+inAddress);
			return true;
		} catch (final Exception exp) {
			try {
				if (imSocket != null)
					imSocket.close();
			} catch (Exception exp1) {
			}
			if(log.isInfoEnabled())
				log.info("Ems not reachable at: "+inAddress);
			return false;
		}
	}

	/**
	 * Big-endian encoding, with buf[0] holding the highest byte: for the 14-character request the
	 * result is {0, 0, 0, 14}.
	 */
	private static byte[] _intToBytes(int val) {
		final byte[] buf = new byte[4];
		buf[3] = (byte) (0xff & val);
		val >>>= 8;
		buf[2] = (byte) (0xff & val);
		val >>>= 8;
		buf[1] = (byte) (0xff & val);
		val >>>= 8;
		buf[0] = (byte) (0xff & val);
		return buf;
	}

}
