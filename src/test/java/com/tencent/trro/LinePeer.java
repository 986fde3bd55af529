package com.tencent.trro;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The server side of the engine stand-in's link, on 127.0.0.1: it reads and writes a line at a time.
 */
public class LinePeer implements Closeable {
    private final ServerSocket server;
    private Socket socket;
    private BufferedReader in;

    public LinePeer() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Waits for the device to link and returns its sign-in line, or null when none links in time.
     */
    public String accept(int timeoutMs) throws IOException {
        server.setSoTimeout(timeoutMs);
        try {
            socket = server.accept();
        } catch (SocketTimeoutException e) {
            return null;
        }
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        return readLine(10000);
    }

    /**
     * The next line, null when the link closes; throws SocketTimeoutException when none comes in time.
     */
    public String readLine(int timeoutMs) throws IOException {
        socket.setSoTimeout(timeoutMs);
        return in.readLine();
    }

    public void send(String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
