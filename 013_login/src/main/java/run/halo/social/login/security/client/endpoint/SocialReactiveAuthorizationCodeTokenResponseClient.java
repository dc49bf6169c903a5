package run.halo.social.login.security.client.endpoint;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.endpoint.ReactiveOAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.WebClientReactiveAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.social.login.constant.AuthType;
import run.halo.social.login.extension.SocialClientRegistration;
import run.halo.social.login.extension.WechatWorkSuiteToken;
import run.halo.social.login.security.client.registration.SocialClientRegistrationRepository;

/**
 * Gets the access token of a sign-in. A WeChat Work own app asks its token URI for the corp's
 * access token (corpid and the app secret); a WeChat Work third-party app uses the suite access
 * token kept from the suite callbacks; every other provider exchanges the code at its token URI
 * as OAuth2 does. For WeChat Work the code travels on with the token, as the user info calls
 * need it.
 */
public class SocialReactiveAuthorizationCodeTokenResponseClient
    implements ReactiveOAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> {

    private static final ParameterizedTypeReference<Map<String, Object>> MAP =
        new ParameterizedTypeReference<>() {
        };

    private final ReactiveExtensionClient client;

    private final WebClient webClient = WebClient.builder().build();

    private final WebClientReactiveAuthorizationCodeTokenResponseClient oauth2Client =
        new WebClientReactiveAuthorizationCodeTokenResponseClient();

    public SocialReactiveAuthorizationCodeTokenResponseClient(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Mono<OAuth2AccessTokenResponse> getTokenResponse(
        OAuth2AuthorizationCodeGrantRequest grantRequest) {
        var registration = grantRequest.getClientRegistration();
        String registrationId = registration.getRegistrationId();
        String code = grantRequest.getAuthorizationExchange().getAuthorizationResponse().getCode();
        return client.fetch(SocialClientRegistration.class, registrationId)
            .map(scr -> AuthType.valueOf(scr.getSpec().getAuthType()))
            .defaultIfEmpty(AuthType.oauth2)
            .flatMap(authType -> switch (authType) {
                case wechatwork_self_app ->
                    SocialClientRegistrationRepository.providerSetting(client, registrationId)
                        .flatMap(setting -> webClient.get()
                            .uri(UriComponentsBuilder.fromUriString(
                                    registration.getProviderDetails().getTokenUri())
                                .queryParam("corpid", setting.get("corpId"))
                                .queryParam("corpsecret", registration.getClientSecret())
                                .encode().build().toUri())
                            .retrieve().bodyToMono(MAP))
                        .map(body -> {
                            checkWorkWechatReply(body);
                            return tokenResponse(String.valueOf(body.get("access_token")),
                                ((Number) body.get("expires_in")).longValue(), code);
                        });
                case wechatwork_external_app ->
                    client.fetch(WechatWorkSuiteToken.class, registration.getClientId())
                        .map(WechatWorkSuiteToken::getSpec)
                        .filter(spec -> StringUtils.hasText(spec.getSuiteAccessToken()))
                        .switchIfEmpty(Mono.error(() -> new OAuth2AuthorizationException(
                            new OAuth2Error("invalid_token_response",
                                "No suite access token yet for suite "
                                    + registration.getClientId(), null))))
                        .map(spec -> tokenResponse(spec.getSuiteAccessToken(),
                            Math.max(1, Duration.between(Instant.now(),
                                spec.getSuiteAccessTokenExpiresIn()).toSeconds()), code));
                default -> oauth2Client.getTokenResponse(grantRequest);
            });
    }

    private static OAuth2AccessTokenResponse tokenResponse(String token, long expiresIn,
        String code) {
        return OAuth2AccessTokenResponse.withToken(token)
            .tokenType(OAuth2AccessToken.TokenType.BEARER)
            .expiresIn(expiresIn)
            .additionalParameters(Map.of("code", code))
            .build();
    }

    /**
     * WeChat Work answers errors with status 200 and a non-zero errcode.
     */
    public static Map<String, Object> checkWorkWechatReply(Map<String, Object> body) {
        Object errcode = body.get("errcode");
        if (errcode instanceof Number number && number.intValue() != 0) {
            throw new OAuth2AuthorizationException(new OAuth2Error("invalid_token_response",
                "WeChat Work refused: " + errcode + " " + body.get("errmsg"), null));
        }
        return body;
    }
}
