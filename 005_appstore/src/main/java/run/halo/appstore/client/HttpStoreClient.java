package run.halo.appstore.client;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.codec.CodecException;
import org.springframework.http.HttpHeaders;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Mono;

import run.halo.appstore.application.ApplicationDetail;
import run.halo.appstore.application.ApplicationDownloadTrends;
import run.halo.appstore.application.ApplicationPage;
import run.halo.appstore.application.ApplicationRelease;
import run.halo.appstore.application.ApplicationReleasePage;
import run.halo.appstore.application.ApplicationRepositoryStats;
import run.halo.appstore.application.ApplicationSort;
import run.halo.appstore.application.ApplicationSummary;
import run.halo.appstore.application.ApplicationTag;
import run.halo.appstore.config.BuildInfoProperties;
import run.halo.appstore.license.StoreLicense;
import run.halo.appstore.license.StoreLicenseUsage;
import run.halo.appstore.problem.StoreResourceNotFoundException;

/**
 * The Store's HTTP JSON client: every call goes to {haloEndpoint}/store/v1, the personal access
 * token as a bearer token and the Pro credential in the X-Halo-Pro-License header. A rejected
 * token gives InvalidStoreCredentialException, a missing resource
 * StoreResourceNotFoundException, a network failure or 5xx StoreUnavailableException, and any
 * other answer that does not read as the expected value StoreBadResponseException.
 */
@Component
public class HttpStoreClient implements StoreClient {

    static final String PRO_LICENSE_HEADER = "X-Halo-Pro-License";

    private final WebClient webClient;

    public HttpStoreClient(BuildInfoProperties buildInfo) {
        this.webClient = WebClient.builder()
            .baseUrl(StringUtils.removeEnd(buildInfo.getHaloEndpoint(), "/") + "/store/v1")
            .defaultHeader(HttpHeaders.USER_AGENT, buildInfo.getUserAgent())
            .build();
    }

    @Override
    public Mono<StoreAccount> getCurrentAccount(String token) {
        return get(uri -> uri.path("/account").build(), auth(token, null), StoreAccount.class);
    }

    @Override
    public Mono<List<StoreApplication>> searchApplications(Collection<String> names,
        boolean hideExternal, StoreRequestCredentials credentials) {
        if (names.isEmpty()) {
            return Mono.just(List.of());
        }
        var query = new StoreApplicationQuery(null, 1, names.size(),
            ApplicationSort.RECENTLY_UPDATED, null, null, null, hideExternal, List.copyOf(names));
        return listApplications(query, credentials)
            .map(page -> page.items().stream().map(HttpStoreClient::toStoreApplication).toList());
    }

    private static StoreApplication toStoreApplication(ApplicationSummary summary) {
        var release = summary.latestRelease();
        return new StoreApplication(summary.name(),
            StoreApplication.Type.valueOf(summary.type().name()),
            release == null ? null : new StoreRelease(release.version(), release.requires()),
            summary.downloadable(), summary.displayName(), summary.logo(), summary.screenshots());
    }

