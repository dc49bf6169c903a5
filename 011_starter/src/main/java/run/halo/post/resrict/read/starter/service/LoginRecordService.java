/*
 * Exposes search and delete over login records, returning each result as a single Mono for
 * non-blocking callers.
 */
package run.halo.post.resrict.read.starter.service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.endpoint.console.LoginRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.LoginRecordRes;
import run.halo.post.resrict.read.starter.extension.LoginRecord;

public interface LoginRecordService {

    /**
     * 查看登录记录
     * @param recordQuery
     * @return
     */
    Mono<ListResult<LoginRecordRes>> search(
            LoginRecordConsoleEndpoint.LoginRecordQuery recordQuery
    );

    /**
     * Delete is keyed by name and emits the stored LoginRecord type, while search emits
     * LoginRecordRes views.
     */
    Mono<LoginRecord> delete(String name);
}
