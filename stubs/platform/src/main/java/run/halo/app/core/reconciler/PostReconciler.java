package run.halo.app.core.reconciler;

import java.time.Year;
import lombok.RequiredArgsConstructor;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import run.halo.app.core.extension.content.Post;
import run.halo.app.event.post.PostPublishedEvent;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * Platform stand-in: gives each post its permalink (/archives/{slug}) and, when spec.publish is
 * set on a post not yet published, marks it PUBLISHED, labels it published with its archive year
 * and tells PostPublishedEvent.
 */
@Component
@RequiredArgsConstructor
public class PostReconciler implements Reconciler<Reconciler.Request> {

    static final String PUBLISHED = "PUBLISHED";

    static final String PUBLISHED_LABEL = "content.halo.run/published";

    private final ExtensionClient client;

    private final ApplicationEventPublisher eventPublisher;

    @Override
    public Result reconcile(Request request) {
        client.fetch(Post.class, request.name()).ifPresent(post -> {
            if (ExtensionUtil.isDeleted(post)) {
                return;
            }
            var status = post.getStatusOrDefault();
            String permalink = "/archives/" + (StringUtils.hasText(post.getSpec().getSlug())
                ? post.getSpec().getSlug() : post.getMetadata().getName());
            boolean publishing = Boolean.TRUE.equals(post.getSpec().getPublish())
                && !PUBLISHED.equals(status.getPhase());
            if (!publishing && permalink.equals(status.getPermalink())) {
                return;
            }
            status.setPermalink(permalink);
            if (publishing) {
                status.setPhase(PUBLISHED);
                var labels = MetadataUtil.nullSafeLabels(post);
                labels.put(PUBLISHED_LABEL, "true");
                labels.put("content.halo.run/archive-year", String.valueOf(Year.now()));
            }
            client.update(post);
            if (publishing) {
                eventPublisher.publishEvent(new PostPublishedEvent(this, request.name()));
            }
        });
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new Post()).build();
    }
}
