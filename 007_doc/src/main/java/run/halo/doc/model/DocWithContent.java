package run.halo.doc.model;

import lombok.Data;
import lombok.experimental.Accessors;

import run.halo.doc.extensions.Doc;

/**
 * A doc with the content of one of its snapshots.
 */
@Data
@Accessors(chain = true)
public class DocWithContent {

    private Doc doc;

    private Content content;

    public boolean isPublished() {
        return Doc.isPublished(doc);
    }
}
