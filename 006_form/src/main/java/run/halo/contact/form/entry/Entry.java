/*
 * Defines the data shape of a submitted form entry as an extension object: a spec holding the form
 * template it came from, submitter details, submission times, the answered field values, and
 * optional ad-tracking and device or browser data. Lombok generates accessors, equals, hashCode
 * and toString, so every class here holds data only and carries no logic of its own.
 */
package run.halo.contact.form.entry;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Ref;

/**
 * Equality and toString also take in the fields inherited from AbstractExtension, so two entries
 * with the same spec but different inherited data are not equal.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
@GVK(kind = "Entry", group = "form.halo.run", version = "v1alpha1",
    singular = "entry", plural = "entries")
public class Entry extends AbstractExtension {

    private EntrySpec spec;

    @EqualsAndHashCode
    @Data
    public static class EntrySpec {
        private Ref subjectRef;

        @Schema(requiredMode = REQUIRED)
        private String formTemplateName;

        private String formTemplateDisplayName;

        /**
         * The template's version and schema are kept on the entry itself; the schema is an untyped
         * list of objects, so nothing here fixes the shape of its elements.
         */
        private Integer formTemplateVersion;

        private List<Object> formTemplateSchema;

        private String userId;

        private String userAgent;

        private String ipAddress;

        /**
         * Start and end instants of the submission; nothing in this class checks that start comes
         * before end.
         */
        private Instant startDateTime;

        private Instant endDateTime;

        private String ownerName;

        /**
         * Submitted answers, one element per field; only name is marked required in the OpenAPI
         * schema, so label and value may be null.
         */
        private List<FormEntryValue> entries;

        @Schema(description = "广告来源追踪信息")
        private TrackingInfo trackingInfo;

        @Schema(description = "用户访问信息（设备、浏览器等）")
        private UserAccessInfo userAccessInfo;
    }

    @EqualsAndHashCode
    @Data
    public static class FormEntryValue {

        private String label;

        @Schema(requiredMode = REQUIRED)
        private String name;

        private String value;
    }

    @EqualsAndHashCode
    @Data
    public static class TrackingInfo {
        @Schema(description = "UTM 来源")
        private String utmSource;

        @Schema(description = "UTM 媒介")
        private String utmMedium;

        @Schema(description = "UTM 活动名称")
        private String utmCampaign;

        @Schema(description = "UTM 关键词")
        private String utmTerm;

        @Schema(description = "UTM 内容标识")
        private String utmContent;

        /**
         * Tracking parameters beyond the five UTM fields, held as free string keys and values.
         */
        @Schema(description = "自定义追踪参数")
        private Map<String, String> customParams;

        @Schema(description = "落地页 URL")
        private String landingPage;

        @Schema(description = "引荐来源 URL")
        private String referrer;

        @Schema(description = "首次访问时间")
        private Instant firstVisitTime;
    }

    @EqualsAndHashCode
    @Data
    public static class UserAccessInfo {
        @Schema(description = "设备类型 (desktop/mobile/tablet)")
        private String deviceType;

        @Schema(description = "操作系统")
        private String os;

        @Schema(description = "操作系统版本")
        private String osVersion;

        @Schema(description = "浏览器")
        private String browser;

        @Schema(description = "浏览器版本")
        private String browserVersion;

        @Schema(description = "屏幕分辨率")
        private String screenResolution;

        /**
         * Coordinates are boxed Doubles, so null means no location was given, which stays distinct
         * from 0.0.
         */
        @Schema(description = "地理位置纬度（浏览器 API）")
        private Double geoLatitude;

        @Schema(description = "地理位置经度（浏览器 API）")
        private Double geoLongitude;

        @Schema(description = "地理位置精度（米）")
        private Double geoAccuracy;

        @Schema(description = "语言偏好")
        private String language;

        @Schema(description = "时区")
        private String timezone;
    }
}
