package run.halo.seo.tools.push;

import lombok.Data;

/**
 * The push settings (group "push" of the plugin's settings): whether pushing is on, IndexNow's
 * switch and key, and how long push records are kept.
 */
@Data
public class PushConfig {

    private boolean enabled;

    private IndexNow indexNow;

    private RecordCleanup recordCleanup;

    /**
     * The cleanup policy, or the default one (on, 30 days, 10 000 records) when none is set.
     */
    public RecordCleanup getRecordCleanupOrDefault() {
        return recordCleanup != null ? recordCleanup : new RecordCleanup();
    }

    @Data
    public static class IndexNow {
        private boolean enabled;
        private String key;
    }

    @Data
    public static class RecordCleanup {
        private boolean enabled = true;
        private int retentionDays = 30;
        private long maxRecords = 10_000;
    }
}
