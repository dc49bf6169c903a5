/*
 * Maps local plugin and theme extensions to InstalledApp values and manages the annotation that
 * ties each one to a Store application. Every lookup hides extensions that carry a deletion
 * timestamp, so an application being deleted behaves as absent. Single lookups and binds report
 * absence as InstalledAppNotFoundException. Binding is a compare-and-set on the annotation: the
 * caller states which Store name it expects to replace, and the write only happens when that
 * matches.
 */
package run.halo.appstore.update;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.data.domain.Sort;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.MetadataOperator;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.appstore.license.InstalledPaymentModelPolicy;
import run.halo.appstore.problem.StoreBindingConflictException;

@Component
public class InstalledAppResolver {

    /**
     * Annotation key whose trimmed, non-blank value is the bound Store application name; an absent
     * or blank value means unbound.
     */
    public static final String STORE_APP_ID = "store.halo.run/app-id";

    /**
     * Plugin annotation key; only the exact value "dev" marks the plugin as in development.
     */
    static final String PLUGIN_RUNTIME_MODE = "plugin.halo.run/runtime-mode";

    private final ReactiveExtensionClient extensionClient;

    public InstalledAppResolver(ReactiveExtensionClient extensionClient) {
        this.extensionClient = extensionClient;
    }

    /**
     * Emits every bound plugin before any bound theme. The deletion check is applied both in the
     * list query and again per item.
     */
    public Flux<InstalledApp> listBoundApps() {
        ListOptions options =
            ListOptions.builder()
                .fieldQuery(ExtensionUtil.notDeleting())
                .build();
        return Flux.concat(
            extensionClient.listAll(Plugin.class, options, Sort.unsorted())
                .filter(this::isNotDeleting)
                .filter(plugin -> hasStoreAppName(plugin.getMetadata()))
                .map(this::toInstalledPlugin),
            extensionClient.listAll(Theme.class, options, Sort.unsorted())
                .filter(this::isNotDeleting)
                .filter(theme -> hasStoreAppName(theme.getMetadata()))
                .map(this::toInstalledTheme)
        );
    }

    public Mono<InstalledApp> get(InstalledAppKind kind, String name) {
        // A blank name fails fast with not-found instead of fetching.
        if (!StringUtils.hasText(name)) {
            return Mono.error(new InstalledAppNotFoundException());
        }
        Mono<InstalledApp> installed;
        // Any kind other than PLUGIN, null included, takes the theme branch.
        if (kind == InstalledAppKind.PLUGIN) {
            installed = extensionClient.fetch(Plugin.class, name)
                .filter(this::isNotDeleting)
                .map(this::toInstalledPlugin);
        } else {
            installed = extensionClient.fetch(Theme.class, name)
                .filter(this::isNotDeleting)
                .map(this::toInstalledTheme);
        }
        return installed
            .switchIfEmpty(Mono.error(new InstalledAppNotFoundException()));
    }

    public Mono<Map<String, String>> getAnnotations(InstalledAppKind kind, String name) {
        if (!StringUtils.hasText(name)) {
            return Mono.error(new InstalledAppNotFoundException());
        }
        return fetch(kind, name)
            .map(extension -> {
                Map<String, String> annotations =
                    extension.getMetadata().getAnnotations();
                // The caller receives an immutable copy, or an empty map when the extension has no
                // annotations.
                return annotations == null ? Map.of() : Map.copyOf(annotations);
            });
    }

