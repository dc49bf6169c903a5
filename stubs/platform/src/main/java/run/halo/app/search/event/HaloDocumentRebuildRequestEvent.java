package run.halo.app.search.event;

import org.springframework.context.ApplicationEvent;

/**
 * Platform stand-in: asks that the search index be built anew from every documents provider.
 */
public class HaloDocumentRebuildRequestEvent extends ApplicationEvent {

    public HaloDocumentRebuildRequestEvent(Object source) {
        super(source);
    }
}
