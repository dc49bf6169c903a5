/*
 * Wraps the MaxKB HTTP API. It reads the "base" settings through the setting fetcher, gets a token
 * (either the configured API key or one from a username/password login), and sends WebClient
 * requests whose MaxKBResponse envelope is unwrapped to its data. The shared WebClient in an
 * AtomicReference is built only when a plugin-config-updated event arrives; until then, every call
 * that goes through getMaxKBWebclient completes empty. Methods that take host, username and
 * password build a one-off client and log in on each call. Every WebClient built here carries one
 * error filter; document splitting uses the JDK HTTP client with a hand-built multipart body
 * instead.
 */
package run.halo.maxkb;

import com.fasterxml.jackson.core.type.TypeReference;

import io.netty.channel.ChannelOption;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerErrorException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.maxkb.record.BaseSetting;

@Slf4j
@Component
@AllArgsConstructor
public class MaxKBClientImpl implements MaxKBClient {

    private final ReactiveSettingFetcher settingFetcher;

    /**
     * Client bound to the configured host as base URL, without auth headers; null until
     * onPluginConfigUpdated has run once, and replaced wholesale on each later config update.
     */
    private final AtomicReference<WebClient> webClientRef = new AtomicReference<>();

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    public void onPluginConfigUpdated() {
        settingFetcher.fetch("base", BaseSetting.class)
            .doOnNext(baseSetting -> webClientRef.set(createWebClient(baseSetting.host())))
            .blockOptional();
    }

