package run.halo.app.search;

import java.util.List;
import java.util.Map;
import lombok.RequiredArgsConstructor;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Flux;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.ExtensionStore;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;

/**
 * Platform stand-in: posts and pages as search documents. Each change of a post or page asks
 * that its document be added, each deletion that it be removed; the two providers give them all
 * for a rebuild. A post or page is published when its label content.halo.run/published is
 * "true", recycled when content.halo.run/deleted is "true", and exposed when it is visible to
 * the public; its content is that of its release snapshot.
 */
@Component
@RequiredArgsConstructor
public class ContentDocuments {

    public static final String POST_TYPE = "post.content.halo.run";

    public static final String PAGE_TYPE = "singlepage.content.halo.run";

    private final ExtensionStore store;

    private final ApplicationEventPublisher eventPublisher;

    @EventListener(ApplicationStartedEvent.class)
    public void watch() {
        store.watch(Post.class, name -> changed(Post.class, POST_TYPE, name));
        store.watch(SinglePage.class, name -> changed(SinglePage.class, PAGE_TYPE, name));
    }

    private void changed(Class<? extends AbstractExtension> type, String docType, String name) {
        var content = store.fetch(type, name).filter(e -> !ExtensionUtil.isDeleted(e));
        if (content.isPresent()) {
            eventPublisher.publishEvent(new HaloDocumentAddRequestEvent(this,
                List.of(toDocument(content.get()))));
        } else {
            eventPublisher.publishEvent(new HaloDocumentDeleteRequestEvent(this,
                List.of(docType + "-" + name)));
        }
    }

    Flux<HaloDocument> all(Class<? extends AbstractExtension> type) {
        return Flux.defer(() -> Flux.fromIterable(store.list(type, e -> !ExtensionUtil.isDeleted(e),
            null))).map(this::toDocument);
    }

    HaloDocument toDocument(AbstractExtension content) {
        var doc = new HaloDocument();
        String releaseSnapshot;
        if (content instanceof Post post) {
            doc.setType(POST_TYPE);
            doc.setTitle(post.getSpec().getTitle());
            doc.setOwnerName(post.getSpec().getOwner());
            doc.setCategories(post.getSpec().getCategories());
            doc.setTags(post.getSpec().getTags());
            doc.setExposed(post.getSpec().getVisible() == null
                || post.getSpec().getVisible() == Post.VisibleEnum.PUBLIC);
            doc.setPermalink(post.getStatusOrDefault().getPermalink());
            releaseSnapshot = post.getSpec().getReleaseSnapshot();
        } else {
            var page = (SinglePage) content;
            doc.setType(PAGE_TYPE);
            doc.setTitle(page.getSpec().getTitle());
            doc.setOwnerName(page.getSpec().getOwner());
            doc.setExposed(page.getSpec().getVisible() == null
                || page.getSpec().getVisible() == Post.VisibleEnum.PUBLIC);
            releaseSnapshot = page.getSpec().getReleaseSnapshot();
        }
        var metadata = content.getMetadata();
        Map<String, String> labels = metadata.getLabels() == null ? Map.of() : metadata.getLabels();
        doc.setId(doc.getType() + "-" + metadata.getName());
        doc.setMetadataName(metadata.getName());
        doc.setPublished("true".equals(labels.get("content.halo.run/published")));
        doc.setRecycled("true".equals(labels.get("content.halo.run/deleted")));
        doc.setCreationTimestamp(metadata.getCreationTimestamp());
        doc.setContent(store.fetch(Snapshot.class, releaseSnapshot)
            .map(snapshot -> snapshot.getSpec().getContentPatch()).orElse(""));
        return doc;
    }

    /**
     * Platform stand-in: the posts, for a rebuild of the search index.
     */
    @Component
    @RequiredArgsConstructor
    public static class PostDocumentsProvider implements HaloDocumentsProvider {

        private final ContentDocuments contentDocuments;

        @Override
        public Flux<HaloDocument> fetchAll() {
            return contentDocuments.all(Post.class);
        }

        @Override
        public String getType() {
            return POST_TYPE;
        }
    }

    /**
     * Platform stand-in: the single pages, for a rebuild of the search index.
     */
    @Component
    @RequiredArgsConstructor
    public static class PageDocumentsProvider implements HaloDocumentsProvider {

        private final ContentDocuments contentDocuments;

        @Override
        public Flux<HaloDocument> fetchAll() {
            return contentDocuments.all(SinglePage.class);
        }

        @Override
        public String getType() {
            return PAGE_TYPE;
        }
    }
}
