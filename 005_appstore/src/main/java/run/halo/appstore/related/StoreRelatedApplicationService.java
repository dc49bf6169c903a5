/*
 * Works out which store applications a local application declares as required or recommended, and
 * whether each one can be installed. list reads the local annotations, the apps already bound to
 * the store and the Halo version together. resolve then parses both JSON annotation arrays,
 * removes duplicates and names already installed, fetches store summaries in chunks, and
 * classifies each name. Required names come first, then recommended ones, each in annotation
 * order.
 */
package run.halo.appstore.related;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemInfoGetter;
import run.halo.appstore.application.ApplicationPage;
import run.halo.appstore.application.ApplicationSort;
import run.halo.appstore.application.ApplicationSummary;
import run.halo.appstore.client.StoreAccess;
import run.halo.appstore.client.StoreAccessContext;
import run.halo.appstore.client.StoreApplicationQuery;
import run.halo.appstore.update.InstalledApp;
import run.halo.appstore.update.InstalledAppKind;
import run.halo.appstore.update.InstalledAppResolver;
import run.halo.appstore.update.InstalledAppUpdatePolicy;

import tools.jackson.databind.json.JsonMapper;

@Service
public class StoreRelatedApplicationService {

    /**
     * Each chunk becomes one store query that asks for page 1 with a size equal to the chunk
     * length, so every name in the chunk fits on a single page.
     */
    private static final int STORE_QUERY_CHUNK_SIZE = 100;

    private static final JsonMapper JSON_MAPPER = JsonMapper.shared();
    /**
     * Each annotation value is expected to be a JSON array of store app names.
     */
    static final String REQUIRED_APPS = "store.halo.run/required-apps";
    static final String RECOMMENDED_APPS = "store.halo.run/recommended-apps";

    private final StoreAccess storeAccess;
    private final InstalledAppResolver installedAppResolver;
    private final InstalledAppUpdatePolicy updatePolicy;
    private final SystemInfoGetter systemInfoGetter;

    public StoreRelatedApplicationService(
        StoreAccess storeAccess,
        InstalledAppResolver installedAppResolver,
        InstalledAppUpdatePolicy updatePolicy,
        SystemInfoGetter systemInfoGetter
    ) {
        this.storeAccess = storeAccess;
        this.installedAppResolver = installedAppResolver;
        this.updatePolicy = updatePolicy;
        this.systemInfoGetter = systemInfoGetter;
    }

    public Mono<RelatedApplicationList> list(
        InstalledAppKind kind,
        String localName,
        RelatedApplicationAction action
    ) {
        // The three lookups are combined with zip. If either resolver lookup completes empty, zip
        // and therefore list complete empty instead of producing an empty list. The store context
        // from inContext is used only for the application queries.
        return storeAccess.inContext(context -> Mono.zip(
                installedAppResolver.getAnnotations(kind, localName),
                installedAppResolver.listBoundApps().collectList(),
                getHaloVersion()
            )
            .flatMap(tuple -> resolve(
                context,
                tuple.getT1(),
                tuple.getT2(),
                tuple.getT3(),
                action
            )));
    }

