package run.halo.app.search.event;

import java.util.List;
import lombok.Getter;
import org.springframework.context.ApplicationEvent;
import run.halo.app.search.HaloDocument;

/**
 * Platform stand-in: asks the site search to add or replace documents.
 */
@Getter
public class HaloDocumentAddRequestEvent extends ApplicationEvent {

    private final List<HaloDocument> documents;

    public HaloDocumentAddRequestEvent(Object source, List<HaloDocument> documents) {
        super(source);
        this.documents = documents;
    }
}
