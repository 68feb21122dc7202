/*
 * Detects a running instance by trying to bind loopback server sockets and sends it one text line.
 * vpAlreadyStarted must run first, since it sets usedPort, which sendMessageToRunningInstance
 * connects to.
 */
package de.welnerex.veloport.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Detects an already running instance by probing local ports and sends messages to it.
 */
public class SingleInstanceManager {

	private final int port;
	private int usedPort;

	public SingleInstanceManager(int port) {
		this.port = port;
	}

	/**
	 * Probes ten ports from port upward; the first one that cannot be bound counts as taken, e.g.
	 * port 5000 with 5002 busy gives usedPort 5002.
	 */
	public boolean vpAlreadyStarted() {
		for (int i = 0; i < 10; i++) {
			try {
				ServerSocket serverSocket = new ServerSocket(this.port + i, 50, InetAddress.getByName("127.0.0.1"));
				serverSocket.close();
			} catch (IOException e) {
				this.usedPort = this.port + i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Connection or write failures are printed, not thrown.
	 */
	public void sendMessageToRunningInstance(String message) {
		try (Socket socket = new Socket("127.0.0.1", this.usedPort);
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);) {
			out.println(message);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}
}
