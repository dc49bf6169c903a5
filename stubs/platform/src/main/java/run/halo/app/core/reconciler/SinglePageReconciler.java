package run.halo.app.core.reconciler;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * Platform stand-in: gives each single page its permalink (/pages/{slug}).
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
            if (ExtensionUtil.isDeleted(page) || page.getStatus() != null
                && permalink.equals(page.getStatus().getPermalink())) {
                return;
            }
            if (page.getStatus() == null) {
                page.setStatus(new Post.PostStatus());
            }
            page.getStatus().setPermalink(permalink);
            client.update(page);
        });
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new SinglePage()).build();
    }
}
