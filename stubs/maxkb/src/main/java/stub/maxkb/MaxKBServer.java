package stub.maxkb;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * Stand-in for the knowledge-base server that the knowledge-base plugin (009) talks to: its
 * calls under /api, answered in the envelope {code, message, data} from data held in memory.
 * One user signs in for a token, and an API key is taken as a token too: java -jar
 * maxkb-stub-exec.jar [port (8095)] [API key] [user name (admin)] [password (admin)]. It starts with two datasets (one plain, one web) and an application using both;
 * more are made with POST /api/dataset {name} and POST /api/application {name, desc,
 * dataset_id_list}. Documents keep their paragraphs and questions; the split of an HTML file
 * cuts it at its headings. GET /api/dataset/{id}/document lists a dataset's documents, and
 * /ui/chat/{token} is a plain chat page.
 */
@EnableWebFlux
@RestController
public class MaxKBServer {

    private final Map<String, Map<String, Object>> datasets = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> applications = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final String username;

    private final String password;

    private final String apiKey;

    public MaxKBServer(String username, String password, String apiKey) {
        this.username = username;
        this.password = password;
        this.apiKey = apiKey;
        var docs = createDataset(Map.of("name", "Site docs", "type", "0"));
        var web = createDataset(Map.of("name", "Web pages", "type", "1"));
        createApplication(Map.of("name", "Helpdesk", "desc", "Answers from the site docs",
            "icon", "/ui/favicon.ico", "dataset_id_list", List.of(docs.get("id"), web.get("id"))));
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8095, args.length > 1 ? args[1] : "",
            args.length > 2 ? args[2] : "admin", args.length > 3 ? args[3] : "admin")
            .onDispose().block();
    }

    /**
     * Serves on localhost at the port (0 for a free one).
     */
    public static DisposableServer start(int port, String apiKey, String username,
        String password) {
        var context = new AnnotationConfigApplicationContext();
        context.registerBean(MaxKBServer.class, () -> new MaxKBServer(username, password, apiKey));
        context.refresh();
        var handler = WebHttpHandlerBuilder.applicationContext(context).build();
        return HttpServer.create().host("localhost").port(port)
            .handle(new ReactorHttpHandlerAdapter(handler)).bindNow();
    }

    private static ResponseEntity<Map<String, Object>> ok(Object data) {
        var body = new LinkedHashMap<String, Object>();
        body.put("code", 200);
        body.put("message", "success");
        body.put("data", data);
        return ResponseEntity.ok(body);
    }

    private static ResponseEntity<Map<String, Object>> fail(HttpStatus status, String message) {
        return ResponseEntity.status(status)
            .body(Map.of("code", status.value(), "message", message));
    }

    private Mono<ResponseEntity<Map<String, Object>>> authorized(String authorization,
        Function<String, ResponseEntity<Map<String, Object>>> answer) {
        if (authorization == null || !(tokens.contains(authorization)
            || (!apiKey.isEmpty() && apiKey.equals(authorization)))) {
            return Mono.just(fail(HttpStatus.UNAUTHORIZED, "Not signed in"));
        }
        return Mono.fromCallable(() -> answer.apply(authorization));
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private Map<String, Object> createDataset(Map<String, Object> request) {
        var dataset = new ConcurrentHashMap<String, Object>();
        dataset.put("id", newId());
        dataset.put("name", request.get("name"));
        dataset.put("type", request.getOrDefault("type", "0"));
        datasets.put((String) dataset.get("id"), dataset);
        return dataset;
    }

    private Map<String, Object> createApplication(Map<String, Object> request) {
        var app = new ConcurrentHashMap<String, Object>();
        app.put("id", newId());
        app.put("name", request.get("name"));
        app.put("desc", request.getOrDefault("desc", ""));
        app.put("icon", request.getOrDefault("icon", "/ui/favicon.ico"));
        app.put("user_id", username);
        app.put("create_time", java.time.Instant.now().toString());
        app.put("update_time", app.get("create_time"));
        app.put("access_token", newId().replace("-", "").substring(0, 16));
        app.put("dataset_id_list", request.getOrDefault("dataset_id_list", List.of()));
        applications.put((String) app.get("id"), app);
        return app;
    }

    private static Map<String, Object> appItem(Map<String, Object> app) {
        var item = new LinkedHashMap<>(app);
        item.remove("access_token");
        item.remove("dataset_id_list");
        return item;
    }

    private static <T> Map<String, Object> page(List<T> items, int current, int size) {
        int from = Math.min(Math.max(current - 1, 0) * size, items.size());
        return Map.of("records", items.subList(from, Math.min(from + size, items.size())),
            "current", current, "size", size, "total", items.size());
    }

    private static boolean named(Map<String, Object> item, String name) {
        return name == null || String.valueOf(item.get("name")).contains(name);
    }

    @PostMapping("/api/user/login")
    public ResponseEntity<Map<String, Object>> login(@RequestBody Map<String, String> request) {
        if (!username.equals(request.get("username"))
            || !password.equals(request.get("password"))) {
            return fail(HttpStatus.BAD_REQUEST, "Wrong user name or password");
        }
        var token = newId();
        tokens.add(token);
        return ok(token);
    }

    @GetMapping("/api/user")
    public Mono<ResponseEntity<Map<String, Object>>> user(
        @RequestHeader(value = "Authorization", required = false) String authorization) {
        return authorized(authorization, token -> ok(Map.of("username", username)));
    }

    @PostMapping("/api/dataset")
    public Mono<ResponseEntity<Map<String, Object>>> newDataset(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @RequestBody Map<String, Object> request) {
        return authorized(authorization, token -> ok(createDataset(request)));
    }

    @PostMapping("/api/application")
    public Mono<ResponseEntity<Map<String, Object>>> newApplication(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @RequestBody Map<String, Object> request) {
        return authorized(authorization, token -> ok(appItem(createApplication(request))));
    }

    @GetMapping("/api/application")
    public Mono<ResponseEntity<Map<String, Object>>> listApplications(
        @RequestHeader(value = "Authorization", required = false) String authorization) {
        return authorized(authorization, token -> ok(applications.values().stream()
            .map(MaxKBServer::appItem).toList()));
    }

    @GetMapping("/api/application/{current:\\d+}/{size:\\d+}")
    public Mono<ResponseEntity<Map<String, Object>>> pageApplications(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable int current, @PathVariable int size,
        @RequestParam(required = false) String name) {
        return authorized(authorization, token -> ok(page(applications.values().stream()
            .filter(app -> named(app, name)).map(MaxKBServer::appItem).toList(), current, size)));
    }

    @GetMapping("/api/application/{id}")
    public Mono<ResponseEntity<Map<String, Object>>> application(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String id) {
        return authorized(authorization, token -> applications.containsKey(id)
            ? ok(appItem(applications.get(id))) : fail(HttpStatus.NOT_FOUND, "No application " + id));
    }

    @GetMapping("/api/application/{id}/access_token")
    public Mono<ResponseEntity<Map<String, Object>>> accessToken(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String id) {
        return authorized(authorization, token -> applications.containsKey(id)
            ? ok(Map.of("access_token", applications.get(id).get("access_token")))
            : fail(HttpStatus.NOT_FOUND, "No application " + id));
    }

    @GetMapping("/api/application/{id}/list_dataset")
    @SuppressWarnings("unchecked")
    public Mono<ResponseEntity<Map<String, Object>>> applicationDatasets(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String id) {
        return authorized(authorization, token -> applications.containsKey(id)
            ? ok(((List<String>) applications.get(id).get("dataset_id_list")).stream()
                .map(datasets::get).filter(Objects::nonNull).toList())
            : fail(HttpStatus.NOT_FOUND, "No application " + id));
    }

    @GetMapping("/api/dataset/{current:\\d+}/{size:\\d+}")
    public Mono<ResponseEntity<Map<String, Object>>> pageDatasets(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable int current, @PathVariable int size,
        @RequestParam(required = false) String name) {
        return authorized(authorization, token -> ok(page(datasets.values().stream()
            .filter(dataset -> named(dataset, name)).toList(), current, size)));
    }

    @GetMapping("/api/dataset/{id}")
    public Mono<ResponseEntity<Map<String, Object>>> dataset(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String id) {
        return authorized(authorization, token -> datasets.containsKey(id)
            ? ok(datasets.get(id)) : fail(HttpStatus.NOT_FOUND, "No dataset " + id));
    }

    /**
     * Cuts an HTML file at its headings: each part is a heading with the text after it.
     */
    @PostMapping(value = "/api/dataset/document/split",
        consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Mono<ResponseEntity<Map<String, Object>>> split(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @RequestPart("file") Mono<FilePart> file) {
        return file.flatMap(part -> DataBufferUtils.join(part.content()).map(buffer -> {
            String html = buffer.toString(StandardCharsets.UTF_8);
            DataBufferUtils.release(buffer);
            return Map.entry(part.filename(), html);
        })).flatMap(upload -> authorized(authorization, token -> {
            var parts = new ArrayList<Map<String, String>>();
            var title = "";
            var text = new StringBuilder();
            for (Element element : Jsoup.parse(upload.getValue()).body().children()) {
                if (element.tagName().matches("h[1-6]")) {
                    addPart(parts, title, text);
                    title = element.text();
                    text.setLength(0);
                } else {
                    text.append(text.isEmpty() ? "" : "\n").append(element.text());
                }
            }
            addPart(parts, title, text);
            return ok(List.of(Map.of("name", upload.getKey(), "content", parts)));
        }));
    }

    private static void addPart(List<Map<String, String>> parts, String title,
        StringBuilder text) {
        if (!title.isEmpty() || !text.isEmpty()) {
            parts.add(Map.of("title", title, "content", text.toString()));
        }
    }

    @GetMapping("/api/dataset/{datasetId}/document")
    public Mono<ResponseEntity<Map<String, Object>>> listDocuments(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String datasetId) {
        return authorized(authorization, token -> ok(documents.values().stream()
            .filter(doc -> datasetId.equals(doc.get("dataset_id"))).toList()));
    }

    @PostMapping("/api/dataset/{datasetId}/document")
    @SuppressWarnings("unchecked")
    public Mono<ResponseEntity<Map<String, Object>>> createDocument(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String datasetId, @RequestBody Map<String, Object> request) {
        return authorized(authorization, token -> {
            if (!datasets.containsKey(datasetId)) {
                return fail(HttpStatus.NOT_FOUND, "No dataset " + datasetId);
            }
            var paragraphs = new ArrayList<Map<String, Object>>();
            for (var paragraph : (List<Map<String, Object>>) request.getOrDefault("paragraphs",
                List.of())) {
                var problems = new ArrayList<Map<String, Object>>();
                for (var problem : (List<Map<String, Object>>) paragraph.getOrDefault(
                    "problem_list", List.of())) {
                    problems.add(new ConcurrentHashMap<>(
                        Map.of("id", newId(), "content", problem.get("content"))));
                }
                paragraphs.add(new ConcurrentHashMap<>(Map.of("id", newId(),
                    "title", paragraph.getOrDefault("title", ""),
                    "content", paragraph.getOrDefault("content", ""),
                    "problem_list", problems)));
            }
            var document = new ConcurrentHashMap<String, Object>(Map.of("id", newId(),
                "dataset_id", datasetId, "name", request.get("name"), "is_active", true,
                "paragraphs", paragraphs));
            documents.put((String) document.get("id"), document);
            return ok(document);
        });
    }

    private Map<String, Object> document(String datasetId, String documentId) {
        var document = documents.get(documentId);
        return document != null && datasetId.equals(document.get("dataset_id")) ? document
            : null;
    }

    @PutMapping("/api/dataset/{datasetId}/document/{documentId}")
    public Mono<ResponseEntity<Map<String, Object>>> updateDocument(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String datasetId, @PathVariable String documentId,
        @RequestBody Map<String, Object> request) {
        return authorized(authorization, token -> {
            var document = document(datasetId, documentId);
            if (document == null) {
                return fail(HttpStatus.NOT_FOUND, "No document " + documentId);
            }
            request.forEach((key, value) -> {
                if (Set.of("name", "is_active").contains(key)) {
                    document.put(key, value);
                }
            });
            return ok(document);
        });
    }

    @DeleteMapping("/api/dataset/{datasetId}/document/{documentId}")
    public Mono<ResponseEntity<Map<String, Object>>> deleteDocument(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String datasetId, @PathVariable String documentId) {
        return authorized(authorization, token -> document(datasetId, documentId) == null
            ? fail(HttpStatus.NOT_FOUND, "No document " + documentId)
            : ok(documents.remove(documentId) != null));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> paragraphs(Map<String, Object> document) {
        return (List<Map<String, Object>>) document.get("paragraphs");
    }

    @GetMapping("/api/dataset/{datasetId}/document/{documentId}/paragraph")
    public Mono<ResponseEntity<Map<String, Object>>> listParagraphs(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String datasetId, @PathVariable String documentId) {
        return authorized(authorization, token -> {
            var document = document(datasetId, documentId);
            return document == null ? fail(HttpStatus.NOT_FOUND, "No document " + documentId)
                : ok(paragraphs(document));
        });
    }

    @GetMapping("/api/dataset/{datasetId}/document/{documentId}/paragraph/{paragraphId}/problem")
    public Mono<ResponseEntity<Map<String, Object>>> listProblems(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String datasetId, @PathVariable String documentId,
        @PathVariable String paragraphId) {
        return authorized(authorization, token -> {
            var document = document(datasetId, documentId);
            var paragraph = document == null ? null : paragraphs(document).stream()
                .filter(p -> paragraphId.equals(p.get("id"))).findFirst().orElse(null);
            return paragraph == null ? fail(HttpStatus.NOT_FOUND, "No paragraph " + paragraphId)
                : ok(paragraph.get("problem_list"));
        });
    }

    @DeleteMapping("/api/dataset/{datasetId}/problem/_batch")
    @SuppressWarnings("unchecked")
    public Mono<ResponseEntity<Map<String, Object>>> deleteProblems(
        @RequestHeader(value = "Authorization", required = false) String authorization,
        @PathVariable String datasetId, @RequestBody List<String> problemIds) {
        return authorized(authorization, token -> {
            documents.values().stream()
                .filter(doc -> datasetId.equals(doc.get("dataset_id")))
                .flatMap(doc -> paragraphs(doc).stream())
                .forEach(p -> ((List<Map<String, Object>>) p.get("problem_list"))
                    .removeIf(problem -> problemIds.contains(problem.get("id"))));
            return ok(true);
        });
    }

    @GetMapping(value = "/ui/chat/{token}", produces = MediaType.TEXT_HTML_VALUE)
    public String chat(@PathVariable String token) {
        return applications.values().stream()
            .filter(app -> token.equals(app.get("access_token")) || token.equals(app.get("id")))
            .findFirst()
            .map(app -> "<!DOCTYPE html><html><body><h1>" + app.get("name")
                + "</h1><p>Ask a question.</p></body></html>")
            .orElse("<!DOCTYPE html><html><body><p>No such chat.</p></body></html>");
    }
}
