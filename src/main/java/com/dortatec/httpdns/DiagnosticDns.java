/*
 * Turns a host name into IPv4 addresses by sending one JSON DNS query to whatever URL the resolver
 * field holds and keeping only the type-1 (A) records of its Answer array. Each record's dotted
 * text becomes an InetAddress that carries the queried host name. Progress and the raw reply go
 * out as text lines through the caller's reporter. A non-200 status, a reply with no A record or a
 * malformed address ends in IOException, and an unparseable body or a record without data ends in
 * JSONException.
 */
package com.dortatec.httpdns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Resolves a host's IPv4 addresses with a DNS-over-HTTPS JSON query instead of the system resolver. */
final class DiagnosticDns {
    /** The resolver's JSON endpoint; runs and tests on this machine point it at stubs/. */
    static volatile String resolver = "https://dns.google/resolve";

    private DiagnosticDns() {}

    /**
     * Returns the A records in the order the resolver listed them. The host is URL-encoded into
     * the query, and type=A is always requested.
     */
    static InetAddress[] lookup(String host, Consumer<String> reporter) throws IOException, JSONException {
        // Reads the volatile field once, so the endpoint that is reported and the one that is
        // queried stay the same even if a test reassigns the resolver in between.
        String endpoint = resolver;
        reporter.accept("加密解析服务 · " + endpoint);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                endpoint + "?name=" + URLEncoder.encode(host, "UTF-8") + "&type=A").openConnection();
        // Asks for the JSON DNS form of the reply. Connecting and reading are each capped at ten
        // seconds.
        connection.setRequestProperty("Accept", "application/dns-json");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            // getResponseCode sends the request; the second call, inside the message, reuses the
            // status that was already read.
            if (connection.getResponseCode() != 200) {
                throw new IOException("加密解析服务返回 HTTP " + connection.getResponseCode());
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            reporter.accept("加密解析应答 · " + answer);
            List<InetAddress> addresses = new ArrayList<>();
            JSONArray records = answer.optJSONArray("Answer");
            // A reply with no Answer array, like the stub's Status 3 reply, leaves the list empty
            // instead of failing here.
            for (int index = 0; records != null && index < records.length(); index++) {
                JSONObject record = records.getJSONObject(index);
                // Other record types in the answer are skipped.
                if (record.optInt("type") == 1) addresses.add(ipv4(host, record.getString("data")));
            }
            // Example: a reply with Status 3 and no Answer gives a message ending in "Status 3"; a
            // reply with no Status field gives -1.
            if (addresses.isEmpty()) {
                throw new IOException("加密解析没有 A 记录 · Status " + answer.optInt("Status", -1));
            }
            return addresses.toArray(new InetAddress[0]);
        } finally {
            // Runs on every exit path, including the exceptions thrown above.
            connection.disconnect();
        }
    }

    /** Builds the address from its dotted form alone, so no second, system lookup can happen. */
    private static InetAddress ipv4(String host, String data) throws IOException {
        String[] parts = data.split("\\.");
        if (parts.length != 4) throw new IOException("加密解析记录无效 · " + data);
        byte[] bytes = new byte[4];
        for (int index = 0; index < 4; index++) {
            int value;
            try { value = Integer.parseInt(parts[index]); }
            catch (NumberFormatException error) { value = -1; }
            if (value < 0 || value > 255) throw new IOException("加密解析记录无效 · " + data);
            // The cast keeps the low eight bits, so 200 is stored as -56, and getByAddress reads
            // it back as 200.
            bytes[index] = (byte) value;
        }
        // The returned address reports the queried host as its name, which the test checks through
        // getHostName.
        return InetAddress.getByAddress(host, bytes);
    }

    /**
     * The stream is closed when the read ends. The whole body is buffered and then decoded as
     * UTF-8.
     */
    private static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0;) out.write(buffer, 0, count);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
