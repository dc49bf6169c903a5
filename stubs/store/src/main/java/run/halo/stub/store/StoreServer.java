/*
 * Stand-in for the app store that 005_appstore's HttpStoreClient calls (paths under /store/v1,
 * the account's token as a bearer token). It answers from the data it holds in store-data.json:
 * accounts by token, tags, and a few plugins and themes with their releases, searched, filtered,
 * sorted and paged as asked. No account has bought anything, so paid apps are not downloadable;
 * it issues no licence: an account has none, and no trial licence is available.
 * Run it with: java -jar stubs/store/target/store-exec.jar [port]
 */
package run.halo.stub.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The store stand-in's HTTP server.
 */
public class StoreServer {

    private static final JsonMapper MAPPER = JsonMapper.shared();

    private static final List<String> DETAIL_FIELDS = List.of("cover", "readme", "commentCount",
        "views", "downloads", "repoStats", "downloadTrends", "releases");

    private final JsonNode data;

    private HttpServer server;

    public StoreServer() {
        try (InputStream in = StoreServer.class.getResourceAsStream("/store-data.json")) {
            this.data = MAPPER.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new StoreServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
        System.out.println("Store stand-in answering on port " + port);
    }

    /**
     * Starts answering on the port (0 for any free one) and gives the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/store/v1/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Whether the account bought the app: never here.
     */
    protected boolean bought(String account, String appName) {
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode body;
        try {
            body = route(exchange);
            if (body == null) {
                status = 204;
            }
        } catch (Problem problem) {
            status = problem.status;
            body = MAPPER.createObjectNode().put("type", "about:blank")
                .put("title", problem.getMessage()).put("status", problem.status)
                .put("detail", problem.getMessage());
        }
        byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type",
            status < 300 ? "application/json" : "application/problem+json");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonNode route(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/store/v1/".length())
            .split("/");
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        String account = account(exchange);
        boolean get = "GET".equals(method);
        if (get && path.length == 1 && "account".equals(path[0])) {
            return findAccount(exchange);
        }
        if (get && path.length == 1 && "tags".equals(path[0])) {
            return data.get("tags");
        }
        if (get && path.length == 1 && "applications".equals(path[0])) {
            return listApplications(query, account);
        }
        if (get && path.length == 1 && "licenses".equals(path[0])) {
            requireAccount(account);
            return MAPPER.createArrayNode();
        }
        if ("POST".equals(method) && path.length == 1 && "trial-licenses".equals(path[0])) {
            requireAccount(account);
            throw new Problem(404, "No trial licence is available.");
        }
        if (get && path.length == 3 && "licenses".equals(path[0]) && "usages".equals(path[2])
            || "DELETE".equals(method) && path.length == 2 && "license-usages".equals(path[0])) {
            requireAccount(account);
            throw new Problem(404, "The account holds no such licence or usage.");
        }
        if (!get || path.length < 2 || !"applications".equals(path[0])) {
            throw new Problem(404, "Not found.");
        }
        JsonNode app = application(path[1]);
        String sub = path.length > 2 ? path[2] : "";
        switch (path.length) {
            case 2:
                return MAPPER.createObjectNode().<ObjectNode>set("application", summary(app, account))
                    .set("readme", app.get("readme"))
                    .put("commentCount", app.path("commentCount").asInt())
                    .put("views", app.path("views").asInt())
                    .put("downloads", app.path("downloads").asInt());
            case 3:
                switch (sub) {
                    case "latest":
                        return latestDetail(app, account);
                    case "releases":
                        return releases(app);
                    case "paged-releases":
                        return page(new ArrayList<>(releases(app).valueStream().toList()), query);
                    case "repo-stats", "download-trends":
                        JsonNode stats = app.get("repo-stats".equals(sub) ? "repoStats"
                            : "downloadTrends");
                        if (stats == null) {
                            throw new Problem(404, "The application has no " + sub + ".");
                        }
                        return stats;
                    default:
                        throw new Problem(404, "Not found.");
                }
            default:
                JsonNode release = release(app, path[3]);
                if (path.length == 4 && "releases".equals(sub)) {
                    return release;
                }
                if (path.length == 7 && "assets".equals(path[4])
                    && "download-url".equals(path[6])) {
                    asset(release, path[5]);
                    if (!summary(app, account).path("downloadable").asBoolean()) {
                        throw new Problem(403, "The application has not been bought.");
                    }
                    return MAPPER.createObjectNode().put("url", "http://"
                        + exchange.getRequestHeaders().getFirst("Host") + "/store/v1/applications/"
                        + path[1] + "/releases/" + path[3] + "/assets/" + path[5] + "/download");
                }
                throw new Problem(404, "Not found.");
        }
    }

    private JsonNode listApplications(Map<String, List<String>> query, String account) {
        List<String> names = query.getOrDefault("names", List.of());
        String keyword = first(query, "keyword", "").toLowerCase();
        String type = first(query, "type", null);
        String priceMode = first(query, "priceMode", null);
        String tag = first(query, "tag", null);
        boolean hideExternal = Boolean.parseBoolean(first(query, "hideExternal", "false"));
        String sortField = "NEWLY_CREATED".equals(first(query, "sort", "RECENTLY_UPDATED"))
            ? "creationTimestamp" : "latestReleaseTimestamp";
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode app : data.get("applications")) {
            JsonNode summary = summary(app, account);
            String text = (summary.path("name").asString() + " "
                + summary.path("displayName").asString() + " "
                + summary.path("description").asString()).toLowerCase();
            if ((names.isEmpty() || names.contains(summary.path("name").asString()))
                && text.contains(keyword)
                && (type == null || type.equals(summary.path("type").asString()))
                && (priceMode == null
                || priceMode.equals(summary.path("priceConfig").path("mode").asString()))
                && (tag == null || summary.path("tags").valueStream()
                .anyMatch(t -> tag.equals(t.asString())))
                && !(hideExternal && summary.path("external").asBoolean())) {
                items.add(summary);
            }
        }
        items.sort(Comparator.comparing((JsonNode s) -> s.path(sortField).asString(""))
            .reversed());
        return page(items, query);
    }

