/*
 * Storage contract for push records, implemented by NitritePushRecordStore and used by the push
 * manager, the cleanup job and the HTTP endpoint.
 */
package run.halo.seo.tools.push;

import java.time.Instant;
import java.util.List;

public interface PushRecordStore {

    void save(PushRecord record);

    List<PushRecord> listAll();

    List<PushRecord> listByEngine(String searchEngine);

    List<PushRecord> listByUrl(String url);

    List<PushRecord> listByStatus(PushRecord.Status status);

    List<PushRecord> listPaged(int page, int size);

    List<PushRecord> listPagedByEngine(String searchEngine, int page, int size);

    long count();

    long countByEngine(String searchEngine);

    void deleteOlderThan(Instant cutoff);

    /**
     * Removes the oldest records by pushedAt until at most keepCount remain.
     */
    void deleteExcess(long keepCount);

    PushRecord findById(String id);

    void deleteById(String id);

    void clearAll();
}
