/*
 * Runs a small HTTP server that serves a bundled web page and manifest, and forwards call-control
 * requests to a Handler. A client first posts an eight-digit code to /api/pair and gets back a
 * random bearer token. Every other API path needs that token while the server is linked. One
 * background thread accepts connections and hands them to a six-thread pool, where each one is
 * parsed, answered once and closed. The open and linked flags are volatile because the accept
 * thread, the workers and close() share them without locks.
 */
package com.brabetec.phonebridge;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class BridgeServer implements AutoCloseable {
    interface Handler {
        String statusJson();
        String callLogJson();
        String dial(String number, int simSlot);
        boolean answer();
        boolean speaker(boolean on);
        boolean endCall();
        void onPaired();
        void onUnpaired();
    }

    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newFixedThreadPool(6);
    private volatile boolean open = true, linked = false;
    /**
     * Read and written only inside the synchronized pair method, so it needs no volatile.
     */
    private int tries = 0;
    private final String code, secret;
    private final byte[] indexHtml;
    private final byte[] manifestJson;
    private final Handler handler;

    BridgeServer(InetAddress ip, int preferredPort, byte[] indexHtml, byte[] manifestJson, Handler handler) throws IOException {
        this.indexHtml = indexHtml;
        this.manifestJson = manifestJson;
        this.handler = handler;
        SecureRandom rng = new SecureRandom();
        // The bound gives 0 to 99,999,999, and %08d pads on the left, so 4217 becomes "00004217"
        // and the code is always eight digits.
        code = String.format(Locale.ROOT, "%08d", rng.nextInt(100_000_000));
        byte[] random = new byte[32];
        rng.nextBytes(random);
        StringBuilder secretText = new StringBuilder();
        // Masking maps each signed byte to 0..255 before hex formatting, so -1 becomes "ff" and 32
        // bytes give a 64-character token.
        for (byte randomByte : random) secretText.append(String.format(Locale.ROOT, "%02x", randomByte & 0xFF));
        secret = secretText.toString();
        // Fall back to any free port when the preferred one is taken
        ServerSocket server;
        try {
            // Backlog 16, bound only to the given address rather than all interfaces.
            server = new ServerSocket(preferredPort, 16, ip);
        } catch (IOException occupied) {
            server = new ServerSocket(0, 16, ip);
        }
        socket = server;
    }
    int port() { return socket.getLocalPort(); }
    String code() { return code; }
    boolean isLinked() { return linked; }

    void start() {
        new Thread(() -> {
            while (open) {
                try {
                    Socket s = socket.accept();
                    // close() makes accept throw, but a connection accepted just as open turned
                    // false is closed here instead of served.
                    if (!open) { s.close(); break; }
                    // After shutdown the pool rejects new tasks, and handle never runs, so the
                    // socket has to be closed on this path.
                    try { workers.execute(() -> handle(s)); } catch (RejectedExecutionException busy) { s.close(); }
                } catch (IOException stopped) { break; }
            }
        }, "bridge-accept").start();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reads one byte at a time and gives up after 8192 bytes without a newline. CR bytes are
        // dropped, so both CRLF and bare LF endings work.
        for (int i = 0; i < 8192; i++) {
            int c = in.read();
            if (c == -1) throw new EOFException();
            if (c == '\n') return new String(buf.toByteArray(), StandardCharsets.US_ASCII);
            if (c != '\r') buf.write(c);
        }
        throw new IOException("line too long");
    }
    // Constant-time comparison
    private static boolean equal(String a, String b) {
        return a != null && b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
    // At most 10 failed attempts; a successful pairing resets the counter
    private synchronized String pair(String submitted) {
        // Once ten attempts have failed, every later call returns null, even with the right code,
        // because only a success resets tries.
        if (tries >= 10 || !open) return null;
        tries++;
        // Trimming lets a body such as "00004217\n" still match.
        if (!equal(submitted.trim(), code)) return null;
        linked = true;
        tries = 0;
        handler.onPaired();
        return secret;
    }
    private boolean authorized(String auth) {
        // The header must equal "Bearer " plus the secret exactly, with case and spacing included.
        return open && linked && equal("Bearer " + secret, auth);
    }
    private void handle(Socket s) {
        try (Socket client = s) {
            // A read that stalls for 5 seconds throws, which the outer catch swallows, so the
            // worker thread is freed.
            client.setSoTimeout(5000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            // Anything but exactly three space-separated parts closes the connection without a
            // reply. A query string stays inside path, so "/?x=1" matches no route.
            String[] req = line(in).split(" ");
            if (req.length != 3) return;
            String method = req[0], path = req[1];
            int contentLength = 0; String auth = null;
            boolean ended = false;
            // If no blank line arrives within 50 header lines, ended stays false and the request
            // is dropped.
            for (int h = 0; h < 50; h++) {
                String header = line(in);
                if (header.isEmpty()) { ended = true; break; }
                int idx = header.indexOf(':');
                // idx < 1 skips lines with no colon or with an empty name.
                if (idx < 1) continue;
                String k = header.substring(0, idx).toLowerCase(Locale.ROOT);
                String v = header.substring(idx + 1).trim();
                // A non-numeric value throws NumberFormatException, and the connection then closes
                // with no reply.
                if (k.equals("content-length")) contentLength = Integer.parseInt(v);
                else if (k.equals("authorization")) auth = v;
            }
            if (!ended || contentLength < 0 || contentLength > 4096) return;
            if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
                respond(client, 200, "text/html; charset=utf-8", indexHtml);
                return;
            }
            if ("GET".equals(method) && "/manifest.json".equals(path)) {
                respond(client, 200, "application/manifest+json; charset=utf-8", manifestJson);
                return;
            }
            if ("GET".equals(method) && "/favicon.ico".equals(path)) {
                respond(client, 204, "text/plain", new byte[0]);
                return;
            }
            // Only the three GET paths above are served, so a GET to any /api path gets 405.
            if (!"POST".equals(method)) { json(client, 405, "{\"error\":\"method_not_allowed\"}"); return; }
            byte[] bytes = new byte[contentLength];
            // Blocks until exactly contentLength bytes arrive, or fails on EOF or timeout.
            if (contentLength > 0) new DataInputStream(in).readFully(bytes);
            String body = new String(bytes, StandardCharsets.UTF_8);
            // Pairing is the only POST that skips the token check, and pair applies its own
            // attempt limit.
            if ("/api/pair".equals(path)) {
                String token = pair(body);
                if (token == null) json(client, 403, "{\"error\":\"pairing_failed\"}");
                else json(client, 200, "{\"token\":\"" + token + "\"}");
                return;
            }
            if (!authorized(auth)) { json(client, 401, "{\"error\":\"unauthorized\"}"); return; }
            if ("/api/status".equals(path)) json(client, 200, handler.statusJson());
            else if ("/api/calllog".equals(path)) json(client, 200, "{\"calls\":" + handler.callLogJson() + "}");
            else if ("/api/dial".equals(path)) {
                // Body format: number|simSlot
                String[] parts = body.split("\\|");
                // "0551234567|1" gives number "0551234567" and sim 1. With no "|", or a slot like
                // "abc", sim stays 0.
                String number = parts.length > 0 ? parts[0].trim() : "";
                int sim = 0;
                if (parts.length > 1) { try { sim = Integer.parseInt(parts[1].trim()); } catch (Exception unchanged) {} }
                String res = handler.dial(number, sim);
                // Only these two results map to 200, and any other string from dial is returned
                // with 400.
                boolean ok = "calling".equals(res) || "opened_dialer".equals(res);
                json(client, ok ? 200 : 400, "{\"result\":\"" + res + "\"}");
            }
            else if ("/api/answer".equals(path)) {
                boolean ok = handler.answer();
                json(client, 200, "{\"ok\":" + ok + "}");
            }
            else if ("/api/end".equals(path)) {
                boolean ok = handler.endCall();
                json(client, 200, "{\"ok\":" + ok + "}");
            }
            else if ("/api/speaker".equals(path)) {
                // The speaker turns on only for "1" or "true" in any case. Any other body,
                // including an empty one, means off.
                boolean on = "1".equals(body.trim()) || "true".equalsIgnoreCase(body.trim());
                boolean ok = handler.speaker(on);
                json(client, 200, "{\"ok\":" + ok + ",\"speaker\":" + on + "}");
            }
            else if ("/api/disconnect".equals(path)) { linked = false; handler.onUnpaired(); json(client, 200, "{\"ok\":true}"); }
            else json(client, 404, "{\"error\":\"not_found\"}");
        } catch (Exception ignored) {}
    }
    private static void json(Socket client, int code, String data) throws IOException {
        respond(client, code, "application/json; charset=utf-8", data.getBytes(StandardCharsets.UTF_8));
    }
    private static void respond(Socket client, int code, String type, byte[] data) throws IOException {
        // Every other status gets the reason "Error", so 403 is sent as "403 Error".
        String status = code == 200 ? "OK" : code == 204 ? "No Content" : "Error";
        // Each socket carries exactly one response, with an explicit length and Connection: close.
        String headers = "HTTP/1.1 " + code + " " + status + "\r\n"
            + "Content-Type: " + type + "\r\n"
            + "Content-Length: " + data.length + "\r\n"
            + "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write(headers.getBytes(StandardCharsets.US_ASCII));
        if (data.length > 0) out.write(data);
        out.flush();
    }
    @Override public void close() {
        // Clearing the flags first makes pair and authorized reject requests that workers are
        // already handling.
        open = false; linked = false;
        try { socket.close(); } catch (IOException ignored) {}
        // Tasks still queued still run, so each closes its socket; with open false, pairing and
        // API calls are refused.
        workers.shutdown();
    }
}
