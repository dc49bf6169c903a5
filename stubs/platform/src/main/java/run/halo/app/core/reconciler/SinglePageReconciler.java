package run.halo.app.core.reconciler;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * Platform stand-in: gives each single page its permalink (/pages/{slug}) and labels it published
 * when spec.publish is set.
 */
@Component
@RequiredArgsConstructor
public class SinglePageReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;

    @Override
    public Result reconcile(Request request) {
        client.fetch(SinglePage.class, request.name()).ifPresent(page -> {
            String permalink = "/pages/" + (StringUtils.hasText(page.getSpec().getSlug())
                ? page.getSpec().getSlug() : page.getMetadata().getName());
            boolean publishing = Boolean.TRUE.equals(page.getSpec().getPublish())
                && !"true".equals(MetadataUtil.nullSafeLabels(page)
                .get(PostReconciler.PUBLISHED_LABEL));
            if (ExtensionUtil.isDeleted(page) || !publishing && page.getStatus() != null
                && permalink.equals(page.getStatus().getPermalink())) {
                return;
            }
            if (page.getStatus() == null) {
                page.setStatus(new Post.PostStatus());
            }
            page.getStatus().setPermalink(permalink);
            if (publishing) {
                MetadataUtil.nullSafeLabels(page).put(PostReconciler.PUBLISHED_LABEL, "true");
            }
            client.update(page);
        });
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new SinglePage()).build();
    }
}
