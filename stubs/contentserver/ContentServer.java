/*
 * STAND-IN: a small replacement for the content server that the player talks to, which can't be
 * had here. It is not the real server. One HTTPS server on localhost with a self-signed certificate
 * made at start; it pairs screens, serves channel playlists and media from its content folder,
 * keeps a status per device with operator-raised sync commands, records reports and describes an
 * app update put in its folder. Only the JDK is needed:
 *
 *   java stubs/contentserver/ContentServer.java [contentDir] [port] [keystoreFile]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ContentServer {
    public static final String STORE_PASSWORD = "standin";
    private static final long CODE_LIFETIME_MS = 15 * 60 * 1000L;
    private static final Pattern RELATIVE_URL = Pattern.compile("\"(url|imageUrl)\"\\s*:\\s*\"(?![A-Za-z][A-Za-z0-9+.-]*:)([^\"]+)\"");

    /** What the stand-in knows of one screen. */
    public static final class Device {
        public String code = "";
        public long codeIssuedAt;
        public boolean paired;
        public boolean unpaired;
        // Set by pairing, an operator move or the device's playlist request, the last one standing; a
        // status request fills it while empty.
        public String channel = "";
        public String name = "";
        public String orientation = "landscape";
        public String token = "";
        public String completedAt = "";
        public final List<String> reports = new ArrayList<>();
    }

    public final Path contentDir;
    public final Path keystore;
    public final Map<String, Device> devices = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private String base;

    public ContentServer(Path contentDir, Path keystore) {
        this.contentDir = contentDir;
        this.keystore = keystore;
    }

    public static void main(String[] args) throws Exception {
        Path content = Paths.get(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        Path keystore = Paths.get(args.length > 2 ? args[2] : "stubs/data/keystore.p12");
        ContentServer server = new ContentServer(content, keystore);
        server.start(port);
        System.out.println("Stand-in content server at " + server.baseUrl() + " (trust store " + keystore.toAbsolutePath() + ")");
    }

    /** Makes a new self-signed certificate for localhost, then listens on port (0 picks one). */
    public synchronized void start(int port) throws Exception {
        Files.createDirectories(keystore.toAbsolutePath().getParent());
        Files.deleteIfExists(keystore);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-noprompt")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore)) {
            store.load(input, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
    }

    public String baseUrl() {
        return base;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/pair.php")) pair(exchange, query);
            else if (path.equals("/pair")) confirm(exchange, query);
            else if (path.equals("/api/playlist.php")) playlist(exchange, query);
            else if (path.equals("/api/status.php") && query.containsKey("app-update")) update(exchange, query);
            else if (path.equals("/api/status.php")) status(exchange, query);
            else if (path.startsWith("/media/")) file(exchange, contentDir.resolve("media"), path.substring(7));
            else if (path.equals("/update/app.apk")) file(exchange, contentDir.resolve("update"), "app.apk");
            else if (path.startsWith("/operator/")) operator(exchange, path.substring(10), query);
            else send(exchange, 404, "text/plain", "No encontrado.");
        } catch (RuntimeException error) {
            send(exchange, 500, "application/json", "{\"ok\":false,\"error\":" + quote(String.valueOf(error.getMessage())) + "}");
        } finally {
            exchange.close();
        }
    }

    private synchronized Device device(String id) {
        return devices.computeIfAbsent(id, key -> new Device());
    }

    private void pair(HttpExchange exchange, Map<String, String> query) throws IOException {
        String id = query.getOrDefault("device", "");
        if (id.isEmpty()) {
            send(exchange, 400, "application/json", "{\"ok\":false,\"error\":\"Falta el identificador del dispositivo.\"}");
            return;
        }
        Device device = device(id);
        String body;
        synchronized (this) {
            if (device.name.isEmpty()) device.name = query.getOrDefault("name", "");
            if (device.paired) {
                body = "{\"ok\":true,\"paired\":true,\"channel\":" + quote(device.channel) + ",\"screenName\":" + quote(device.name)
                        + ",\"orientation\":" + quote(device.orientation) + "}";
            } else {
                if (device.code.isEmpty() || System.currentTimeMillis() - device.codeIssuedAt > CODE_LIFETIME_MS) {
                    device.code = String.format("%06d", random.nextInt(1_000_000));
                    device.codeIssuedAt = System.currentTimeMillis();
                    System.out.println("[stand-in] device " + id + " pairing code " + device.code);
                }
                body = "{\"ok\":true,\"paired\":false,\"code\":" + quote(device.code) + ",\"pairUrl\":" + quote(base + "/pair?code=" + device.code) + "}";
            }
        }
        send(exchange, 200, "application/json", body);
    }

    /** Opening pairUrl confirms; channel, name and orientation may be given with it. */
    private void confirm(HttpExchange exchange, Map<String, String> query) throws IOException {
        String code = query.getOrDefault("code", "");
        synchronized (this) {
            for (Device device : devices.values()) {
                if (!device.paired && !code.isEmpty() && code.equals(device.code)) {
                    device.paired = true;
                    device.unpaired = false;
                    device.code = "";
                    device.channel = query.getOrDefault("channel", device.channel.isEmpty() ? "principal" : device.channel);
                    device.name = query.getOrDefault("name", device.name);
                    device.orientation = query.getOrDefault("orientation", device.orientation);
                    send(exchange, 200, "text/plain", "Pantalla vinculada al canal " + device.channel + ".\n");
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "Código desconocido o vencido.\n");
    }

    private void playlist(HttpExchange exchange, Map<String, String> query) throws IOException {
        Device device = device(query.getOrDefault("device", ""));
        if (device.unpaired) {
            send(exchange, 403, "application/json", "{\"ok\":false,\"error\":\"Pantalla desvinculada.\"}");
            return;
        }
        String channel = query.getOrDefault("channel", "principal");
        Path file = channelFile(channel);
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "application/json", "{\"ok\":false,\"error\":\"Canal desconocido.\"}");
            return;
        }
        // The channel the screen asks for becomes its channel, as an operator move or pairing does.
        synchronized (this) {
            device.channel = channel;
        }
        byte[] raw = Files.readAllBytes(file);
        String revision = sha256(raw);
        String etag = "\"" + revision + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        // Relative media paths (values without a scheme) become absolute addresses on this server.
        Matcher matcher = RELATIVE_URL.matcher(new String(raw, StandardCharsets.UTF_8));
        String json = matcher.replaceAll(match -> Matcher.quoteReplacement("\"" + match.group(1) + "\":\"" + base + "/media/" + match.group(2) + "\""));
        json = json.replaceFirst("\\{", Matcher.quoteReplacement("{\"revision\":\"" + revision + "\","));
        send(exchange, 200, "application/json", json);
    }

    private void status(HttpExchange exchange, Map<String, String> query) throws IOException {
        String id = query.getOrDefault("device", "");
        Device device = device(id);
        if (device.unpaired) {
            send(exchange, 403, "application/json", "{\"ok\":false,\"error\":\"Pantalla desvinculada.\"}");
            return;
        }
        String body;
        synchronized (this) {
            if (device.channel.isEmpty()) device.channel = query.getOrDefault("channel", "principal");
            String report = query.get("report");
            if (report != null) {
                String line = report + " token=" + query.getOrDefault("token", "") + " revision=" + query.getOrDefault("revision", "")
                        + " error=" + query.getOrDefault("error", "");
                device.reports.add(line);
                System.out.println("[stand-in] report from " + id + ": " + line);
                if ("completed".equals(report) && device.token.equals(query.get("token")) && device.completedAt.isEmpty()) {
                    device.completedAt = Instant.now().toString();
                }
            }
            Path file = channelFile(device.channel);
            String target = Files.isRegularFile(file) ? sha256(Files.readAllBytes(file)) : "";
            body = "{\"token\":" + quote(device.token) + ",\"completedAt\":" + (device.completedAt.isEmpty() ? "null" : quote(device.completedAt)) + ",\"channel\":"
                    + quote(device.channel) + ",\"targetRevision\":" + quote(target) + "}";
        }
        send(exchange, 200, "application/json", body);
    }

    /** update/app.apk with update/update.properties (versionCode, versionName) describes the update. */
    private void update(HttpExchange exchange, Map<String, String> query) throws IOException {
        Path apk = contentDir.resolve("update").resolve("app.apk");
        Path info = contentDir.resolve("update").resolve("update.properties");
        if (!Files.isRegularFile(apk) || !Files.isRegularFile(info)) {
            send(exchange, 200, "application/json", "{\"available\":false}");
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(info)) {
            properties.load(input);
        }
        int versionCode = Integer.parseInt(properties.getProperty("versionCode", "0").trim());
        int current = Integer.parseInt(query.getOrDefault("current", "0"));
        byte[] bytes = Files.readAllBytes(apk);
        send(exchange, 200, "application/json", "{\"available\":" + (versionCode > current) + ",\"versionCode\":" + versionCode
                + ",\"versionName\":" + quote(properties.getProperty("versionName", "").trim()) + ",\"url\":" + quote(base + "/update/app.apk")
                + ",\"sha256\":" + quote(sha256(bytes)) + ",\"bytes\":" + bytes.length + "}");
    }

    /** sync, unpair and channel act on one device; devices lists them all. */
    private void operator(HttpExchange exchange, String action, Map<String, String> query) throws IOException {
        String id = query.getOrDefault("device", "");
        String answer;
        synchronized (this) {
            Device device = devices.get(id);
            if (!action.equals("devices") && device == null) {
                send(exchange, 404, "text/plain", "Dispositivo desconocido.\n");
                return;
            }
            switch (action) {
                case "sync":
                    byte[] token = new byte[16];
                    random.nextBytes(token);
                    device.token = hex(token);
                    device.completedAt = "";
                    answer = device.token;
                    break;
                case "unpair":
                    device.unpaired = true;
                    device.paired = false;
                    answer = "desvinculado";
                    break;
                case "channel":
                    device.channel = query.getOrDefault("channel", device.channel);
                    answer = device.channel;
                    break;
                case "devices": {
                    StringBuilder list = new StringBuilder();
                    for (Map.Entry<String, Device> entry : devices.entrySet()) {
                        Device d = entry.getValue();
                        list.append(entry.getKey()).append(" paired=").append(d.paired).append(" code=").append(d.code)
                                .append(" channel=").append(d.channel).append(" token=").append(d.token)
                                .append(" completedAt=").append(d.completedAt).append(" reports=").append(d.reports).append('\n');
                    }
                    answer = list.toString().trim();
                    break;
                }
                default:
                    send(exchange, 404, "text/plain", "Acción desconocida.\n");
                    return;
            }
        }
        send(exchange, 200, "text/plain", answer + "\n");
    }

    private Path channelFile(String channel) {
        if (!channel.matches("[a-z0-9_-]+")) channel = "-";
        return contentDir.resolve("channels").resolve(channel + ".json");
    }

    private void file(HttpExchange exchange, Path folder, String name) throws IOException {
        Path file = folder.resolve(URLDecoder.decode(name, StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "No encontrado.");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (InputStream input = new FileInputStream(file.toFile()); OutputStream output = exchange.getResponseBody()) {
            input.transferTo(output);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            String key = URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8);
            query.put(key, split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String sha256(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
