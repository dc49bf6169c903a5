package run.halo.maxkb;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * The calls made to the knowledge-base server. Every reply is an envelope {code, message, data};
 * the record components are named as the server names its fields.
 */
public interface MaxKBClient {

    Mono<Boolean> testConnection(String host, String username, String password, String authType,
        String apiKey);

    Mono<String> login();

    Flux<MaxKBApplicationListItem> getApplicationList();

    Flux<MaxKBApplicationListItem> getApplicationList(String host, String username,
        String password);

    Mono<MaxKBListResult<MaxKBApplicationListItem>> listMaxKBApp(Integer page, Integer size,
        String keyword);

    Mono<MaxKBApplicationListItem> getApplicationDetail(String appId);

    Mono<List<MaxKBApplicationListItem>> listMaxKBAppByNames(String[] appIds);

    Flux<MaxKBDataSetListItem> getDataSetListByApplication(String host, String username,
        String password, String appId);

    Flux<MaxKBDataSetListItem> getDataSetListByApplication(String appId);

    Mono<MaxKBDataSetListItem> getDataSetDetail(String datasetId);

    Mono<MaxKBListResult<MaxKBDataSetListItem>> listMaxKBDataset(Integer page, Integer size,
        String keyword);

    Mono<List<MaxKBDataSetListItem>> listMaxKBDatasetByNames(String[] datasetIds);

    Mono<MaxKBApplicationAccessToken> getApplicationAccessToken(String appId);

    Mono<MaxKBDocumentResponse> createDocument(String datasetId, String title,
        List<MaxKBDocumentParagraphItem> paragraphs);

    Flux<MaxKBDocumentSplit> splitDocument(String content);

    Flux<MaxKBDocumentSplit> splitDocument(String content, Integer limit, List<String> patterns,
        Boolean withFilter, boolean shouldRetry);

    Mono<Void> updateDocument(String datasetId, String documentId, Map<String, Object> data);

    Mono<Void> deleteDocument(String datasetId, String documentId);

    Flux<MaxKBParagraph> getDocumentParagraphs(String datasetId, String documentId);

    Flux<MaxKBResultProblemItem> getParagraphProblems(String datasetId, String documentId,
        String paragraphId);

    Mono<Void> batchDeleteProblems(String datasetId, List<String> problemIds);

    record MaxKBResponse<T>(int code, String message, T data) {
    }

    record MaxKBApplicationListItem(String id, String name, String icon, String user_id,
                                    String create_time, String update_time, String desc) {
    }

    record MaxKBListResult<T>(List<T> records, int current, int size, int total) {
    }

    /**
     * A dataset; type "0" is a plain one, the only kind documents are pushed to.
     */
    record MaxKBDataSetListItem(String id, String name, String type) {
    }

    record MaxKBApplicationAccessToken(String access_token) {
    }

    record MaxKBDocumentResponse(String id) {
    }

    record MaxKBDocumentSplit(String name, List<MaxKBDocumentSplitItem> content) {
    }

    record MaxKBDocumentSplitItem(String title, String content) {
    }

    record MaxKBDocumentParagraphItem(String title, String content,
                                      @JsonProperty("problem_list") List<MaxKBProblem> problems) {
    }

    record MaxKBProblem(String content) {
    }

    record MaxKBParagraph(String id, String title, String content) {
    }

    record MaxKBResultProblemItem(String id, String content) {
    }
}
