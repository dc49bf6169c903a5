/*
 * Builds the store application views by combining remote store data, fetched inside a StoreAccess
 * context, with locally bound installations and the running Halo version. Application lists and
 * details are enriched in three ways: each summary gets a compatibility flag, a list of blockers
 * and one update evaluation per local installation. Releases get only a compatibility flag.
 * Purchase eligibility is derived from account binding and price data. Repository stats, download
 * trends and tags are returned unchanged.
 */
package run.halo.appstore.application;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemInfoGetter;
import run.halo.appstore.client.StoreAccess;
import run.halo.appstore.client.StoreApplication;
import run.halo.appstore.client.StoreApplicationQuery;
import run.halo.appstore.client.StoreRelease;
import run.halo.appstore.config.BuildInfoProperties;
import run.halo.appstore.update.InstalledApp;
import run.halo.appstore.update.InstalledAppResolver;
import run.halo.appstore.update.InstalledAppUpdate;
import run.halo.appstore.update.InstalledAppUpdatePolicy;

@Service
public class StoreApplicationService {

    private final StoreAccess storeAccess;
    private final InstalledAppResolver installedAppResolver;
    private final InstalledAppUpdatePolicy updatePolicy;
    private final SystemInfoGetter systemInfoGetter;
    private final BuildInfoProperties buildInfoProperties;

    public StoreApplicationService(StoreAccess storeAccess,
        InstalledAppResolver installedAppResolver,
        InstalledAppUpdatePolicy updatePolicy,
        SystemInfoGetter systemInfoGetter,
        BuildInfoProperties buildInfoProperties) {
        this.storeAccess = storeAccess;
        this.installedAppResolver = installedAppResolver;
        this.updatePolicy = updatePolicy;
        this.systemInfoGetter = systemInfoGetter;
        this.buildInfoProperties = buildInfoProperties;
    }

    /**
     * When onlyInstalled is set and nothing local is bound, returns an empty page without calling
     * the store at all. Otherwise the distinct store names of the bound apps become a name filter
     * for the query. The full installed list, including several installations bound to the same
     * store name, is kept for enrichment.
     */
    public Mono<ApplicationPage> listApplications(@Nullable String keyword, int page, int size,
        ApplicationSort sort, @Nullable ApplicationType type,
        @Nullable ApplicationPriceMode priceMode, @Nullable String tag,
        boolean onlyInstalled) {
        return storeAccess.inContext(context -> installedAppResolver.listBoundApps()
            .collectList()
            .flatMap(installed -> {
                if (onlyInstalled && installed.isEmpty()) {
                    return Mono.just(ApplicationPage.empty(page, size));
                }
                var names = onlyInstalled
                    ? installed.stream().map(InstalledApp::storeAppName).distinct().toList()
                    : List.<String>of();
                var query = new StoreApplicationQuery(keyword, page, size, sort, type, priceMode,
                    tag, false, names);
                return context.listApplications(query)
                    .flatMap(result -> enrich(result, installed));
            }));
    }

    /**
     * Mono.zip completes empty if the store returns no detail, so an unknown appName yields an
     * empty response. Only installations bound to this appName are enriched into the summary,
     * which is then put back into the detail.
     */
    public Mono<ApplicationDetail> getApplication(String appName) {
        return storeAccess.inContext(context -> Mono.zip(
                context.getApplicationDetail(appName),
                installedAppResolver.listBoundApps()
                    .filter(installed -> appName.equals(installed.storeAppName()))
                    .collectList()))
            .flatMap(tuple -> enrich(tuple.getT1().application(), tuple.getT2())
                .map(tuple.getT1()::withApplication));
    }

