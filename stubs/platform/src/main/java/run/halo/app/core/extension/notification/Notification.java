package run.halo.app.core.extension.notification;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a reason as delivered to one subscriber.
 */
@GVK(group = "notification.halo.run", version = "v1alpha1", kind = "Notification",
    plural = "notifications", singular = "notification")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Notification extends AbstractExtension {

    private Spec spec = new Spec();

    /**
     * The recipient, the name of the reason and its title.
     */
    @Data
    public static class Spec {
        private String recipient;
        private String reason;
        private String title;
    }
}
