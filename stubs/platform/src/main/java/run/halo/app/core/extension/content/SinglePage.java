package run.halo.app.core.extension.content;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a single page.
 */
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "SinglePage",
    plural = "singlepages", singular = "singlepage")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SinglePage extends AbstractExtension {

    private SinglePageSpec spec;

    private Post.PostStatus status;

    /**
     * What a page is.
     */
    @Data
    public static class SinglePageSpec {
        private String title;
        private String slug;
        private String owner;
        private String releaseSnapshot;
        private String headSnapshot;
        private Post.VisibleEnum visible;
        private Boolean publish;
    }
}
