/*
 * Builds a search HaloDocument from a Doc. Fields known from the Doc alone are set first. Title,
 * permalink, content and category tags come from the Doc's tree detail. The id format here is also
 * used by the reconciler's delete requests, so both sides point at the same index entry.
 */
package run.halo.doc.infra.search;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.search.HaloDocument;
import run.halo.doc.extensions.Doc;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.model.Content;
import run.halo.doc.service.DocTreeService;

@Component
@AllArgsConstructor
public class DocumentConverter implements Converter<Doc, Mono<HaloDocument>> {

    public static final String DOCUMENT_TYPE = "doc.halo.run";

    private final DocTreeService docTreeService;

    @Override
    @NonNull
    public Mono<HaloDocument> convert(@NonNull Doc source) {
        var haloDoc = new HaloDocument();
        // For a Doc named "intro" the id is "doc.halo.run-intro".
        haloDoc.setId(haloDocId(source));
        haloDoc.setMetadataName(source.getMetadata().getName());
        haloDoc.setType(DOCUMENT_TYPE);
        // Exposed and published both follow Doc.isPublished, so an unpublished Doc is indexed but
        // hidden.
        haloDoc.setExposed(isExposed(source));
        haloDoc.setRecycled(false);
        haloDoc.setOwnerName(source.getSpec().getOwner());
        haloDoc.setUpdateTimestamp(source.getSpec().getPublishedAt());
        haloDoc.setCreationTimestamp(source.getMetadata().getCreationTimestamp());
        haloDoc.setPublished(Doc.isPublished(source));
        // Passing false is assumed to skip extra loading; if the lookup is empty, thenReturn still
        // emits the document, but without title, permalink, content or categories.
        return docTreeService.getByName(source.getSpec().getDocTreeName(), false)
            .doOnNext(detail -> {
                var docInfo = detail.getDocInfo();
                if (docInfo == null) {
                    // Thrown inside doOnNext, this becomes an error signal of the returned Mono
                    // instead of a half-filled document.
                    throw new NotFoundException("Doc not found: " + source.getMetadata()
                        .getName());
                }
                var docTree = detail.getDocTree();
                haloDoc.setTitle(docTree.getSpec().getTitle());
                haloDoc.setPermalink(docTree.getStatus().getPermalink());
                // fall back to the title when the content is blank
                var content = Optional.ofNullable(docInfo.getContent())
                    .map(Content::content)
                    .filter(StringUtils::isNotBlank)
                    .orElseGet(() -> docTree.getSpec().getTitle());
                haloDoc.setContent(content);
                // Description is the full content, not a shortened excerpt.
                haloDoc.setDescription(content);
                var version = detail.getCurrentVersion();
                var versionName = version.getMetadata().getName();
                var projectName = version.getSpec().getProjectName();
                var currentLang = detail.getCurrentLanguage();
                // A Doc with no current language is tagged "lang:default".
                var lang = currentLang == null ? "default" : currentLang.getLanguage();
                // For project "p1", version "v2" and language "en" this gives "project:p1",
                // "version:v2" and "lang:en", which search filters can match on.
                haloDoc.setCategories(List.of(
                    projectCategory(projectName),
                    versionCategory(versionName),
                    langCategory(lang)
                ));
            })
            .thenReturn(haloDoc);
    }

    String projectCategory(String projectName) {
        return "project:" + projectName;
    }

    String versionCategory(String versionName) {
        return "version:" + versionName;
    }

    String langCategory(String lang) {
        return "lang:" + lang;
    }

    boolean isExposed(Doc doc) {
        return Doc.isPublished(doc);
    }

    String haloDocId(Doc doc) {
        return DOCUMENT_TYPE + "-" + doc.getMetadata().getName();
    }
}
