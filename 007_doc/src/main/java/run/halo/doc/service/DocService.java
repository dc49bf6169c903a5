/*
 * Declares reactive operations on docs paired with their content: saving a draft, reading by name
 * with or without a published check, replacing head content, and deleting a doc by name.
 */
package run.halo.doc.service;

import reactor.core.publisher.Mono;

import run.halo.doc.extensions.Doc;
import run.halo.doc.model.Content;
import run.halo.doc.model.DocWithContent;

public interface DocService {

    Mono<DocWithContent> draftOrUpdate(Doc doc, Content content);

    Mono<DocWithContent> getPublishedByName(String name);

    Mono<DocWithContent> getByName(String name);

    Mono<DocWithContent> updateHeadContent(String docName, Content content);

    Mono<Doc> deleteByName(String name);

}
