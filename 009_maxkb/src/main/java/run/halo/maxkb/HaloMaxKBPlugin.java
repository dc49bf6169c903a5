/*
 * Acts as the plugin's lifecycle entry point. start refuses to run without a valid license, then
 * registers schemes with field indexes for Synchronization, SyncRule, Application and UserAppToken
 * so list queries can filter and sort on those fields. Unregistering before registering clears
 * registrations left over from an earlier start, since a scheme registered twice is otherwise not
 * replaced. stop unregisters the same four types. Each index function turns null or blank values
 * into null so such objects get no value for that index.
 */
package run.halo.maxkb;

import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.maxkb.extension.Application;
import run.halo.maxkb.extension.SyncRule;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.extension.UserAppToken;

@Component
@EnableAsync(proxyTargetClass = true)
public class HaloMaxKBPlugin extends BasePlugin {

    /**
     * Host-wide scheme registry, shared with other plugins, through which custom extension types
     * and their indexes become queryable.
     */
    private final SchemeManager schemeManager;

    public HaloMaxKBPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        // The license check runs before any scheme work. The thrown exception aborts startup,
        // leaving no schemes registered by this call.
        if (!CheckLicense.hasLicensed()) {
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }
        // The order matters: unregistering first means registerScheme always installs the index
        // definitions below rather than colliding with stale ones.
        unregisterScheme();
        registerScheme();
    }

    @Override
    public void stop() {
        // Removes the four schemes so their types and indexes stop being served while the plugin
        // is stopped.
        unregisterScheme();
    }

    /**
     * Each register call takes an extension type and a consumer that appends IndexSpecs. The spec
     * names are the field paths that list queries use in their field selectors and sorts.
     */
    private void registerScheme() {
        schemeManager.register(Synchronization.class, indexSpecs -> {
            indexSpecs.add(
                    new IndexSpec().setName("status.startTimestamp")
                            .setIndexFunc(
                                    IndexAttributeFactory.simpleAttribute(
                                            Synchronization.class, synchronization -> {
                                                // A missing start timestamp gives null, so that
                                                // Synchronization has no value under this index. A
                                                // present one is indexed by its string form.
                                                var startTimeStamp =
                                                        synchronization.getStatus().getStartTimestamp();
                                                return startTimeStamp == null ? null : startTimeStamp.toString();
                                            })));
            indexSpecs.add(
                    new IndexSpec().setName("status.phase")
                            .setIndexFunc(
                                    IndexAttributeFactory.simpleAttribute(
                                            Synchronization.class, synchronization -> {
                                                // Phase, method and operate below are indexed
                                                // through toString, with null mapped to null in the
                                                // same way.
                                                var phase = synchronization.getStatus().getPhase();
                                                return phase == null ? null : phase.toString();
                                            })));
            indexSpecs.add(
                    new IndexSpec().setName("spec.method")
                            .setIndexFunc(
                                    IndexAttributeFactory.simpleAttribute(
                                            Synchronization.class, synchronization -> {
                                                var method = synchronization.getSpec().getMethod();
                                                return method == null ? null : method.toString();
                                            })));
            indexSpecs.add(
                    new IndexSpec().setName("spec.operate")
                            .setIndexFunc(
                                    IndexAttributeFactory.simpleAttribute(
                                            Synchronization.class, synchronization -> {
                                                var operate = synchronization.getSpec().getOperate();
                                                return operate == null ? null : operate.toString();
                                            })));
            indexSpecs.add(
                    new IndexSpec().setName("spec.ruleName")
                            .setIndexFunc(
                                    IndexAttributeFactory.simpleAttribute(
                                            Synchronization.class, synchronization -> {
                                                var ruleName = synchronization.getSpec().getRuleName();
                                                // Blank names are mapped to null, so a rule name of
                                                // "  " is stored as no value rather than as
                                                // whitespace.
                                                return StringUtils.isNotBlank(ruleName) ? ruleName : null;
                                            }
                                    )
                            ));
        });
        schemeManager.register(SyncRule.class, indexSpecs -> {
            indexSpecs.add(
                    new IndexSpec().setName("spec.name")
                            .setIndexFunc(
                                    IndexAttributeFactory.simpleAttribute(
                                            SyncRule.class, rule -> {
                                                // The index is named spec.name but holds the display
                                                // name, so queries on spec.name match displayName.
                                                var name = rule.getSpec().getDisplayName();
                                                return StringUtils.isNotBlank(name) ? name : null;
                                            })));
            indexSpecs.add(
                    new IndexSpec().setName("spec.description")
                            .setIndexFunc(
                                    IndexAttributeFactory.simpleAttribute(
                                            SyncRule.class, rule -> {
                                                var description = rule.getSpec().getDescription();
                                                return StringUtils.isNotBlank(description) ? description : null;
                                            })));
            // Uses a multi-value index so one rule can match queries on any of its types. Each
            // enum constant's name goes into a set, so types [A, B, A] index as {"A", "B"}; a null
            // list gives no values.
            indexSpecs.add(
                    new IndexSpec().setName("spec.types")
                            .setIndexFunc(
                                    IndexAttributeFactory.multiValueAttribute(
                                            SyncRule.class, rule -> {
                                                var types = rule.getSpec().getTypes();
                                                return types == null ? null :
                                                        types.stream()
                                                                .map(Enum::name)
                                                                .collect(Collectors.toSet());
                                            })));
            indexSpecs.add(
                    new IndexSpec().setName("spec.status")
                            .setIndexFunc(
                                    IndexAttributeFactory.simpleAttribute(
                                            SyncRule.class, rule -> {
                                                var status = rule.getSpec().getStatus();
                                                return status == null ? null : status.toString();
                                            })));
        });
        // Indexes an Application's group so applications can be queried by group; a blank group
        // gives no value.
        schemeManager.register(Application.class, spec -> spec.add(
            new IndexSpec()
                .setName("spec.group")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(Application.class, application -> {
                    var group = application.getSpec().getGroup();
                    return StringUtils.isNotBlank(group) ? group : null;
                }))
        ));
        // Indexes tokens by user name and by app id, so a token can be looked up by either field
        // through list queries.
        schemeManager.register(UserAppToken.class, spec -> {
            spec.add(new IndexSpec()
                .setName("spec.username")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(UserAppToken.class, token -> {
                    var username = token.getSpec().getUsername();
                    return StringUtils.isNotBlank(username) ? username : null;
                }))
            );
            spec.add(new IndexSpec()
                .setName("spec.appId")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(UserAppToken.class, token -> {
                    var appId = token.getSpec().getAppId();
                    return StringUtils.isNotBlank(appId) ? appId : null;
                }))
            );
        });
    }

    /**
     * Scheme.buildFromType derives each scheme from the type's annotations, so the values match
     * what register used for the same classes.
     */
    private void unregisterScheme() {
        schemeManager.unregister(Scheme.buildFromType(Synchronization.class));
        schemeManager.unregister(Scheme.buildFromType(SyncRule.class));
        schemeManager.unregister(Scheme.buildFromType(Application.class));
        schemeManager.unregister(Scheme.buildFromType(UserAppToken.class));
    }
}