    /**
     * Compares each release against the current Halo version; the releases themselves are
     * otherwise left unchanged.
     */
    public Mono<List<ApplicationRelease>> listReleases(String appName) {
        return storeAccess.inContext(context -> Mono.zip(context.listApplicationReleases(appName),
                getHaloVersion()))
            .map(tuple -> tuple.getT1().stream()
                .map(release -> release.withCompatibility(
                    updatePolicy.isCompatible(tuple.getT2(), release.requires())))
                .toList());
    }

    public Mono<ApplicationRelease> getRelease(String appName, String releaseName) {
        return storeAccess.inContext(context -> Mono.zip(
                context.getApplicationRelease(appName, releaseName),
                getHaloVersion()))
            .map(tuple -> tuple.getT1().withCompatibility(
                updatePolicy.isCompatible(tuple.getT2(), tuple.getT1().requires())));
    }

    /**
     * Copies the paging metadata from the store result verbatim and replaces only the items with
     * compatibility-marked releases.
     */
    public Mono<ApplicationReleasePage> listReleases(String appName, int page, int size) {
        return storeAccess.inContext(context -> Mono.zip(
                context.listApplicationReleases(appName, page, size),
                getHaloVersion()))
            .map(tuple -> {
                var result = tuple.getT1();
                var releases = result.items().stream()
                    .map(release -> release.withCompatibility(
                        updatePolicy.isCompatible(tuple.getT2(), release.requires())))
                    .toList();
                return new ApplicationReleasePage(result.page(), result.size(), result.total(),
                    result.totalPages(), result.first(), result.last(), result.hasNext(),
                    result.hasPrevious(), releases);
            });
    }

    public Mono<ApplicationRepositoryStats> getRepositoryStats(String appName) {
        return storeAccess.inContext(context -> context.getApplicationRepositoryStats(appName));
    }

    public Mono<ApplicationDownloadTrends> getDownloadTrends(String appName) {
        return storeAccess.inContext(context -> context.getApplicationDownloadTrends(appName));
    }

    public Mono<List<ApplicationTag>> listTags() {
        return storeAccess.inContext(context -> context.listApplicationTags());
    }

    /**
     * Reads accountBound from the same store context that fetched the detail, so the account state
     * and the price data come from one access.
     */
    public Mono<PurchaseEligibility> getPurchaseEligibility(String appName) {
        return storeAccess.inContext(context -> context.getApplicationDetail(appName)
            .map(detail -> toPurchaseEligibility(detail.application(), context.accountBound())));
    }

    /**
     * Fetches the Halo version once per page and groups the installations once. Summaries with no
     * local match get an empty installation list.
     */
    private Mono<ApplicationPage> enrich(ApplicationPage page,
        List<InstalledApp> installed) {
        return getHaloVersion().map(haloVersion -> {
            var grouped = groupByStoreAppName(installed);
            var items = page.items().stream()
                .map(application -> enrich(application,
                    grouped.getOrDefault(application.name(), List.of()), haloVersion))
                .toList();
            return new ApplicationPage(page.page(), page.size(), page.total(), page.totalPages(),
                page.first(), page.last(), page.hasNext(), page.hasPrevious(), items);
        });
    }

    private Mono<ApplicationSummary> enrich(ApplicationSummary application,
        List<InstalledApp> installed) {
        return getHaloVersion()
            .map(haloVersion -> enrich(application, installed, haloVersion));
    }

    /**
     * compatible has three states: null when there is no latest release, otherwise the policy
     * result. So NO_RELEASE and INCOMPATIBLE can never both appear. For example, an app with no
     * release that is not downloadable gets [NO_RELEASE, NOT_DOWNLOADABLE] in that fixed order.
     */
    private ApplicationSummary enrich(ApplicationSummary application,
        List<InstalledApp> installed, String haloVersion) {
        var release = application.latestRelease();
        Boolean compatible = release == null
            ? null
            : Boolean.valueOf(updatePolicy.isCompatible(haloVersion, release.requires()));
        var applicationBlockers = new ArrayList<ApplicationBlocker>();
        if (release == null) {
            applicationBlockers.add(ApplicationBlocker.NO_RELEASE);
        }
        if (Boolean.FALSE.equals(compatible)) {
            applicationBlockers.add(ApplicationBlocker.INCOMPATIBLE);
        }
        if (!application.downloadable()) {
            applicationBlockers.add(ApplicationBlocker.NOT_DOWNLOADABLE);
        }

        var store = toPolicyApplication(application);
        var installations = installed.stream()
            .map(local -> toInstallation(local,
                updatePolicy.evaluate(local, store, haloVersion)))
            .toList();
        return application
            .withEligibility(compatible, applicationBlockers)
            .withInstallations(installations);
    }

