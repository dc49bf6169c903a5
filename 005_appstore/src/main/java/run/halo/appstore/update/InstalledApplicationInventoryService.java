/*
 * Lists every installed theme and plugin that is bound to a store app. Each entry carries a
 * license summary and a theme activation flag, plus store details and an update verdict when the
 * store is reachable. The active theme name and the activations grouped by app are fetched
 * together, and then the bound apps are sorted. Their distinct store names are searched in chunks,
 * and the results are keyed by name and evaluated by the update policy. Known store and credential
 * failures become an UNAVAILABLE result that still lists the local apps.
 */
package run.halo.appstore.update;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.SystemInfoGetter;
import run.halo.app.infra.SystemSetting;
import run.halo.appstore.client.InvalidStoreCredentialException;
import run.halo.appstore.client.StoreAccess;
import run.halo.appstore.client.StoreAccessContext;
import run.halo.appstore.client.StoreApplication;
import run.halo.appstore.client.StoreBadResponseException;
import run.halo.appstore.client.StoreUnavailableException;
import run.halo.appstore.credential.InvalidProCredentialException;
import run.halo.appstore.license.Activation;
import run.halo.appstore.license.ActivationLookupService;

@Component
public class InstalledApplicationInventoryService {

    /**
     * Largest number of store app names sent in one search request.
     */
    static final int STORE_QUERY_CHUNK_SIZE = 100;
    /**
     * At most this many chunk searches run at once.
     */
    static final int STORE_QUERY_CONCURRENCY = 2;

    private final InstalledAppResolver installedAppResolver;
    private final ReactiveExtensionClient extensionClient;
    private final StoreAccess storeAccess;
    private final SystemInfoGetter systemInfoGetter;
    private final InstalledAppUpdatePolicy updatePolicy;
    private final ActivationLookupService activationLookupService;

    public InstalledApplicationInventoryService(InstalledAppResolver installedAppResolver,
        ReactiveExtensionClient extensionClient,
        StoreAccess storeAccess,
        SystemInfoGetter systemInfoGetter,
        InstalledAppUpdatePolicy updatePolicy,
        ActivationLookupService activationLookupService) {
        this.installedAppResolver = installedAppResolver;
        this.extensionClient = extensionClient;
        this.storeAccess = storeAccess;
        this.systemInfoGetter = systemInfoGetter;
        this.updatePolicy = updatePolicy;
        this.activationLookupService = activationLookupService;
    }

    public Mono<InstalledApplicationList> listInstalledApplications() {
        // Mono.zip emits nothing if either source is empty, so activatedThemeName supplies an
        // empty-string default when no theme is set.
        return Mono.zip(activatedThemeName(), activationLookupService.listGroupedByAppName())
            .flatMap(tuple -> installedAppResolver.listBoundApps()
                .map(app -> new LocalApplication(app,
                    app.kind() == InstalledAppKind.THEME
                        ? app.name().equals(tuple.getT1())
                        : null))
                .sort(
                    Comparator.comparing((LocalApplication local) -> local.app().kind())
                        .thenComparing(local -> local.app().name()))
                .collectList()
                .map(installedApps -> new LocalInventory(installedApps, tuple.getT2())))
            .flatMap(installedApps -> enrich(installedApps)
                .onErrorResume(error -> unavailable(installedApps, error)));
    }

    private Mono<InstalledApplicationList> enrich(LocalInventory inventory) {
        // With nothing installed the store is never contacted and the list is reported as checked.
        if (inventory.apps().isEmpty()) {
            return Mono.just(new InstalledApplicationList(List.of(),
                InstalledApplicationRemote.checked()));
        }
        return storeAccess.inContext(context -> resolveStoreApplications(context, inventory));
    }

    private Mono<InstalledApplicationList> resolveStoreApplications(StoreAccessContext context,
        LocalInventory inventory) {
        var installedApps = inventory.apps();
        // LinkedHashSet drops duplicate store names but keeps the sorted order, so two apps bound
        // to one store app cause one lookup.
        var storeAppNames = installedApps.stream()
            .map(local -> local.app().storeAppName())
            .collect(Collectors.toCollection(LinkedHashSet::new));

        // For example, 250 distinct names become chunks of 100, 100 and 50, searched at most two
        // at a time; List.copyOf also rejects null names.
        return Flux.fromIterable(partition(List.copyOf(storeAppNames)))
            .flatMap(context::searchApplications, STORE_QUERY_CONCURRENCY)
            .flatMapIterable(applications -> applications)
            .collectMap(StoreApplication::name, application -> application, LinkedHashMap::new)
            .flatMap(storeApplications -> getHaloVersion()
                .map(haloVersion -> checked(inventory, storeApplications, haloVersion)));
    }

