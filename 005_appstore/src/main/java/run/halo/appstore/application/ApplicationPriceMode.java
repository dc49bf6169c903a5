/*
 * Pricing kinds for an application: free, or a single one-time payment.
 */
package run.halo.appstore.application;

public enum ApplicationPriceMode {
    FREE,
    ONE_TIME
}
