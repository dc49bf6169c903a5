package run.halo.maxkb.extension;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.search.HaloDocument;

/**
 * One push of a document to the knowledge-base server (or the disabling of its pushed copies),
 * from PENDING to SUCCEEDED, FAILED or CANCELLED.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "maxkb.halo.run", version = "v1alpha1", kind = "Synchronization",
    plural = "synchronizations", singular = "synchronization")
public class Synchronization extends AbstractExtension {

    private SynchronizationSpec spec = new SynchronizationSpec();

    private SynchronizationStatus status = new SynchronizationStatus();

    public void setStatus(SynchronizationStatus status) {
        this.status = status == null ? new SynchronizationStatus() : status;
    }

    @Data
    public static class SynchronizationSpec {
        private String docId;
        private HaloDocument haloDocument;
        private Method method;
        private Operate operate;
        /**
         * Whether the titles of the document's parts are added as questions.
         */
        private boolean qa;
        private String ruleName;
    }

    @Data
    public static class SynchronizationStatus {
        private Phase phase = Phase.PENDING;
        private Instant startTimestamp;
        private Instant completionTimestamp;
        private String failureReason;
        private String failureMessage;
        private Set<String> maxkbDatasetIds;
        /**
         * Dataset id to the id of the document made there.
         */
        private Map<String, String> maxkbDocumentMap;
        private String maxkbDocumentId;
    }

    public enum Phase {
        PENDING, RUNNING, SUCCEEDED, FAILED, CANCELLED
    }

    public enum Method {
        AUTOMATIC, MANUAL
    }

    public enum Operate {
        CREATE, DELETE
    }
}
