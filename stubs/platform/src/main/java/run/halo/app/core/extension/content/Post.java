package run.halo.app.core.extension.content;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a post.
 */
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Post", plural = "posts",
    singular = "post")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Post extends AbstractExtension {

    private PostSpec spec;

    private PostStatus status;

    public PostStatus getStatusOrDefault() {
        if (status == null) {
            status = new PostStatus();
        }
        return status;
    }

    /**
     * What a post is.
     */
    @Data
    public static class PostSpec {
        private String title;
        private String slug;
        private String owner;
        private String releaseSnapshot;
        private String headSnapshot;
        private VisibleEnum visible;
        private List<String> categories;
        private List<String> tags;
        private Boolean publish;
    }

    /**
     * Where a post is.
     */
    @Data
    public static class PostStatus {
        private String permalink;
        private String phase;
    }

    /**
     * Who may see a post or a page.
     */
    public enum VisibleEnum {
        PUBLIC, INTERNAL, PRIVATE
    }
}
