package run.halo.social.login.security.service;

import lombok.RequiredArgsConstructor;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import reactor.core.publisher.Mono;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.social.login.extension.AuthorizedClient;

/**
 * Keeps the authorized clients as AuthorizedClient extensions named
 * "{registrationId}-{principalName}".
 */
@RequiredArgsConstructor
public class DefaultSocialAuthorizedClientService implements ReactiveOAuth2AuthorizedClientService {

    private final ReactiveExtensionClient client;

    private final ReactiveClientRegistrationRepository clientRegistrationRepository;

    static String nameOf(String registrationId, String principalName) {
        return registrationId + "-" + principalName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends OAuth2AuthorizedClient> Mono<T> loadAuthorizedClient(String registrationId,
        String principalName) {
        return client.fetch(AuthorizedClient.class, nameOf(registrationId, principalName))
            .flatMap(stored -> clientRegistrationRepository.findByRegistrationId(registrationId)
                .map(registration -> {
                    var spec = stored.getSpec();
                    var accessToken = new OAuth2AccessToken(
                        OAuth2AccessToken.TokenType.BEARER, spec.getAccessTokenValue(),
                        spec.getAccessTokenIssuedAt(), spec.getAccessTokenExpiresAt(),
                        spec.getAccessTokenScopes());
                    var refreshToken = spec.getRefreshTokenValue() == null ? null
                        : new OAuth2RefreshToken(spec.getRefreshTokenValue(),
                            spec.getRefreshTokenIssuedAt());
                    return (T) new OAuth2AuthorizedClient(registration, principalName,
                        accessToken, refreshToken);
                }));
    }

    @Override
    public Mono<Void> saveAuthorizedClient(OAuth2AuthorizedClient authorizedClient,
        Authentication principal) {
        String registrationId = authorizedClient.getClientRegistration().getRegistrationId();
        var spec = new AuthorizedClient.AuthorizedClientSpec();
        spec.setRegistrationId(registrationId);
        spec.setPrincipalName(principal.getName());
        var accessToken = authorizedClient.getAccessToken();
        spec.setAccessTokenType(accessToken.getTokenType().getValue());
        spec.setAccessTokenValue(accessToken.getTokenValue());
        spec.setAccessTokenIssuedAt(accessToken.getIssuedAt());
        spec.setAccessTokenExpiresAt(accessToken.getExpiresAt());
        spec.setAccessTokenScopes(accessToken.getScopes());
        var refreshToken = authorizedClient.getRefreshToken();
        if (refreshToken != null) {
            spec.setRefreshTokenValue(refreshToken.getTokenValue());
            spec.setRefreshTokenIssuedAt(refreshToken.getIssuedAt());
        }
        String name = nameOf(registrationId, principal.getName());
        return client.fetch(AuthorizedClient.class, name)
            .flatMap(stored -> {
                stored.setSpec(spec);
                return client.update(stored);
            })
            .switchIfEmpty(Mono.defer(() -> {
                var created = new AuthorizedClient();
                created.setMetadata(new Metadata());
                created.getMetadata().setName(name);
                created.setSpec(spec);
                return client.create(created);
            }))
            .then();
    }

    @Override
    public Mono<Void> removeAuthorizedClient(String registrationId, String principalName) {
        return client.fetch(AuthorizedClient.class, nameOf(registrationId, principalName))
            .flatMap(client::delete)
            .then();
    }
}
