package com.fenranex.monitor;

import com.fenranex.stubs.EmsServerStub;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Serves the EMS stand-in on a loopback port for a test; close() returns once nothing listens.
 */
public class EmsListener extends Thread {
	public final ServerSocket socket;

	public EmsListener(int port) throws Exception {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		start();
	}

	public void run() {
		EmsServerStub.serve(socket);
	}

	public void close() throws Exception {
		socket.close();
		join();
	}
}
