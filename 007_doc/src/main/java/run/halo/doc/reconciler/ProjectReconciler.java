/*
 * Reconciles a Project. When the project is deleted, it removes the finalizer, deletes every
 * ProjectVersion whose projectName matches, and saves. Otherwise it adds the finalizer and sets
 * the permalink to "/docs/" plus the slug. It then writes the preferred version, preferred
 * language and project slug onto each of the project's versions, which DocTreeReconciler reads
 * when it builds permalinks. When the preferred version differs from the value last recorded in a
 * project label, it publishes a PreferVersionChangedEvent and records the new preference before
 * the project is saved.
 */
package run.halo.doc.reconciler;

import static java.lang.String.valueOf;
import static run.halo.app.extension.ExtensionUtil.addFinalizers;
import static run.halo.app.extension.ExtensionUtil.removeFinalizers;
import static run.halo.app.extension.MetadataUtil.nullSafeAnnotations;
import static run.halo.app.extension.MetadataUtil.nullSafeLabels;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.util.backoff.FixedBackOff;

import reactor.core.Exceptions;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.doc.event.PreferVersionChangedEvent;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.ProjectVersionLister;

@Component
@RequiredArgsConstructor
public class ProjectReconciler implements Reconciler<Request> {

    /**
     * The finalizer holds the project until its versions have been deleted in reconcile.
     */
    static final String FINALIZER = "doc.halo.run/project-protection";

    private final ExtensionClient client;
    private final ProjectVersionLister projectVersionLister;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Used only after a first update attempt has failed with an optimistic-locking conflict. It
     * waits a fixed 100 ms between attempts and retries at most 5 times.
     */
    private final RetryTemplate retryTemplate = new RetryTemplate(RetryPolicy.builder()
            .backOff(new FixedBackOff(100, 5))
            .predicate(OptimisticLockingFailureException.class::isInstance)
            .build());

    @Override
    public Result reconcile(Request request) {
        client.fetch(Project.class, request.name()).ifPresent(project -> {
            if (ExtensionUtil.isDeleted(project)) {
                // Versions are deleted only when the finalizer was actually removed, so repeated
                // reconciles of a deleted project do not repeat the deletion.
                if (removeFinalizers(project.getMetadata(), Set.of(FINALIZER))) {
                    deleteRelatedExtensions(project);
                    client.update(project);
                }
                return;
            }
            addFinalizers(project.getMetadata(), Set.of(FINALIZER));
            // For example, slug "halo" gives "/docs/halo". The value is recomputed on every
            // reconcile, so a slug change takes effect here.
            project.getStatus().setPermalink(generatePermalink(project));
            try {
                // Versions are updated before the project itself is saved. A RetryException is
                // rethrown unchecked and aborts the reconcile, so the project is not saved.
                refreshProjectVersion(project);
            } catch (RetryException e) {
                throw Exceptions.propagate(e);
            }
            // Compared against a label on the project, which is updated here, so the event
            // fires only when that label differs from the current preference.
            if (preferredVersionChanged(project)) {
                this.eventPublisher.publishEvent(new PreferVersionChangedEvent(this,
                        project.getMetadata().getName()));
                var preferredVersionName = getPreferredVersionName(project);
                // A cleared preference removes the label, so the next reconcile compares null with
                // null and does not fire the event again.
                if (preferredVersionName == null) {
                    nullSafeLabels(project).remove("doc.halo.run/preferred-version");
                } else {
                    nullSafeLabels(project).put("doc.halo.run/preferred-version", preferredVersionName);
                }
            }
            client.update(project);
        });
        return null;
    }

    /**
     * Every version is written on each reconcile, changed or not. With versions v1 and v2 and
     * preferred v2, v2 gets marked-as-preferred "true" and v1 gets "false".
     */
    void refreshProjectVersion(Project project) throws RetryException {
        // re-mark projectVersion annotation
        var versions = listVersionByProject(project.getMetadata().getName());
        var preferredVersionName = getPreferredVersionName(project);
        for (var version : versions) {
            nullSafeAnnotations(version).put("doc.halo.run/preferred-version", preferredVersionName);
            nullSafeAnnotations(version).put("doc.halo.run/preferred-language",
                    project.getSpec().getPreferredLanguage());
            nullSafeAnnotations(version).put("doc.halo.run/project-slug", project.getSpec().getSlug());
            nullSafeLabels(version).put("doc.halo.run/marked-as-preferred",
                    valueOf(version.getMetadata().getName().equals(preferredVersionName)));
            updateVersionWithRetry(version);
        }
    }

    boolean preferredVersionChanged(Project project) {
        // A missing label reads as null, so the first reconcile with any preferred version set
        // counts as a change.
        var oldPreferredVersion = Optional.ofNullable(nullSafeLabels(project).get("doc.halo.run/preferred-version"));
        var newPreferredVersion = Optional.ofNullable(getPreferredVersionName(project));
        return !StringUtils.equals(oldPreferredVersion.orElse(null), newPreferredVersion.orElse(null));
    }

    String generatePermalink(Project project) {
        return "/docs/" + project.getSpec().getSlug();
    }

    private List<ProjectVersion> listVersionByProject(String projectName) {
        return projectVersionLister.listByProjectName(projectName)
                .collectList()
                .blockOptional()
                .orElse(List.of());
    }

    /**
     * On a conflict, the retry copies the latest stored version number onto this in-memory copy
     * and saves again, so the annotations set here replace whatever was stored. A version deleted
     * in the meantime is skipped.
     */
    private void updateVersionWithRetry(ProjectVersion version) throws RetryException {
        try {
            client.update(version);
        } catch (OptimisticLockingFailureException e) {
            retryTemplate.execute(() -> {
                client.fetch(ProjectVersion.class, version.getMetadata().getName())
                        .ifPresent(latest -> {
                            version.getMetadata().setVersion(latest.getMetadata().getVersion());
                            client.update(version);
                        });
                return null;
            });
        }
    }

    String getPreferredVersionName(Project project) {
        // No reference gives null, which refreshProjectVersion and preferredVersionChanged both
        // accept.
        var versionRef = project.getSpec().getPreferredVersionRef();
        return versionRef == null ? null : versionRef.getName();
    }

    void deleteRelatedExtensions(Project project) {
        // Matches versions by their spec's projectName, not by labels.
        client.list(ProjectVersion.class,
                version -> project.getMetadata().getName().equals(version.getSpec().getProjectName()), null)
                .forEach(client::delete);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new Project())
                .build();
    }
}
