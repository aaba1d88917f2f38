package com.fenranex.monitor;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Plays the other SMS node in tests: answers every request on loopback with the set status and
 * keeps each request as "METHOD path auth body".
 */
public class PeerRecorder implements HttpHandler {
	public final HttpServer server;
	public final List<String> requests = new ArrayList<String>();
	public volatile int status = 200;

	public PeerRecorder() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws java.io.IOException {
		String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
		synchronized (requests) {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
