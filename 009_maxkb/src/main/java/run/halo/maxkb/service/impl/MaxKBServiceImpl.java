/*
 * Connects the plugin to a MaxKB server in two ways: it turns MaxKB application and dataset lists
 * into key, label and value items for selectors, and it pushes Halo search documents into MaxKB
 * datasets. A sync first rewrites relative image sources against the external URL. It then has
 * MaxKB split the content, builds paragraphs with an optional contents block, creates a document
 * in each dataset, and deactivates the documents recorded by the latest earlier Synchronization.
 * Remote calls go through MaxKBClient, and past sync records are read through the extension
 * client. Each listing either pages by keyword or fetches the exact ids named in a field selector.
 */
package run.halo.maxkb.service.impl;

import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebInputException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.search.HaloDocument;
import run.halo.maxkb.MaxKBClient;
import run.halo.maxkb.endpoint.MaxKBEndpoint.MaxKBListResultQuery;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.record.ListItemDto;
import run.halo.maxkb.service.MaxKBService;

@Slf4j
@Component
@AllArgsConstructor
public class MaxKBServiceImpl implements MaxKBService {
    private final ReactiveExtensionClient client;
    private final MaxKBClient maxKBClient;
    private final ExternalUrlSupplier externalUrl;

    @Override
    public Mono<List<ListItemDto>> getApplicationList(String host, String username, String password) {
        // Key and value are both the application id and the label is its name; the stream is
        // gathered into one list, which is empty when the server returns no applications.
        return maxKBClient.getApplicationList(host, username, password)
                .map(applicationListItem -> {
                    var item = new ListItemDto();
                    item.setKey(applicationListItem.id());
                    item.setLabel(applicationListItem.name());
                    item.setValue(applicationListItem.id());
                    return item;
                }).collectList();
    }

    @Override
    public Mono<ListResult<ListItemDto>> listMaxKBApp(MaxKBListResultQuery appQuery) {

        var page = appQuery.getPage();
        var size = appQuery.getSize();
        var keyword = appQuery.getKeyword().orElse(null);
        var fieldSelector = appQuery.getFieldSelector();

        // A selector such as "value=(a,b)" switches to an exact lookup of ids a and b and ignores
        // page, size and keyword; when no selector matches the result is null and the paged search
        // runs.
        var appIds = getFiledSelector(fieldSelector, "value");
        if (Objects.nonNull(appIds)) {
            return listMaxKBAppByIds(appIds);
        }

        return listPageMaxKBApp(page, size, keyword);
    }

    private Mono<ListResult<ListItemDto>> listPageMaxKBApp(Integer page, Integer size, String keyword) {
        // The total is widened as an unsigned int, so a reported -1 would become 4294967295 rather
        // than a negative count.
        return maxKBClient.listMaxKBApp(page, size, keyword)
                .flatMap(listResult -> processAppList(listResult.records(), listResult.current(), listResult.size(), Integer.toUnsignedLong(listResult.total())));
    }

    private Mono<ListResult<ListItemDto>> listMaxKBAppByIds(String[] appIds) {
        // The id lookup is reported as a single page: page 1, with size and total both equal to
        // the number of apps found, so 2 found gives (1, 2, 2).
        return maxKBClient.listMaxKBAppByNames(appIds)
                .flatMap(maxKBAppListItems -> processAppList(maxKBAppListItems, 1, maxKBAppListItems.size(), maxKBAppListItems.size()));
    }

    /**
     * Apps are mapped without a type filter, unlike datasets, and the result is wrapped with
     * Mono.just, so it is ready as soon as the upstream list arrives.
     */
    private Mono<ListResult<ListItemDto>> processAppList(List<MaxKBClient.MaxKBApplicationListItem> appListItems, int currentPage, int pageSize, long total) {
        var items = appListItems
                .stream()
                .map(datasetListItem -> {
                    var item = new ListItemDto();
                    item.setKey(datasetListItem.id());
                    item.setLabel(datasetListItem.name());
                    item.setValue(datasetListItem.id());
                    return item;
                }).toList();

        return Mono.just(new ListResult<>(currentPage, pageSize, total, items));
    }

    @Override
    public Mono<List<ListItemDto>> getDatasetListByAppId(String host, String username, String password, String appId) {
        // Only datasets whose type is "0" are kept, and the rest are dropped before mapping.
        return maxKBClient.getDataSetListByApplication(host, username, password, appId)
                .filter(datasetListItem -> datasetListItem.type().equals("0"))
                .map(datasetListItem -> {
                    var item = new ListItemDto();
                    item.setKey(datasetListItem.id());
                    item.setLabel(datasetListItem.name());
                    item.setValue(datasetListItem.id());
                    return item;
                }).collectList();
    }

