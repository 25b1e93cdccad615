/*
 * The constructor binds an ephemeral loopback port and starts a daemon listener thread, which
 * hands each accepted client to its own daemon thread. That thread reads the request head and
 * answers 403 unless the head is a CONNECT to the fixed host on port 443. Otherwise it tries the
 * endpoints in order, answers 502 or 200, and then relays bytes both ways: a new thread carries
 * client to upstream while the serving thread carries upstream to client. Every socket goes
 * through the shared open set so close() can shut the server and all live connections, and
 * closeQuietly takes each socket out of the set.
 */
package com.dortatec.httpdns;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * A local HTTP CONNECT proxy on 127.0.0.1 that takes only host:443 and relays it to the first of
 * the given addresses that answers, so the WebView reaches the host at the addresses under test.
 */
final class DiagnosticTunnel {
    private final String host;
    private final InetSocketAddress[] endpoints;
    private final Consumer<String> reporter;
    private final ServerSocket server;
    /** Every open client and upstream socket, closed together by close(). */
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    DiagnosticTunnel(String host, InetSocketAddress[] endpoints, Consumer<String> reporter) throws IOException {
        this.host = host;
        this.endpoints = endpoints;
        this.reporter = reporter;
        // Port 0 lets the system choose a free port, which port() reads back. Binding to the
        // loopback address accepts connections from this device only.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> {
            // accept throws once close() shuts the server, and the catch below ends the listener.
            // Any other accept failure ends it the same way.
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    // Registered before its thread starts, so close() also reaches a client whose
                    // head is still being read.
                    open.add(client);
                    start(() -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        }, "bss-dns-tunnel");
        // As a daemon, the listener does not keep the process alive.
        listener.setDaemon(true);
        listener.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /**
     * The server is closed first so no new client arrives. The concurrent key set can be iterated
     * while closeQuietly removes entries from it.
     */
    void close() {
        try { server.close(); } catch (IOException ignored) {}
        for (Socket socket : open) closeQuietly(socket);
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            // Example: "CONNECT app.example:443 HTTP/1.1\r\nHost: ..." splits into CONNECT,
            // app.example:443, and then the rest. The target is compared without regard to case,
            // but the method must be exactly upper-case CONNECT.
            String[] request = readHead(in).split(" ");
            if (request.length < 2 || !"CONNECT".equals(request[0])
                    || !request[1].equalsIgnoreCase(host + ":443")) {
                // An empty head still yields one empty element, so this log line never indexes
                // past the array.
                reporter.accept("隧道拒绝 · " + (request.length > 1 ? request[1] : request[0]));
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            upstream = connect();
            // Every endpoint failed to connect.
            if (upstream == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Socket target = upstream;
            // readHead consumed nothing past the blank line, so bytes the client sent right after
            // the head, like the test's "ping", still go upstream.
            start(() -> relay(in, target, client));
            // When either relay ends, it closes both sockets. That makes the other relay's
            // blocking read fail, and it ends too.
            relay(target.getInputStream(), client, target);
        } catch (IOException error) {
            reporter.accept("隧道失败 · " + error.getMessage());
        } finally {
            // Closing a socket a second time, after a relay has already closed it, is harmless.
            closeQuietly(client);
            if (upstream != null) closeQuietly(upstream);
        }
    }

    /** Tries the addresses in order and returns the first connected socket, or null. */
    private Socket connect() {
        for (InetSocketAddress endpoint : endpoints) {
            Socket socket = new Socket();
            // Added before connecting so close() also reaches a socket that is still connecting.
            open.add(socket);
            try {
                // Each endpoint may wait up to five seconds, so a refused port fails fast but
                // silent addresses add five seconds each before the 502.
                socket.connect(endpoint, 5_000);
                reporter.accept("隧道已连接 · " + endpoint.getAddress().getHostAddress());
                return socket;
            } catch (IOException error) {
                closeQuietly(socket);
                reporter.accept("隧道连接失败 · " + endpoint.getAddress().getHostAddress() + " " + error.getMessage());
            }
        }
        return null;
    }

    /** Copies until either side ends, then closes both so the other direction ends too. */
    private void relay(InputStream from, Socket to, Socket source) {
        byte[] buffer = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            // Ends at end of stream (-1), or through the catch when a read or write fails because
            // a socket was closed.
            for (int count; (count = from.read(buffer)) > 0;) out.write(buffer, 0, count);
        } catch (IOException ignored) {
        } finally {
            closeQuietly(to);
            closeQuietly(source);
        }
    }

    /** Reads the request line and headers up to the blank line, and nothing past it. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Stops at the blank line, at 8192 characters, or at end of stream. Each byte becomes one
        // char, so non-ASCII bytes are not decoded as UTF-8.
        while (head.length() < 8192 && head.indexOf("\r\n\r\n") < 0) {
            int value = in.read();
            if (value < 0) break;
            head.append((char) value);
        }
        // Trimming drops the trailing CRLFs before the split on spaces.
        return head.toString().trim();
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work, "bss-dns-tunnel-relay");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Removing the socket before closing it keeps the set from holding sockets that are already
     * closed.
     */
    private void closeQuietly(Socket socket) {
        open.remove(socket);
        try { socket.close(); } catch (IOException ignored) {}
    }
}
