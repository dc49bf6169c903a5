/*
 * Reconciles ProjectVersion extensions. A version marked deleted gets its doc trees deleted and
 * its finalizer removed. Any other version gets the finalizer, a published label, annotations from
 * its parent, an optional one-time clone of the parent's doc trees, docs and snapshots, readiness
 * and a permalink, and then a fresh timestamp on each of its doc trees. All changes to the version
 * are made in memory and written with one update at the end. Writes that fail with an
 * optimistic-locking conflict go through the shared RetryTemplate, which re-reads the stored copy
 * before trying again.
 */
package run.halo.doc.reconciler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.backoff.FixedBackOff;

import reactor.core.Exceptions;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.Ref;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.utils.DocTreeUtils;

/**
 * Lombok generates the constructor from the two uninitialized final fields; the retry template is
 * created per instance.
 */
@Component
@AllArgsConstructor
public class ProjectVersionReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Deletion only removes the version once this finalizer is gone, and reconcile removes it only
     * after the version's doc trees are deleted.
     */
    static final String FINALIZER = "project-protection";

    private final ExtensionClient client;
    private final DocTreeLister docTreeLister;

    /**
     * The policy retries only OptimisticLockingFailureException, waiting a fixed 100 ms between
     * attempts with at most 5 attempts. Other exceptions end the retry at once, and exhausted
     * attempts surface as RetryException.
     */
    private final RetryTemplate retryTemplate = new RetryTemplate(
        RetryPolicy.builder()
            .backOff(new FixedBackOff(100, 5))
            .predicate(OptimisticLockingFailureException.class::isInstance)
            .build()
    );

    /**
     * The JSON round trip gives a copy that shares no objects with the source. The new random UUID
     * name lets the copy be created beside the original instead of colliding with it.
     */
    static Doc copyDoc(Doc existingDoc) {
        var newDoc = JsonUtils.deepCopy(existingDoc);
        var newName = UUID.randomUUID().toString();
        newDoc.getMetadata().setName(newName);
        return newDoc;
    }

    /**
     * The label mirrors spec.publish as the string "true" or "false", so a published version
     * carries "true".
     */
    static void updateLabels(ProjectVersion version) {
        var labels = MetadataUtil.nullSafeLabels(version);
        labels.put("doc.halo.run/published", String.valueOf(version.getSpec().isPublish()));
    }

    @Override
    public Result reconcile(Request request) {
        // If the version no longer exists, nothing is done and the request still ends with
        // doNotRetry.
        client.fetch(ProjectVersion.class, request.name())
            .ifPresent(version -> {
                if (ExtensionUtil.isDeleted(version)) {
                    // removeFinalizers returns true only when the finalizer was present, so
                    // cleanup and the update run once per deletion.
                    if (ExtensionUtil.removeFinalizers(version.getMetadata(), Set.of(FINALIZER))) {
                        try {
                            deleteRelatedExtensions(version);
                        } catch (RetryException e) {
                            // Lambdas passed to ifPresent cannot throw checked exceptions, so
                            // RetryException is rethrown unchecked. The finalizer removal is then
                            // never persisted.
                            throw Exceptions.propagate(e);
                        }
                        // Persists the finalizer removal only after every doc tree delete has
                        // returned.
                        client.update(version);
                    }
                    return;
                }

                // add the finalizer to avoid deletion of the project version
                ExtensionUtil.addFinalizers(version.getMetadata(), Set.of(FINALIZER));

                // update labels
                updateLabels(version);

                // A version naming itself as parent is cleared before its parent is read, so it
                // copies neither annotations nor trees from itself.
                if (version.getMetadata().getName().equals(version.getSpec().getParentVersion())) {
                    version.getSpec().setParentVersion(null);
                }

                // copy key annotations from parent version
                copyKeyAnnotationsFromParentVersion(version.getSpec().getParentVersion(), version);

                // copy tree
                var annotations = MetadataUtil.nullSafeAnnotations(version);
                // The copy runs only when the annotation is exactly "true". Removing it in memory
                // and persisting it with the final update makes the copy one-time; if copying
                // throws, the update is skipped and the annotation stays stored.
                if ("true".equals(annotations.get("doc.halo.run/copy-from-pre-version"))) {
                    try {
                        copyDocTreeFromPreVersion(version.getMetadata().getName(),
                            version.getSpec().getParentVersion());
                    } catch (RetryException e) {
                        throw Exceptions.propagate(e);
                    }
                    annotations.remove("doc.halo.run/copy-from-pre-version");
                }

                // Readiness is set after any copy succeeded, since a failed copy throws before
                // reaching here.
                version.getStatus().setReadiness(true);

                generateAndSetPermalink(version);

                try {
                    triageDocTreeChanges(version);
                } catch (RetryException e) {
                    throw Exceptions.propagate(e);
                }

                // This single update persists the finalizer, labels, annotations, status and
                // parent change together. A conflict on the version itself is not retried here.
                client.update(version);
            });
        return Result.doNotRetry();
    }

    /**
     * Copy key annotations from parent version.
     *
     * @param parentVersionName parent version name
     * @param version           project version
     */
    void copyKeyAnnotationsFromParentVersion(String parentVersionName, ProjectVersion version) {
        // A blank parent name copies nothing, and so does a parent that cannot be fetched.
        if (StringUtils.isBlank(parentVersionName)) {
            return;
        }
        client.fetch(ProjectVersion.class, parentVersionName).ifPresent(parentVersion -> {
            var parentAnnotations = MetadataUtil.nullSafeAnnotations(parentVersion);
            var annotations = MetadataUtil.nullSafeAnnotations(version);
            // Keys missing on the parent are copied as null values rather than skipped.
            annotations.put("doc.halo.run/preferred-language",
                parentAnnotations.get("doc.halo.run/preferred-language"));
            annotations.put("doc.halo.run/preferred-version",
                parentAnnotations.get("doc.halo.run/preferred-version"));
            annotations.put("doc.halo.run/project-slug",
                parentAnnotations.get("doc.halo.run/project-slug"));
        });
    }

    void triageDocTreeChanges(ProjectVersion version) throws RetryException {
        // The reactive listing is blocked into a list; an empty result becomes an empty list.
        var docTrees = docTreeLister.listByVersion(version.getMetadata().getName())
            .collectList()
            .blockOptional()
            .orElse(List.of());
        for (DocTree docTree : docTrees) {
            var annotations = MetadataUtil.nullSafeAnnotations(docTree);
            // Instant.toString gives ISO-8601 UTC text, so each reconcile gives every tree of the
            // version a new value and a real change to save.
            annotations.put("doc.halo.run/last-config-update", Instant.now().toString());
            updateDocTreeWithRetry(docTree);
        }
    }

    /**
     * Tries a plain update first and uses the retry template only after a version conflict.
     */
    private void updateDocTreeWithRetry(DocTree docTree) throws RetryException {
        try {
            client.update(docTree);
        } catch (OptimisticLockingFailureException e) {
            retryTemplate.execute(() -> {
                client.fetch(DocTree.class, docTree.getMetadata().getName())
                    .ifPresent(latest -> {
                        // Takes the stored resource version but keeps the local content, so the
                        // local annotations overwrite the stored tree. A tree deleted meanwhile is
                        // skipped.
                        docTree.getMetadata().setVersion(latest.getMetadata().getVersion());
                        client.update(docTree);
                    });
                return null;
            });
        }
    }

    /**
     * Only doc trees are deleted here; docs and snapshots are left untouched.
     */
    void deleteRelatedExtensions(ProjectVersion version) throws RetryException {
        var versionName = version.getMetadata().getName();
        // delete all doc trees associated with the version
        var docTrees = docTreeLister.listByVersion(versionName)
            .collectList()
            .blockOptional()
            .orElse(List.of());
        for (var docTree : docTrees) {
            deleteWithRetry(docTree);
        }
    }

    void generateAndSetPermalink(ProjectVersion version) {
        var versionName = version.getMetadata().getName();
        // If the project cannot be fetched, neither the preferred label nor the permalink is
        // changed.
        client.fetch(Project.class, version.getSpec().getProjectName())
            .ifPresent(project -> {
                var projectSlug = project.getSpec().getSlug();
                var labels = MetadataUtil.nullSafeLabels(version);
                var versionRef = project.getSpec().getPreferredVersionRef();
                // This label is "true" only on the project's current preferred version and "false"
                // on any other version, as the project reconciler writes it.
                if (versionRef != null && versionName.equals(versionRef.getName())) {
                    // means this is the preferred version
                    labels.put("doc.halo.run/marked-as-preferred", "true");
                } else {
                    labels.put("doc.halo.run/marked-as-preferred", "false");
                }
                // The map holds at most two variables, and a load factor of 1.0 keeps two entries
                // from resizing it.
                var uriVariables = new HashMap<String, String>(2, 1.0f);
                uriVariables.put("projectSlug", projectSlug);
                // The preferred version's permalink uses only projectSlug. Any other version adds
                // its own versionSlug, so a project slug "guide" and version slug "v2" give both
                // variables.
                if (!"true".equals(labels.get("doc.halo.run/marked-as-preferred"))) {
                    uriVariables.put("versionSlug", version.getSpec().getSlug());
                }
                var permalink = DocTreeUtils.buildRoutePathWithGivenVariables(uriVariables);
                version.getStatus().setPermalink(permalink);
            });
    }

    /**
     * Creates the copies in dependency order: trees, then docs, then snapshots. Each success is
     * recorded so a failure can undo exactly what was created.
     */
    void copyDocTreeFromPreVersion(String versionName, String parentVersion)
        throws RetryException {
        var treeAndDocs = copyTreeAndDocs(versionName, parentVersion);
        var docTrees = treeAndDocs.docTrees();
        var docs = treeAndDocs.docs();
        var snapshots = treeAndDocs.snapshots();
        var createdDocTrees = new ArrayList<DocTree>();
        var createdDocs = new ArrayList<Doc>();
        var createdSnapshots = new ArrayList<run.halo.app.core.extension.content.Snapshot>();
        try {
            for (var docTree : docTrees) {
                client.create(docTree);
                createdDocTrees.add(docTree);
            }
            for (var doc : docs) {
                client.create(doc);
                createdDocs.add(doc);
            }
            for (var snapshot : snapshots) {
                client.create(snapshot);
                createdSnapshots.add(snapshot);
            }
        } catch (Throwable e) {
            // Rolls back every created object of all three kinds, then rethrows the original
            // failure to the caller.
            for (var createdDocTree : createdDocTrees) {
                deleteWithRetry(createdDocTree);
            }
            for (var createdDoc : createdDocs) {
                deleteWithRetry(createdDoc);
            }
            for (var createdSnapshot : createdSnapshots) {
                deleteWithRetry(createdSnapshot);
            }
            throw e;
        } finally {
            createdDocTrees.clear();
            createdDocs.clear();
            createdSnapshots.clear();
        }
    }

    void deleteWithRetry(Extension extension) throws RetryException {
        try {
            // A plain delete comes first; the retry path runs only on a version conflict.
            client.delete(extension);
        } catch (OptimisticLockingFailureException e) {
            // On a version conflict, the latest stored copy is fetched and deleted; if it is
            // already gone, nothing is done.
            retryTemplate.execute(() -> {
                client.fetch(extension.getClass(), extension.getMetadata().getName())
                    .ifPresent(client::delete);
                return null;
            });
        }
    }

    /**
     * Builds copies without writing anything. A blank parent, or a parent with no doc trees, gives
     * the empty result.
     */
    DocAndTrees copyTreeAndDocs(String currentVersionName, String parentVersion) {
        if (StringUtils.isBlank(parentVersion)) {
            return DocAndTrees.empty();
        }
        var existingDocTrees = docTreeLister.listByVersion(parentVersion)
            .collectList()
            .block();
        // block may return null, and isEmpty treats null and empty alike.
        if (CollectionUtils.isEmpty(existingDocTrees)) {
            return DocAndTrees.empty();
        }
        var copiedDocTrees = DocTreeUtils.copyDocTreeList(
            currentVersionName, existingDocTrees
        );
        var copiedDocs = copyDocsByTree(copiedDocTrees);
        var snapshotToCreate = new ArrayList<run.halo.app.core.extension.content.Snapshot>();
        for (var copiedDoc : copiedDocs) {
            var releasedSnapshot = copiedDoc.getSpec().getReleaseSnapshot();
            var headSnapshot = copiedDoc.getSpec().getHeadSnapshot();

            // The new snapshots must point at the copied doc, not at the parent's doc.
            var newDocRef = Ref.of(copiedDoc);
            copySnapshotByName(headSnapshot, newDocRef)
                .ifPresent(newSnapshot -> {
                    copiedDoc.getSpec().setHeadSnapshot(newSnapshot.getMetadata().getName());
                    snapshotToCreate.add(newSnapshot);
                });

            // When release and head name the same snapshot, only one copy is made and both fields
            // point to it. For example, head s1 and release s1 give one new snapshot, while head
            // s2 and release s1 give two. If the head snapshot cannot be fetched, the old head
            // name stays and release takes that same value.
            if (!StringUtils.equals(releasedSnapshot, headSnapshot)) {
                copySnapshotByName(releasedSnapshot, newDocRef)
                    .ifPresent(newSnapshot -> {
                        copiedDoc.getSpec()
                            .setReleaseSnapshot(newSnapshot.getMetadata().getName());
                        snapshotToCreate.add(newSnapshot);
                    });
            } else {
                copiedDoc.getSpec()
                    .setReleaseSnapshot(copiedDoc.getSpec().getHeadSnapshot());
            }
        }
        return new DocAndTrees(copiedDocTrees, copiedDocs, snapshotToCreate);
    }

    Optional<run.halo.app.core.extension.content.Snapshot> copySnapshotByName(String snapshotName,
        Ref docRef) {
        // A blank name or a snapshot that no longer exists yields empty, leaving the doc's field
        // as it was.
        if (StringUtils.isBlank(snapshotName)) {
            return Optional.empty();
        }
        return client.fetch(run.halo.app.core.extension.content.Snapshot.class, snapshotName)
            .map(snapshot -> {
                var newSnapshot = JsonUtils.deepCopy(snapshot);
                newSnapshot.getMetadata().setName(UUID.randomUUID().toString());
                newSnapshot.getSpec().setSubjectRef(docRef);
                return newSnapshot;
            });
    }

    /**
     * Copies the docs named by DOC-type trees and links both sides: each new doc gets its tree's
     * name, and the tree gets the new doc's name. Trees whose doc does not exist keep their old
     * docName.
     */
    private List<Doc> copyDocsByTree(List<DocTree> copiedDocTrees) {
        var docNameDocTreeNameMap = new HashMap<String, String>();
        var docNames = new ArrayList<String>();
        for (DocTree copiedDocTree : copiedDocTrees) {
            if (DocTree.Type.DOC.equals(copiedDocTree.getSpec().getType())) {
                // collect doc name
                var docName = copiedDocTree.getSpec().getDocName();
                docNames.add(docName);
                // for additional use
                docNameDocTreeNameMap.put(docName, copiedDocTree.getMetadata().getName());
            }
        }
        // this map aims to record the map from doc tree name to doc tree
        Map<String, DocTree> treeNameDocTreeMap = copiedDocTrees.stream()
            .collect(HashMap<String, DocTree>::new, (map, docTree) -> {
                if (DocTree.Type.DOC.equals(docTree.getSpec().getType())) {
                    map.put(docTree.getMetadata().getName(), docTree);
                }
            }, HashMap::putAll);
        var listOptions = new ListOptions();
        // One indexed query fetches all docs by name instead of one fetch per doc.
        listOptions.setFieldSelector(FieldSelector.of(QueryFactory.in("metadata.name", docNames)));
        return client.listAll(Doc.class, listOptions, Sort.unsorted())
            .stream()
            .map(existingDoc -> {
                var oldDocName = existingDoc.getMetadata().getName();
                var newDoc = ProjectVersionReconciler.copyDoc(existingDoc);
                var docTreeName = docNameDocTreeNameMap.get(oldDocName);
                newDoc.getSpec().setDocTreeName(docTreeName);
                // update doc name
                var docTree = treeNameDocTreeMap.get(docTreeName);
                docTree.getSpec().setDocName(newDoc.getMetadata().getName());
                return newDoc;
            })
            .toList();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // The controller watches ProjectVersion extensions, so each change to a version leads to a
        // reconcile request naming it.
        return builder
            .extension(new ProjectVersion())
            .build();
    }

    /**
     * Holds the unsaved copies from copyTreeAndDocs; copyDocTreeFromPreVersion creates them in
     * field order.
     */
    record DocAndTrees(List<DocTree> docTrees, List<Doc> docs,
                       List<run.halo.app.core.extension.content.Snapshot> snapshots) {
        public static DocAndTrees empty() {
            return new DocAndTrees(List.of(), List.of(), List.of());
        }
    }
}