    @Override
    public Mono<ApplicationPage> listApplications(StoreApplicationQuery query,
        StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/applications")
                .queryParamIfPresent("keyword", Optional.ofNullable(query.keyword()))
                .queryParam("page", query.page())
                .queryParam("size", query.size())
                .queryParam("sort", query.sort())
                .queryParamIfPresent("type", Optional.ofNullable(query.type()))
                .queryParamIfPresent("priceMode", Optional.ofNullable(query.priceMode()))
                .queryParamIfPresent("tag", Optional.ofNullable(query.tag()))
                .queryParam("hideExternal", query.hideExternal())
                .queryParams(new LinkedMultiValueMap<>(query.names().isEmpty() ? Map.of()
                    : Map.of("names", query.names())))
                .build(),
            credentials, ApplicationPage.class);
    }

    @Override
    public Mono<StoreApplicationDetail> getApplication(String name,
        StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/applications/{name}/latest").build(name), credentials,
            StoreApplicationDetail.class);
    }

    @Override
    public Mono<ApplicationDetail> getApplicationDetail(String name,
        StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/applications/{name}").build(name), credentials,
            ApplicationDetail.class);
    }

    @Override
    public Mono<List<ApplicationRelease>> listApplicationReleases(String name,
        StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/applications/{name}/releases").build(name), credentials,
            new ParameterizedTypeReference<>() {
            });
    }

    @Override
    public Mono<ApplicationRelease> getApplicationRelease(String applicationName,
        String releaseName, StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/applications/{name}/releases/{release}")
            .build(applicationName, releaseName), credentials, ApplicationRelease.class);
    }

    @Override
    public Mono<ApplicationReleasePage> listApplicationReleases(String name, int page, int size,
        StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/applications/{name}/paged-releases")
                .queryParam("page", page).queryParam("size", size).build(name),
            credentials, ApplicationReleasePage.class);
    }

    @Override
    public Mono<ApplicationRepositoryStats> getApplicationRepositoryStats(String name,
        StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/applications/{name}/repo-stats").build(name), credentials,
            ApplicationRepositoryStats.class);
    }

    @Override
    public Mono<ApplicationDownloadTrends> getApplicationDownloadTrends(String name,
        StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/applications/{name}/download-trends").build(name),
            credentials, ApplicationDownloadTrends.class);
    }

    @Override
    public Mono<List<ApplicationTag>> listApplicationTags(StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/tags").build(), credentials,
            new ParameterizedTypeReference<>() {
            });
    }

    @Override
    public Mono<String> getReleaseAssetDownloadUrl(String applicationName, String releaseName,
        String assetName, StoreRequestCredentials credentials) {
        return get(uri -> uri.path("/applications/{name}/releases/{release}/assets/{asset}"
                    + "/download-url").build(applicationName, releaseName, assetName),
            credentials, new ParameterizedTypeReference<Map<String, String>>() {
            })
            .mapNotNull(body -> body.get("url"))
            .switchIfEmpty(Mono.error(StoreBadResponseException::new));
    }

    @Override
    public Mono<List<StoreLicense>> listLicenses(@Nullable String repo, String token) {
        return get(uri -> uri.path("/licenses")
                .queryParamIfPresent("repo", Optional.ofNullable(repo)).build(),
            auth(token, null), new ParameterizedTypeReference<>() {
            });
    }

    @Override
    public Mono<StoreLicense> createTrialLicense(String repo, String token) {
        return webClient.post().uri("/trial-licenses")
            .headers(headers -> headers.setBearerAuth(token))
            .bodyValue(Map.of("repo", repo))
            .retrieve().bodyToMono(StoreLicense.class)
            .switchIfEmpty(Mono.error(StoreBadResponseException::new))
            .onErrorMap(HttpStoreClient::translate);
    }

    @Override
    public Mono<List<StoreLicenseUsage>> listLicenseUsages(String licenseKey, String token) {
        return get(uri -> uri.path("/licenses/{license}/usages").build(licenseKey),
            auth(token, null), new ParameterizedTypeReference<>() {
            });
    }

    @Override
    public Mono<Void> deleteLicenseUsage(String usageName, String token) {
        return webClient.delete().uri("/license-usages/{usage}", usageName)
            .headers(headers -> headers.setBearerAuth(token))
            .retrieve().bodyToMono(Void.class)
            .onErrorMap(HttpStoreClient::translate);
    }

    private static StoreRequestCredentials auth(String token, @Nullable String proLicense) {
        return new StoreRequestCredentials(token, proLicense);
    }

    private <T> Mono<T> get(Function<UriBuilder, URI> uri,
        StoreRequestCredentials credentials, Class<T> type) {
        return get(uri, credentials, ParameterizedTypeReference.forType(type));
    }

    private <T> Mono<T> get(Function<UriBuilder, URI> uri,
        StoreRequestCredentials credentials, ParameterizedTypeReference<T> type) {
        return webClient.get().uri(uri)
            .headers(headers -> {
                if (credentials.pat() != null) {
                    headers.setBearerAuth(credentials.pat());
                }
                if (credentials.proLicense() != null) {
                    headers.set(PRO_LICENSE_HEADER, credentials.proLicense());
                }
            })
            .retrieve().bodyToMono(type)
            .switchIfEmpty(Mono.error(StoreBadResponseException::new))
            .onErrorMap(HttpStoreClient::translate);
    }

    private static Throwable translate(Throwable error) {
        if (error instanceof WebClientResponseException response) {
            var status = response.getStatusCode();
            if (status.value() == 401) {
                return new InvalidStoreCredentialException();
            }
            if (status.value() == 404 && response.getRequest() != null) {
                return new StoreResourceNotFoundException(response.getRequest().getURI().getPath());
            }
            return status.is5xxServerError() ? new StoreUnavailableException()
                : new StoreBadResponseException();
        }
        if (error instanceof WebClientRequestException) {
            return new StoreUnavailableException();
        }
        return error instanceof CodecException ? new StoreBadResponseException() : error;
    }
}
