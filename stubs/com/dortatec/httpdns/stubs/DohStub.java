/*
 * Stand-in for a public DNS-over-HTTPS resolver, for runs and tests on this machine only. It serves
 * GET /resolve?name=<host>&type=A in the JSON form from a hosts-style file (an address, then its
 * names, a line; '#' starts a comment). Known names get Status 0 and their A records; others get
 * Status 3 (NXDOMAIN). Start it alone with: java stubs/com/dortatec/httpdns/stubs/DohStub.java FILE PORT
 */
package com.dortatec.httpdns.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DohStub implements AutoCloseable {
    private final Map<String, List<String>> table = new HashMap<>();
    private final HttpServer server;

    public DohStub(Path hosts, int port) throws IOException {
        for (String line : Files.readAllLines(hosts, StandardCharsets.UTF_8)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int index = 1; index < fields.length; index++) {
                table.computeIfAbsent(fields[index].toLowerCase(Locale.ROOT), name -> new ArrayList<>()).add(fields[0]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/resolve", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            String name = query.getOrDefault("name", "").toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
            List<String> addresses = "A".equalsIgnoreCase(query.getOrDefault("type", "A"))
                    ? table.getOrDefault(name, new ArrayList<>()) : new ArrayList<>();
            StringBuilder answer = new StringBuilder();
            // Every record here has a fixed TTL of 60, where a public resolver returns each
            // record's own TTL.
            for (String address : addresses) {
                answer.append(answer.length() == 0 ? "" : ",").append("{\"name\":\"").append(name)
                        .append(".\",\"type\":1,\"TTL\":60,\"data\":\"").append(address).append("\"}");
            }
            boolean known = table.containsKey(name);
            byte[] body = ("{\"Status\":" + (known ? 0 : 3) + ",\"Question\":[{\"name\":\"" + name
                    + ".\",\"type\":1}]" + (known ? ",\"Answer\":[" + answer + "]" : "") + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/dns-json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    /** The resolver URL to give DiagnosticDns.resolver. */
    public String url() {
        // Serves plain HTTP on loopback, where a public resolver answers over HTTPS; DiagnosticDns
        // opens either kind of URL through HttpURLConnection.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/resolve";
    }

    @Override public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new DohStub(Paths.get(args[0]), Integer.parseInt(args[1])).url());
    }
}
