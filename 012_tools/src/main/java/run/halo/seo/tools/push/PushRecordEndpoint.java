/*
 * Serves push records over HTTP with a filtered, paged list, bulk deletion by age, and a retry of
 * a failed record. Listing reads every record from PushRecordStore and then filters and pages it
 * in memory. Retry goes through SearchEnginePushManager, which stores a new record for each URL it
 * pushes again.
 */
package run.halo.seo.tools.push;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

@Slf4j
@Component
@RequiredArgsConstructor
public class PushRecordEndpoint implements CustomEndpoint {

    private final PushRecordStore pushRecordStore;

    private final SearchEnginePushManager pushManager;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route()
            .GET("/push-records", req -> {
                // Each filter is optional, and a missing or blank parameter applies no filter. The
                // page number starts at 0 and defaults to 0, and size defaults to 20.
                String engine = req.queryParam("engine").orElse(null);
                String status = req.queryParam("status").orElse(null);
                String url = req.queryParam("url").orElse(null);
                int page = req.queryParam("page").map(Integer::parseInt).orElse(0);
                int size = req.queryParam("size").map(Integer::parseInt).orElse(20);

                List<PushRecord> records;
                long total;

                // A url filter takes its own branch. Engine, status, page and size are not
                // applied, and every record listing that URL is returned, with total equal to that
                // count.
                if (url != null && !url.isBlank()) {
                    records = pushRecordStore.listAll().stream()
                        .filter(r -> r.getUrls().contains(url))
                        .toList();
                    total = records.size();
                } else {
                    records = pushRecordStore.listAll();
                    if (engine != null && !engine.isBlank()) {
                        records = records.stream()
                            .filter(r -> engine.equals(r.getSearchEngine()))
                            .toList();
                    }
                    if (status != null && !status.isBlank()) {
                        // The status text has to match an enum constant name exactly, because
                        // valueOf throws IllegalArgumentException for any other value.
                        PushRecord.Status filterStatus = PushRecord.Status.valueOf(status);
                        records = records.stream()
                            .filter(r -> filterStatus.equals(r.getStatus()))
                            .toList();
                    }
                    // total is taken before slicing, so the client gets the full match count
                    // rather than the page length.
                    total = records.size();
                    // Manual pagination
                    int fromIndex = page * size;
                    if (fromIndex >= 0 && fromIndex < records.size()) {
                        int toIndex = Math.min(fromIndex + size, records.size());
                        records = records.subList(fromIndex, toIndex);
                    } else {
                        records = List.of();
                    }
                }

                PagedResult<PushRecord> result = new PagedResult<>(records, total, page, size);
                return ServerResponse.ok().bodyValue(result);
            })
            .DELETE("/push-records", req -> {
                // A missing, blank, non-integer or negative olderThanDays value gets a 400 with an
                // ErrorResponse before anything is deleted.
                String olderThanDaysParam = req.queryParam("olderThanDays").orElse(null);
                if (olderThanDaysParam == null || olderThanDaysParam.isBlank()) {
                    return ServerResponse.badRequest().bodyValue(
                        new ErrorResponse("olderThanDays parameter is required"));
                }
                int olderThanDays;
                try {
                    olderThanDays = Integer.parseInt(olderThanDaysParam);
                } catch (NumberFormatException e) {
                    return ServerResponse.badRequest().bodyValue(
                        new ErrorResponse("olderThanDays must be an integer"));
                }
                if (olderThanDays < 0) {
                    return ServerResponse.badRequest().bodyValue(
                        new ErrorResponse("olderThanDays must be >= 0"));
                }
                // A value of 0 deletes everything. Any other value sets the cutoff that many days
                // before now, so 7 removes records pushed more than 7 days ago. Both cases answer
                // 204 with no body.
                if (olderThanDays == 0) {
                    pushRecordStore.clearAll();
                } else {
                    Instant cutoff = Instant.now().minus(olderThanDays, ChronoUnit.DAYS);
                    pushRecordStore.deleteOlderThan(cutoff);
                }
                return ServerResponse.noContent().build();
            })
            .POST("/push-records/{id}/retry", req -> {
                String id = req.pathVariable("id");
                PushRecord record = pushRecordStore.findById(id);
                // Answers 404 when no record has the id and 400 when the record is not FAILED, so
                // only failed pushes are sent again.
                if (record == null) {
                    return ServerResponse.status(HttpStatus.NOT_FOUND)
                        .bodyValue(new ErrorResponse("推送记录不存在"));
                }
                if (record.getStatus() != PushRecord.Status.FAILED) {
                    return ServerResponse.badRequest()
                        .bodyValue(new ErrorResponse("只能重试失败的推送记录"));
                }

                List<String> urlsToRetry = record.getUrls();
                String engine = record.getSearchEngine();

                // Each URL in the record is pushed on its own to the record's engine, so a batch
                // record produces one new record per URL. push returns empty when the engine is
                // missing or disabled, and an empty results list becomes a 400.
                return Flux.fromIterable(urlsToRetry)
                    .flatMap(u -> pushManager.push(u, engine))
                    .collectList()
                    .flatMap(results -> {
                        if (results.isEmpty()) {
                            return ServerResponse.badRequest()
                                .bodyValue(new ErrorResponse("搜索引擎未启用"));
                        }
                        // Return the most recent record
                        List<PushRecord> all = pushRecordStore.listAll();
                        // The reply body is the first entry of listAll, the record with the latest
                        // pushedAt, or null when the store is empty.
                        PushRecord newRecord = all.isEmpty() ? null : all.get(0);
                        return ServerResponse.ok().bodyValue(newRecord);
                    })
                    .onErrorResume(e -> {
                        // Any error in the push chain becomes a 400 that carries the exception
                        // message.
                        log.error("Retry push failed for record {}", id, e);
                        return ServerResponse.badRequest()
                            .bodyValue(new ErrorResponse("重试失败: " + e.getMessage()));
                    });
            })
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The routes above are registered under this API group and version.
        return GroupVersion.parseAPIVersion("console.api.seo.halo.run/v1alpha1");
    }

    /**
     * One page of records, plus total as the count of all matches before paging, and the page and
     * size that were requested.
     */
    public record PagedResult<T>(
        List<T> records,
        long total,
        int page,
        int size
    ) {
    }

    /**
     * Single-field JSON body used for every error reply here.
     */
    public record ErrorResponse(String message) {
    }
}