    /**
     * LinkedHashMap keeps the store names in the order they were first seen in the installed list.
     */
    private Map<String, List<InstalledApp>> groupByStoreAppName(List<InstalledApp> installed) {
        return installed.stream()
            .collect(Collectors.groupingBy(InstalledApp::storeAppName, LinkedHashMap::new,
                Collectors.toList()));
    }

    /**
     * Maps the type by constant name, so the summary type and StoreApplication.Type must share
     * constant names. An unmatched name throws IllegalArgumentException.
     */
    private StoreApplication toPolicyApplication(ApplicationSummary application) {
        var release = application.latestRelease();
        return new StoreApplication(application.name(),
            StoreApplication.Type.valueOf(application.type().name()),
            release == null ? null : new StoreRelease(release.version(), release.requires()),
            application.downloadable());
    }

    private ApplicationInstallation toInstallation(InstalledApp local,
        InstalledAppUpdate update) {
        return new ApplicationInstallation(update.kind(), update.name(), update.displayName(),
            update.currentVersion(), update.latestVersion(), update.requires(),
            update.status(), update.compatible(), update.downloadable(),
            update.inDevelopment(), update.upgradeable(), local.pluginState(),
            updatePolicy.blockers(update));
    }

    /**
     * Checks in a fixed order, so the first matching reason wins. For example, an unbound account
     * that has already bought the app still gets ACCOUNT_REQUIRED. A missing price config counts
     * as not for sale, the same as a FREE price mode.
     */
    private PurchaseEligibility toPurchaseEligibility(ApplicationSummary application,
        boolean accountBound) {
        PurchaseEligibilityReason reason;
        if (!accountBound) {
            reason = PurchaseEligibilityReason.ACCOUNT_REQUIRED;
        } else if (application.bought()) {
            reason = PurchaseEligibilityReason.ALREADY_PURCHASED;
        } else if (application.priceConfig() == null
            || application.priceConfig().mode() == ApplicationPriceMode.FREE) {
            reason = PurchaseEligibilityReason.NOT_FOR_SALE;
        } else if (!application.availableForPurchase()) {
            reason = PurchaseEligibilityReason.UNAVAILABLE;
        } else {
            reason = PurchaseEligibilityReason.ELIGIBLE;
        }
        var eligible = reason == PurchaseEligibilityReason.ELIGIBLE;
        // Only eligible results get a URL. Resolving an absolute path keeps the scheme and host of
        // the configured endpoint but replaces any path it has.
        var purchaseUrl = eligible
            ? URI.create(buildInfoProperties.getHaloEndpoint())
            .resolve("/store/apps/" + application.name() + "/buy").toString()
            : null;
        return new PurchaseEligibility(eligible, accountBound, application.bought(),
            application.availableForPurchase(), reason, purchaseUrl);
    }

    /**
     * Re-read on each call. A missing version or a failed lookup both fall back to "0.0.0", so
     * compatibility checks still run rather than erroring.
     */
    private Mono<String> getHaloVersion() {
        return systemInfoGetter.get()
            .flatMap(systemInfo -> Mono.justOrEmpty(systemInfo.getVersion()))
            .map(Object::toString)
            .defaultIfEmpty("0.0.0")
            .onErrorReturn("0.0.0");
    }
}
