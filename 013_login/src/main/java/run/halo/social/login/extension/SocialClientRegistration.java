/*
 * Declares a custom extension resource, identified by the group, version and kind in its GVK
 * annotation, whose spec holds the settings for one social login client registration. Lombok
 * generates accessors, equals, hashCode and toString, and the outer class's versions also cover
 * the fields inherited from AbstractExtension.
 */
package run.halo.social.login.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "social.halo.run", kind = "SocialClientRegistration",
    version = "v1alpha1",
    singular = "socialclientregistration", plural = "socialclientregistrations")
public class SocialClientRegistration extends AbstractExtension {

    /**
     * The generated schema marks spec as required on every resource of this kind.
     */
    @Schema(requiredMode = REQUIRED)
    private SocialClientRegistrationSpec spec;

    /**
     * Equality here skips the superclass because this nested class only extends Object, so it
     * compares just its own fields.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class SocialClientRegistrationSpec {
        /**
         * authType is the only field the schema requires in the spec, and it must be at least one
         * character long.
         */
        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String authType;

        private String clientAuthenticationMethod;

        private String authorizationGrantType;

        private String redirectUri;

        /**
         * Held as a Set, so a scope listed twice is kept once.
         */
        private Set<String> scopes;

        private String scopeSeparator;

        private String authorizationUri;

        private String tokenUri;

        private String userInfoUri;

        private String userInfoAuthenticationMethod;

        private String userNameAttributeName;

        private String jwkSetUri;

        private String issuerUri;

        private Map<String, Object> configurationMetadata;

        private String clientName;
    }
}
