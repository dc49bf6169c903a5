package run.halo.app.search.event;

import java.util.List;
import lombok.Getter;
import org.springframework.context.ApplicationEvent;

/**
 * Platform stand-in: asks that documents be removed from the search index, by id.
 */
@Getter
public class HaloDocumentDeleteRequestEvent extends ApplicationEvent {

    private final List<String> docIds;

    public HaloDocumentDeleteRequestEvent(Object source, List<String> docIds) {
        super(source);
        this.docIds = docIds;
    }
}
