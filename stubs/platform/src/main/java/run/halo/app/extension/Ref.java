package run.halo.app.extension;

import lombok.Data;

/**
 * Platform stand-in: a reference to an extension by group, version, kind and name.
 */
@Data
public class Ref {
    private String group;
    private String version;
    private String kind;
    private String name;

    public static Ref of(String name, GroupVersionKind gvk) {
        Ref ref = new Ref();
        ref.setGroup(gvk.group());
        ref.setVersion(gvk.version());
        ref.setKind(gvk.kind());
        ref.setName(name);
        return ref;
    }

    /**
     * A reference to the extension, by the group, version and kind of its class.
     */
    public static Ref of(Extension extension) {
        return of(extension.getMetadata().getName(),
            GroupVersionKind.fromExtension(extension.getClass()));
    }
}
