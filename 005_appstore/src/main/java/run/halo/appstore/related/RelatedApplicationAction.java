/*
 * Listing mode; UPGRADE returns nothing when no required apps are declared.
 */
package run.halo.appstore.related;

public enum RelatedApplicationAction {
    INSTALL,
    UPGRADE
}
