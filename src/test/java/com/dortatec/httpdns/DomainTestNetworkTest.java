/*
 * Runs DiagnosticDns against a DohStub fed by a temporary hosts file, and DiagnosticTunnel against
 * plain loopback sockets, so the test needs no outside network. Report lines from both go into one
 * list, which the tunnel fills from its own threads.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortatec.httpdns.stubs.DohStub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The resolve-and-tunnel part of the domain connection test, as DnsDiagnosticActivity runs it. */
public class DomainTestNetworkTest {
    /**
     * Copy-on-write because the tunnel's listener and relay threads add report lines concurrently
     * with the test thread.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    @Test
    public void encryptedLookupAnswersFromTheResolverAndFailsWithoutARecord() throws Exception {
        Path hosts = Files.createTempFile("hosts", ".txt");
        // Two lines for the same name give two A records in file order; the stub strips the
        // trailing comment.
        Files.write(hosts, "127.0.0.2 app.example\n127.0.0.3 app.example # second\n".getBytes(StandardCharsets.UTF_8));
        try (DohStub stub = new DohStub(hosts, 0)) {
            // Points the shared static resolver at the stub's ephemeral port.
            DiagnosticDns.resolver = stub.url();
            InetAddress[] addresses = DiagnosticDns.lookup("app.example", lines::add);
            assertEquals(2, addresses.length);
            // The second record comes from the second file line, 127.0.0.3.
            assertArrayEquals(new byte[] {127, 0, 0, 3}, addresses[1].getAddress());
            // The name comes from the queried host, not from a reverse lookup.
            assertEquals("app.example", addresses[0].getHostName());
            // The first report line names the endpoint being queried.
            assertTrue(lines.get(0).contains(stub.url()));
            try {
                // The stub answers Status 3 with no Answer array for this name, so lookup throws
                // the no-A-record IOException.
                DiagnosticDns.lookup("unknown.example", lines::add);
                fail();
            } catch (IOException error) {
                assertTrue(error.getMessage().contains("没有 A 记录"));
            }
        }
    }

    @Test
    public void tunnelRelaysTheHostToTheFirstAnsweringAddressAndRefusesOthers() throws Exception {
        // Binds and then closes a loopback port, so connecting to it is refused at once, which
        // gives a first endpoint that fails fast.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        InetSocketAddress unreachable = new InetSocketAddress(closed.getInetAddress(), closed.getLocalPort());
        closed.close();
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves exactly one connection: it reads up to four bytes and answers with them
            // prefixed by "re:", then closes.
            Thread echo = new Thread(() -> {
                try (Socket peer = site.accept()) {
                    byte[] buffer = new byte[4];
                    int count = peer.getInputStream().read(buffer);
                    peer.getOutputStream().write(("re:" + new String(buffer, 0, count, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            });
            echo.start();
            // The refused endpoint comes first, so the tunnel has to fall over to the second one.
            DiagnosticTunnel tunnel = new DiagnosticTunnel("app.example", new InetSocketAddress[] {unreachable,
                    new InetSocketAddress(site.getInetAddress(), site.getLocalPort())}, lines::add);
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), tunnel.port())) {
                // Head and payload go out in one write. "ping" follows the blank line and must be
                // relayed rather than swallowed by readHead.
                client.getOutputStream().write("CONNECT app.example:443 HTTP/1.1\r\nHost: app.example:443\r\n\r\nping".getBytes(StandardCharsets.US_ASCII));
                // Reads until end of stream. The echo closes after replying, the relay then closes
                // both sockets, and that ends this read.
                String reply = read(client.getInputStream());
                assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("\r\n\r\nre:ping"));
            }
            // Both endpoints are loopback addresses, so the two lines differ only in outcome: the
            // failure first, then the connection.
            assertTrue(lines.toString(), lines.get(0).startsWith("隧道连接失败 · 127.0.0.1"));
            assertTrue(lines.toString(), lines.get(1).startsWith("隧道已连接 · 127.0.0.1"));
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), tunnel.port())) {
                // A different host gets 403, and the serving thread then closes the connection,
                // which ends the read.
                client.getOutputStream().write("CONNECT other.example:443 HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                assertTrue(read(client.getInputStream()).startsWith("HTTP/1.1 403"));
            }
            tunnel.close();
            Thread.sleep(200); // the listener thread lets go of the socket as it wakes
            // The closed server port refuses the connection, so reaching fail means the tunnel
            // still listens.
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), tunnel.port())) {
                fail("still accepting after close()");
            } catch (IOException expected) {
            }
        }
    }

    /**
     * Each byte becomes one char until end of stream; the replies checked here are ASCII.
     */
    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int value; (value = in.read()) >= 0;) text.append((char) value);
        return text.toString();
    }
}
