/*
 * Why an entry is not installable; the service checks these conditions in declared order.
 */
package run.halo.appstore.related;

public enum RelatedApplicationReason {
    NOT_FOUND,
    NO_RELEASE,
    INCOMPATIBLE,
    NOT_DOWNLOADABLE
}