    /**
     * Each client gets a 10 s connect timeout and a 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes)
     * in-memory buffer limit, which matters because errorHandler reads every response body whole
     * as a String. The base URL lets callers pass relative paths such as "/api/application".
     */
    WebClient createWebClient(String host) {
        HttpClient httpClient = HttpClient.create()
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
        return WebClient.builder()
            .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(10 * 1024 * 1024))
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .filters(exchangeFilterFunctions -> exchangeFilterFunctions.add(errorHandler()))
            .baseUrl(host)
            .build();
    }

    /**
     * Every response body is read fully as text so the MaxKB envelope can be inspected before
     * normal decoding. On a 5xx status the envelope's message, or else the raw body, becomes a
     * ServerWebInputException. On any other status, a parsed envelope whose code is not 200 also
     * fails; for example, HTTP 200 carrying code 500 and message "x" turns into
     * ServerWebInputException("x").
     */
    private ExchangeFilterFunction errorHandler() {
        return ExchangeFilterFunction
            .ofResponseProcessor(clientResponse -> {
                if (clientResponse.statusCode().is5xxServerError()) {
                    // MaxKB 返回 5xx 时直接提示用户响应内容
                    return clientResponse.bodyToMono(String.class)
                        .flatMap(errorBody -> {
                            var response = JsonUtils.jsonToObject(errorBody,
                                MaxKBClient.MaxKBResponse.class);
                            if (response != null) {
                                return Mono.error(new ServerWebInputException(response.message()));
                            }
                            return Mono.error(new ServerWebInputException(errorBody));
                        });
                }
                return clientResponse.bodyToMono(String.class)
                    .flatMap(body -> {
                        var response = JsonUtils.jsonToObject(body,
                            MaxKBClient.MaxKBResponse.class);
                        if (response != null && response.code() != 200) {
                            return Mono.error(new ServerWebInputException(response.message()));
                        }
                        // The original body was consumed by bodyToMono above and cannot be read
                        // twice, so a copy of the response carrying the buffered string is passed
                        // on for the caller's decoder.
                        return Mono.just(clientResponse.mutate().body(body).build());
                    });
            })
            .andThen((request, next) -> next.exchange(request)
                .onErrorResume(throwable -> {
                    // 5xx 会由 ofResponseProcessor 响应式处理时异常
                    if (throwable instanceof WebClientRequestException) {
                        // Transport failures such as refused connections or connect timeouts
                        // arrive as WebClientRequestException and are rewrapped as
                        // ServerErrorException. Errors raised by the response processor, such as
                        // ServerWebInputException, reach the fallback below and pass through
                        // unchanged.
                        return Mono.error(
                            new ServerErrorException(throwable.getMessage(), throwable));
                    }
                    return Mono.error(throwable);
                }));
    }

    /**
     * A login runs on every call, so with password auth each API request triggers a fresh login
     * round trip. The token goes into the Authorization header as returned, with no scheme prefix,
     * on a mutated copy that leaves the shared client untouched.
     */
    private Mono<WebClient> getMaxKBWebclient() {
        if (webClientRef.get() == null) {
            return Mono.empty();
        }
        return login()
            .map(token -> webClientRef.get()
                .mutate()
                .defaultHeader("Authorization", token)
                .build());
    }

    /**
     * Checks the values given by the caller, not the stored settings. With authType "apiKey" it
     * sends GET /api/user with the key as the Authorization header. The shared error filter still
     * runs first, so 5xx responses and non-200 envelopes fail there, and other non-2xx statuses
     * become a ResponseStatusException with the same status. Any other authType goes straight to a
     * password login with no blank checks; success maps to true.
     */
    @Override
    public Mono<Boolean> testConnection(String host, String username, String password, String authType, String apiKey) {
        if ("apiKey".equals(authType)) {
            return createWebClient(host)
                .mutate()
                .baseUrl(host)
                .defaultHeader("Authorization", apiKey)
                .build()
                .get()
                .uri("/api/user")
                .retrieve()
                .onStatus(status -> !status.is2xxSuccessful(), ex ->
                    ex.createException().map(e -> new ResponseStatusException(ex.statusCode(), e.getMessage())))
                .toBodilessEntity()
                .thenReturn(true);
        }
        return login(host, username, password)
            .thenReturn(true);
    }


    /**
     * Fails with a prompt to configure the plugin when no "base" settings exist. In API-key mode
     * the key is returned as the token without contacting MaxKB. Otherwise the stored credentials
     * are checked before a login is attempted.
     */
    @Override
    public Mono<String> login() {
        return settingFetcher.fetch("base", BaseSetting.class)
            .switchIfEmpty(Mono.error(new ServerWebInputException("请先前往插件配置中配置 MaxKB", null)))
            .flatMap(baseConfig -> {
                if (baseConfig.useApiKey()) {
                    return Mono.just(baseConfig.apiKey());
                }
                try {
                    validateInputs(baseConfig.host(), baseConfig.username(), baseConfig.password());
                    return login(baseConfig.host(), baseConfig.username(), baseConfig.password());
                } catch (Exception e) {
                    // Turns a validation exception from validateInputs into an error signal of the
                    // returned Mono.
                    return Mono.error(e);
                }
            });
    }

    private Mono<String> login(String host, String username, String password) {
        return createWebClient(host)
            .post()
            .uri(URI.create(host).resolve("/api/user/login"))
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(JsonUtils.objectToJson(Map.of(
                "username", username,
                "password", password
            )))
            .retrieve()
            .toEntity(String.class)
            .flatMap(entity -> {
                HttpHeaders headers = entity.getHeaders();
                MediaType contentType = headers.getContentType();
                if (contentType == null ||
                    !contentType.isCompatibleWith(MediaType.APPLICATION_JSON)
                ) {
                    return Mono.error(
                        new ServerWebInputException("请检查 MaxKB 地址是否正确或接口是否被 waf 拦截")
                    );
                }
                String body = entity.getBody();
                if (body == null) {
                    return Mono.error(new ServerWebInputException("响应数据为空"));
                }
                var response =
                    JsonUtils.jsonToObject(body,
                        new TypeReference<MaxKBClient.MaxKBResponse<String>>() {
                        });
                if (response == null) {
                    return Mono.error(new ServerWebInputException("数据为空"));
                }
                if (response.code() != 200) {
                    return Mono.error(new ServerWebInputException(response.message()));
                }
                return Mono.just(response.data());
            });
    }

    /**
     * Checks run in order host, username, password, and only the first blank value (null, empty or
     * whitespace only) is reported.
     */
    private static void validateInputs(String host, String username, String password) {
        if (StringUtils.isBlank(host)) {
            throw new ServerWebInputException("MaxKB 地址不能为空", null);
        }
        if (StringUtils.isBlank(username)) {
            throw new ServerWebInputException("用户名不能为空", null);
        }
        if (StringUtils.isBlank(password)) {
            throw new ServerWebInputException("密码不能为空", null);
        }
    }

    /**
     * Uses the shared client, so the result is empty rather than an error until a config update
     * has built it.
     */
    @Override
    public Flux<MaxKBApplicationListItem> getApplicationList() {
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.get()
                .uri("/api/application")
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBApplicationListItem>>>() {
                }))
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }

    /**
     * Does the same as the settings-based variant, but against an explicit host and login, using
     * an absolute URI.
     */
    @Override
    public Flux<MaxKBApplicationListItem> getApplicationList(String host, String username, String password) {
        return login(host, username, password)
            .flatMap(token -> createWebClient(host)
                .get()
                .uri(URI.create(host).resolve("/api/application"))
                .header("Authorization", token)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBApplicationListItem>>>() {
                }))
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }

    /**
     * Out-of-range paging falls back to defaults; for example, page 0 and size null give
     * "/api/application/1/30". When keyword is blank no "{name}" placeholder is added, so the
     * keyword argument passed to uri has nothing to fill.
     */
    @Override
    public Mono<MaxKBListResult<MaxKBApplicationListItem>> listMaxKBApp(Integer page, Integer size, String keyword) {
        if (page == null || page < 1) {
            page = 1;
        }
        if (size == null || size < 1) {
            size = 30;
        }
        String uri = String.format("/api/application/%d/%d", page, size);
        if (StringUtils.isNotBlank(keyword)) {
            // The keyword is passed as a URI variable so it is encoded.
            uri += "?name={name}";
        }
        String finalUri = uri;
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.get()
                .uri(finalUri, keyword)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<MaxKBListResult<MaxKBApplicationListItem>>>() {
                }))
            .map(MaxKBResponse::data);
    }

    /**
     * appId is formatted straight into the path rather than passed as a URI variable.
     */
    @Override
    public Mono<MaxKBApplicationListItem> getApplicationDetail(String appId) {
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.get()
                .uri(String.format("/api/application/%s", appId))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<MaxKBApplicationListItem>>() {
                }))
            .map(MaxKBResponse::data);
    }

    /**
     * Fetches the details concurrently through flatMap, so list order follows completion order,
     * not array order. Duplicate ids are fetched twice, an empty array yields an empty list, and
     * one failed lookup fails the whole list.
     */
    @Override
    public Mono<List<MaxKBApplicationListItem>> listMaxKBAppByNames(String[] appIds) {
        return Flux.fromArray(appIds)
            .flatMap(this::getApplicationDetail)
            .collectList();
    }

    /**
     * Logs in with the given credentials and lists the knowledge bases attached to one application
     * on that host.
     */
    @Override
    public Flux<MaxKBDataSetListItem> getDataSetListByApplication(String host, String username, String password, String appId) {
        return login(host, username, password)
            .flatMap(token -> createWebClient(host)
                .get()
                .uri(URI.create(host).resolve(String.format("/api/application/%s/list_dataset", appId)))
                .header("Authorization", token)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBDataSetListItem>>>() {
                }))
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }

    @Override
    public Flux<MaxKBDataSetListItem> getDataSetListByApplication(String appId) {
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.get()
                .uri(String.format("/api/application/%s/list_dataset", appId))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBDataSetListItem>>>() {
                }))
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }

    @Override
    public Mono<MaxKBDataSetListItem> getDataSetDetail(String datasetId) {
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.get()
                .uri(String.format("/api/dataset/%s", datasetId))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<MaxKBDataSetListItem>>() {
                }))
            .map(MaxKBResponse::data);
    }

    /**
     * Uses the same paging defaults and keyword handling as listMaxKBApp, against
     * "/api/dataset/{page}/{size}".
     */
    @Override
    public Mono<MaxKBListResult<MaxKBDataSetListItem>> listMaxKBDataset(Integer page, Integer size, String keyword) {
        if (page == null || page < 1) {
            page = 1;
        }
        if (size == null || size < 1) {
            size = 30;
        }
        String uri = String.format("/api/dataset/%d/%d", page, size);
        if (StringUtils.isNotBlank(keyword)) {
            uri += "?name={name}";
        }
        String finalUri = uri;
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.get()
                .uri(finalUri, keyword)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<MaxKBListResult<MaxKBDataSetListItem>>>() {
                }))
            .map(MaxKBResponse::data);
    }

    /**
     * Has the same concurrency, ordering and failure behaviour as listMaxKBAppByNames, per dataset
     * id.
     */
    @Override
    public Mono<List<MaxKBDataSetListItem>> listMaxKBDatasetByNames(String[] datasetIds) {
        return Flux.fromArray(datasetIds)
            .flatMap(this::getDataSetDetail)
            .collectList();
    }

    @Override
    public Mono<MaxKBApplicationAccessToken> getApplicationAccessToken(String appId) {
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.get()
                .uri(String.format("/api/application/%s/access_token", appId))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<MaxKBApplicationAccessToken>>() {
                }))
            .map(MaxKBResponse::data);
    }

    /**
     * Map.of rejects null values, so a null title or paragraphs list throws before any request is
     * sent.
     */
    @Override
    public Mono<MaxKBDocumentResponse> createDocument(String datasetId, String title, List<MaxKBDocumentParagraphItem> paragraphs) {
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.post()
                .uri(String.format("/api/dataset/%s/document", datasetId))
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(JsonUtils.objectToJson(Map.of(
                    "name", title,
                    "paragraphs", paragraphs
                )))
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<MaxKBDocumentResponse>>() {
                }))
            .map(MaxKBResponse::data);
    }

    /**
     * Uses no limit, patterns or filter, and allows one retry.
     */
    @Override
    public Flux<MaxKBDocumentSplit> splitDocument(String content) {
        return splitDocument(content, null, null, null, true);
    }

    /**
     * The filename and boundary both come from the current time in milliseconds. Because this goes
     * through the JDK client, the WebClient error filter does not apply: the HTTP status is never
     * checked and only the envelope code decides success. The token comes from login(), and the
     * host comes from a second settings fetch.
     */
    @Override
    public Flux<MaxKBDocumentSplit> splitDocument(String content, @Nullable Integer limit,
                            @Nullable List<String> patterns,
                            @Nullable Boolean withFilter,
                            boolean shouldRetry) {
        // 使用 Instant.now().toEpochMilli() 生成一个唯一的文件名
        String filename = Instant.now().toEpochMilli() + ".html";

        String boundary = "Boundary-" + System.currentTimeMillis();
        HttpRequest.BodyPublisher publisher = createMultipartBodyPublisher(filename, content, boundary);

        // Creates a new JDK HttpClient on every call; it is not shared with the retry, which
        // builds its own.
        var client = java.net.http.HttpClient.newHttpClient();
        return login()
            .flatMap(token -> {
                return settingFetcher.fetch("base", BaseSetting.class)
                    .map(baseSetting -> {
                        var uriBuilder = HttpRequest.newBuilder()
                            .uri(URI.create(baseSetting.host())
                                .resolve("/api/dataset/document/split"))
                            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                            .header("Authorization", token)
                            .POST(publisher);
                        return uriBuilder.build();
                    })
                    .flatMap(request -> Mono.fromFuture(client.sendAsync(request,
                            HttpResponse.BodyHandlers.ofString()))
                        .map(HttpResponse::body)
                        .map(body -> JsonUtils.jsonToObject(body,
                            new TypeReference<MaxKBResponse<List<MaxKBDocumentSplit>>>() {
                            })));
            })
            .flatMapMany(maxKBResponse -> {
                // A non-200 code triggers exactly one retry with shouldRetry false, which repeats
                // the login, settings fetch and upload with a fresh filename and boundary. A
                // second failure surfaces the envelope message.
                if (maxKBResponse.code() != 200) {
                    if (shouldRetry) {
                        return splitDocument(content, limit, patterns, withFilter, false);
                    }
                    return Flux.error(new ServerWebInputException(maxKBResponse.message()));
                }
                return Flux.fromIterable(maxKBResponse.data());
            });

    }

    /**
     * Builds a single form part named "file". With boundary "Boundary-1" the body runs
     * "--Boundary-1\r\n", the two part headers, a blank line, the raw content plus "\r\n", and
     * ends with "--Boundary-1--". BodyPublishers.ofString encodes the body as UTF-8.
     */
    private HttpRequest.BodyPublisher createMultipartBodyPublisher(String fileName, String content, String boundary) {
        String mimeType = "application/octet-stream";

        var body = "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n" +
            "Content-Type: " + mimeType + "\r\n\r\n" +
            content + "\r\n" +
            "--" + boundary + "--";

        return HttpRequest.BodyPublishers.ofString(body);
    }


    @Override
    public Mono<Void> updateDocument(String datasetId, String documentId, Map<String, Object> data) {
        // An empty update map completes immediately without contacting MaxKB.
        if (data.isEmpty()) {
            return Mono.empty();
        }
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.put()
                .uri(String.format("/api/dataset/%s/document/%s", datasetId, documentId))
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(JsonUtils.objectToJson(data))
                .retrieve()
                .bodyToMono(Void.class));
    }


    @Override
    public Mono<Void> deleteDocument(String datasetId, String documentId) {
        // The response body is discarded; failures still come through the shared error filter.
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.delete()
                .uri(String.format("/api/dataset/%s/document/%s", datasetId, documentId))
                .retrieve()
                .bodyToMono(Void.class));
    }

    @Override
    public Flux<MaxKBParagraph> getDocumentParagraphs(String datasetId, String documentId) {
        // Returns the paragraphs of one document in the order MaxKB lists them.
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.get()
                .uri(String.format("/api/dataset/%s/document/%s/paragraph", datasetId, documentId))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBParagraph>>>() {
                }))
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }

    @Override
    public Flux<MaxKBResultProblemItem> getParagraphProblems(String datasetId, String documentId, String paragraphId) {
        // Returns the problems attached to one paragraph of a document.
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.get()
                .uri(String.format("/api/dataset/%s/document/%s/paragraph/%s/problem", datasetId, documentId, paragraphId))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBResultProblemItem>>>() {
                }))
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }

    @Override
    public Mono<Void> batchDeleteProblems(String datasetId, List<String> problemIds) {
        // method(HttpMethod.DELETE) is used because WebClient's delete() shortcut offers no
        // request body, and the ids are sent as a JSON array.
        return getMaxKBWebclient()
            .flatMap(webClient -> webClient.method(HttpMethod.DELETE)
                .uri(String.format("/api/dataset/%s/problem/_batch", datasetId))
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(JsonUtils.objectToJson(problemIds))
                .retrieve()
                .bodyToMono(Void.class));
    }

}
