/*
 * Lists the Store operations a caller can use inside StoreAccess.inContext, each sent with the
 * credentials and visibility setting resolved for that context. The single-name lookups take only
 * the name and the context's credentials, while search and listing also respect the hideExternal
 * setting.
 */
package run.halo.appstore.client;

import java.util.Collection;
import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.appstore.application.ApplicationDetail;
import run.halo.appstore.application.ApplicationDownloadTrends;
import run.halo.appstore.application.ApplicationPage;
import run.halo.appstore.application.ApplicationRelease;
import run.halo.appstore.application.ApplicationReleasePage;
import run.halo.appstore.application.ApplicationRepositoryStats;
import run.halo.appstore.application.ApplicationTag;

public interface StoreAccessContext {

    /**
     * True only when the context holds a personal access token; a Pro license alone does not
     * count.
     */
    boolean accountBound();

    Mono<List<StoreApplication>> searchApplications(Collection<String> names);

    Mono<ApplicationPage> listApplications(StoreApplicationQuery query);

    Mono<StoreApplicationDetail> getApplication(String name);

    Mono<ApplicationDetail> getApplicationDetail(String name);

    Mono<List<ApplicationRelease>> listApplicationReleases(String name);

    Mono<ApplicationRelease> getApplicationRelease(String applicationName, String releaseName);

    /**
     * The paged counterpart of the full release list above, returning one page of the given size.
     */
    Mono<ApplicationReleasePage> listApplicationReleases(String name, int page, int size);

    Mono<ApplicationRepositoryStats> getApplicationRepositoryStats(String name);

    Mono<ApplicationDownloadTrends> getApplicationDownloadTrends(String name);

    Mono<List<ApplicationTag>> listApplicationTags();

    Mono<String> getReleaseAssetDownloadUrl(String applicationName, String releaseName,
        String assetName);
}
