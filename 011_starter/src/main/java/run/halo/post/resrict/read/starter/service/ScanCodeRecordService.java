/*
 * Searches scan-code records with the console endpoint's query, emitting QrRecordRes views, and
 * deletes a record by name.
 */
package run.halo.post.resrict.read.starter.service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.endpoint.console.ScanCodeRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.QrRecordRes;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;

public interface ScanCodeRecordService {

    Mono<ListResult<QrRecordRes>> search(
            ScanCodeRecordConsoleEndpoint.ScanCodeRecordQuery codeRecordQuery);

    /**
     * Delete emits the stored ScanCodeRecord type rather than a view.
     */
    Mono<ScanCodeRecord> delete(String name);
}
