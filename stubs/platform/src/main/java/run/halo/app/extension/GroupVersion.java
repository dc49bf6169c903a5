package run.halo.app.extension;

import org.springframework.util.StringUtils;

/**
 * Platform stand-in: a group and version, written "group/version" ("version" for the core group).
 */
public record GroupVersion(String group, String version) {

    public static GroupVersion parseAPIVersion(String apiVersion) {
        if (!StringUtils.hasText(apiVersion)) {
            throw new IllegalArgumentException("API version must not be blank");
        }
        int slash = apiVersion.indexOf('/');
        return slash < 0 ? new GroupVersion("", apiVersion)
            : new GroupVersion(apiVersion.substring(0, slash), apiVersion.substring(slash + 1));
    }

    @Override
    public String toString() {
        return StringUtils.hasText(group) ? group + "/" + version : version;
    }
}
