package run.halo.app.infra;

import java.nio.file.Path;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import run.halo.app.plugin.PluginsRootGetter;

/**
 * Platform stand-in: the folders under the work folder (halo.work-dir).
 */
@Configuration
public class WorkDirConfiguration {

    @Bean
    PluginsRootGetter pluginsRootGetter(@Value("${halo.work-dir}") Path workDir) {
        return () -> workDir.resolve("plugins");
    }

    @Bean
    BackupRootGetter backupRootGetter(@Value("${halo.work-dir}") Path workDir) {
        return () -> workDir.resolve("backups");
    }
}
