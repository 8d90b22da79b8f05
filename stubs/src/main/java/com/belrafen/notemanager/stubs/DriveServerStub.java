// Stand-in for Google's OAuth token endpoint and the Drive REST v3 files API, for the Drive backup
// client (utils.DriveBackupManager). It runs on 127.0.0.1 on a free port and keeps the files in a
// local folder: <id>.bin holds the content and <id>.json the metadata. Point the app's settings
// "driveBaseUrl" at start()'s URL and "driveTokenUrl" at that URL + "token"; serve() does both.
package com.belrafen.notemanager.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveServerStub {
    private static final Pattern CLAUSE = Pattern.compile("(?:(name|mimeType) (=|contains) '(.*)'|'(.*)' in parents|trashed = (true|false))");
    private static final Set<String> tokens = new HashSet<>();
    private static HttpServer server;
    private static File dir;

    private DriveServerStub() {
    }

    /** Starts the server on 127.0.0.1 with files kept in folder; returns its base URL, ending in "/". */
    public static synchronized String start(File folder) throws IOException {
        stop();
        dir = folder;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", DriveServerStub::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the server with files kept in folder and points the app's Drive settings at it. */
    public static String serve(Context context, File folder) throws IOException {
        String url = start(folder);
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("driveBaseUrl", url).putString("driveTokenUrl", url + "token").commit();
        return url;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out = new byte[0];
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] in = readAll(ex.getRequestBody());
            String id = path.startsWith("/drive/v3/files/") ? path.substring(16) : null;
            File meta = id == null ? null : new File(dir, id + ".json");
            if (path.equals("/token") && method.equals("POST")) {
                Map<String, String> f = form(new String(in, StandardCharsets.UTF_8));
                String grant = f.get("grant_type"), code = f.get("code");
                if ("authorization_code".equals(grant) && code != null && !code.isEmpty()
                        || "refresh_token".equals(grant) && tokens.contains(f.get("refresh_token"))) {
                    String access = "access-" + UUID.randomUUID(), refresh = "refresh-" + UUID.randomUUID();
                    tokens.add(access);
                    tokens.add(refresh);
                    out = new JSONObject().put("access_token", access).put("refresh_token", refresh)
                            .put("token_type", "Bearer").put("expires_in", 3600).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 400;
                }
            } else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
                status = 401;
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                JSONArray files = new JSONArray();
                File[] all = dir.listFiles((d, name) -> name.endsWith(".json"));
                for (int n = 0; all != null && n < all.length; n++) {
                    JSONObject m = new JSONObject(new String(Files.readAllBytes(all[n].toPath()), StandardCharsets.UTF_8));
                    if (matches(m, query.get("q"), "appDataFolder".equals(query.get("spaces")))) files.put(m);
                }
                out = new JSONObject().put("files", files).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "multipart".equals(query.get("uploadType"))) {
                // multipart/related: the first part is the JSON metadata, the second the content.
                String type = ex.getRequestHeaders().getFirst("Content-Type"), body = new String(in, StandardCharsets.ISO_8859_1);
                String[] parts = body.split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9).replace("\"", "")));
                String metaPart = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4), dataPart = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
                JSONObject m = new JSONObject(new String(metaPart.trim().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                byte[] data = dataPart.substring(0, dataPart.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String now = now(), newId = UUID.randomUUID().toString().replace("-", "");
                m.put("id", newId).put("size", String.valueOf(data.length)).put("createdTime", now).put("modifiedTime", now).put("trashed", false);
                if (!m.has("parents")) m.put("parents", new JSONArray());
                Files.write(new File(dir, newId + ".bin").toPath(), data);
                Files.write(new File(dir, newId + ".json").toPath(), m.toString().getBytes(StandardCharsets.UTF_8));
                out = m.toString().getBytes(StandardCharsets.UTF_8);
            } else if (meta == null || id.contains("/") || !meta.exists()) {
                status = 404;
            } else if (method.equals("GET")) {
                out = Files.readAllBytes(new File(dir, id + ("media".equals(query.get("alt")) ? ".bin" : ".json")).toPath());
            } else if (method.equals("PATCH")) {
                JSONObject m = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)), change = new JSONObject(new String(in, StandardCharsets.UTF_8));
                for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("id")) m.put(key, change.get(key));
                }
                m.put("modifiedTime", now());
                Files.write(meta.toPath(), m.toString().getBytes(StandardCharsets.UTF_8));
                out = m.toString().getBytes(StandardCharsets.UTF_8);
            } else if (method.equals("DELETE")) {
                status = new File(dir, id + ".bin").delete() & meta.delete() ? 204 : 500;
            } else {
                status = 405;
            }
        } catch (Exception e) {
            status = 400;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", out.length > 0 && out[0] == '{' ? "application/json; charset=UTF-8" : "application/octet-stream");
        ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (status != 204) os.write(out);
        }
    }

    /** The q filter: clauses joined by " and " (name =/contains, mimeType, 'x' in parents, trashed). */
    private static boolean matches(JSONObject m, String q, boolean appData) throws Exception {
        JSONArray parents = m.optJSONArray("parents");
        boolean inAppData = parents != null && parents.toString().contains("\"appDataFolder\"");
        if (inAppData != appData) return false;
        for (String clause : q == null || q.trim().isEmpty() ? new String[0] : q.trim().split(" and ")) {
            Matcher c = CLAUSE.matcher(clause.trim());
            if (!c.matches()) throw new IllegalArgumentException("unsupported query: " + clause);
            if (c.group(1) != null) {
                String value = m.optString(c.group(1));
                if (c.group(2).equals("=") ? !value.equals(c.group(3)) : !value.startsWith(c.group(3))) return false;
            } else if (c.group(4) != null) {
                if (parents == null || !parents.toString().contains("\"" + c.group(4) + "\"")) return false;
            } else if (m.optBoolean("trashed") != Boolean.parseBoolean(c.group(5))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
