/*
 * Looks up update information for one installed theme or plugin against the app store. Both public
 * methods run inside a store access context and resolve the local app by kind and name. If the app
 * has no store app name, they fail with a conflict exception before calling the store. getUpdate
 * searches the store and passes the match, or null, with the running Halo version to the update
 * policy. getUpdateDetail fetches the store record and checks that its latest release still
 * matches what the caller expects.
 */
package run.halo.appstore.update;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemInfoGetter;
import run.halo.appstore.client.StoreAccess;
import run.halo.appstore.client.StoreApplicationDetail;

@Service
public class InstalledAppUpdateService {

    static final String STORE_APP_ID = "store.halo.run/app-id";
    private final StoreAccess storeAccess;
    private final InstalledAppResolver installedAppResolver;
    private final SystemInfoGetter systemInfoGetter;
    private final InstalledAppUpdatePolicy policy;

    public InstalledAppUpdateService(StoreAccess storeAccess,
        InstalledAppResolver installedAppResolver,
        SystemInfoGetter systemInfoGetter, InstalledAppUpdatePolicy policy) {
        this.storeAccess = storeAccess;
        this.installedAppResolver = installedAppResolver;
        this.systemInfoGetter = systemInfoGetter;
        this.policy = policy;
    }

    /**
     * An unknown local app gives an empty result, because flatMap on an empty Mono emits nothing.
     */
    public Mono<InstalledAppUpdate> getUpdate(InstalledAppKind kind, String name) {
        return storeAccess.inContext(context -> installedAppResolver.get(kind, name)
            .flatMap(local -> requireBinding(local)
                .then(Mono.defer(
                    () -> context.searchApplications(List.of(local.storeAppName()))))
                .flatMap(applications -> getHaloVersion()
                    .map(haloVersion -> {
                        // The search may return other apps, so only an exact name match counts;
                        // with no match the policy receives null.
                        var application = applications.stream()
                            .filter(item -> Objects.equals(local.storeAppName(), item.name()))
                            .findFirst()
                            .orElse(null);
                        return policy.evaluate(local, application, haloVersion);
                    }))));
    }

    /**
     * expectedLatestVersion is the version the caller saw; a different store release makes
     * toUpdateDetail throw a conflict.
     */
    public Mono<InstalledAppUpdateDetail> getUpdateDetail(InstalledAppKind kind, String name,
        String expectedLatestVersion) {
        return storeAccess.inContext(context -> installedAppResolver.get(kind, name)
            .flatMap(local -> requireBinding(local)
                .then(Mono.defer(
                    () -> context.getApplication(local.storeAppName())))
                .map(store -> toUpdateDetail(local, store, expectedLatestVersion))));
    }

    /**
     * A missing version or a failed lookup both fall back to 0.0.0, so this step never fails the
     * check.
     */
    private Mono<String> getHaloVersion() {
        return systemInfoGetter.get()
            .flatMap(systemInfo -> Mono.justOrEmpty(systemInfo.getVersion()))
            .map(version -> version.toString())
            .defaultIfEmpty("0.0.0")
            .onErrorReturn("0.0.0");
    }

    /**
     * Completes empty when the store app name has text, which lets then continue; otherwise it
     * errors.
     */
    private Mono<Void> requireBinding(InstalledApp local) {
        return StringUtils.hasText(local.storeAppName())
            ? Mono.empty()
            : Mono.error(new InstalledAppUpdateConflictException());
    }

    private InstalledAppUpdateDetail toUpdateDetail(InstalledApp local,
        StoreApplicationDetail store, String expectedLatestVersion) {
        var release = store.latestRelease();
        // Any of three mismatches is a conflict: the store returned a different app, it has no
        // latest release, or the release moved on, for example the caller expected 1.2.0 but the
        // store now lists 1.3.0.
        if (!Objects.equals(local.storeAppName(), store.name())
            || release == null
            || !Objects.equals(expectedLatestVersion, release.version())) {
            throw new InstalledAppUpdateConflictException();
        }
        // Imagery and release notes are optional in the store record, so their fields become null
        // rather than failing.
        var imagery = store.imagery();
        var notes = release.notes();
        return new InstalledAppUpdateDetail(local.kind(), local.name(), local.storeAppName(),
            release.version(),
            imagery == null ? null : imagery.logo(),
            imagery == null ? null : imagery.cover(),
            notes == null ? null : notes.html());
    }
}
