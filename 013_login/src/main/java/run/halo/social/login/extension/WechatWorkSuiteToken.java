/*
 * Declares a custom extension resource whose spec stores a ticket together with two ids, an access
 * token and the instant it expires. Lombok generates accessors, equals, hashCode and toString, and
 * the outer class includes inherited extension fields.
 */
package run.halo.social.login.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Plural and singular are the same string here.
 */
@GVK(group = "social.halo.run", kind = "WechatWorkSuiteToken",
    version = "v1alpha1",
    plural = "wechatworksuitetoken", singular = "wechatworksuitetoken")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class WechatWorkSuiteToken extends AbstractExtension {
    @Schema(requiredMode = REQUIRED)
    private WechatWorkSuiteTokenSpec spec;

    @Data
    public static class WechatWorkSuiteTokenSpec {
        /**
         * The schema requires a ticket of at least one character.
         */
        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String ticket;

        private String coprId;

        private String suiteId;

        private String suiteAccessToken;

        /**
         * An Instant is an absolute point in time, not a number of seconds.
         */
        private Instant suiteAccessTokenExpiresIn;
    }
}
