package run.halo.maxkb.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.app.search.HaloDocument;
import run.halo.maxkb.MaxKBClient;
import run.halo.maxkb.endpoint.MaxKBEndpoint;
import run.halo.maxkb.record.ListItemDto;

/**
 * <p>A service interface for managing MaxKB-related operations.</p>
 */
public interface MaxKBService {

    /**
     * Get all applications from MaxKB.
     *
     * @param host The base URL of the MaxKB API.
     * @param username The username to authenticate with MaxKB API.
     * @param password The password to authenticate with MaxKB API.
     * @return A Mono object that emits list of {@link ListItemDto}.
     */
    Mono<List<ListItemDto>> getApplicationList(String host, String username, String password);

    /**
     * <p> List MaxKB application by query condition.
     *
     * @param query Query condition
     * @return list fetch result
     */
    Mono<ListResult<ListItemDto>> listMaxKBApp(MaxKBEndpoint.MaxKBListResultQuery query);

    /**
     * Get all datasets from MaxKB.
     *
     * @param host The base URL of the MaxKB API.
     * @param username The username to authenticate with MaxKB API.
     * @param password The password to authenticate with MaxKB API.
     * @param appId The ID of the application to get dataset list for.
     * @return A Mono object that emits list of {@link ListItemDto}.
     */
    Mono<List<ListItemDto>> getDatasetListByAppId(String host, String username, String password, String appId);

    /**
     * List dataset from MaxKB.
     *
     * @param query query condition
     * @return dataset list result
     */
    Mono<ListResult<ListItemDto>> listMaxKBDataset(MaxKBEndpoint.MaxKBListResultQuery query);

    /**
     * Synchronizes a document to the specified dataset IDs.
     *
     * @param datasetIds The dataset IDs to synchronize the document with.
     * @param document The document to be synchronized.
     * @param isQaModel Whether it is a qa model, true to qa model, false to non-qa model.
     * @return A Mono emitting the map of the synchronized MaxKB documents.
     */
    Mono<Map<String, String>> syncDocument(Set<String> datasetIds, HaloDocument document, boolean isQaModel);

    /**
     * Disables the synchronized MaxKB documents of a document.
     *
     * @param docId The document id.
     * @return disable document result
     */
    Mono<Map<String, String>> disableDocument(String docId);

    /**
     * Retrieves a list of paragraphs associated with a specified document from a given dataset.
     *
     * @param datasetId The unique identifier of the dataset to which the document belongs.
     * @param documentId The unique identifier of the document whose paragraphs are to be fetched.
     * @param removeLabel If remove label when request paragraphs.
     * @return a Mono emitting a list of {@link MaxKBClient.MaxKBDocumentParagraphItem} representing the paragraphs associated with the document.
     */
    Mono<List<MaxKBClient.MaxKBDocumentParagraphItem>> getDocumentParagraphs(String datasetId, String documentId, boolean removeLabel);

    /**
     * Create a document.
     *
     * @param datasetId The unique identifier of the dataset to which the document belongs.
     * @param documentName title of document
     * @param paragraphList Required from used resource to assemble documents
     * @return Creation result
     */
    Mono<String> createDocument(String datasetId, String documentName, List<MaxKBClient.MaxKBDocumentParagraphItem> paragraphList);

    /**
     * Update a document.
     *
     * @param datasetId The unique identifier of the dataset to which the document belongs.
     * @param documentId The unique identifier of the document to be updated.
     * @param properties properties to be updated
     * @return Update result
     */
    Mono<String> updateDocument(String datasetId, String documentId, Map<String, Object> properties);

    /**
     * Delete a document.
     *
     * @param datasetId The unique identifier of the dataset to which the document belongs.
     * @param documentId The unique identifier of the document to be deleted.
     * @return Deletion result
     */
    Mono<String> deleteDocument(String datasetId, String documentId);

    /**
     * Split document.
     *
     * @param html raw HTML fragment
     * @return documents split result
     */
    Mono<List<MaxKBClient.MaxKBDocumentSplit>> splitDocument(String html);

    /**
     * Returns void rather than a Mono, so it cannot be chained or awaited in a reactive pipeline
     * like the other methods.
     */
    void deleteAllProblemByDocumentId(String datasetId, String documentId);

}
