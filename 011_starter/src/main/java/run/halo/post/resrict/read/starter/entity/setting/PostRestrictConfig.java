/*
 * Holds a nested tree of settings for restricting post reading: boolean flags switch each unlock
 * method (login, QR code, comment, answer, pay), alongside matching settings objects and styling
 * options. Every class is a Lombok @Data bean, so accessors, equals, hashCode and toString are
 * generated, and each class gets a no-argument constructor because no field is final.
 */
package run.halo.post.resrict.read.starter.entity.setting;

import java.util.List;

import lombok.Data;

@Data
public class PostRestrictConfig {
    private boolean allowLogin;
    private boolean allowQR;
    private boolean allowComment;
    /**
     * Object fields like this one start as null until assigned, so callers must null-check them
     * before reading nested values.
     */
    private QrGroup qrGroup;
    private boolean allowAnswer;
    private CssStyle cssStyle;
    private AnswerSetting answerSetting;
    private boolean allowPay;
    private PayReadSetting payReadSetting;

    @Data
    public static class AnswerSetting {
        /**
         * The explicit false equals a primitive boolean's default, and day stays 0 until set.
         */
        private boolean defineDuration = false;
        private int day;
    }

    @Data
    public static class CssStyle {
        private boolean customStyle;
        private int blockSpanNum;
        private String blockSpanColor;
        private String blockTextColor;
        private String btnColor;
        private String btnHoverColor;
        private String btnTextColor;
        private CssVars cssVars;
    }

    @Data
    public static class QrGroup {
        private String appId;
        private String appSecret;
        private String token;
        private String encodingAESKey;
        private String qrImg;
        private String qrName;
        private boolean defineDuration = false;
        private int day;
        private boolean autoReply = false;
        private String defaultReply;
        /**
         * Starts as null rather than an empty list.
         */
        private List<ReplySetting> replyList;
    }

    @Data
    public static class ReplySetting {
        private String key;
        private String content;
    }

    @Data
    public static class PayReadSetting {
        /**
         * Primitive int, so an unset value reads as 0.
         */
        private int payCancelDuration;
        private String subject;
    }

    @Data
    public static class CssVars {
        private boolean enabled;
        private String primaryColor;
        private String darkPrimaryColor;
        private String primarySubtleColor;
        private String darkPrimarySubtleColor;
        private String secondaryColor;
        private String darkSecondaryColor;
        private String lightColor;
        private String darkLightColor;
        private String titleColor;
        private String darkTitleColor;
        private String titleSubtleColor;
        private String darkTitleSubtleColor;
        private String modalBgColor;
        private String darkModalBgColor;
    }
}