    @Override
    public Mono<ListResult<ListItemDto>> listMaxKBDataset(MaxKBListResultQuery datasetQuery) {
        var page = datasetQuery.getPage();
        var size = datasetQuery.getSize();
        var keyword = datasetQuery.getKeyword().orElse(null);
        var fieldSelector = datasetQuery.getFieldSelector();

        // This uses the same selector rule as listMaxKBApp, so "value=(x)" looks up dataset x
        // directly and ignores paging.
        var datasetIds = getFiledSelector(fieldSelector, "value");
        if (Objects.nonNull(datasetIds)) {
            return listMaxKBdatasetByIds(datasetIds);
        }

        return listPageMaxKBDataset(page, size, keyword);
    }

    private Mono<ListResult<ListItemDto>> listMaxKBdatasetByIds(String[] datasetIds) {
        // Size and total count the datasets before the type filter in processDatasetList, so three
        // found with one of another type gives size 3, total 3 and two items.
        return maxKBClient.listMaxKBDatasetByNames(datasetIds)
                .flatMap(maxKBDatasetListItems -> processDatasetList(maxKBDatasetListItems, 1, maxKBDatasetListItems.size(), maxKBDatasetListItems.size()));
    }

    private Mono<ListResult<ListItemDto>> listPageMaxKBDataset(Integer page, Integer size, String keyword) {
        return maxKBClient.listMaxKBDataset(page, size, keyword)
                .flatMap(maxKBDatasetListResult -> processDatasetList(maxKBDatasetListResult.records(), maxKBDatasetListResult.current(), maxKBDatasetListResult.size(), Integer.toUnsignedLong(maxKBDatasetListResult.total())));
    }

    /**
     * The pageSize and total values are passed through unchanged, so after the type "0" filter the
     * item list can be shorter than they suggest.
     */
    private Mono<ListResult<ListItemDto>> processDatasetList(List<MaxKBClient.MaxKBDataSetListItem> datasetListItems, int currentPage, int pageSize, long total) {
        var items = datasetListItems
                .stream()
                .filter(datasetListItem -> datasetListItem.type().equals("0"))
                .map(datasetListItem -> {
                    var item = new ListItemDto();
                    item.setKey(datasetListItem.id());
                    item.setLabel(datasetListItem.name());
                    item.setValue(datasetListItem.id());
                    return item;
                }).toList();

        return Mono.just(new ListResult<>(currentPage, pageSize, total, items));
    }


