package run.halo.app.search;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import lombok.RequiredArgsConstructor;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import reactor.core.scheduler.Schedulers;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;
import run.halo.app.search.event.HaloDocumentRebuildRequestEvent;

/**
 * Platform stand-in: the search engine, an in-memory index kept by the add and delete requests
 * and rebuilt from every documents provider on a rebuild request. It finds the published,
 * exposed documents whose title or content holds a keyword.
 */
@Component
@RequiredArgsConstructor
public class InMemorySearchEngine implements SearchEngine {

    private final Map<String, HaloDocument> documents = new ConcurrentHashMap<>();

    private final ExtensionGetter extensionGetter;

    @Override
    public boolean available() {
        return true;
    }

    @EventListener
    public void onAdd(HaloDocumentAddRequestEvent event) {
        event.getDocuments().forEach(doc -> documents.put(doc.getId(), doc));
    }

    @EventListener
    public void onDelete(HaloDocumentDeleteRequestEvent event) {
        event.getDocIds().forEach(documents::remove);
    }

    @EventListener
    public void onRebuild(HaloDocumentRebuildRequestEvent event) {
        documents.clear();
        extensionGetter.getExtensions(HaloDocumentsProvider.class)
            .flatMap(HaloDocumentsProvider::fetchAll)
            .subscribeOn(Schedulers.boundedElastic())
            .subscribe(doc -> documents.put(doc.getId(), doc));
    }

    /**
     * The published, exposed documents whose title or content holds the keyword, ignoring case.
     */
    public List<HaloDocument> search(String keyword) {
        String needle = keyword == null ? "" : keyword.toLowerCase();
        return documents.values().stream()
            .filter(doc -> doc.isPublished() && doc.isExposed() && !doc.isRecycled())
            .filter(doc -> contains(doc.getTitle(), needle) || contains(doc.getContent(), needle))
            .toList();
    }

    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase().contains(needle);
    }
}
