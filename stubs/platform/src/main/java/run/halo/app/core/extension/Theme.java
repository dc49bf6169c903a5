package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: an installed theme.
 */
@GVK(group = "theme.halo.run", version = "v1alpha1", kind = "Theme", plural = "themes",
    singular = "theme")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Theme extends AbstractExtension {

    private ThemeSpec spec = new ThemeSpec();

    private ThemeStatus status;

    /**
     * What the theme is.
     */
    @Data
    public static class ThemeSpec {
        private String displayName;
        private String version;
    }

    /**
     * Whether the theme is being developed in place.
     */
    @Data
    public static class ThemeStatus {
        private Boolean inDevelopment;
    }
}
