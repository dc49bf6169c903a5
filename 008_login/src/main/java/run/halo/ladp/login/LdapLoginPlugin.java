package run.halo.ladp.login;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.ladp.login.constant.LdapStatus;
import run.halo.ladp.login.extension.LdapSource;

@Component
public class LdapLoginPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    private final ExtensionClient client;

    public LdapLoginPlugin(PluginContext pluginContext, SchemeManager schemeManager,
        ExtensionClient client) {
        super(pluginContext);
        this.schemeManager = schemeManager;
        this.client = client;
    }

    @Override
    public void start() {
        // Checked before anything is registered, so a failed license leaves no scheme behind and
        // aborts startup.
        if (!CheckLicense.hasLicensed()) {
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }

        // These index names must match the field names used in the status query below.
        schemeManager.register(LdapSource.class, (indexes) -> {
            indexes.add(new IndexSpec()
                .setName("enabled")
                .setIndexFunc(
                    IndexAttributeFactory.simpleAttribute(LdapSource.class,
                        spec -> Boolean.toString(spec.isEnable())))
            );
            indexes.add(new IndexSpec()
                .setName("status")
                .setIndexFunc(
                    IndexAttributeFactory.simpleAttribute(LdapSource.class,
                        spec -> spec.getStatus() == null ? "" : spec.getStatus().toString()))
            );
        });

        // Runs after registration because filtering on "status" needs that index.
        var options = ListOptions.builder()
            .andQuery(QueryFactory.or(
                QueryFactory.equal("status", LdapStatus.doing.toString()),
                QueryFactory.equal("status", LdapStatus.todo.toString())))
            .build();

        // Each matching source is updated on its own, so a failure partway leaves earlier ones
        // already marked error.
        this.client.listAll(LdapSource.class, options, ExtensionUtil.defaultSort())
            .forEach(item -> {
                item.setStatus(LdapStatus.error);
                this.client.update(item);
            });
    }

    @Override
    public void stop() {
        // Removes only the scheme; stored LdapSource objects are not deleted here.
        schemeManager.unregister(Scheme.buildFromType(LdapSource.class));
    }
}
