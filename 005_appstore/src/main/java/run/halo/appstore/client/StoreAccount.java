/*
 * Store account identity: name, display name and avatar.
 */
package run.halo.appstore.client;

public record StoreAccount(
    String name,
    String displayName,
    String avatar
) {
}
