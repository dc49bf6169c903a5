package run.halo.app.extension;

import lombok.Data;

/**
 * Platform stand-in: the base of every extension kind; subclasses add spec and status.
 */
@Data
public abstract class AbstractExtension implements Extension {
    private String apiVersion;
    private String kind;
    private Metadata metadata;
}
