package com.fenranex.stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the other site's SMS node, which is not rebuilt here. It serves the replication
 * status that ReplicationProcessMonitor asks for, by running the given command on this node, and
 * takes the units of work that SmsComponentMonitor publishes.
 * Usage: PeerSmsNodeStub <port> <token>
 */
public class PeerSmsNodeStub {
	public static Logger log = Logger.getLogger(PeerSmsNodeStub.class);

	public static void main(String[] args) throws Exception {
		final String token = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/sms/rest/internal/status/gcReplication", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String command = query == null ? "" : URLDecoder.decode(query.replaceFirst("^command=", ""), "UTF-8");
			int status = 500;
			try {
				Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
				IOUtils.toByteArray(process.getInputStream());
				status = process.waitFor() == 0 ? 200 : 500;
			} catch (Exception exp) {
				log.error("Replication check failed: " + command, exp);
			}
			log.info("Replication status for " + command + ": " + status);
			reply(exchange, status, "");
		});
		server.createContext("/sms/rest/internal/peer/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().split("/");
			String uowId = path[path.length - 1];
			String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
			if (!"PUT".equals(exchange.getRequestMethod()) || path.length != 7
					|| !("uow".equals(path[5]) || "fulluow".equals(path[5]))) {
				reply(exchange, 404, "");
			} else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				log.info("Unauthorized " + path[5] + " " + uowId);
				reply(exchange, 401, "");
			} else {
				log.info("Received " + path[5] + " " + uowId + ": " + body);
				reply(exchange, 200, "{\"uowId\":" + uowId + ",\"status\":\"OK\"}");
			}
		});
		server.start();
		log.info("Peer SMS stand-in listening on port " + server.getAddress().getPort());
	}

	private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
