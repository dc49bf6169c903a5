package run.halo.app.extension;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import lombok.Data;

/**
 * Platform stand-in: the plain metadata of an extension.
 */
@Data
public class Metadata implements MetadataOperator {
    private String name;
    private String generateName;
    private Map<String, String> labels;
    private Map<String, String> annotations;
    private Set<String> finalizers;
    private Long version;
    private Instant creationTimestamp;
    private Instant deletionTimestamp;
}
