/*
 * Searches answer records with the console endpoint's query type and deletes one record by name,
 * both returning their result through a Mono.
 */
package run.halo.post.resrict.read.starter.service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.endpoint.console.AnswerRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.AnswerRecordRes;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;

public interface AnswerRecordService {
    Mono<ListResult<AnswerRecordRes>> search(
            AnswerRecordConsoleEndpoint.AnswerRecordQuery recordQuery
    );

    /**
     * Delete emits the stored AnswerRecord type, while search emits AnswerRecordRes views.
     */
    Mono<AnswerRecord> delete(String name);
}
