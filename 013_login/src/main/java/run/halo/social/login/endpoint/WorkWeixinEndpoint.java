/*
 * Serves two anonymous Work Weixin callback routes at
 * /plugins/plugin-social-anonymous/{providerName}/notify: GET answers the URL check and POST
 * receives encrypted event messages. Both handlers fetch the AuthProvider and the
 * SocialClientRegistration of the same name, accept only the wechatwork_external_app auth type,
 * and read a JSON WechatworkExternalSetting from the provider's ConfigMap under its setting group.
 * GET hands the query parameters to WXBizMsgCrypt.VerifyURL and returns the result. POST decrypts
 * the body, parses it as XML and, when a SuiteTicket is present, stores it in a
 * WechatWorkSuiteToken keyed by suite id, fetching a new suite access token when needed. Failures
 * end as HTTP 500 with the error message as body.
 */
package run.halo.social.login.endpoint;

import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springframework.web.reactive.function.server.RequestPredicates.path;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ReactiveHttpInputMessage;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.BodyExtractor;
import org.springframework.web.reactive.function.BodyExtractors;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.AuthProvider;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.social.login.constant.AuthType;
import run.halo.social.login.extension.SocialClientRegistration;
import run.halo.social.login.extension.WechatWorkSuiteToken;
import run.halo.social.login.request.WechatworkExternalSetting;
import run.halo.social.login.work.wx.WXBizMsgCrypt;

