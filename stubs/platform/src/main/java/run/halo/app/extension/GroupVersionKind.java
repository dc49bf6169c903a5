package run.halo.app.extension;

/**
 * Platform stand-in: a group, version and kind.
 */
public record GroupVersionKind(String group, String version, String kind) {

    public static GroupVersionKind fromExtension(Class<? extends Extension> type) {
        GVK gvk = type.getAnnotation(GVK.class);
        if (gvk == null) {
            throw new IllegalArgumentException("No @GVK on " + type.getName());
        }
        return new GroupVersionKind(gvk.group(), gvk.version(), gvk.kind());
    }

    public static GroupVersionKind fromAPIVersionAndKind(String apiVersion, String kind) {
        GroupVersion gv = GroupVersion.parseAPIVersion(apiVersion);
        return new GroupVersionKind(gv.group(), gv.version(), kind);
    }

    public GroupVersion groupVersion() {
        return new GroupVersion(group, version);
    }
}
