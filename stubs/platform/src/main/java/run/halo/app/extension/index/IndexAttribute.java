package run.halo.app.extension.index;

import java.util.Set;
import run.halo.app.extension.Extension;

/**
 * Platform stand-in: gives the values an extension holds for one index.
 */
@FunctionalInterface
public interface IndexAttribute {

    Set<String> getValues(Extension extension);
}
