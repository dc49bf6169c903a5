package run.halo.app.search;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import lombok.Data;

/**
 * Platform stand-in: a document of the site's search index (a post, a page, a doc, a product).
 */
@Data
public class HaloDocument {
    private String id;
    private String metadataName;
    private Map<String, String> annotations;
    private String title;
    private String description;
    private String content;
    private List<String> categories;
    private List<String> tags;
    private String ownerName;
    private boolean published;
    private boolean recycled;
    private boolean exposed;
    private String type;
    private String permalink;
    private Instant creationTimestamp;
    private Instant updateTimestamp;
}