    /**
     * Resolves to false when the requested name is already bound and nothing is written, and to
     * true after a successful update. Blank names fail as not-found.
     */
    public Mono<Boolean> bind(InstalledAppKind kind, String name,
        String storeAppName, @Nullable String expectedStoreAppName) {
        if (!StringUtils.hasText(name) || !StringUtils.hasText(storeAppName)) {
            return Mono.error(new InstalledAppNotFoundException());
        }
        return fetch(kind, name)
            .flatMap(extension -> {
                var metadata = extension.getMetadata();
                // Works on a copy so the fetched metadata stays untouched on the early returns.
                HashMap<String, String> annotations = metadata.getAnnotations() == null
                    ? new HashMap<>() : new HashMap<>(metadata.getAnnotations());
                String normalizedStoreAppName = storeAppName.trim();
                String currentStoreAppName = normalizeStoreAppName(
                    annotations.get(STORE_APP_ID)
                );
                // Both sides are trimmed, so a stored " foo " counts as already bound to "foo".
                if (normalizedStoreAppName.equals(currentStoreAppName)) {
                    return Mono.just(false);
                }
                // Blank and null expectations both normalize to null, which matches only an
                // unbound application. For example, current "foo", request "bar", expected null
                // gives a conflict reporting "foo" and "bar", while expected "foo" goes on to
                // write.
                if (!Objects.equals(
                    normalizeStoreAppName(expectedStoreAppName), currentStoreAppName)) {
                    return Mono.error(new StoreBindingConflictException(
                        currentStoreAppName == null ? "" : currentStoreAppName,
                        normalizedStoreAppName));
                }
                // The annotation is written only after both checks pass, so a conflict or a no-op
                // never reaches the update call.
                annotations.put(STORE_APP_ID, normalizedStoreAppName);
                metadata.setAnnotations(annotations);
                return extensionClient.update(extension).thenReturn(true);
            });
    }

    private Mono<? extends Extension> fetch(InstalledAppKind kind, String name) {
        Mono<? extends Extension> extension =
            kind == InstalledAppKind.PLUGIN
                ? extensionClient.fetch(Plugin.class, name)
                : extensionClient.fetch(Theme.class, name);
        return extension
            .filter(this::isNotDeleting)
            .switchIfEmpty(Mono.error(new InstalledAppNotFoundException()));
    }

    /**
     * An extension with a deletion timestamp set counts as being deleted.
     */
    private boolean isNotDeleting(Extension extension) {
        return extension.getMetadata().getDeletionTimestamp() == null;
    }

    private boolean hasStoreAppName(MetadataOperator metadata) {
        return StringUtils.hasText(readStoreAppName(metadata));
    }

    private String readStoreAppName(MetadataOperator metadata) {
        Map<String, String> annotations = metadata.getAnnotations();
        if (annotations == null) {
            return null;
        }
        return normalizeStoreAppName(annotations.get(STORE_APP_ID));
    }

    /**
     * Trims the name and maps null or whitespace-only input to null, so callers can compare with
     * Objects.equals.
     */
    private String normalizeStoreAppName(@Nullable String storeAppName) {
        return StringUtils.hasText(storeAppName) ? storeAppName.trim() : null;
    }

    private InstalledApp toInstalledPlugin(Plugin plugin) {
        MetadataOperator metadata = plugin.getMetadata();
        Plugin.PluginSpec spec = plugin.getSpec();
        Map<String, String> annotations = metadata.getAnnotations();
        // The display name falls back to the extension name when blank. The plugin phase is null
        // when the plugin has no status yet.
        return new InstalledApp(
            InstalledAppKind.PLUGIN,
            metadata.getName(),
            displayName(spec.getDisplayName(), metadata.getName()),
            readStoreAppName(metadata),
            spec.getVersion(),
            annotations != null
                && "dev".equals(annotations.get(PLUGIN_RUNTIME_MODE)),
            new InstalledPluginState(
                spec.getEnabled(),
                plugin.getStatus() == null ? null : plugin.getStatus().getPhase()
            ),
            InstalledPaymentModelPolicy.requiresLicense(annotations)
        );
    }

    private InstalledApp toInstalledTheme(Theme theme) {
        MetadataOperator metadata = theme.getMetadata();
        Theme.ThemeSpec spec = theme.getSpec();
        return new InstalledApp(
            InstalledAppKind.THEME,
            metadata.getName(),
            displayName(spec.getDisplayName(), metadata.getName()),
            readStoreAppName(metadata),
            spec.getVersion(),
            isThemeInDevelopment(theme),
            null,
            InstalledPaymentModelPolicy.requiresLicense(metadata.getAnnotations())
        );
    }

    private boolean isThemeInDevelopment(Theme theme) {
        Theme.ThemeStatus status = theme.getStatus();
        // A missing status or a null flag counts as not in development.
        return status != null && Boolean.TRUE.equals(status.getInDevelopment());
    }

    private String displayName(String displayName, String name) {
        return StringUtils.hasText(displayName) ? displayName : name;
    }

}
