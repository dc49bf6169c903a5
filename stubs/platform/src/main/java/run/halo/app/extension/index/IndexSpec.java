package run.halo.app.extension.index;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Platform stand-in: a named index of a kind (the older form).
 */
@Data
@Accessors(chain = true)
public class IndexSpec {
    private String name;
    private boolean unique;
    private IndexAttribute indexFunc;
}
