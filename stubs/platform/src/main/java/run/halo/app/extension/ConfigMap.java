package run.halo.app.extension;

import java.util.Map;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Platform stand-in: a named map of strings.
 */
@GVK(group = "", version = "v1alpha1", kind = "ConfigMap", plural = "configmaps",
    singular = "configmap")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ConfigMap extends AbstractExtension {
    private Map<String, String> data;
}
