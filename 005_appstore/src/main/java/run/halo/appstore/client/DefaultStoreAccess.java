/*
 * Runs a caller's Store operation inside a context that is built anew for each subscription. It
 * reads the plugin settings and fails with OfflineModeEnabledException when offline mode is on.
 * Otherwise it gathers the personal access token and the Pro license into StoreRequestCredentials
 * and passes the caller a DefaultContext. That record forwards every request to StoreClient with
 * those credentials, and only searchApplications and listApplications apply the hideExternal
 * setting. Neither settings nor credentials are cached, so every subscription reads them again.
 */
package run.halo.appstore.client;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.appstore.application.ApplicationDetail;
import run.halo.appstore.application.ApplicationDownloadTrends;
import run.halo.appstore.application.ApplicationPage;
import run.halo.appstore.application.ApplicationRelease;
import run.halo.appstore.application.ApplicationReleasePage;
import run.halo.appstore.application.ApplicationRepositoryStats;
import run.halo.appstore.application.ApplicationTag;
import run.halo.appstore.credential.ProStoreCredentialProvider;
import run.halo.appstore.credential.StoreCredentialService;
import run.halo.appstore.update.OfflineModeEnabledException;

@Component
public class DefaultStoreAccess implements StoreAccess {

    private final StoreSettingsReader settingsReader;

    private final StoreCredentialService credentialService;

    private final ProStoreCredentialProvider proCredentialProvider;

    private final StoreClient storeClient;

    public DefaultStoreAccess(StoreSettingsReader settingsReader,
        StoreCredentialService credentialService,
        ProStoreCredentialProvider proCredentialProvider,
        StoreClient storeClient) {
        this.settingsReader = settingsReader;
        this.credentialService = credentialService;
        this.proCredentialProvider = proCredentialProvider;
        this.storeClient = storeClient;
    }

    @Override
    public <T> Mono<T> inContext(Function<StoreAccessContext, Mono<T>> operation) {
        // Mono.defer delays the settings read until subscription, so each subscriber sees the
        // current offline and visibility settings, not those at the time inContext was called.
        return Mono.defer(() -> settingsReader.settings()
            .flatMap(settings -> {
                // The offline check comes before credential resolution, so in offline mode no
                // token or license lookup is made and the operation never runs.
                if (settings.offlineMode()) {
                    return Mono.error(new OfflineModeEnabledException());
                }
                return resolveCredentials()
                    .flatMap(credentials -> operation.apply(
                        new DefaultContext(settings.hideExternal(), credentials, storeClient)));
            }));
    }

    /**
     * Each lookup falls back to an empty string so that zip always receives two values; an empty
     * source would make zip complete empty and silently skip the operation.
     * StoreRequestCredentials turns blank values into null, so with no token stored pat ends up
     * null.
     */
    private Mono<StoreRequestCredentials> resolveCredentials() {
        Mono<String> pat = credentialService.getToken().defaultIfEmpty("");
        Mono<String> proLicense = proCredentialProvider.getCredential().defaultIfEmpty("");
        return Mono.zip(pat, proLicense).map(
            values -> new StoreRequestCredentials(values.getT1(), values.getT2()));
    }

    /**
     * Holds one snapshot of the visibility setting and credentials, and all its requests reuse it.
     */
    private record DefaultContext(boolean hideExternal, StoreRequestCredentials credentials,
                                  StoreClient storeClient) implements StoreAccessContext {

        @Override
        public boolean accountBound() {
            // pat is null unless a non-blank token was found, so a context holding only a Pro
            // license counts as not bound.
            return credentials.pat() != null;
        }

        @Override
        public Mono<List<StoreApplication>> searchApplications(Collection<String> names) {
            // Passes the configured hideExternal explicitly; the two-argument StoreClient overload
            // would send false instead.
            return storeClient.searchApplications(names, hideExternal, credentials);
        }

        @Override
        public Mono<ApplicationPage> listApplications(StoreApplicationQuery query) {
            return storeClient.listApplications(withVisibility(query), credentials);
        }

        @Override
        public Mono<StoreApplicationDetail> getApplication(String name) {
            return storeClient.getApplication(name, credentials);
        }

        @Override
        public Mono<ApplicationDetail> getApplicationDetail(String name) {
            return storeClient.getApplicationDetail(name, credentials);
        }

        @Override
        public Mono<List<ApplicationRelease>> listApplicationReleases(String name) {
            return storeClient.listApplicationReleases(name, credentials);
        }

        @Override
        public Mono<ApplicationRelease> getApplicationRelease(String applicationName,
            String releaseName) {
            return storeClient.getApplicationRelease(applicationName, releaseName, credentials);
        }

        @Override
        public Mono<ApplicationReleasePage> listApplicationReleases(String name, int page,
            int size) {
            return storeClient.listApplicationReleases(name, page, size, credentials);
        }

        @Override
        public Mono<ApplicationRepositoryStats> getApplicationRepositoryStats(String name) {
            return storeClient.getApplicationRepositoryStats(name, credentials);
        }

        @Override
        public Mono<ApplicationDownloadTrends> getApplicationDownloadTrends(String name) {
            return storeClient.getApplicationDownloadTrends(name, credentials);
        }

        @Override
        public Mono<List<ApplicationTag>> listApplicationTags() {
            return storeClient.listApplicationTags(credentials);
        }

        @Override
        public Mono<String> getReleaseAssetDownloadUrl(String applicationName, String releaseName,
            String assetName) {
            return storeClient.getReleaseAssetDownloadUrl(applicationName, releaseName, assetName,
                credentials);
        }

        /**
         * Rebuilds the query with every caller field kept except hideExternal, which the setting
         * overrides. For example, a query with hideExternal false under a setting of true is sent
         * with true.
         */
        private StoreApplicationQuery withVisibility(StoreApplicationQuery query) {
            return new StoreApplicationQuery(query.keyword(), query.page(), query.size(),
                query.sort(), query.type(), query.priceMode(), query.tag(), hideExternal,
                query.names());
        }
    }
}
