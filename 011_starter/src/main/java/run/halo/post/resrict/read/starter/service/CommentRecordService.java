/*
 * Searches comment records with the console endpoint's query type and deletes one record by name,
 * returning each result through a Mono.
 */
package run.halo.post.resrict.read.starter.service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.endpoint.console.CommentRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.CommentRecordRes;
import run.halo.post.resrict.read.starter.extension.CommentRecord;

public interface CommentRecordService {

    /**
     * Search returns CommentRecordRes views, not the stored CommentRecord type that delete emits.
     */
    Mono<ListResult<CommentRecordRes>> search(CommentRecordConsoleEndpoint.CommentRecordQuery recordQuery);

    Mono<CommentRecord> delete(String name);
}
