/*
 * Latest Store release: its version and requires value.
 */
package run.halo.appstore.client;

public record StoreRelease(
    String version,
    String requires
) {
}