    private InstalledApplicationList checked(
        LocalInventory inventory,
        Map<String, StoreApplication> storeApplications,
        String haloVersion) {
        var items = inventory.apps().stream()
            .map(local -> enriched(local, storeApplications.get(local.app().storeAppName()),
                haloVersion, inventory.activations()))
            .toList();
        return new InstalledApplicationList(items, InstalledApplicationRemote.checked());
    }

    private InstalledApplication enriched(LocalApplication local,
        @Nullable StoreApplication store,
        String haloVersion,
        Map<String, List<Activation>> activations) {
        var update = updatePolicy.evaluate(local.app(), store, haloVersion);
        // The store summary is filled only when a store record exists, while an update entry is
        // always built from the policy outcome and its blockers.
        return localApplication(local,
            store == null ? null : new InstalledApplicationStore(store.name(), store.displayName(),
                store.logo(), store.screenshots()),
            new InstalledApplicationUpdate(update.latestVersion(), update.requires(),
                update.status(), update.compatible(), update.downloadable(), update.upgradeable(),
                updatePolicy.blockers(update)),
            activations);
    }

    private Mono<InstalledApplicationList> unavailable(LocalInventory inventory, Throwable error) {
        // Errors with no known reason are rethrown; the others keep every local app but leave
        // store and update null.
        var reason = remoteReason(error);
        if (reason == null) {
            return Mono.error(error);
        }
        var items = inventory.apps().stream()
            .map(local -> localApplication(local, null, null, inventory.activations()))
            .toList();
        return Mono.just(
            new InstalledApplicationList(items, InstalledApplicationRemote.unavailable(reason)));
    }

    @Nullable
    private InstalledApplicationRemote.Reason remoteReason(Throwable error) {
        if (error instanceof OfflineModeEnabledException) {
            return InstalledApplicationRemote.Reason.OFFLINE;
        }
        if (error instanceof InvalidStoreCredentialException) {
            return InstalledApplicationRemote.Reason.INVALID_STORE_CREDENTIAL;
        }
        if (error instanceof InvalidProCredentialException) {
            return InstalledApplicationRemote.Reason.INVALID_PRO_CREDENTIAL;
        }
        if (error instanceof StoreUnavailableException) {
            return InstalledApplicationRemote.Reason.STORE_UNAVAILABLE;
        }
        if (error instanceof StoreBadResponseException) {
            return InstalledApplicationRemote.Reason.BAD_RESPONSE;
        }
        return null;
    }

    private List<List<String>> partition(List<String> names) {
        var chunks = new ArrayList<List<String>>();
        for (int index = 0; index < names.size(); index += STORE_QUERY_CHUNK_SIZE) {
            // Each chunk is a subList view up to the smaller of index plus chunk size and the list
            // size, so the last chunk may be shorter.
            chunks.add(names.subList(index, Math.min(index + STORE_QUERY_CHUNK_SIZE, names.size())));
        }
        return chunks;
    }

    private Mono<String> getHaloVersion() {
        // An absent or failed version lookup becomes 0.0.0.
        return systemInfoGetter.get()
            .flatMap(systemInfo -> Mono.justOrEmpty(systemInfo.getVersion()))
            .map(version -> version.toString())
            .defaultIfEmpty("0.0.0")
            .onErrorReturn("0.0.0");
    }

    private Mono<String> activatedThemeName() {
        // Reads the active theme from the system ConfigMap and treats null data as an empty map;
        // each mapNotNull drops a missing setting, so the chain ends at the empty default.
        return extensionClient.fetch(ConfigMap.class, "system")
            .map(configMap -> Objects.requireNonNullElse(configMap.getData(), Map.of()))
            .mapNotNull(
                data -> SystemSetting.get(data, "theme", SystemSetting.Theme.class))
            .mapNotNull(SystemSetting.Theme::getActive)
            .defaultIfEmpty("");
    }

    private InstalledApplication localApplication(LocalApplication local,
        @Nullable InstalledApplicationStore store,
        @Nullable InstalledApplicationUpdate update,
        Map<String, List<Activation>> activations) {
        var app = local.app();
        return new InstalledApplication(app.kind(), app.name(), app.displayName(),
            app.storeAppName(), app.currentVersion(), app.inDevelopment(), app.pluginState(),
            local.activated(),
            activationLookupService.summarize(app.licenseRequired(),
                activations.getOrDefault(app.storeAppName(), List.of())),
            store, update);
    }

    /**
     * activated is null for anything that is not a theme.
     */
    private record LocalApplication(InstalledApp app, @Nullable Boolean activated) {
    }

    /**
     * Local state gathered before any store call; activations are looked up by store app name.
     */
    private record LocalInventory(List<LocalApplication> apps,
        Map<String, List<Activation>> activations) {
    }
}
