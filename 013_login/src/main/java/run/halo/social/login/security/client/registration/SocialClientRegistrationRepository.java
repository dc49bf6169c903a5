package run.halo.social.login.security.client.registration;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthenticationMethod;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.oidc.OidcScopes;
import org.springframework.util.StringUtils;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.AuthProvider;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.social.login.extension.SocialClientRegistration;

/**
 * Client registrations from the SocialClientRegistration of each provider, with the client id
 * and secret from the provider's settings (for WeChat Work's own apps the client id is the
 * agent id). The openid scope is left out of the registration, so the plain OAuth2 sign-in
 * handles OIDC providers too; the authorization URL still asks for it.
 */
@RequiredArgsConstructor
public class SocialClientRegistrationRepository implements ReactiveClientRegistrationRepository {

    private final ReactiveExtensionClient client;

    private final ExternalUrlSupplier externalUrlSupplier;

    @Override
    public Mono<ClientRegistration> findByRegistrationId(String registrationId) {
        return client.fetch(SocialClientRegistration.class, registrationId)
            .zipWith(providerSetting(client, registrationId))
            .map(tuple -> toClientRegistration(tuple.getT1(), tuple.getT2()));
    }

    private ClientRegistration toClientRegistration(SocialClientRegistration registration,
        Map<String, Object> setting) {
        var spec = registration.getSpec();
        String redirectUri = spec.getRedirectUri();
        var externalUrl = externalUrlSupplier.getRaw();
        if (externalUrl != null && redirectUri != null) {
            redirectUri = redirectUri.replace("{baseUrl}",
                StringUtils.trimTrailingCharacter(externalUrl.toString(), '/'));
        }
        Set<String> scopes = spec.getScopes() == null ? Set.of() : spec.getScopes().stream()
            .filter(scope -> !OidcScopes.OPENID.equals(scope))
            .collect(Collectors.toSet());
        return ClientRegistration.withRegistrationId(registration.getMetadata().getName())
            .clientId((String) setting.get("clientId"))
            .clientSecret((String) setting.get("clientSecret"))
            .clientAuthenticationMethod(new ClientAuthenticationMethod(
                orDefault(spec.getClientAuthenticationMethod(),
                    ClientAuthenticationMethod.CLIENT_SECRET_BASIC.getValue())))
            .authorizationGrantType(new AuthorizationGrantType(
                orDefault(spec.getAuthorizationGrantType(),
                    AuthorizationGrantType.AUTHORIZATION_CODE.getValue())))
            .redirectUri(redirectUri)
            .scope(scopes)
            .authorizationUri(spec.getAuthorizationUri())
            .tokenUri(spec.getTokenUri())
            .userInfoUri(spec.getUserInfoUri())
            .userInfoAuthenticationMethod(new AuthenticationMethod(
                orDefault(spec.getUserInfoAuthenticationMethod(),
                    AuthenticationMethod.HEADER.getValue())))
            .userNameAttributeName(spec.getUserNameAttributeName())
            .jwkSetUri(spec.getJwkSetUri())
            .issuerUri(spec.getIssuerUri())
            .providerConfigurationMetadata(spec.getConfigurationMetadata() == null ? Map.of()
                : spec.getConfigurationMetadata())
            .clientName(orDefault(spec.getClientName(), registration.getMetadata().getName()))
            .build();
    }

    private static String orDefault(String value, String defaultValue) {
        return StringUtils.hasText(value) ? value : defaultValue;
    }

    /**
     * The settings of the provider of that name: the JSON held in its ConfigMap under its
     * setting group; empty values while nothing is saved there.
     */
    @SuppressWarnings("unchecked")
    public static Mono<Map<String, Object>> providerSetting(ReactiveExtensionClient client,
        String providerName) {
        return client.fetch(AuthProvider.class, providerName)
            .flatMap(provider -> client.fetch(ConfigMap.class,
                    provider.getSpec().getConfigMapRef().getName())
                .mapNotNull(ConfigMap::getData)
                .mapNotNull(data -> data.get(provider.getSpec().getSettingRef().getGroup())))
            .map(json -> StringUtils.hasText(json)
                ? (Map<String, Object>) JsonUtils.jsonToObject(json, Map.class)
                : Map.<String, Object>of())
            .defaultIfEmpty(Map.of());
    }
}