    private Mono<RelatedApplicationList> resolve(
        StoreAccessContext context, Map<String, String> annotations, List<InstalledApp> installed,
        String haloVersion, RelatedApplicationAction action) {
        // Recommended names that are also required are dropped, so a name in both lists appears
        // once, as required. For example, required ["a","b","a"] and recommended ["b","c"] give
        // required [a,b] and recommended [c].
        var required = unique(parse(annotations.get(REQUIRED_APPS)), Set.of());
        var recommended =
            unique(parse(annotations.get(RECOMMENDED_APPS)), new LinkedHashSet<>(required));
        // This check runs before installed apps are filtered out, so an UPGRADE with no required
        // names is empty even when recommended apps exist.
        if (action == RelatedApplicationAction.UPGRADE && required.isEmpty()) {
            return Mono.just(new RelatedApplicationList(List.of()));
        }
        // Names of apps already bound locally; they are removed from both groups so that only
        // missing apps are listed.
        var installedNames = installed.stream()
            .map(InstalledApp::storeAppName)
            .collect(Collectors.toSet());
        required = required.stream()
            .filter(name -> !installedNames.contains(name))
            .toList();
        recommended = recommended.stream()
            .filter(name -> !installedNames.contains(name))
            .toList();
        var names = new ArrayList<>(required);
        names.addAll(recommended);
        // When every named app is already installed, the store is not queried at all.
        if (names.isEmpty()) {
            return Mono.just(new RelatedApplicationList(List.of()));
        }
        var requiredNames = Set.copyOf(required);
        // concatMap queries the chunks one after another. The results are merged into a map keyed
        // by summary name, so a name the store did not return maps to null and is later reported
        // as NOT_FOUND.
        return Flux.fromIterable(partition(names))
            .concatMap(chunk -> context.listApplications(new StoreApplicationQuery(
                    null,
                    1,
                    chunk.size(),
                    ApplicationSort.RECENTLY_UPDATED,
                    null,
                    null,
                    null,
                    false,
                    chunk
                )))
            .flatMapIterable(ApplicationPage::items)
            .collectMap(ApplicationSummary::name)
            .map(applications -> {
                // Iterating over the requested names rather than the store results keeps
                // annotation order and yields exactly one item per name.
                var items = names.stream()
                    .map(name -> toRelated(
                        name,
                        requiredNames.contains(name)
                            ? RelatedApplicationGroup.REQUIRED
                            : RelatedApplicationGroup.RECOMMENDED,
                        applications.get(name),
                        haloVersion
                    ))
                    .toList();
                return new RelatedApplicationList(items);
            });
    }

    /**
     * Splits the names into consecutive sub-list views of at most 100; for example, 250 names give
     * ranges 0-100, 100-200 and 200-250. The views are backed by names, which is not modified
     * afterwards.
     */
    private List<List<String>> partition(List<String> names) {
        var chunks = new ArrayList<List<String>>();
        for (var index = 0; index < names.size(); index += STORE_QUERY_CHUNK_SIZE) {
            var end = Math.min(index + STORE_QUERY_CHUNK_SIZE, names.size());
            chunks.add(names.subList(index, end));
        }
        return chunks;
    }

    /**
     * Checks run in order: found, has a latest release, compatible with the Halo version,
     * downloadable. The first failed check sets the reason and makes installable false.
     */
    private RelatedApplication toRelated(
        String name, RelatedApplicationGroup group, ApplicationSummary application,
        String haloVersion) {
        if (application == null) {
            return new RelatedApplication(name, group, null, false,
                RelatedApplicationReason.NOT_FOUND);
        }
        var release = application.latestRelease();
        if (release == null) {
            return new RelatedApplication(name, group, application, false,
                RelatedApplicationReason.NO_RELEASE);
        }
        if (!updatePolicy.isCompatible(haloVersion, release.requires())) {
            return new RelatedApplication(name, group, application, false,
                RelatedApplicationReason.INCOMPATIBLE);
        }
        if (!application.downloadable()) {
            return new RelatedApplication(name, group, application, false,
                RelatedApplicationReason.NOT_DOWNLOADABLE);
        }
        return new RelatedApplication(name, group, application, true, null);
    }

    /**
     * A blank or malformed annotation yields an empty list instead of an error. Blank or null
     * entries are dropped before the rest are trimmed, so " a " becomes "a".
     */
    private List<String> parse(String raw) {
        if (!StringUtils.hasText(raw)) {
            return List.of();
        }
        try {
            return Arrays.stream(JSON_MAPPER.readValue(raw, String[].class))
                .filter(StringUtils::hasText)
                .map(String::trim)
                .toList();
        } catch (RuntimeException error) {
            return List.of();
        }
    }

    /**
     * Seeding the set with ignored removes those names as well, and the order of first occurrence
     * is kept.
     */
    private List<String> unique(List<String> values, Set<String> ignored) {
        var seen = new LinkedHashSet<String>(ignored);
        return values.stream()
            .filter(seen::add)
            .toList();
    }

    /**
     * A missing version or a failed lookup falls back to "0.0.0", so this source never fails list,
     * and compatibility is then judged against 0.0.0.
     */
    private Mono<String> getHaloVersion() {
        return systemInfoGetter.get()
            .flatMap(systemInfo -> Mono.justOrEmpty(systemInfo.getVersion()))
            .map(Object::toString)
            .defaultIfEmpty("0.0.0")
            .onErrorReturn("0.0.0");
    }
}
