package run.halo.doc.model;

/**
 * The content of a doc: the raw text, its rendered HTML and the raw type (e.g. markdown).
 */
public record Content(String raw, String content, String rawType) {
}
