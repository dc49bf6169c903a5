package run.halo.app.infra;

import java.util.List;
import java.util.Map;
import lombok.Data;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Platform stand-in: the groups of the "system" ConfigMap, each a JSON object under its key.
 */
public final class SystemSetting {

    public static final String SYSTEM_CONFIG = "system";

    private SystemSetting() {
    }

    /**
     * Reads one group of the system ConfigMap's data; null when the group is absent.
     */
    public static <T> T get(Map<?, ?> data, String key, Class<T> type) {
        Object json = data == null ? null : data.get(key);
        return json == null ? null : JsonUtils.jsonToObject(json.toString(), type);
    }

    /**
     * The "basic" group.
     */
    @Data
    public static class Basic {
        private String title;
        private String logo;
    }

    /**
     * The "user" group.
     */
    @Data
    public static class User {
        private Boolean mustVerifyPhoneOnRegistration;
    }

    /**
     * The "theme" group.
     */
    @Data
    public static class Theme {
        private String active;
    }

    /**
     * The "authProvider" group: the state of each sign-in provider.
     */
    @Data
    public static class AuthProvider {
        private List<AuthProviderState> states;
    }

    /**
     * Whether a sign-in provider is on.
     */
    @Data
    public static class AuthProviderState {
        private String name;
        private boolean enabled;
        private int priority;
    }
}
