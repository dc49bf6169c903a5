/*
 * Extends Spring's default reactive authorization request resolver so that every resolved request
 * carries a random UUID state and, for several auth types, a hand-built authorization URI. After
 * the parent resolves the request, consumer loads the provider's settings JSON through
 * AuthProvider and ConfigMap, then the SocialClientRegistration, and switches on the
 * registration's auth type. Depending on the type, it either builds a URI or adjusts the builder's
 * parameters. Incoming query parameters are then merged into the additional parameters without
 * overwriting existing ones. If either lookup yields nothing, the returned Mono completes empty
 * and no authorization request is produced.
 */
package run.halo.social.login.security.resolver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.server.DefaultServerOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.AuthProvider;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.social.login.constant.AuthType;
import run.halo.social.login.extension.SocialClientRegistration;

@Slf4j
public class SocialServerOauth2AuthorizationRequestResolver extends
    DefaultServerOAuth2AuthorizationRequestResolver {

    public final static String SOCIAL_CONNECTION = "social_connection";

    private final ReactiveExtensionClient client;

    public SocialServerOauth2AuthorizationRequestResolver(
        ReactiveClientRegistrationRepository clientRegistrationRepository,
        ServerWebExchangeMatcher authorizationRequestMatcher,
        ReactiveExtensionClient client) {
        super(clientRegistrationRepository, authorizationRequestMatcher);
        this.client = client;
    }

    /**
     * The parent returns an empty Mono when the exchange does not match the authorization matcher,
     * and in that case consumer is never invoked.
     */
    @Override
    public Mono<OAuth2AuthorizationRequest> resolve(ServerWebExchange exchange,
        String clientRegistrationId) {
        return super.resolve(exchange, clientRegistrationId)
            .flatMap(request -> consumer(exchange, request, clientRegistrationId));
    }

    private Mono<OAuth2AuthorizationRequest> consumer(ServerWebExchange exchange,
        OAuth2AuthorizationRequest authorizationRequest, String clientRegistrationId) {
        // Starts from a copy of the parent's request and overrides its state with a UUID. That
        // same string is then placed in each hand-built URI, so the stored state and the state
        // sent to the provider agree.
        var builder = OAuth2AuthorizationRequest.from(authorizationRequest);
        var state = UUID.randomUUID().toString();
        builder.state(state);

        // toSingleValueMap keeps only the first value of a repeated query parameter name.
        var queryParams = exchange.getRequest().getQueryParams().toSingleValueMap();


        return getAuthProviderSetting(clientRegistrationId)
            .flatMap(setting -> getClientRegistration(clientRegistrationId).map(
                socialClientRegistration -> {
                    // The settings group is a JSON object string, and only the wechatwork_self_app
                    // branch reads from it, using its corpId entry.
                    Map<String, String> settingMap = JsonUtils.jsonToObject(setting, Map.class);
                    // The dingtalk and default branches leave this initial value untouched and
                    // change the builder's parameters instead.
                    var authorizationRequestUri = "";

                    // valueOf throws for an auth type string that has no matching constant, and
                    // because it runs inside map, Reactor turns that into an error signal on the
                    // returned Mono.
                    var authType =
                        AuthType.valueOf(socialClientRegistration.getSpec().getAuthType());
                    switch (authType) {
                        // Uses the ServiceApp login type and sends the registration's client id as
                        // appid.
                        case wechatwork_external_app -> authorizationRequestUri =
                            UriComponentsBuilder.fromUriString(
                                    authorizationRequest.getAuthorizationUri())
                                .queryParam("login_type", encodeQueryParam("ServiceApp"))
                                .queryParam("appid",
                                    encodeQueryParam(authorizationRequest.getClientId()))
                                .queryParam("redirect_uri",
                                    encodeQueryParam(authorizationRequest.getRedirectUri()))
                                .queryParam("state", encodeQueryParam(state))
                                .build().toUriString();
                        case wechatwork_self_app -> {
                            // The match is case-insensitive, so any User-Agent containing "WxWork"
                            // in any casing selects the in-app authorization URL. In both
                            // branches, the corp id from settings is sent as appid and the client
                            // id as agentid.
                            var userAgent = exchange.getRequest().getHeaders().getFirst("User-Agent");
                            // 如果是在微信企业微信中发起请求，则构造微信网页授权的 URL。
                            if (userAgent != null && userAgent.toLowerCase().contains("wxwork")) {
                                // The wechat_redirect fragment is appended after the query string,
                                // and both response_type and scope here are fixed values rather
                                // than ones taken from the registration.
                                authorizationRequestUri = UriComponentsBuilder.fromUriString(
                                        "https://open.weixin.qq.com/connect/oauth2/authorize")
                                    .queryParam("appid", encodeQueryParam(settingMap.get("corpId")))
                                    .queryParam("redirect_uri",
                                        encodeQueryParam(authorizationRequest.getRedirectUri()))
                                    .queryParam("response_type", "code")
                                    .queryParam("scope", "snsapi_base")
                                    .queryParam("state", encodeQueryParam(state))
                                    .queryParam("agentid",
                                        encodeQueryParam(authorizationRequest.getClientId()))
                                    .fragment("wechat_redirect")
                                    .build()
                                    .toUriString();
                            } else {
                                // Falls back to the provider's authorization URI with the CorpApp
                                // login type for requests coming from outside the in-app browser.
                                authorizationRequestUri = UriComponentsBuilder.fromUriString(
                                        authorizationRequest.getAuthorizationUri())
                                    .queryParam("login_type", encodeQueryParam("CorpApp"))
                                    .queryParam("appid", encodeQueryParam(settingMap.get("corpId")))
                                    .queryParam("agentid",
                                        encodeQueryParam(authorizationRequest.getClientId()))
                                    .queryParam("redirect_uri",
                                        encodeQueryParam(authorizationRequest.getRedirectUri()))
                                    .queryParam("state", encodeQueryParam(state))
                                    .build().toUriString();
                            }
                        }
                        // Scopes are joined with the registration's separator, or a comma when it
                        // has no text; for example, scopes [a, b] with no separator give
                        // scope=a,b. The joined scope is not percent-encoded.
                        case wechat, wechat_mp -> {
                            var separator =
                                StringUtils.hasText(
                                    socialClientRegistration.getSpec().getScopeSeparator()
                                ) ? socialClientRegistration.getSpec().getScopeSeparator() : ",";
                            authorizationRequestUri = UriComponentsBuilder.fromUriString(
                                    authorizationRequest.getAuthorizationUri())
                                .queryParam("appid",
                                    encodeQueryParam(authorizationRequest.getClientId()))
                                .queryParam("redirect_uri",
                                    encodeQueryParam(authorizationRequest.getRedirectUri()))
                                .queryParam("response_type",
                                    authorizationRequest.getResponseType().getValue())
                                .queryParam("scope",
                                    StringUtils.collectionToDelimitedString(
                                        socialClientRegistration.getSpec().getScopes(),
                                        separator)
                                )
                                .queryParam("state", encodeQueryParam(state))
                                .fragment("wechat_redirect")
                                .build().toUriString();
                        }
                        // Uses the same scope joining as the wechat case, but with standard names
                        // such as client_id and without a fragment.
                        case qq -> {
                            var separator = StringUtils.hasText(
                                socialClientRegistration.getSpec().getScopeSeparator()
                            ) ? socialClientRegistration.getSpec().getScopeSeparator() : ",";

                            authorizationRequestUri = UriComponentsBuilder
                                .fromUriString(authorizationRequest.getAuthorizationUri())
                                .queryParam("response_type",
                                    authorizationRequest.getResponseType().getValue())
                                .queryParam("client_id",
                                    encodeQueryParam(authorizationRequest.getClientId()))
                                .queryParam("redirect_uri",
                                    encodeQueryParam(authorizationRequest.getRedirectUri()))
                                .queryParam("scope",
                                    StringUtils.collectionToDelimitedString(
                                        socialClientRegistration.getSpec().getScopes(),
                                        separator))
                                .queryParam("state", encodeQueryParam(state))
                                .build()
                                .toUriString();
                        }
                        // No URI is built here; prompt=consent and scope=openid are supplied as
                        // additional parameters instead.
                        case dingtalk -> {
                            builder.additionalParameters(new HashMap<String, Object>() {
                                {
                                    put("prompt", "consent");
                                    put("scope", "openid");
                                }
                            });
                        }
                        // Sends the client id under the name app_id and adds no scope or
                        // response_type.
                        case feishu_self_app -> {
                            authorizationRequestUri = UriComponentsBuilder.fromUriString(
                                    authorizationRequest.getAuthorizationUri())
                                .queryParam("redirect_uri",
                                    encodeQueryParam(authorizationRequest.getRedirectUri()))
                                .queryParam("app_id",
                                    encodeQueryParam(authorizationRequest.getClientId()))
                                .queryParam("state", encodeQueryParam(state))
                                .build().toUriString();
                        }
                        // Edits the builder's own parameter map. Scopes are joined with the
                        // registration's separator, or a space by default, so [openid, profile]
                        // becomes "openid profile". redirect_uri is then set to the resolved
                        // request's value.
                        default -> builder
                            .parameters(stringObjectMap -> {
                                var separator = StringUtils.hasText(
                                    socialClientRegistration.getSpec().getScopeSeparator()
                                ) ? socialClientRegistration.getSpec().getScopeSeparator() : " ";
                                stringObjectMap.put("scope",
                                    StringUtils.collectionToDelimitedString(
                                        socialClientRegistration.getSpec().getScopes(), separator
                                    )
                                );
                                stringObjectMap.put("redirect_uri",
                                    authorizationRequest.getRedirectUri()
                                );
                            });
                    }

                    // putIfAbsent means parameters already present take precedence over the
                    // incoming query. For example, with dingtalk and ?scope=x&foo=1, scope stays
                    // openid and only foo=1 is added.
                    builder.additionalParameters(params -> queryParams.forEach(params::putIfAbsent));
                    // For the branches that built a URI, this replaces the one resolved by the
                    // parent.
                    builder.authorizationRequestUri(authorizationRequestUri);

                    return builder.build();
                }
            ));
    }

    /**
     * Percent-encodes a single query parameter value as UTF-8.
     */
    private String encodeQueryParam(String value) {
        return UriUtils.encodeQueryParam(value, StandardCharsets.UTF_8);
    }

    /**
     * The registration is looked up under the same name as the client registration id taken from
     * the request path.
     */
    private Mono<SocialClientRegistration> getClientRegistration(String registrationId) {
        return client.fetch(SocialClientRegistration.class, registrationId);
    }

    /**
     * Follows the chain from AuthProvider to its ConfigMap name, then to that ConfigMap's data,
     * then to the entry named by the setting group. mapNotNull empties the result when the data or
     * that entry is null, which in turn empties the whole resolve.
     */
    private Mono<String> getAuthProviderSetting(String registrationId) {
        return client
            .fetch(AuthProvider.class, registrationId)
            .flatMap(authProvider -> {
                var configMapKeyRef = authProvider.getSpec().getConfigMapRef();
                var group = authProvider.getSpec().getSettingRef().getGroup();

                return client.fetch(ConfigMap.class, configMapKeyRef.getName())
                    .mapNotNull(ConfigMap::getData)
                    .mapNotNull(data -> data.get(group));
            });
    }
}
