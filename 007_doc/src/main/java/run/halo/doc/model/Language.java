package run.halo.doc.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A language of a version: its title, slug and the permalink of its node.
 */
@Data
@Accessors(chain = true)
public class Language {

    private String label;

    private String language;

    private String link;
}
