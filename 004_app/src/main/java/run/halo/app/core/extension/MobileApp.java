/*
 * Declares a MobileApp extension resource with a device's name and IP, a secret, revoked and bound
 * flags with a bound time, and the linked patName and username.
 */
package run.halo.app.core.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Lombok generates the accessors, and its equals, hashCode and toString also cover the inherited
 * AbstractExtension state.
 */
@GVK(
    kind = "MobileApp",
    group = "app.halo.run",
    version = "v1alpha1",
    plural = "mobileapps",
    singular = "mobileapp"
)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MobileApp extends AbstractExtension {

    public static final String PAT_FINALIZER_NAME = "app.halo.run/pat-finalizer";

    private String deviceName;

    private String deviceIP;

    private boolean revoked;

    private String secret;

    private boolean bound;

    private Instant boundAt;

    private String patName;

    private String username;
}
