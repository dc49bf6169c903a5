/*
 * Describes the stored shape of a form template as a Halo extension of kind FormTemplate in group
 * form.halo.run, version v1alpha1, with no behaviour beyond Lombok-generated accessors, equals and
 * hashCode. The top-level object holds a spec of settings and a free-form formSchema. The spec
 * nests notification and display settings, and several small enums fix the strings written to and
 * read from JSON. The Swagger annotations only document the API schema, so their defaultValue
 * entries do not fill fields that are left null at runtime.
 */
package run.halo.contact.form.formtemplate;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * callSuper = true makes the generated equals and hashCode also call the superclass versions, so
 * inherited state takes part in comparisons.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "FormTemplate", group = "form.halo.run", version = "v1alpha1",
    plural = "formTemplates", singular = "formTemplate")
public class FormTemplate extends AbstractExtension {
    /**
     * Annotation key under the storage.halo.run prefix; this class only defines the name and reads
     * no annotation itself.
     */
    public static final String OLD_NOTIFICATION_RECIPIENTS_ANNO =
        "storage.halo.run/old-notification-recipient";

    @Schema(requiredMode = REQUIRED)
    private FormTemplateSpec spec;

    /**
     * Typed as List<Object>, so Jackson keeps each schema entry as generic maps, lists and
     * scalars; nothing here checks its structure.
     */
    @Schema(requiredMode = REQUIRED)
    private List<Object> formSchema;

    @Data
    public static class FormTemplateSpec {
        @Schema(requiredMode = REQUIRED, minLength = 1,
            description = "display name of the formTemplate")
        private String displayName;

        @Schema(description = "description of the formTemplate")
        private String description;

        private String submitLabel;

        /**
         * Boxed Booleans stay null when a field is missing from stored JSON, so callers must treat
         * null separately from false.
         */
        @Schema(requiredMode = REQUIRED, defaultValue = "true",
            description = "anonymous submission is permitted.")
        private Boolean anonymous;

        /**
         * The dependency on anonymous stated in the description is not enforced by this class.
         */
        @Schema(requiredMode = REQUIRED, defaultValue = "true",
            description =
                "if duplicate submission is not allowed, anonymous submission will also be false")
        private Boolean repeated;

        @Schema(requiredMode = REQUIRED, defaultValue = "false", description = "enable this template")
        private Boolean disabled;

        @Schema(description = "start collecting data time.")
        private Instant startTime;

        @Schema(description = "expiration date of the template.")
        private Instant expirationTime;

        @Schema(description = "creator of the template.")
        private String ownerName;

        @Schema(requiredMode = NOT_REQUIRED)
        private FormTemplateNotification notification;

        @Schema(requiredMode = NOT_REQUIRED)
        private DisplayFormConfig displayFormConfig;

        /**
         * Pairs with redirectUrl below; nothing here requires a URL when the value is REDIRECT.
         */
        @Schema(description = "redirect to a URL after form submission.", defaultValue = "none")
        private AfterSubmit afterSubmit;

        @Schema(description = "the URL to redirect to after form submission.")
        private String redirectUrl;

        /**
         * The tracking switches default to false only in the documented schema;
         * customTrackingParams holds extra parameter names beyond the standard UTM ones.
         */
        @Schema(description = "是否启用地理追踪功能", defaultValue = "false")
        private Boolean enableGeoTracking;

        @Schema(description = "是否启用广告追踪功能", defaultValue = "false")
        private Boolean enableTracking;

        @Schema(description = "自定义追踪参数名称列表（除标准 UTM 外）")
        private List<String> customTrackingParams;
    }

    public enum AfterSubmit {
        NONE("none"),
        REDIRECT("redirect");

        private final String value;

        @JsonCreator
        AfterSubmit(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    @Data
    public static class FormTemplateNotification {
        @Schema(description = "form notification recipient.")
        private Set<String> recipients;

        @Schema(description = "form notification enabled.",
            requiredMode = REQUIRED, defaultValue = "false")
        private Boolean enabled;
    }

    @Data
    public static class DisplayFormConfig {
        /**
         * Only the display type is marked required; the remaining fields are optional and may be
         * null.
         */
        @Schema(requiredMode = REQUIRED, description =
            "display form type. [none, aside_button, page_popup]",
            defaultValue = "none")
        private DisplayForm displayForm;

        private DisplayPosition displayPosition;
        private String asideButtonLabel;
        private RouteType routeType;
        private List<String> route;
        private Boolean doNotDisturb;
        private DoNotDisturbStrategy doNotDisturbStrategy;
        /**
         * Held alongside doNotDisturbStrategy; this class does not check that the list is present
         * when the strategy is CUSTOM.
         */
        private List<DisturbCustomStrategy> doNotDisturbCustomStrategy;
        private DoNotDisturbSubmitStrategy doNotDisturbSubmitStrategy;
    }

    public enum DisplayForm {
        NONE("none"),
        ASIDE_BUTTON("aside_button"),
        PAGE_POPUP("page_popup");

        private final String value;

        @JsonCreator
        DisplayForm(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    public enum DisplayPosition {
        LEFT_BOTTOM("left_bottom"),
        LEFT_CENTER("left_center"),
        RIGHT_BOTTOM("right_bottom"),
        RIGHT_CENTER("right_center"),
        CENTER("center");

        private final String value;

        @JsonCreator
        DisplayPosition(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    public enum RouteType {
        ALL("all"),
        PAGE("page");

        private final String value;

        @JsonCreator
        RouteType(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    public enum DoNotDisturbStrategy {
        ALWAYS("always"),
        ONCE("once"),
        CUSTOM("custom");

        private final String value;

        @JsonCreator
        DoNotDisturbStrategy(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    public enum DoNotDisturbSubmitStrategy {
        ONCE("once"),
        ALWAYS("always");

        private final String value;

        @JsonCreator
        DoNotDisturbSubmitStrategy(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    /**
     * Each field is boxed and may be null; unit takes one of the four values of
     * DisturbCustomStrategyUnit.
     */
    @Data
    public static class DisturbCustomStrategy {
        private Integer count;
        private Integer interval;
        private DisturbCustomStrategyUnit unit;
    }

    public enum DisturbCustomStrategyUnit {
        MINUTE("minute"),
        HOUR("hour"),
        DAY("day"),
        WEEK("week");

        private final String value;

        @JsonCreator
        DisturbCustomStrategyUnit(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }
}
