/*
 * Plugin lifecycle entry point that refuses to start without a valid license. Once licensed, it
 * registers four document-related extension types with the scheme manager, together with the
 * indexes used to query them. start also clears a cache directory under the plugins root, so
 * nothing cached by an earlier run survives a restart. stop unregisters the same four schemes, and
 * delete removes one named ConfigMap through the extension client.
 */
package run.halo.doc;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;

@Slf4j
@EnableAsync
@Component
public class HaloDocPlugin extends BasePlugin {
    private final SchemeManager schemeManager;

    private final ExtensionClient client;

    /**
     * Supplies the plugins root path that start resolves the cache directory against.
     */
    private final PluginsRootGetter pluginsRootGetter;

    public HaloDocPlugin(PluginContext pluginContext, SchemeManager schemeManager,
        ExtensionClient client,
        PluginsRootGetter pluginsRootGetter) {
        super(pluginContext);
        this.schemeManager = schemeManager;
        this.client = client;
        this.pluginsRootGetter = pluginsRootGetter;
    }

    @Override
    public void start() {
        // 检查license，如果不合法则插件也无法启动
        if (!CheckLicense.hasLicensed()) {
            // Throwing aborts start before any scheme is registered, so an unlicensed plugin
            // leaves no extension types registered.
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }
        // Doc gets no extra index specs, so it is registered without a builder callback.
        schemeManager.register(Doc.class);
        // Index names mirror the spec field paths they read; priority is indexed as its decimal
        // string via String.valueOf, and type by its name().
        schemeManager.register(DocTree.class, schemeBuilder -> {
            schemeBuilder.add(new IndexSpec()
                .setName("spec.priority")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(DocTree.class,
                    tree -> String.valueOf(tree.getSpec().getPriority()))));
            schemeBuilder.add(new IndexSpec()
                .setName("spec.type")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(DocTree.class,
                    tree -> tree.getSpec().getType().name())));
            schemeBuilder.add(new IndexSpec()
                .setName("spec.projectVersionName")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(DocTree.class,
                    tree -> tree.getSpec().getProjectVersionName())));
        });

        schemeManager.register(Project.class, schemeBuilder -> {
            // setUnique(true) makes this index reject two projects that share one slug.
            schemeBuilder.add(new IndexSpec()
                .setName("spec.slug")
                .setUnique(true)
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(Project.class,
                    project -> project.getSpec().getSlug())));
        });

        schemeManager.register(ProjectVersion.class, schemeBuilder -> {
            schemeBuilder.add(new IndexSpec()
                .setName("spec.projectName")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(ProjectVersion.class,
                    projectVersion -> projectVersion.getSpec().getProjectName())));
            // Unlike the project slug index, this one is not unique, so versions of different
            // projects may share a slug.
            schemeBuilder.add(new IndexSpec()
                .setName("spec.slug")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(ProjectVersion.class,
                    projectVersion -> projectVersion.getSpec().getSlug())));
        });

        // Resolves to <plugins root>/plugins/caches/docsme.
        final var cacheDir = pluginsRootGetter.get().resolve("plugins/caches/docsme");
        try {
            // deleteRecursively returns false instead of throwing when the directory is absent, so
            // a first start is harmless; only I/O errors are logged, and start continues either
            // way.
            FileSystemUtils.deleteRecursively(cacheDir);
        } catch (IOException e) {
            log.warn("Failed to delete doc plugin cache directory: {}", cacheDir, e);
        }
    }

    @Override
    public void stop() {
        // Each Scheme is rebuilt from its class so that it matches the type registered in start.
        schemeManager.unregister(Scheme.buildFromType(Doc.class));
        schemeManager.unregister(Scheme.buildFromType(DocTree.class));
        schemeManager.unregister(Scheme.buildFromType(Project.class));
        schemeManager.unregister(Scheme.buildFromType(ProjectVersion.class));
    }

    @Override
    public void delete() {
        // fetch returns an Optional, so a missing ConfigMap makes this a no-op; only this one
        // named ConfigMap is deleted here.
        client.fetch(ConfigMap.class, "doc-tree-route-map.docsme.halo.run")
            .ifPresent(client::delete);
    }
}
