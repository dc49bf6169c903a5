package run.halo.app.search;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;

/**
 * Platform stand-in: the site search, in memory. It loads every provider's documents when the
 * server is ready, follows the add and delete requests, and finds the published, exposed
 * documents whose title, description or content hold all words of a keyword.
 */
@Component
@RequiredArgsConstructor
public class DocumentIndex {

    private final Map<String, HaloDocument> documents = new ConcurrentHashMap<>();

    private final ObjectProvider<HaloDocumentsProvider> providers;

    @EventListener(ApplicationReadyEvent.class)
    public void loadAll() {
        providers.orderedStream()
            .forEach(provider -> provider.fetchAll()
                .subscribe(document -> documents.put(document.getId(), document)));
    }

    @EventListener
    public void onAdd(HaloDocumentAddRequestEvent event) {
        event.getDocuments().forEach(document -> documents.put(document.getId(), document));
    }

    @EventListener
    public void onDelete(HaloDocumentDeleteRequestEvent event) {
        event.getDocIds().forEach(documents::remove);
    }

    public List<HaloDocument> search(String keyword, int limit) {
        var words = keyword.toLowerCase(Locale.ROOT).trim().split("\\s+");
        return documents.values().stream()
            .filter(doc -> doc.isPublished() && doc.isExposed() && !doc.isRecycled())
            .filter(doc -> {
                var text = Stream.of(doc.getTitle(), doc.getDescription(), doc.getContent())
                    .filter(part -> part != null)
                    .reduce("", (a, b) -> a + "\n" + b)
                    .toLowerCase(Locale.ROOT);
                return Stream.of(words).allMatch(text::contains);
            })
            .sorted(Comparator.comparing(HaloDocument::getTitle,
                Comparator.nullsLast(Comparator.naturalOrder())))
            .limit(limit)
            .toList();
    }
}
