/*
 * Pairs a binding status with an optional account summary. The factories set the summary only for
 * BOUND and leave it null for UNBOUND and INVALID.
 */
package run.halo.appstore.account;

public record StoreAccountResponse(StoreAccountStatus status, StoreAccountSummary account) {

    public static StoreAccountResponse unbound() {
        return new StoreAccountResponse(StoreAccountStatus.UNBOUND, null);
    }

    public static StoreAccountResponse bound(StoreAccountSummary account) {
        return new StoreAccountResponse(StoreAccountStatus.BOUND, account);
    }

    public static StoreAccountResponse invalid() {
        return new StoreAccountResponse(StoreAccountStatus.INVALID, null);
    }
}
