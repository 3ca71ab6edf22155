/*
 * Stand-in for a camera/DVR/NVR device, for tests and tries on 127.0.0.1 only: the listening
 * socket (a plain java.net.ServerSocket bound to 127.0.0.1, never another address) and one thread
 * per connection, reading HTTP requests one after another (keep-alive) and handing each to a
 * Handler. stop() closes the listening socket and every open connection, so the device is offline;
 * start() opens it again on the same port.
 */
package com.bridanix.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StandInServer {

    /** Answers one request; returns true when the connection may carry a further request. */
    public interface Handler {
        boolean handle(HttpRequest request) throws IOException;
    }

    public static final String HOST = "127.0.0.1";

    private static final InetAddress LOOPBACK;
    static {
        try {
            LOOPBACK = InetAddress.getByAddress(HOST, new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Handler handler;
    private final Set<Socket> connections = new HashSet<Socket>();
    private ServerSocket listener;
    private Thread acceptThread;
    private int port;
    private volatile int idleTimeoutMillis = 60000;

    public StandInServer(Handler handler) {
        this.handler = handler;
    }

    /** Opens the listening socket: on a free port the first time, then on the same port again. */
    public synchronized int start() throws IOException {
        return start(port);
    }

    /** Opens the listening socket on {@code wantedPort} (0 = a free port). No-op when running. */
    public synchronized int start(int wantedPort) throws IOException {
        if (listener != null) return port;
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(LOOPBACK, wantedPort), 50);
        listener = ss;
        port = ss.getLocalPort();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(ss);
            }
        }, "standin-accept-" + port);
        t.setDaemon(true);
        t.start();
        acceptThread = t;
        return port;
    }

    /**
     * Closes the listening socket and all open connections (streams end). The port is kept.
     * Returns once the accept thread has ended: a blocked accept() keeps the socket listening
     * until it returns, so only then are new connections refused.
     */
    public void stop() {
        List<Socket> toClose;
        Thread accepter;
        synchronized (this) {
            if (listener != null) {
                closeQuietly(listener);
                listener = null;
            }
            accepter = acceptThread;
            acceptThread = null;
            toClose = new ArrayList<Socket>(connections);
            connections.clear();
        }
        for (Socket s : toClose) closeQuietly(s);
        if (accepter != null && accepter != Thread.currentThread()) {
            try {
                accepter.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized boolean isRunning() {
        return listener != null;
    }

    /** The port: 0 before the first start, then the same port across stop/start. */
    public synchronized int port() {
        return port;
    }

    private void acceptLoop(ServerSocket ss) {
        while (true) {
            final Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            synchronized (this) {
                if (listener != ss) { // stopped meanwhile
                    closeQuietly(s);
                    return;
                }
                connections.add(s);
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(s);
                }
            }, "standin-conn-" + port);
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(idleTimeoutMillis);
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                HttpRequest r = HttpRequest.read(s, in, out);
                if (r == null) break;
                boolean keep = handler.handle(r);
                out.flush();
                if (!keep) break;
            }
        } catch (IOException e) {
            // peer gone, idle timeout or stop(): the connection just ends
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            synchronized (this) {
                connections.remove(s);
            }
            closeQuietly(s);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
