package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a counter of something's visits.
 */
@GVK(group = "metrics.halo.run", version = "v1alpha1", kind = "Counter", plural = "counters",
    singular = "counter")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Counter extends AbstractExtension {

    private Integer visit;
}
