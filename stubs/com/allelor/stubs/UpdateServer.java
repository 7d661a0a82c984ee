package com.allelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's update host (stubs/, not app code): a local update server on the JDK HTTP server, bound to
 * 127.0.0.1. GET /version.json answers a manifest in the format VersionJson parses, built from the APK it is given
 * (versionCode, versionName, url of /app.apk on this server, sha256 of the file as it is at start, optional
 * minVersionCode and notes); GET /app.apk answers the file as it is now.
 * <p>
 * {@code mvn -q compile exec:java -Dexec.mainClass=com.allelor.stubs.UpdateServer -Dexec.args="APK VERSION_CODE VERSION_NAME [PORT] [MIN_VERSION_CODE] [NOTES]"}
 */
public final class UpdateServer implements AutoCloseable {
    public static final String MANIFEST_PATH = "/version.json";
    public static final String APK_PATH = "/app.apk";

    private final HttpServer server;

    public UpdateServer(File apk, int versionCode, String versionName, Integer minVersionCode, String notes, int port)
            throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] manifest = manifest(apk, versionCode, versionName, minVersionCode, notes);
        server.createContext(MANIFEST_PATH, ex -> send(ex, "application/json", manifest));
        server.createContext(APK_PATH, ex -> send(ex, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath())));
        server.start();
    }

    /** http://127.0.0.1:PORT */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String manifestUrl() {
        return baseUrl() + MANIFEST_PATH;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private byte[] manifest(File apk, int versionCode, String versionName, Integer minVersionCode, String notes)
            throws IOException {
        try {
            JSONObject json = new JSONObject()
                    .put("versionCode", versionCode)
                    .put("versionName", versionName)
                    .put("url", baseUrl() + APK_PATH)
                    .put("sha256", sha256(Files.readAllBytes(apk.toPath())));
            if (minVersionCode != null) json.put("minVersionCode", minVersionCode.intValue());
            if (notes != null) json.put("notes", notes);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: UpdateServer APK VERSION_CODE VERSION_NAME [PORT] [MIN_VERSION_CODE] [NOTES]");
            System.exit(2);
        }
        UpdateServer s = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]), args[2],
                args.length > 4 ? Integer.valueOf(args[4]) : null, args.length > 5 ? args[5] : null,
                args.length > 3 ? Integer.parseInt(args[3]) : 8080);
        System.out.println("manifest: " + s.manifestUrl());
    }
}