/**
 * workweixin verify and notify endpoint.
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WorkWeixinEndpoint implements CustomEndpoint {

    /**
     * Reads AuthProvider, SocialClientRegistration and ConfigMap resources, and reads, creates and
     * updates WechatWorkSuiteToken resources.
     */
    private final ReactiveExtensionClient client;

    /**
     * OpenAPI tag attached to both documented operations.
     */
    private final String tag = "api.plugin.halo.run/v1alpha1/Social-Anonymous";

    /**
     * InfoType value compared in getPermanentCode; the next constant is the other value it checks.
     */
    private static final String CREATE_AUTH = "create_auth";

    private static final String CANCEL_AUTH = "cancel_auth";

    /**
     * Static, so every instance shares one WebClient; it is used only for the suite access token
     * request.
     */
    private static final WebClient webclient = WebClient.builder().build();

    /**
     * The anonymous subclass keeps the generic type Map<String, String> at runtime, so the body
     * extractor knows what to decode into.
     */
    private static final ParameterizedTypeReference<Map<String, String>> STRING_STRING_MAP = new ParameterizedTypeReference<Map<String, String>>() {
    };

    /**
     * Reads the token endpoint's response body as a string-to-string map; expires_in is therefore
     * parsed from a string further down.
     */
    BodyExtractor<Mono<Map<String, String>>, ReactiveHttpInputMessage> delegate = BodyExtractors.toMono(STRING_STRING_MAP);


    /**
     * The nest prefix plus the paths in nested() give the full route
     * /plugins/plugin-social-anonymous/{providerName}/notify.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .nest(path("/plugins/plugin-social-anonymous"),
                this::nested)
            .build();
    }

    /**
     * Both routes share one path and differ only by method: GET goes to verify, POST to notify.
     * The builder lambdas add springdoc documentation only and do not change routing.
     */
    RouterFunction<ServerResponse> nested() {
        return SpringdocRouteBuilder.route()
            .GET("/{providerName}/notify", this::verify,
                builder -> builder.operationId("Verify")
                    .description("AuthType Web Verify")
                    .parameter(parameterBuilder().name("providerName").in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class))
                    .tag(tag))
            .POST("/{providerName}/notify", this::notify,
                builder -> builder.operationId("Notify")
                    .description("AuthType Web Notify")
                    .parameter(parameterBuilder().name("providerName").in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class))
                    .requestBody(requestBodyBuilder().description("请求体")
                        .required(true)
                        .content(contentBuilder().mediaType("application/json")
                            .schema(schemaBuilder().implementation(String.class))))
                    .tag(tag))
            .build();
    }

    /**
     * Decrypts a POSTed callback and acts on it, replying "success" only after the ticket handling
     * in excuteMsg completes.
     */
    Mono<ServerResponse> notify(ServerRequest request) {
        var providerName = request.pathVariable("providerName");
        // The path variable names both the AuthProvider and the SocialClientRegistration. A
        // missing one becomes an error signal that onErrorResume at the end turns into a 500
        // carrying the message.
        return client.fetch(AuthProvider.class, providerName)
            .switchIfEmpty(Mono.error(new RuntimeException("Provider not found.")))
            .flatMap(p -> client.fetch(SocialClientRegistration.class, providerName)
                .switchIfEmpty(Mono.error(new RuntimeException("Client not set.")))
                .flatMap(scr -> {
                    // An auth type string with no matching enum constant makes valueOf throw
                    // inside flatMap, which Reactor turns into an error and so into a 500.
                    var authType = AuthType.valueOf(scr.getSpec().getAuthType());
                    switch (authType) {
                        case wechatwork_external_app -> {
                            return client.get(ConfigMap.class, p.getSpec()
                                    .getConfigMapRef().getName())
                                .switchIfEmpty(Mono.error(
                                    new RuntimeException("Provider config not set")))
                                .flatMap(configMap -> {
                                    // The setting JSON is stored in the ConfigMap under the key
                                    // named by the provider's setting group.
                                    String group = p.getSpec().getSettingRef().getGroup();
                                    // When the data is empty or lacks the group key, the handler
                                    // answers 500 "Provider config not set" without reading the
                                    // body.
                                    if (!configMap.getData().isEmpty() && configMap.getData()
                                        .containsKey(group)) {
                                        // An empty body becomes an IllegalArgumentException,
                                        // answered by onErrorResume with 500 "body can't empty".
                                        return request.bodyToMono(String.class).switchIfEmpty(
                                                Mono.error(new IllegalArgumentException(
                                                    "body can't empty")))
                                            .flatMap(body -> {
                                                var data = configMap.getData().get(group);
                                                var wechatworkExternalSetting =
                                                    JsonUtils.jsonToObject(data,
                                                        WechatworkExternalSetting.class);
                                                // Throws on the first blank field. Since it runs
                                                // inside flatMap, the exception reaches
                                                // onErrorResume rather than the catch below.
                                                validateWechatworkSetting(
                                                    wechatworkExternalSetting);
                                                // Optional.get throws NoSuchElementException when a
                                                // parameter is absent; this happens before the try,
                                                // so the result is a 500 through onErrorResume.
                                                String msgSignature =
                                                    request.queryParam("msg_signature").get();
                                                String timestamp =
                                                    request.queryParam("timestamp").get();
                                                String nonce = request.queryParam("nonce").get();
                                                try {
                                                    // The suite id (clientId) is passed as the third
                                                    // constructor argument here, while verify passes the
                                                    // corp id.
                                                    WXBizMsgCrypt wxcpt =
                                                        new WXBizMsgCrypt(
                                                            wechatworkExternalSetting.getToken(),
                                                            wechatworkExternalSetting.getEncodingAESKey(),
                                                            wechatworkExternalSetting.getClientId());
                                                    // Hands the signature, timestamp, nonce and raw body
                                                    // to DecryptMsg and gets back the plaintext that
                                                    // excuteMsg parses as XML.
                                                    String sMsg =
                                                        wxcpt.DecryptMsg(msgSignature, timestamp,
                                                            nonce, body);
                                                    // The try block catches exceptions thrown while
                                                    // decrypting and parsing. Errors emitted later by
                                                    // the returned Mono, such as a failed token request,
                                                    // bypass this catch and reach onErrorResume.
                                                    return excuteMsg(sMsg, wechatworkExternalSetting,
                                                        scr).then(ServerResponse.ok()
                                                        .bodyValue("success"));
                                                } catch (Exception e) {
                                                    // Logged at debug level only; the caller still
                                                    // receives the exception message with the 500.
                                                    log.debug("verify error:", e);
                                                    return ServerResponse.status(
                                                            HttpStatus.INTERNAL_SERVER_ERROR)
                                                        .bodyValue(e.getLocalizedMessage());
                                                }
                                            });
                                    }
                                    // Reached when the ConfigMap data is empty or has no entry for
                                    // the setting group.
                                    return ServerResponse.status(
                                            HttpStatus.INTERNAL_SERVER_ERROR)
                                        .bodyValue("Provider config not set");
                                });
                        }
                        // Every other auth type is answered with 500 "Provider not support".
                        default -> {
                            return ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                .bodyValue("Provider not support");
                        }
                    }
                }))
            .onErrorResume(
                throwable -> ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .bodyValue(throwable.getLocalizedMessage()));
    }

    /**
     * Parses the decrypted XML, runs the InfoType branch synchronously and returns a Mono that
     * persists any SuiteTicket. With no ticket it completes empty. Parse errors are thrown, not
     * emitted.
     */
    private Mono<Void> excuteMsg(String sMsg,
        WechatworkExternalSetting wechatworkExternalSetting, SocialClientRegistration scr)
        throws ParserConfigurationException, SAXException, IOException {
        // A fresh factory is built and configured on each call.
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();
        // reject DOCTYPE and external entities in the callback message
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);

        DocumentBuilder db = dbf.newDocumentBuilder();
        StringReader sr = new StringReader(sMsg);
        InputSource is = new InputSource(sr);
        Document document =
            db.parse(is);
        // getElementsByTagName searches all descendants of the root, not only its direct children.
        Element root = document.getDocumentElement();
        NodeList infoNode = root.getElementsByTagName("InfoType");
        // Only the first InfoType element is read. Exceptions from getPermanentCode propagate out
        // of excuteMsg into notify's catch.
        if (infoNode != null && infoNode.getLength() > 0) {
            getPermanentCode(wechatworkExternalSetting.getClientId(),
                wechatworkExternalSetting.getClientSecret(), root, infoNode);
        }

        // The ticket branch is independent of the InfoType branch, so a message with both elements
        // runs both.
        NodeList suiteTicketNodes = root.getElementsByTagName("SuiteTicket");
        if (suiteTicketNodes != null && suiteTicketNodes.getLength() > 0) {
            // Only the first SuiteTicket counts; blank text skips storage and the method completes
            // empty.
            String ticket = suiteTicketNodes.item(0).getTextContent();
            if (StringUtils.hasText(ticket)) {
                // One token resource per suite, named by the suite id (clientId).
                return client.fetch(WechatWorkSuiteToken.class,
                        wechatworkExternalSetting.getClientId())
                    .switchIfEmpty(Mono.defer(() -> {
                        WechatWorkSuiteToken.WechatWorkSuiteTokenSpec spec =
                            new WechatWorkSuiteToken.WechatWorkSuiteTokenSpec();
                        WechatWorkSuiteToken token = new WechatWorkSuiteToken();
                        var metadata = new Metadata();
                        metadata.setName(wechatworkExternalSetting.getClientId());
                        // Labels on the new resource's metadata; the double-brace initializer
                        // creates an anonymous HashMap subclass.
                        metadata.setLabels(new HashMap<>() {
                            {
                                put("plugin.halo.run/plugin-name", "plugin-social-login");
                                put("plugin.halo.run/metadata-name", "suite-id");
                            }
                        });
                        token.setMetadata(metadata);
                        // A newly created token starts with the corp id, suite id and ticket; the
                        // flatMap below sets the same fields again on fetched and created tokens
                        // alike.
                        spec.setCoprId(wechatworkExternalSetting.getCorpId());
                        spec.setSuiteId(wechatworkExternalSetting.getClientId());
                        spec.setTicket(ticket);
                        token.setSpec(spec);
                        return client.create(token);
                    }))
                    .flatMap(token -> {
                        // Each fetched or created token is given the newest ticket before it is
                        // saved.
                        WechatWorkSuiteToken.WechatWorkSuiteTokenSpec spec = token.getSpec();
                        spec.setCoprId(wechatworkExternalSetting.getCorpId());
                        spec.setSuiteId(wechatworkExternalSetting.getClientId());
                        spec.setTicket(ticket);
                        token.setSpec(spec);
                        // The stored access token is kept when it has text and its expiry minus
                        // 600 seconds is not before now. For example, with expiry at 12:20, a
                        // callback at 12:05 keeps it (12:10 is not before 12:05), while one at
                        // 12:15 refreshes it.
                        if (StringUtils.hasText(spec.getSuiteAccessToken()) &&
                            !spec.getSuiteAccessTokenExpiresIn()
                                .minusSeconds((long) 10 * 60)
                                .isBefore(Instant.now())) {
                            return client.update(token);
                        } else {
                            // Requests a new suite access token from the registration's token URI,
                            // sending suite_id, suite_secret and the fresh ticket.
                            return webclient.post().uri(scr.getSpec().getTokenUri())
                                .bodyValue(
                                    new HashMap<Object, Object>() {
                                        {
                                            put("suite_id",
                                                wechatworkExternalSetting.getClientId());
                                            put("suite_secret",
                                                wechatworkExternalSetting.getClientSecret());
                                            put("suite_ticket", ticket);
                                        }
                                    })
                                .exchangeToMono(clientResponse -> {
                                    // The body is decoded with the shared extractor; the response
                                    // status is not checked here.
                                    return clientResponse.body(delegate);
                                })
                                .doOnError(error -> log.error("get suite accessToken error:", error))
                                .flatMap(stringObjectMap -> {
                                    log.debug("work weixin get suiteAccessToken, response keys:{}",
                                        stringObjectMap.keySet());
                                    // Without suite_access_token in the response, the spec is
                                    // still saved with the new ticket and the old token and expiry
                                    // are kept. With it, expires_in is read as seconds: 7200 gives
                                    // now plus two hours. A missing expires_in makes
                                    // Integer.valueOf throw NumberFormatException.
                                    if (stringObjectMap.containsKey("suite_access_token")) {
                                        spec.setSuiteAccessToken(
                                            stringObjectMap.get("suite_access_token"));
                                        spec.setSuiteAccessTokenExpiresIn(
                                            Instant.now().plusSeconds(
                                                Integer.valueOf(stringObjectMap.get("expires_in"))));
                                    }
                                    token.setSpec(spec);
                                    return client.update(token);
                                })
                                .doOnNext(client::update);
                        }
                    }).then(Mono.empty());
            }
        }
        // Reached when there is no SuiteTicket element at all.
        return Mono.empty();
    }

    private void getPermanentCode(String suiteId, String secret, Element root, NodeList infoNode) {
        String infoType = infoNode.item(0).getTextContent();
        if (infoType.equals(CREATE_AUTH)) {
            // item(0) is null when the tag is absent, so getTextContent throws
            // NullPointerException, which excuteMsg passes up to notify's catch.
            String authCode = root.getElementsByTagName("AuthCode").item(0).getTextContent();
            String SuiteId = root.getElementsByTagName("SuiteId").item(0).getTextContent();
            if (!suiteId.equalsIgnoreCase(SuiteId)) {
                return;
            }
        } else if (infoType.equals(CANCEL_AUTH)) {
            String AuthCorpId = root.getElementsByTagName("AuthCorpId").item(0).getTextContent();
            String SuiteId = root.getElementsByTagName("SuiteId").item(0).getTextContent();
            if (suiteId.equalsIgnoreCase(SuiteId)) {
            }
        }
    }

    /**
     * Handles the GET URL check: it resolves provider, registration and setting as notify does,
     * then returns VerifyURL's result as a 200 body.
     */
    Mono<ServerResponse> verify(ServerRequest request) {
        String providerName = request.pathVariable("providerName");
        return client.fetch(AuthProvider.class, providerName)
            .switchIfEmpty(Mono.error(new RuntimeException("Provider not found.")))
            .flatMap(p -> client.fetch(SocialClientRegistration.class, providerName)
                .switchIfEmpty(Mono.error(new RuntimeException("Client not set.")))
                .flatMap(scr -> {
                    var authType = AuthType.valueOf(scr.getSpec().getAuthType());
                    switch (authType) {
                        case wechatwork_external_app -> {
                            return client.get(ConfigMap.class, p.getSpec()
                                    .getConfigMapRef().getName())
                                .switchIfEmpty(Mono.error(
                                    new RuntimeException("Provider config not set")))
                                .flatMap(configMap -> {
                                    // Only emptiness is checked here, unlike notify, which also
                                    // requires the setting group key before going on.
                                    if (configMap.getData().isEmpty()) {
                                        return ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                            .bodyValue("Provider config not set");
                                    }
                                    String group = p.getSpec().getSettingRef().getGroup();
                                    String data = configMap.getData().get(group);
                                    var wechatworkExternalSetting =
                                        JsonUtils.jsonToObject(data,
                                            WechatworkExternalSetting.class);
                                    validateWechatworkSetting(wechatworkExternalSetting);
                                    // All four parameters are required; a missing one throws
                                    // NoSuchElementException, which onErrorResume answers with a
                                    // 500.
                                    String msgSignature = request.queryParam("msg_signature").get();
                                    String timestamp = request.queryParam("timestamp").get();
                                    String nonce = request.queryParam("nonce").get();
                                    String echostr = request.queryParam("echostr").get();
                                    try {
                                        // The corp id, not the suite id, is the third constructor
                                        // argument on this path.
                                        WXBizMsgCrypt wxcpt =
                                            new WXBizMsgCrypt(wechatworkExternalSetting.getToken(),
                                                wechatworkExternalSetting.getEncodingAESKey(),
                                                wechatworkExternalSetting.getCorpId());
                                        String verifyStr =
                                            wxcpt.VerifyURL(msgSignature, timestamp, nonce, echostr);
                                        return ServerResponse.ok().bodyValue(verifyStr);
                                    } catch (Exception e) {
                                        // Logged at error level here, whereas notify logs its
                                        // decrypt failures at debug.
                                        log.error("verify error:", e);
                                        return ServerResponse.status(
                                                HttpStatus.INTERNAL_SERVER_ERROR)
                                            .bodyValue(e.getLocalizedMessage());
                                    }
                                });
                        }
                        default -> {
                            return ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                .bodyValue("Provider not support");
                        }
                    }
                }))
            .onErrorResume(
                throwable -> ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .bodyValue(throwable.getLocalizedMessage()));
    }

    /**
     * Each of the five fields needs non-whitespace text, checked in this order, and only the first
     * failure is reported: with both suite id and token blank, the message is "Suite id can't
     * empty".
     */
    private void validateWechatworkSetting(WechatworkExternalSetting setting) {
        if (!StringUtils.hasText(setting.getClientId())) {
            throw new IllegalArgumentException("Suite id can't empty");
        }
        if (!StringUtils.hasText(setting.getClientSecret())) {
            throw new IllegalArgumentException("Suite secret can't empty");
        }
        if (!StringUtils.hasText(setting.getCorpId())) {
            throw new IllegalArgumentException("Corp id can't empty");
        }
        if (!StringUtils.hasText(setting.getToken())) {
            throw new IllegalArgumentException("Suite token can't empty");
        }
        if (!StringUtils.hasText(setting.getEncodingAESKey())) {
            throw new IllegalArgumentException("Suite aes key can't empty");
        }
    }

    /**
     * Same group and version as the prefix of the OpenAPI tag above.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.plugin.halo.run/v1alpha1");
    }

}
