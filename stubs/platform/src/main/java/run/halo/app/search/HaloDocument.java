package run.halo.app.search;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import lombok.Data;

/**
 * Platform stand-in: a document of the site search, as the providers hand it over.
 */
@Data
public class HaloDocument {
    private String id;
    private String metadataName;
    private String type;
    private String title;
    private String description;
    private String content;
    private List<String> categories;
    private String ownerName;
    private boolean published;
    private boolean recycled;
    private boolean exposed;
    private String permalink;
    private Instant updateTimestamp;
    private Instant creationTimestamp;
    private Map<String, String> annotations;
}
