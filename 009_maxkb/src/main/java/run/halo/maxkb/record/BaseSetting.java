/*
 * Immutable MaxKB connection settings. useApiKey is true only when authType equals exactly
 * "apiKey", so a null or other value selects username and password.
 */
package run.halo.maxkb.record;

/**
 * <p>The basic configuration of the MaxKB connection.</p>
 */
public record BaseSetting(String host,
                          String username,
                          String password,
                          String authType,
                          String apiKey) {

    public static final String AUTH_TYPE_API_KEY = "apiKey";

    public boolean useApiKey() {
        return AUTH_TYPE_API_KEY.equals(authType);
    }
}
