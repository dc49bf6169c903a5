/*
 * Keeps a project's status.totalDocs in step with the doc tree of its preferred version. Both
 * listeners run asynchronously and wrap their work in the shared retry template. A doc-node change
 * is first mapped from the node's version to its project, while a preferred-version change names
 * the project directly. Either path ends in recountTotalDocs, which counts the doc entries of the
 * preferred version and writes that count back to the project.
 */
package run.halo.doc.event;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.backoff.FixedBackOff;

import run.halo.app.extension.ExtensionClient;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.DocTreeLister;

@Component
@RequiredArgsConstructor
public class ProjectTotalDocsUpdater {
    /**
     * Retries only on OptimisticLockingFailureException, for example a concurrent write to the
     * same Project, waiting a fixed 100 ms between attempts with at most 5 retries from
     * FixedBackOff(100, 5).
     */
    private final RetryTemplate retryTemplate = new RetryTemplate(
        RetryPolicy.builder()
            .backOff(new FixedBackOff(100, 5))
            .predicate(OptimisticLockingFailureException.class::isInstance)
            .build()
    );

    private final DocTreeLister docTreeLister;
    private final ExtensionClient client;

    @Async
    @EventListener(DocTreeNodeChangedEvent.class)
    public void onDocTreeNodeChanged(@NonNull DocTreeNodeChangedEvent event)
        throws RetryException {
        // Each retry re-runs the whole lambda, so the project is fetched afresh and recounted
        // before every update attempt instead of reusing a stale copy.
        retryTemplate.execute(() -> {
            updateTotalDocs(event);
            return null;
        });
    }

    @Async
    @EventListener(PreferVersionChangedEvent.class)
    public void onPreferVersionChanged(@NonNull PreferVersionChangedEvent event)
        throws RetryException {
        retryTemplate.execute(() -> {
            recountTotalDocs(event.getProjectName());
            return null;
        });
    }

    private void recountTotalDocs(String projectName) {
        client.fetch(Project.class, projectName).ifPresent(project -> {
            var preferredVersionRef = project.getSpec().getPreferredVersionRef();
            // A project with no preferred version, or one with a blank name, keeps its current
            // totalDocs untouched.
            if (preferredVersionRef == null || StringUtils.isBlank(preferredVersionRef.getName())) {
                return;
            }
            String preferredVersionName = preferredVersionRef.getName();
            // Only tree nodes for which isDoc holds are counted. blockOptional waits for the
            // reactive count, and an empty result becomes 0.
            Long docCount = docTreeLister.listByVersion(preferredVersionName)
                .filter(DocTree::isDoc)
                .count()
                .blockOptional()
                .orElse(0L);
            var status = project.getStatus();
            status.setTotalDocs(docCount.intValue());
            // If this update conflicts and surfaces as OptimisticLockingFailureException, the
            // enclosing retry template repeats the fetch and recount.
            client.update(project);

        });
    }

    public void updateTotalDocs(DocTreeNodeChangedEvent event) {
        DocTree docTree = event.getDocTree();
        final String versionName = docTree.getSpec().getProjectVersionName();
        // If the node's version no longer exists, nothing is recounted.
        client.fetch(ProjectVersion.class, versionName).ifPresent(projectVersion -> {
            final String projectName = projectVersion.getSpec().getProjectName();
            recountTotalDocs(projectName);
        });
    }
}
