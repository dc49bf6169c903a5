package run.halo.doc.model;

/**
 * A titled link to a doc page.
 */
public record Link(String title, String permalink) {
}
