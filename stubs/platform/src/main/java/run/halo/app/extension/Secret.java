package run.halo.app.extension;

import java.util.Map;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Platform stand-in: a named map of secret strings.
 */
@GVK(group = "", version = "v1alpha1", kind = "Secret", plural = "secrets", singular = "secret")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Secret extends AbstractExtension {
    private String type;
    private Map<String, String> stringData;
}
