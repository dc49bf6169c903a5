/*
 * Immutable holder of an external URL, an embed flag and an app id.
 */
package run.halo.maxkb.record;

public record DisplaySetting(String externalUrl, boolean embed, String appId) {
}
