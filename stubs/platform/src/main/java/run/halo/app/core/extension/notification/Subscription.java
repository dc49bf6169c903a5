package run.halo.app.core.extension.notification;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a user's interest in a type of reason, on a kind of subject or one subject.
 */
@GVK(group = "notification.halo.run", version = "v1alpha1", kind = "Subscription",
    plural = "subscriptions", singular = "subscription")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Subscription extends AbstractExtension {

    private Spec spec = new Spec();

    /**
     * Who is interested in what.
     */
    @Data
    public static class Spec {
        private Subscriber subscriber;
        private InterestReason reason;
    }

    /**
     * The user who subscribes.
     */
    @Data
    public static class Subscriber {
        private String name;
    }

    /**
     * A reason type and the subject it must be about.
     */
    @Data
    public static class InterestReason {
        private String reasonType;
        private ReasonSubject subject;
    }

    /**
     * The subject of interest; without a name, every subject of the kind.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReasonSubject {
        private String apiVersion;
        private String kind;
        private String name;
    }
}
