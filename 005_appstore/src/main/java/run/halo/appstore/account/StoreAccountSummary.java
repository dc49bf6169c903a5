/*
 * Account fields exposed to clients: name, display name and avatar, copied from StoreAccount.
 */
package run.halo.appstore.account;

public record StoreAccountSummary(String name, String displayName, String avatar) {
}
