package run.halo.app.theme;

import lombok.AllArgsConstructor;
import lombok.Data;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.content.Post;

/**
 * Platform stand-in: changes the content of a post before the theme renders it; every handler
 * of the server and the started plugins runs in turn.
 */
public interface ReactivePostContentHandler {

    Mono<PostContentContext> handle(PostContentContext postContent);

    /**
     * The post being rendered and its content (HTML).
     */
    @Data
    @AllArgsConstructor
    class PostContentContext {
        private Post post;
        private String content;
    }
}
