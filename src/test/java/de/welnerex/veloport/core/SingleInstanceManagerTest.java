/*
 * Binds a loopback server socket on a free port to act as the running instance. It then expects
 * SingleInstanceManager to see that port as taken and to deliver a message line to it.
 */
package de.welnerex.veloport.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class SingleInstanceManagerTest {

    @Test
    void seesABoundPortAndSendsTheRunningInstanceAMessage() throws Exception {
        try (ServerSocket running = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // The timeout makes accept fail after ten seconds instead of hanging when nothing
            // connects.
            running.setSoTimeout(10000);
            SingleInstanceManager manager = new SingleInstanceManager(running.getLocalPort());
            assertTrue(manager.vpAlreadyStarted());

            manager.sendMessageToRunningInstance("hello");
            // The connection is accepted only after the send returns. Until then it waits in the
            // listen backlog of 50.
            try (Socket socket = running.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                assertEquals("hello", in.readLine());
            }
        }
    }
}
