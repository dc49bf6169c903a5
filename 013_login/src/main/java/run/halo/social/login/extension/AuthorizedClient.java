package run.halo.social.login.extension;

import java.time.Instant;
import java.util.Set;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * The access token a provider granted to a signed-in principal, named by the registration and
 * the principal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "social.halo.run", kind = "AuthorizedClient", version = "v1alpha1",
    singular = "authorizedclient", plural = "authorizedclients")
public class AuthorizedClient extends AbstractExtension {

    private AuthorizedClientSpec spec;

    @Data
    public static class AuthorizedClientSpec {
        private String registrationId;
        private String principalName;
        private String accessTokenType;
        private String accessTokenValue;
        private Instant accessTokenIssuedAt;
        private Instant accessTokenExpiresAt;
        private Set<String> accessTokenScopes;
        private String refreshTokenValue;
        private Instant refreshTokenIssuedAt;
    }
}
