package run.halo.appstore.client;

import java.util.Collection;
import java.util.List;

import org.springframework.lang.Nullable;

import reactor.core.publisher.Mono;

import run.halo.appstore.application.ApplicationDetail;
import run.halo.appstore.application.ApplicationDownloadTrends;
import run.halo.appstore.application.ApplicationPage;
import run.halo.appstore.application.ApplicationRelease;
import run.halo.appstore.application.ApplicationReleasePage;
import run.halo.appstore.application.ApplicationRepositoryStats;
import run.halo.appstore.application.ApplicationTag;
import run.halo.appstore.license.StoreLicense;
import run.halo.appstore.license.StoreLicenseUsage;

public interface StoreClient {

    Mono<StoreAccount> getCurrentAccount(String token);

    default Mono<List<StoreApplication>> searchApplications(Collection<String> names,
        StoreRequestCredentials credentials) {
        return searchApplications(names, false, credentials);
    }

    /**
     * Searches applications by name.
     *
     * @param names application names to look up
     * @param hideExternal whether external applications are hidden
     * @param credentials request credentials
     * @return matched applications
     */
    Mono<List<StoreApplication>> searchApplications(Collection<String> names,
        boolean hideExternal,
        StoreRequestCredentials credentials);

    Mono<ApplicationPage> listApplications(StoreApplicationQuery query,
        StoreRequestCredentials credentials);

    Mono<StoreApplicationDetail> getApplication(String name,
        StoreRequestCredentials credentials);

    Mono<ApplicationDetail> getApplicationDetail(String name,
        StoreRequestCredentials credentials);

    Mono<List<ApplicationRelease>> listApplicationReleases(String name,
        StoreRequestCredentials credentials);

    Mono<ApplicationRelease> getApplicationRelease(String applicationName, String releaseName,
        StoreRequestCredentials credentials);

    Mono<ApplicationReleasePage> listApplicationReleases(String name, int page, int size,
        StoreRequestCredentials credentials);

    Mono<ApplicationRepositoryStats> getApplicationRepositoryStats(String name,
        StoreRequestCredentials credentials);

    Mono<ApplicationDownloadTrends> getApplicationDownloadTrends(String name,
        StoreRequestCredentials credentials);

    Mono<List<ApplicationTag>> listApplicationTags(StoreRequestCredentials credentials);

    Mono<String> getReleaseAssetDownloadUrl(String applicationName, String releaseName,
        String assetName, StoreRequestCredentials credentials);

    /**
     * Lists licenses owned by the Store account.
     *
     * @param repo optional repository filter
     * @param token personal access token
     * @return owned licenses
     */
    Mono<List<StoreLicense>> listLicenses(@Nullable String repo, String token);

    /**
     * Creates a trial license for the given repository.
     *
     * @param repo repository to create a trial license for
     * @param token personal access token
     * @return newly created trial license
     */
    Mono<StoreLicense> createTrialLicense(String repo, String token);

    /**
     * Lists the usages recorded for a license.
     *
     * @param licenseKey store license key
     * @param token personal access token
     * @return license usages
     */
    Mono<List<StoreLicenseUsage>> listLicenseUsages(String licenseKey, String token);

    /**
     * Deletes a single usage of a license.
     *
     * @param usageName usage name to delete
     * @param token personal access token
     * @return empty on success
     */
    Mono<Void> deleteLicenseUsage(String usageName, String token);
}
