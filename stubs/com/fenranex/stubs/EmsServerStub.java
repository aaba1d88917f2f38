package com.fenranex.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Stand-in for the EMS server, which is not rebuilt here: it answers the AdminIOR probe that
 * EmsMonitorImpl sends, so that a monitor can see the EMS as reachable.
 * Usage: EmsServerStub <port>
 */
public class EmsServerStub {
	public static Logger log = Logger.getLogger(EmsServerStub.class);

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		log.info("EMS stand-in listening on port " + server.getLocalPort());
		serve(server);
	}

	/**
	 * Answers one probe per connection until the server socket is closed.
	 */
	public static void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				client.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(client.getInputStream());
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				// The request ends with a line terminator that the length does not count.
				int next;
				while ((next = in.read()) != -1 && next != '\n') {
				}
				log.info("Request from " + client.getRemoteSocketAddress() + ": " + new String(request, "UTF-8").trim());
				byte[] reply = ("IOR:" + String.format("%040x", server.getLocalPort()) + "\n").getBytes("UTF-8");
				DataOutputStream out = new DataOutputStream(client.getOutputStream());
				out.writeInt(reply.length);
				out.write(reply);
				out.flush();
			} catch (Exception exp) {
				if (!server.isClosed())
					log.error("Probe failed.", exp);
			}
		}
	}
}
