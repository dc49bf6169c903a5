package run.halo.doc.model;

/**
 * The pages before and after a doc page; either may be null.
 */
public record LinkNavigation(Link prev, Link next) {
}