    /**
     * Returns the values of the first non-blank selector whose part before "=" equals key, with
     * parentheses removed and split on commas, so "value=(a,b)" gives ["a","b"]. Text after a
     * second "=" is lost: "value=a=b" gives ["a"]. "value=" does not match, because split drops
     * the trailing empty part. Returns null for a null or empty list or when nothing matches.
     */
    private static String[] getFiledSelector(List<String> fieldSelector, String key) {
        if (!CollectionUtils.isEmpty(fieldSelector)) {
            for (var selector : fieldSelector) {
                if (StringUtils.isNotBlank(selector)) {
                    var value = selector.split("=");
                    if (value.length > 1 && value[0].equals(key)) {
                        return value[1].replace("(", "").replace(")", "").split(",");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Paragraphs are built once and shared by every dataset, and datasets are handled
     * concurrently. A failed create fails the whole Mono. disableDocument is keyed by the Halo
     * document id rather than the dataset, so it runs once per dataset. An empty datasetIds set
     * still splits the content but yields an empty map.
     */
    @Override
    public Mono<Map<String, String>> syncDocument(Set<String> datasetIds, HaloDocument document, boolean isQa) {
        // A blank or null title falls back to the Halo document id.
        String title = StringUtils.isBlank(document.getTitle()) ? document.getId() : document.getTitle();

        var content = contentPreprocess(document.getContent());
        var documentParagraphs = getDocumentParagraphs(title, content, isQa);

        // 在每个知识库中创建文档，随后禁用上一次同步的文档，返回 datasetId 与新文档 ID 的映射
        return documentParagraphs.flatMap(maxKBDocumentParagraphItems ->
                Flux.fromIterable(datasetIds)
                        .flatMap(datasetId ->
                                this.createDocument(datasetId, title, maxKBDocumentParagraphItems)
                                        .flatMap(maxKBId ->
                                                this.disableDocument(document.getId())
                                                        .onErrorResume(e -> {
                                                            // Swallowing the error still lets thenReturn emit
                                                            // the new document id, so a failed disable does not
                                                            // drop that dataset from the result map.
                                                            log.error("Failed to disable document, documentId: {}", document.getId(), e);
                                                            return Mono.empty();
                                                        })
                                                        .thenReturn(maxKBId))
                                        .map(maxKBId -> Map.entry(datasetId, maxKBId)))
                        .collectMap(Map.Entry::getKey, Map.Entry::getValue)
        );
    }

    /**
     * Only the body's inner HTML is returned, so head content is dropped; with no external URL the
     * images are left alone, but Jsoup still re-serializes the markup.
     */
    private String contentPreprocess(String content) {
        var parse = Jsoup.parse(content);
        URL external = externalUrl.getRaw();
        if (Objects.nonNull(external)) {
            // Only the scheme, host and port of this URI are used; URI.getPort gives -1 when no
            // port is set, and the builder treats -1 as no port.
            var externalUri = URI.create(external.toString());
            parse.select("img")
                    .forEach(element -> {
                        String href = element.attr("src");
                        // An img src with its own scheme or host is left as written; any other
                        // src keeps its path and query and is placed on the external host, using
                        // only its scheme, host and port. A src that is not already encoded is
                        // encoded here.
                        var builder = UriComponentsBuilder.fromUriString(href);
                        var parsed = builder.build();
                        if (parsed.getScheme() != null || parsed.getHost() != null) {
                            return;
                        }
                        builder.scheme(externalUri.getScheme())
                                .host(externalUri.getHost())
                                .port(externalUri.getPort());
                        URI uri;
                        try {
                            // build(true) treats the parts as already encoded and throws
                            // IllegalArgumentException on an illegal character such as a space;
                            // the fallback then percent-encodes it, so a space becomes %20.
                            uri = builder.build(true).toUri();
                        } catch (IllegalArgumentException e) {
                            uri = builder.build().encode().toUri();
                        }
                        element.attr("src", uri.toString());
                    });
        }
        return parse.body().html();
    }

    @Override
    public Mono<Map<String, String>> disableDocument(String docId) {
        // Matches Synchronizations for this Halo document that recorded at least one MaxKB
        // document; they are sorted newest completion timestamp first, so index 0 is the latest
        // sync.
        Predicate<Synchronization> predicate = sync -> docId.equals(sync.getSpec().getDocId())
                && !CollectionUtils.isEmpty(sync.getStatus().getMaxkbDocumentMap());
        return client.list(Synchronization.class, predicate, Comparator.comparing((Synchronization sync) -> sync.getStatus().getCompletionTimestamp()).reversed())
                .collectList()
                .flatMap(syncs -> {
                    if (CollectionUtils.isEmpty(syncs)) {
                        return Mono.empty();
                    }

                    var lastSync = syncs.get(0);

                    // 禁用最后一次同步
                    var oldDocumentMap = lastSync.getStatus().getMaxkbDocumentMap();
                    var isQa = lastSync.getSpec().isQa();
                    if (CollectionUtils.isEmpty(oldDocumentMap)) {
                        return Mono.empty();
                    }
                    List<Mono<String>> updateMonos = oldDocumentMap
                            .entrySet()
                            .stream()
                            .map(entry -> {
                                            var datasetId = entry.getKey();
                                            String oldDocumentId = entry.getValue();
                                            // Each dataset's old document is set inactive rather
                                            // than deleted. updateDocument re-emits the same id,
                                            // so the put writes each entry back with the value it
                                            // already had.
                                            return this.updateDocument(datasetId, oldDocumentId, Map.of("is_active", false))
                                                    .doOnNext(documentId -> {
                                                        oldDocumentMap.put(entry.getKey(), documentId);
                                                        if(isQa){
                                                            // For QA syncs the problem cleanup runs on its own
                                                            // subscription, so the returned Mono does not wait
                                                            // for it and its errors never reach this chain.
                                                            this.deleteAllProblemByDocumentId(datasetId, documentId);
                                                        }
                                                    });
                                        }
                            )
                            .toList();
                    // Mono.when runs every update and waits for all of them; one failed update
                    // fails the result, which syncDocument logs and ignores.
                    return Mono.when(updateMonos).then(Mono.just(oldDocumentMap));

                });
    }

    @Override
    public Mono<List<MaxKBClient.MaxKBDocumentParagraphItem>> getDocumentParagraphs(String title, String content, boolean isQa) {
        // Only the first split's items are used. An empty split list raises
        // ServerWebInputException, which fails syncDocument before any dataset is touched.
        return this.splitDocument(content)
                .map(maxKBDocumentSplits -> {
                    if (CollectionUtils.isEmpty(maxKBDocumentSplits)) {
                        throw new ServerWebInputException("MaxKB splits document blocks into empty.");
                    }
                    return maxKBDocumentSplits.get(0).content();
                })
                // 生成目录信息
                .map(splitItems -> {
                    // Builds a contents list from the non-blank section titles, so the titles "A",
                    // "" and "B" give "- A\n- B"; with no titles nothing is prepended.
                    var titleContent = splitItems
                            .stream()
                            .map(MaxKBClient.MaxKBDocumentSplitItem::title)
                            .filter(StringUtils::isNotBlank)
                            .map(item -> "- " + item).reduce((a, b) -> a + "\n" + b).orElse("");

                    if (StringUtils.isNotBlank(titleContent)) {
                        // add(0, ...) mutates the list returned by the client, so that list must
                        // be mutable; the block's title is the document title followed by "- 目录".
                        splitItems.add(0, new MaxKBClient.MaxKBDocumentSplitItem(title + "- 目录", titleContent));
                    }
                    return splitItems;
                })
                // 转换成 MaxKB 文档块
                .map(splitItems ->
                        splitItems
                                .stream()
                                .map(item -> {
                                    List<MaxKBClient.MaxKBProblem> problems = new ArrayList<>();
                                    // In QA mode each titled block, the contents block included,
                                    // gets one question equal to its title; untitled blocks get an
                                    // empty problem list.
                                    if (isQa && StringUtils.isNotBlank(item.title())) {
                                        problems.add(new MaxKBClient.MaxKBProblem(item.title()));
                                    }
                                    return new MaxKBClient.MaxKBDocumentParagraphItem(
                                            item.title(),
                                            item.content(),
                                            problems
                                    );
                                }).toList()
                );
    }

    @Override
    public Mono<String> createDocument(String datasetId, String title, List<MaxKBClient.MaxKBDocumentParagraphItem> paragraphItems) {
        // The name gets a millisecond epoch suffix, so "Post" at 123 ms becomes "Post-123"; only
        // the created document's id is returned.
        String maxKBDocumentTitle = title + "-" + Instant.now().toEpochMilli();
        return maxKBClient.createDocument(datasetId, maxKBDocumentTitle, paragraphItems)
                .map(MaxKBClient.MaxKBDocumentResponse::id);
    }

    @Override
    public Mono<String> updateDocument(String datasetId, String documentId, Map<String, Object> data) {
        // The input documentId is emitted once the update completes, whatever the response holds.
        return maxKBClient.updateDocument(datasetId, documentId, data)
                .thenReturn(documentId);
    }

    @Override
    public Mono<String> deleteDocument(String datasetId, String documentId) {
        // Unlike updateDocument, the id is emitted only if the client emits a value; an empty
        // response gives an empty Mono.
        return maxKBClient.deleteDocument(datasetId, documentId)
                .map(item -> documentId);
    }

    @Override
    public Mono<List<MaxKBClient.MaxKBDocumentSplit>> splitDocument(String content) {
        // Collects every split the client streams into one list; getDocumentParagraphs reads only
        // its first entry.
        return maxKBClient.splitDocument(content)
                .collectList();
    }

    /**
     * Fetches every paragraph of the document, then each paragraph's problems, and deletes all
     * their ids in one batch. subscribe() starts this and returns at once, so callers cannot wait
     * on it or see its errors.
     */
    @Override
    public void deleteAllProblemByDocumentId(String datasetId, String documentId) {
        maxKBClient.getDocumentParagraphs(datasetId, documentId)
                .flatMap(paragraph -> maxKBClient.getParagraphProblems(datasetId, documentId, paragraph.id())
                        .map(MaxKBClient.MaxKBResultProblemItem::id))
                .collectList()
                .flatMap(problemIds -> {
                    // With no problems found the batch call is skipped.
                    if (!CollectionUtils.isEmpty(problemIds)) {
                        return maxKBClient.batchDeleteProblems(datasetId, problemIds);
                    }
                    return Mono.empty();
                })
                .subscribe();
    }
}
