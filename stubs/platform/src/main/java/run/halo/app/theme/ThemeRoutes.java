package run.halo.app.theme;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Comparators;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;

/**
 * Platform stand-in: the theme's pages. "/" lists the published posts, /archives/{slug} renders
 * a published post and /pages/{slug} a published single page, with the content of its release
 * snapshot (spec.contentPatch, HTML) handed through every content handler first.
 */
@Configuration
@RequiredArgsConstructor
public class ThemeRoutes {

    private final ReactiveExtensionClient client;

    private final ExtensionGetter extensionGetter;

    @Bean
    RouterFunction<ServerResponse> themeRouterFunction() {
        return RouterFunctions.route()
            .GET("/", request -> client.list(Post.class,
                    post -> isPublished(post.getSpec().getPublish(), post.getSpec().getVisible()),
                    Comparators.compareCreationTimestamp(false))
                .collectList()
                .flatMap(posts -> ServerResponse.ok().render("index", Map.of("posts", posts))))
            .GET("/archives/{slug}", request -> client.list(Post.class,
                    post -> slugOf(request, post.getSpec().getSlug(), post.getMetadata().getName())
                        && isPublished(post.getSpec().getPublish(), post.getSpec().getVisible()),
                    null)
                .next()
                .flatMap(post -> content(post.getSpec().getReleaseSnapshot())
                    .map(content -> new ReactivePostContentHandler.PostContentContext(post,
                        content))
                    .flatMap(context -> handle(ReactivePostContentHandler.class, context,
                        ReactivePostContentHandler::handle))
                    .flatMap(context -> ServerResponse.ok().render("post",
                        Map.of("post", post, "content", context.getContent()))))
                .switchIfEmpty(ServerResponse.notFound().build()))
            .GET("/pages/{slug}", request -> client.list(SinglePage.class,
                    page -> slugOf(request, page.getSpec().getSlug(), page.getMetadata().getName())
                        && isPublished(page.getSpec().getPublish(), page.getSpec().getVisible()),
                    null)
                .next()
                .flatMap(page -> content(page.getSpec().getReleaseSnapshot())
                    .map(content -> new ReactiveSinglePageContentHandler.SinglePageContentContext(
                        page, content))
                    .flatMap(context -> handle(ReactiveSinglePageContentHandler.class, context,
                        ReactiveSinglePageContentHandler::handle))
                    .flatMap(context -> ServerResponse.ok().render("page",
                        Map.of("singlePage", page, "content", context.getContent()))))
                .switchIfEmpty(ServerResponse.notFound().build()))
            .build();
    }

    private static boolean slugOf(ServerRequest request, String slug, String name) {
        String wanted = request.pathVariable("slug");
        return wanted.equals(slug) || slug == null && wanted.equals(name);
    }

    private static boolean isPublished(Boolean publish, Post.VisibleEnum visible) {
        return Boolean.TRUE.equals(publish) && visible != Post.VisibleEnum.PRIVATE;
    }

    private Mono<String> content(String snapshotName) {
        return client.fetch(Snapshot.class, snapshotName == null ? "" : snapshotName)
            .mapNotNull(snapshot -> snapshot.getSpec().getContentPatch())
            .defaultIfEmpty("");
    }

    private <H, C> Mono<C> handle(Class<H> type, C context,
        BiFunction<H, C, Mono<C>> handle) {
        return extensionGetter.getExtensions(type).collectList().flatMap(handlers -> {
            Mono<C> result = Mono.just(context);
            for (H handler : (List<H>) handlers) {
                result = result.flatMap(c -> handle.apply(handler, c));
            }
            return result;
        });
    }
}
