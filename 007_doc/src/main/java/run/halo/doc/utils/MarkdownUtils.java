package run.halo.doc.utils;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.util.List;

import run.halo.doc.infra.flexmark.admonitions.AdmonitionExtension;

/**
 * Renders markdown to HTML, with admonition blocks (":::tip Title" ... ":::").
 */
public final class MarkdownUtils {

    private static final MutableDataSet OPTIONS = new MutableDataSet()
        .set(Parser.EXTENSIONS, List.of(AdmonitionExtension.create()));

    private static final Parser PARSER = Parser.builder(OPTIONS).build();

    private static final HtmlRenderer RENDERER = HtmlRenderer.builder(OPTIONS).build();

    private MarkdownUtils() {
    }

    public static String renderMarkdown(String raw) {
        return RENDERER.render(PARSER.parse(raw));
    }
}
