/*
 * Reason codes reported in PurchaseEligibility alongside its eligibility flags.
 */
package run.halo.appstore.application;

public enum PurchaseEligibilityReason {
    ELIGIBLE, ACCOUNT_REQUIRED, ALREADY_PURCHASED, NOT_FOR_SALE, UNAVAILABLE
}