    private static JsonNode page(List<JsonNode> items, Map<String, List<String>> query) {
        int page = Integer.parseInt(first(query, "page", "1"));
        int size = Integer.parseInt(first(query, "size", "30"));
        if (page < 1 || size < 1 || size > 100) {
            throw new Problem(400, "page must be 1 or more and size 1 to 100.");
        }
        int total = items.size();
        int totalPages = (total + size - 1) / size;
        int from = Math.min((page - 1) * size, total);
        ObjectNode result = MAPPER.createObjectNode().put("page", page).put("size", size)
            .put("total", total).put("totalPages", totalPages).put("first", page == 1)
            .put("last", page >= totalPages).put("hasNext", page < totalPages)
            .put("hasPrevious", page > 1);
        result.putArray("items").addAll(items.subList(from, Math.min(from + size, total)));
        return result;
    }

    /**
     * The application as listed: its own fields, its latest release, and what the account may
     * do with it.
     */
    private ObjectNode summary(JsonNode app, String account) {
        ObjectNode summary = ((ObjectNode) app.deepCopy()).remove(DETAIL_FIELDS);
        for (String list : List.of("screenshots", "tags", "licenses", "links")) {
            if (!summary.has(list)) {
                summary.putArray(list);
            }
        }
        for (String flag : List.of("deprecated", "featured", "external")) {
            summary.put(flag, app.path(flag).asBoolean());
        }
        JsonNode latest = latest(app);
        summary.set("latestRelease", latest == null ? null : ((ObjectNode) latest.deepCopy())
            .retain("name", "displayName", "version", "requires", "preRelease",
                "publishTimestamp"));
        summary.set("latestReleaseTimestamp", latest == null ? null
            : latest.get("publishTimestamp"));
        boolean paid = "ONE_TIME".equals(app.path("priceConfig").path("mode").asString());
        boolean bought = paid && account != null && bought(account, app.get("name").asString());
        summary.put("bought", bought).put("downloadable", !paid || bought)
            .put("availableForPurchase", paid && !bought);
        summary.putNull("compatible");
        summary.putArray("blockers");
        summary.putArray("installations");
        return summary;
    }

