/*
 * Reads the plugin's SEO settings. Each static getter asks ReactiveSettingFetcher for one settings
 * group, passing a nested class's GROUP key and the class to bind it into, and returns the result
 * as a Mono. The nested Lombok @Data classes hold the bound values, and some of them nest further
 * objects. SocialMedia holds the Open Graph, Twitter card and WeChat share parts, Crawler holds a
 * retention policy, and the structured data setting holds a publisher.
 */
package run.halo.seo.tools.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

public enum SeoSetting {
    /**
     * The lone semicolon declares no constants, so the enum has no instances and serves only as a
     * holder for static members.
     */
    ;

    public static Mono<SearchEngineVerification> getSearchEngineVerification(
        ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(SearchEngineVerification.GROUP,
            SearchEngineVerification.class);
    }

    public static Mono<SocialMedia> getSocialMedia(ReactiveSettingFetcher settingFetcher) {
        // The fetch uses only the social_media group key, so openGraph, twitterCard and
        // wechatShare are filled from nested data inside that one group.
        return settingFetcher.fetch(SocialMedia.GROUP, SocialMedia.class);
    }

    public static Mono<Redirection> getRedirection(ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(Redirection.GROUP, Redirection.class);
    }

    public static Mono<Crawler> getCrawler(ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(Crawler.GROUP, Crawler.class);
    }

    public static Mono<StructuredDataSetting> getStructuredData(
        ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(StructuredDataSetting.GROUP, StructuredDataSetting.class);
    }

    public static Mono<CanonicalLink> getCanonicalLink(ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(CanonicalLink.GROUP, CanonicalLink.class);
    }

    @Data
    public static class SearchEngineVerification {
        public static final String GROUP = "search_engine_verification";

        /**
         * Boxed Boolean stays null when nothing sets it, whereas the primitive enabled fields in
         * the other classes default to false.
         */
        private Boolean enabled;

        private Map<String, String> items;
    }

    @Data
    public static class SocialMedia {
        public static final String GROUP = "social_media";

        private OpenGraph openGraph;

        private TwitterCard twitterCard;

        private WeChatShare wechatShare;
    }

    @Data
    public static class OpenGraph {
        public static final String GROUP = "open_graph";

        private boolean enabled;

        private String defaultImage;
    }

    @Data
    public static class TwitterCard {
        public static final String GROUP = "twitterCard";

        private boolean enabled;

        private String defaultImage;

        private String creator;

        private String cardType;
    }

    @Data
    public static class WeChatShare {
        public static final String GROUP = "wechatShare";

        private boolean enabled;

        private boolean debugMode;

        private String appId;

        private String appSecret;
    }

    @Data
    public static class Redirection {
        public static final String GROUP = "redirection";

        /**
         * Boxed like the verification flag, so callers may see null rather than false.
         */
        private Boolean enabled;

        private List<RedirectItem> items;
    }

    @Data
    public static class RedirectItem {
        private String from;

        private String to;

        private Integer type;
    }

    @Data
    public static class Crawler {
        public static final String GROUP = "crawler";

        private boolean enabled;

        /**
         * Values bound here can be blank or zero; call ensureDefaultRetentionPolicy on this object
         * before relying on them.
         */
        private CrawlRecordRetentionPolicy retentionPolicy;
    }

    @Data
    public static class CrawlRecordRetentionPolicy {
        /**
         * How long crawl records are retained, e.g. "30d".
         */
        private String retentionDuration;

        /**
         * The maximum number of crawl records to retain.
         */
        private int retentionCount;

        /**
         * Fills gaps in place rather than returning a copy. For example, a duration of "  " with a
         * count of 0 or -5 becomes "30d" with 100000. Values that are already set, such as "7d"
         * with 500, are left unchanged.
         */
        public void ensureDefaultRetentionPolicy() {
            if (StringUtils.isBlank(retentionDuration)) {
                // 30 days
                retentionDuration = "30d";
            }
            if (retentionCount <= 0) {
                // 100k records
                retentionCount = 100_000;
            }
        }
    }

    /**
     * 结构化数据设置
     * <p>Structured data setting</p>
     */
    @Data
    public static class StructuredDataSetting {
        public static final String GROUP = "structured_data";

        /**
         * 是否启用
         * <p>Whether to enable</p>
         */
        private boolean enabled;

        /**
         * 出版商
         * <p>Publisher</p>
         */
        private Publisher publisher;


        /**
         * The type starts as "Organization", so that value remains whenever binding does not
         * supply a type.
         */
        @Data
        public static class Publisher {
            /**
             * publisher type.
             */
            private String type = "Organization";

            /**
             * publisher name.
             */
            private String name;

            /**
             * publisher url.
             */
            private String url;

            /**
             * publisher logo url.
             */
            private String logoUrl;
        }
    }

    /**
     * 规范链接设置
     * <p>Canonical link setting</p>
     */
    @Data
    public static class CanonicalLink {
        public static final String GROUP = "canonical_link";

        /**
         * The primitive flag means a missing value reads as false.
         */
        private boolean enabled;

    }
}
