/*
 * Stand-in for the game's HTTP server (not available here), on loopback at the address that the
 * setting res/raw/brivalio.bin gives (service.domain; stat.domain and pay.domain share its host
 * and port). It checks each request's sign (MD5 of the sorted name=value pairs and the app's
 * secret key, the placeholder c2VjcmV0S2V5MTIz of the README) and answers the client's calls in
 * the JSON shapes ClientUtil reads: logins issue tickets, a missing ticket is NEED_LOGIN_ERROR
 * (1001) and a stale one SESSION_TIME_OUT_ERROR (1002); orders, game servers (ids up to 100; a
 * list of them, and their logins), online users (those with a live ticket), SDK libraries and
 * their files, and the OpenSky and UC configs and logins (a UC login needs a session id).
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public final class GameHttpServer {
    public static final String SECRET_KEY = "c2VjcmV0S2V5MTIz";
    private static final int GAME_SERVERS = 100;
    private final HttpServer server;
    private final String base;
    private final Map<String, Long> tickets = new HashMap<>();
    private final Map<String, Long> users = new HashMap<>();
    private final Map<String, String[]> libraries = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    public volatile int orders;
    public volatile int heartbeats;
    public volatile int downloads;

    public GameHttpServer() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = GameHttpServer.class.getResourceAsStream("/res/raw/brivalio.bin")) {
            settings.load(in);
        }
        URI service = URI.create(settings.getProperty("service.domain"));
        base = "http://" + service.getHost() + ":" + service.getPort();
        server = HttpServer.create(new InetSocketAddress(service.getHost(), service.getPort()), 10);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Publishes an SDK library: its record and its file. */
    public synchronized void addLibrary(int id, String name, String version, byte[] content) {
        libraries.put(String.valueOf(id), new String[] {name, version});
        files.put(name, content);
    }

    /** Serves a file under /files/. */
    public synchronized void addFile(String name, byte[] content) {
        files.put(name, content);
    }

    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            byte[] body = files.get(path.substring(7));
            downloads++;
            send(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new TreeMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nv = pair.split("=", 2);
                params.put(URLDecoder.decode(nv[0], "utf-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "utf-8") : "");
            }
        }
        send(exchange, 200, answer(path.substring(path.lastIndexOf('/') + 1), params).getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String call, Map<String, String> params) {
        if (!signed(params)) return error("2001", "Bad sign");
        String ticket = params.get("ticket");
        switch (call) {
            case "login.html": return login("tid:" + params.get("tid"));
            case "openskylogin.html": return login("sky:" + params.get("skyid"));
            case "uclogin.html": {
                if (params.getOrDefault("sid", "").isEmpty()) return error("4001", "No UC session");
                long uid = users.computeIfAbsent("uc:" + params.get("sid"), u -> 10001L + users.size());
                return "{\"success\":true,\"ticket\":\"" + newTicket(uid) + "\",\"businessResult\":{\"id\":" + uid
                    + ",\"state\":{\"code\":1,\"msg\":\"ok\"},\"data\":{\"ucid\":" + uid + ",\"nickName\":\"uc\"}}}";
            }
            case "openskyconfig.html": return "{\"success\":true,\"businessResult\":\"7/skykey\"}";
            case "sdkucconfig.html": return "{\"success\":true,\"businessResult\":\"uc-game-7\"}";
            case "sdklibrarys.html":
            case "sdkresourcebyid.html": {
                List<String> records = new ArrayList<>();
                for (Map.Entry<String, String[]> library : libraries.entrySet()) {
                    records.add("{\"id\":" + library.getKey() + ",\"name\":\"" + library.getValue()[0] + "\",\"version\":\""
                        + library.getValue()[1] + "\",\"filePath\":\"" + base + "/files/" + library.getValue()[0] + "\"}");
                }
                return "{\"success\":true,\"businessResult\":[" + String.join(",", records) + "]}";
            }
            default:
        }
        if (ticket == null || ticket.isEmpty()) return error("1001", "Login needed");
        if (!tickets.containsKey(ticket)) return error("1002", "Session timed out");
        switch (call) {
            case "logout.html":
                tickets.remove(ticket);
                return "{\"success\":true}";
            case "heartbeat.html": {
                heartbeats++;
                long uid = tickets.remove(ticket);
                String renewed = newTicket(uid);
                return "{\"success\":true,\"ticket\":\"" + renewed + "\"}";
            }
            case "loginserver.html": {
                int id = Integer.parseInt(params.get("gameserverid"));
                if (id > GAME_SERVERS) return error("3001", "No such game server");
                return "{\"success\":true,\"businessResult\":" + gameServer(id) + "}";
            }
            case "getservers.html": {
                List<String> servers = new ArrayList<>();
                for (int id = 1; id <= GAME_SERVERS; id++) servers.add(gameServer(id));
                return "{\"success\":true,\"businessResult\":[" + String.join(",", servers) + "]}";
            }
            case "checkonlineuser.html":
                return "{\"success\":true,\"businessResult\":" + tickets.containsValue(Long.valueOf(params.get("userid"))) + "}";
            case "create.html": {
                int amount = Integer.parseInt(params.getOrDefault("amount", "0"));
                orders++;
                return "{\"success\":true,\"businessResult\":{\"id\":" + orders + ",\"orderId\":\"ORD" + orders + "\",\"extInfo\":\""
                    + params.get("extinfo") + "\",\"amount\":" + (amount > 0 ? amount : 10) + "}}";
            }
            default:
                return "{\"success\":true}";
        }
    }

    private static String gameServer(int id) {
        return "{\"id\":" + id + ",\"name\":\"Server " + id + "\",\"seqNum\":" + id + ",\"serverHost\":\"127.0.0.1\",\"port\":"
            + (9000 + id) + ",\"limitUser\":1000}";
    }

    private String login(String user) {
        Long uid = users.computeIfAbsent(user, u -> 10001L + users.size());
        return "{\"success\":true,\"ticket\":\"" + newTicket(uid) + "\",\"businessResult\":" + uid + "}";
    }

    private String newTicket(long uid) {
        String ticket = (UUID.randomUUID() + "-" + UUID.randomUUID()).replace("-", "");
        tickets.put(ticket, uid);
        return ticket;
    }

    private static String error(String code, String msg) {
        return "{\"success\":false,\"errorCode\":{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}}";
    }

    private static boolean signed(Map<String, String> params) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().equals("sign")) continue;
            data.append(data.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("MD5").digest((data + new String(Base64.getDecoder().decode(SECRET_KEY),
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString().equals(params.get("sign"));
        } catch (Exception e) {
            return false;
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
