package run.halo.app.search;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import lombok.RequiredArgsConstructor;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import reactor.core.scheduler.Schedulers;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;
import run.halo.app.search.event.HaloDocumentRebuildRequestEvent;

/**
 * Platform stand-in: the search engine, an in-memory index built from every documents provider
 * when the server is ready and on a rebuild request, and kept by the add and delete requests. It
 * finds the published, exposed documents whose title, description or content hold all words of
 * a keyword.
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

    @EventListener({ApplicationReadyEvent.class, HaloDocumentRebuildRequestEvent.class})
    public void rebuild() {
        documents.clear();
        extensionGetter.getExtensions(HaloDocumentsProvider.class)
            .flatMap(HaloDocumentsProvider::fetchAll)
            .subscribeOn(Schedulers.boundedElastic())
            .subscribe(doc -> documents.put(doc.getId(), doc));
    }

    /**
     * The published, exposed documents whose title, description or content hold every word of
     * the keyword, ignoring case, by title.
     */
    public List<HaloDocument> search(String keyword, int limit) {
        var words = keyword.toLowerCase(Locale.ROOT).trim().split("\\s+");
        return documents.values().stream()
            .filter(doc -> doc.isPublished() && doc.isExposed() && !doc.isRecycled())
            .filter(doc -> {
                var text = Stream.of(doc.getTitle(), doc.getDescription(), doc.getContent())
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("\n"))
                    .toLowerCase(Locale.ROOT);
                return Stream.of(words).allMatch(text::contains);
            })
            .sorted(Comparator.comparing(HaloDocument::getTitle,
                Comparator.nullsLast(Comparator.naturalOrder())))
            .limit(limit)
            .toList();
    }
}
