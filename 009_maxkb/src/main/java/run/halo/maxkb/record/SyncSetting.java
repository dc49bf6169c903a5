/*
 * Immutable holder of three boolean flags: onPublish, onDelete, onRelatedQuestion.
 */
package run.halo.maxkb.record;

public record SyncSetting(boolean onPublish, boolean onDelete, boolean onRelatedQuestion) {
}
