package run.halo.app.core.extension.notification;

import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: something that happened and that subscribers are told of.
 */
@GVK(group = "notification.halo.run", version = "v1alpha1", kind = "Reason", plural = "reasons",
    singular = "reason")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Reason extends AbstractExtension {

    private Spec spec = new Spec();

    /**
     * The type of the reason, what it is about, who caused it and its details.
     */
    @Data
    public static class Spec {
        private String reasonType;
        private Subject subject;
        private String author;
        private Map<String, Object> attributes;
    }

    /**
     * The extension the reason is about.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Subject {
        private String apiVersion;
        private String kind;
        private String name;
        private String title;
        private String url;
    }
}
