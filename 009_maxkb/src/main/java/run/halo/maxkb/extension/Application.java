package run.halo.maxkb.extension;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A chat application mirrored from the knowledge-base server; its name is the server's id.
 * Group and access are kept on this side only.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "maxkb.halo.run", version = "v1alpha1", kind = "Application",
    plural = "applications", singular = "application")
public class Application extends AbstractExtension {

    private Spec spec;

    @Data
    @Accessors(chain = true)
    public static class Spec {
        private String id;
        private String name;
        private String icon;
        private String userId;
        private String createTime;
        private String updateTime;
        private String desc;
        /**
         * The access token of the application's public chat.
         */
        private String token;
        private String group;
        private ApplicationAccess applicationAccess = new ApplicationAccess();
    }

    /**
     * Who may use the application: everyone when public, else the listed users and roles ("*"
     * for any).
     */
    @Data
    public static class ApplicationAccess {
        private boolean publicAccess;
        private Set<String> users = new HashSet<>();
        private Set<String> roles = new HashSet<>();
    }
}
