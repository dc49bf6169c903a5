package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a role, named by role bindings.
 */
@GVK(group = "", version = "v1alpha1", kind = "Role", plural = "roles", singular = "role")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Role extends AbstractExtension {
}
