package run.halo.app.infra;

import java.time.Instant;
import java.util.HashMap;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.event.EventListener;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import run.halo.app.core.extension.RoleBinding;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.IndexSpecs;

/**
 * Platform stand-in: at start registers the core kinds (every @GVK class under run.halo.app;
 * users indexed by spec.phone, snapshots by spec.subjectRef) and creates the system ConfigMap
 * and the first admin from halo.admin.username and halo.admin.password, with the super-role.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PlatformInitializer {

    private final SchemeManager schemeManager;

    private final ExtensionClient client;

    private final PasswordEncoder passwordEncoder;

    @Value("${halo.admin.username:admin}")
    private String adminUsername;

    @Value("${halo.admin.password}")
    private String adminPassword;

    @EventListener(ApplicationStartedEvent.class)
    @SuppressWarnings("unchecked")
    public void initialize() {
        var scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(GVK.class));
        for (var candidate : scanner.findCandidateComponents("run.halo.app")) {
            var type = ClassUtils.resolveClassName(candidate.getBeanClassName(), null);
            schemeManager.register((Class<? extends Extension>) type);
        }
        schemeManager.register(Snapshot.class, specs -> specs.add(new IndexSpec()
            .setName("spec.subjectRef")
            .setIndexFunc(IndexAttributeFactory.simpleAttribute(Snapshot.class,
                snapshot -> snapshot.getSpec().getSubjectRef() == null ? null
                    : Snapshot.toSubjectRefKey(snapshot.getSpec().getSubjectRef())))));
        schemeManager.register(User.class, specs -> specs.add(IndexSpecs.single("spec.phone",
            String.class).<User>indexFunc(user -> user.getSpec().getPhone())));
        if (client.fetch(ConfigMap.class, SystemSetting.SYSTEM_CONFIG).isEmpty()) {
            ConfigMap system = new ConfigMap();
            system.setMetadata(new Metadata());
            system.getMetadata().setName(SystemSetting.SYSTEM_CONFIG);
            system.setData(new HashMap<>());
            client.create(system);
        }
        if (client.fetch(User.class, adminUsername).isEmpty()) {
            User admin = new User();
            admin.setMetadata(new Metadata());
            admin.getMetadata().setName(adminUsername);
            admin.setSpec(new User.UserSpec());
            admin.getSpec().setDisplayName(adminUsername);
            admin.getSpec().setPassword(passwordEncoder.encode(adminPassword));
            admin.getSpec().setRegisteredAt(Instant.now());
            client.create(admin);
            client.create(RoleBinding.create(adminUsername, "super-role"));
            log.info("Created the first admin {}", adminUsername);
        }
    }
}
