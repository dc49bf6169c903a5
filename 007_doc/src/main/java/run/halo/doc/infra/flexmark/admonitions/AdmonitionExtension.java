/*
 * Registers admonition support with flexmark. The parser side adds the block parser factory and
 * the HTML side adds the matching node renderer, so ":::" blocks only render as admonitions when
 * the extension is given to both builders. Instances come only from create(), and neither options
 * hook adds any option.
 */
package run.halo.doc.infra.flexmark.admonitions;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataHolder;
import com.vladsch.flexmark.util.misc.Extension;

import org.jetbrains.annotations.NotNull;
import org.springframework.lang.NonNull;

public class AdmonitionExtension implements Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {

    private AdmonitionExtension() {
    }

    public static Extension create() {
        return new AdmonitionExtension();
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        parserBuilder.customBlockParserFactory(
            new AdmonitionBlockParser.Factory());
    }

    @Override
    public void extend(@NotNull HtmlRenderer.Builder builder, @NonNull String s) {
        // The renderer-type string argument is ignored, so the same renderer factory is registered
        // for every output type.
        builder.nodeRendererFactory(new AdmonitionNodeRenderer.Factory());
    }

    @Override
    public void parserOptions(MutableDataHolder options) {

    }

    @Override
    public void rendererOptions(@NonNull MutableDataHolder options) {

    }
}
