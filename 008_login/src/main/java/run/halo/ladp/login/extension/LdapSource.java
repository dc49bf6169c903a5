/*
 * Declares the LdapSource resource kind under group ldap.halo.run, version v1alpha1, so LDAP
 * source definitions can be handled through Halo's extension system. Each one combines a
 * connection and search spec, an optional sync setting, an enable flag, a status and an
 * auto-create flag.
 */
package run.halo.ladp.login.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.ladp.login.constant.LdapBindType;
import run.halo.ladp.login.constant.LdapSearchScope;
import run.halo.ladp.login.constant.LdapStatus;

/**
 * Lombok generates accessors here, and callSuper makes equals, hashCode and toString include the
 * inherited AbstractExtension fields, so two sources with the same spec but different metadata do
 * not compare equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(kind = "LdapSource", group = "ldap.halo.run", version = "v1alpha1", plural = "ldapsources", singular = "ldapsource")
public class LdapSource extends AbstractExtension {
    @Schema(requiredMode = REQUIRED)
    private LdapSourceSpec spec;
    /**
     * Not marked required in the schema, so code reading it should allow for null.
     */
    private SyncSetting setting;
    @Schema(requiredMode = REQUIRED, minLength = 1)
    private boolean enable;
    @Schema(requiredMode = REQUIRED)
    private LdapStatus status;
    /**
     * Starts as false, so an instance built without setting it does not auto-create.
     */
    private boolean autoCreate = false;

    @Data
    public static class LdapSourceSpec {
        // display name
        @Schema(requiredMode = REQUIRED)
        private String displayName;
        // ldap uri
        @Schema(requiredMode = REQUIRED)
        private String uri;
        // user base dn
        @Schema(requiredMode = REQUIRED)
        private String userDn;
        // user object class
        @Schema(requiredMode = REQUIRED)
        private String userObjectClass;
        // user name attribute
        @Schema(requiredMode = REQUIRED)
        private String userNameAttribute;
        // email attribute
        @Schema(requiredMode = REQUIRED)
        private String emailAttribute;
        // phone attribute
        @Schema(requiredMode = REQUIRED)
        private String phoneAttribute;
        // display name attribute
        @Schema(requiredMode = REQUIRED)
        private String displayNameAttribute;
        // ladp search scope
        @Schema(requiredMode = REQUIRED)
        private LdapSearchScope searchScope;
        // bind type
        @Schema(requiredMode = REQUIRED)
        private LdapBindType bindType;

        // bind dn
        private String bindDn;

        // bind password
        private String bindCredential;

        // bind role
        @Schema(requiredMode = REQUIRED)
        private String bindRole;

        // ladp priority
        @Schema(requiredMode = REQUIRED, minLength = 1)
        private int priority;

        // last sync instant
        private Instant lastSynInstant;
    }

    /**
     * syncPeriod is a boxed Long and may be null, unlike the primitive autoSync flag.
     */
    @Data
    public static class SyncSetting {
        // auto sync
        private boolean autoSync;
        // sync period
        private Long syncPeriod;
        /**
         * This field is separate from LdapSourceSpec.lastSynInstant; nothing in this class keeps
         * the two in step.
         */
        private Instant lastSynInstant;
    }
}
