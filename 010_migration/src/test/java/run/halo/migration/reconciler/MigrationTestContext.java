package run.halo.migration.reconciler;

import java.nio.file.Path;
import java.util.List;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.annotation.AsyncAnnotationBeanPostProcessor;
import run.halo.app.core.extension.attachment.Attachment;
import run.halo.app.core.extension.notification.Notification;
import run.halo.app.core.extension.notification.Reason;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.core.extension.service.AttachmentService;
import run.halo.app.core.extension.service.DefaultAttachmentService;
import run.halo.app.extension.DefaultExtensionClient;
import run.halo.app.extension.DefaultReactiveExtensionClient;
import run.halo.app.extension.DefaultSchemeManager;
import run.halo.app.extension.ExtensionStore;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.router.selector.LabelCriteriaPredicateConverter;
import run.halo.app.infra.BackupRootGetter;
import run.halo.app.infra.DefaultExternalUrlSupplier;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.migration.Backup;
import run.halo.app.migration.BackupReconciler;
import run.halo.app.notification.DefaultNotificationCenter;
import run.halo.app.plugin.PluginContext;
import run.halo.migration.extension.CronBackup;
import run.halo.migration.extension.Synchronization;

/**
 * The plugin's context as the host builds it, over the platform stand-in's beans (its backup
 * runner and attachments in a work folder), with the kinds registered as start() registers them
 * once its licence check has passed.
 */
final class MigrationTestContext {

    private MigrationTestContext() {
    }

    static AnnotationConfigApplicationContext create(Path workDir) {
        var context = new AnnotationConfigApplicationContext();
        context.registerBean(LabelCriteriaPredicateConverter.class);
        context.register(ExtensionStore.class, DefaultSchemeManager.class,
            DefaultExtensionClient.class, DefaultReactiveExtensionClient.class,
            DefaultNotificationCenter.class, DefaultExternalUrlSupplier.class,
            ExternalLinkProcessor.class, BackupReconciler.class);
        context.registerBean(BackupRootGetter.class, () -> () -> workDir.resolve("backups"));
        context.registerBean(AttachmentService.class, () -> new DefaultAttachmentService(
            context.getBean(ReactiveExtensionClient.class), workDir));
        context.registerBean(PluginContext.class, () -> new PluginContext("migration", "1.0.0"));
        context.registerBean(AsyncAnnotationBeanPostProcessor.class);
        context.scan("run.halo.migration");
        context.refresh();
        var schemeManager = context.getBean(SchemeManager.class);
        List.of(Backup.class, Attachment.class, Subscription.class, Reason.class,
            Notification.class, CronBackup.class, Synchronization.class)
            .forEach(schemeManager::register);
        return context;
    }
}
