// Stand-in for the outside services that the plug-in talks to and that can't be had here: Access Bridge,
// which hands out the Conversight API key; the Conversight API (provisioning and tokens, plan, queries
// with signed upload URLs, commit-and-push, ingestion status of a run, notifications); and the cloud
// storage behind the signed URLs, which keeps each uploaded zip in a folder. One HTTP server on loopback,
// configured by stubs/services.json. Run: ServiceStandIns <port> <configuration file> <storage folder>.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ServiceStandIns {
    private static final Gson GSON = new Gson();

    /** Read on every request, so a change takes effect at once. */
    public final JsonObject config;
    /** The last provisioning request of each org. */
    public final Map<String, JsonObject> provisioned = new ConcurrentHashMap<>();
    /** "STAGE: message" of each notification. */
    public final List<String> notifications = Collections.synchronizedList(new ArrayList<>());
    private final Path storageFolder;
    private final String apiKey = UUID.randomUUID().toString();
    private final byte[] signingKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> commitTimes = new ConcurrentHashMap<>();
    private final Map<String, Integer> uploadsSinceCommit = new ConcurrentHashMap<>();
    private HttpServer server;
    private String baseUrl;

    public ServiceStandIns(JsonObject config, Path storageFolder) {
        this.config = config;
        this.storageFolder = storageFolder;
    }

    public static void main(String[] args) throws IOException {
        JsonObject config = JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject();
        int port = new ServiceStandIns(config, Path.of(args[2])).start(Integer.parseInt(args[0]));
        System.out.println("Access Bridge, Conversight and storage stand-ins on http://localhost:" + port);
    }

    /** Starts on the given loopback port, 0 for a free one, and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/access-bridge/credentials", exchange -> respond(exchange, 200, Map.of("apiKey", apiKey)));
        server.createContext("/conversight/", this::conversight);
        server.createContext("/storage/", this::storage);
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** /conversight/orgs/{orgId}/{action}[/{runId}] */
    private void conversight(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length < 5 || !apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
            error(exchange, 401, "Invalid API key");
            return;
        }
        String orgId = path[3];
        if (path[4].equals("provision")) {
            provisioned.put(orgId, JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject());
            String token = UUID.randomUUID().toString();
            tokens.put(orgId, token);
            respond(exchange, 200, Map.of("data", Map.of("token", token)));
            return;
        }
        String token = tokens.get(orgId);
        if (token == null || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "Invalid token");
            return;
        }
        switch (path[4]) {
            case "plan":
                JsonArray refreshTimes = new JsonArray();
                for (JsonElement time : config.getAsJsonArray("refreshTimes")) {
                    refreshTimes.add(LocalDate.now().atTime(LocalTime.parse(time.getAsString()))
                            .atZone(ZoneId.systemDefault()).toInstant().toString());
                }
                respond(exchange, 200, Map.of("data", Map.of("refreshTimes", refreshTimes,
                        "usageLimits", Map.of("dataRefreshPerDay", config.get("dataRefreshPerDay")))));
                break;
            case "queries":
                long expires = System.currentTimeMillis() + config.get("urlExpirySeconds").getAsLong() * 1000;
                JsonArray queries = new JsonArray();
                for (JsonElement element : config.getAsJsonArray("queries")) {
                    JsonObject query = element.getAsJsonObject().deepCopy();
                    String file = orgId + "/" + query.get("name").getAsString() + ".zip";
                    query.addProperty("signedUrl", baseUrl + "/storage/" + file + "?expires=" + expires
                            + "&signature=" + sign(file, expires));
                    queries.add(query);
                }
                respond(exchange, 200, Map.of("data", Map.of("queryDataList", queries)));
                break;
            case "commit":
                if (uploadsSinceCommit.remove(orgId) == null) {
                    respond(exchange, 200, Map.of("status", "failed", "message", "Nothing was uploaded since the last commit."));
                    break;
                }
                String runId = UUID.randomUUID().toString();
                commitTimes.put(orgId + "/" + runId, System.currentTimeMillis());
                respond(exchange, 200, Map.of("status", "success", "data", Map.of("runId", runId)));
                break;
            case "runs":
                Long committed = path.length > 5 ? commitTimes.get(orgId + "/" + path[5]) : null;
                if (committed == null) {
                    error(exchange, 404, "Invalid run ID");
                    break;
                }
                boolean loading = System.currentTimeMillis() < committed + config.get("loadingSeconds").getAsLong() * 1000;
                respond(exchange, 200, Map.of("data", Map.of("status", loading ? "loading" : "complete")));
                break;
            case "notifications":
                JsonObject notification = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                String line = notification.get("stage").getAsString() + ": " + notification.get("message").getAsString();
                notifications.add(line);
                System.out.println("Notification for " + orgId + ": " + line);
                respond(exchange, 200, Map.of("status", "success"));
                break;
            default:
                error(exchange, 404, "Unknown request");
        }
    }

    /** PUT /storage/{orgId}/{name}.zip?expires={millis}&signature={signature} */
    private void storage(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String file = exchange.getRequestURI().getPath().substring("/storage/".length());
        Map<String, String> parameters = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        String expires = parameters.getOrDefault("expires", "");
        if (!exchange.getRequestMethod().equals("PUT") || !expires.matches("\\d{1,18}")
                || System.currentTimeMillis() >= Long.parseLong(expires)
                || !sign(file, Long.parseLong(expires)).equals(parameters.get("signature"))) {
            error(exchange, 403, "The signature is expired or wrong.");
            return;
        }
        Path target = storageFolder.resolve(file);
        Files.createDirectories(target.getParent());
        Files.write(target, body);
        uploadsSinceCommit.merge(file.substring(0, file.indexOf('/')), 1, Integer::sum);
        respond(exchange, 200, Map.of("stored", file));
    }

    private String sign(String file, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal((file + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        respond(exchange, code, Map.of("message", message));
    }

    private static void respond(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