    private ObjectNode latestDetail(JsonNode app, String account) {
        ObjectNode detail = MAPPER.createObjectNode().put("name", app.get("name").asString())
            .put("type", app.get("type").asString());
        detail.putObject("imagery").put("logo", app.path("logo").asString(null))
            .put("cover", app.path("cover").asString(null));
        JsonNode latest = latest(app);
        if (latest != null) {
            ObjectNode release = ((ObjectNode) latest.deepCopy())
                .retain("name", "version", "requires", "notes");
            ArrayNode assets = release.putArray("assets");
            latest.get("assets").forEach(asset -> assets.addObject()
                .put("name", asset.get("name").asString())
                .putObject("spec").put("name", asset.path("spec").path("name").asString()));
            detail.set("latestRelease", release);
        }
        return detail.put("downloadable", summary(app, account).get("downloadable").asBoolean());
    }

    /**
     * The releases, newest first, each telling whether it is the latest. Compatibility is left
     * to the caller, which knows its own version.
     */
    private ArrayNode releases(JsonNode app) {
        JsonNode latest = latest(app);
        List<JsonNode> sorted = new ArrayList<>(app.get("releases").valueStream().toList());
        sorted.sort(Comparator.comparing((JsonNode r) -> r.path("publishTimestamp").asString())
            .reversed());
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode release : sorted) {
            ObjectNode copy = (ObjectNode) release.deepCopy();
            copy.put("latest", latest != null && latest.get("name").equals(release.get("name")));
            copy.put("compatible", true);
            copy.putIfAbsent("owner", app.get("owner"));
            result.add(copy);
        }
        return result;
    }

    /**
     * The newest release that is not a pre-release.
     */
    private static JsonNode latest(JsonNode app) {
        return StreamSupport.stream(app.get("releases").spliterator(), false)
            .filter(r -> !r.path("preRelease").asBoolean())
            .max(Comparator.comparing(r -> r.path("publishTimestamp").asString()))
            .orElse(null);
    }

    private JsonNode application(String name) {
        for (JsonNode app : data.get("applications")) {
            if (app.get("name").asString().equals(name)) {
                return app;
            }
        }
        throw new Problem(404, "No application " + name + ".");
    }

    private JsonNode release(JsonNode app, String name) {
        for (JsonNode release : releases(app)) {
            if (release.get("name").asString().equals(name)) {
                return release;
            }
        }
        throw new Problem(404, "No release " + name + ".");
    }

    private static void asset(JsonNode release, String name) {
        if (release.get("assets").valueStream()
            .noneMatch(asset -> asset.get("name").asString().equals(name))) {
            throw new Problem(404, "No asset " + name + ".");
        }
    }

    /**
     * The name of the account whose token the request carries; null without a token.
     */
    private String account(HttpExchange exchange) {
        JsonNode account = findAccount(exchange);
        return account == null ? null : account.get("name").asString();
    }

    private JsonNode findAccount(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            return null;
        }
        for (JsonNode account : data.get("accounts")) {
            if (authorization.equals("Bearer " + account.get("token").asString())) {
                return ((ObjectNode) account.deepCopy()).retain("name", "displayName", "avatar");
            }
        }
        throw new Problem(401, "The token is not valid.");
    }

    private static void requireAccount(String account) {
        if (account == null) {
            throw new Problem(401, "A token is required.");
        }
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        k -> new ArrayList<>())
                    .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8)
                        : "");
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name, String fallback) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? fallback : values.getFirst();
    }

    private static class Problem extends RuntimeException {

        private final int status;

        Problem(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
