/*
 * Records which annotation, required or recommended, named the application.
 */
package run.halo.appstore.related;

public enum RelatedApplicationGroup {
    REQUIRED,
    RECOMMENDED
}
