package run.halo.appstore.client;

import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

/**
 * Explicit credentials sent from the backend to the Store.
 *
 * @param pat personal access token
 * @param proLicense Pro license
 */
public record StoreRequestCredentials(
    @Nullable String pat,
    @Nullable String proLicense
) {

    public static StoreRequestCredentials none() {
        return new StoreRequestCredentials(null, null);
    }

    public StoreRequestCredentials {
        pat = normalize(pat);
        proLicense = normalize(proLicense);
    }

    @Nullable
    private static String normalize(@Nullable String credential) {
        return StringUtils.hasText(credential) ? credential.trim() : null;
    }
}
