/*
 * Renders parsed admonition blocks to HTML as nested divs. An outer div is classed by the block
 * type and holds a heading, with an icon span and a title, followed by a content div that holds
 * the rendered children. The factory builds a renderer that handles AdmonitionBlock nodes only.
 */
package run.halo.doc.infra.flexmark.admonitions;

import com.vladsch.flexmark.html.renderer.DelegatingNodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.data.DataHolder;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.lang.NonNull;

public class AdmonitionNodeRenderer implements NodeRenderer {
    /**
     * The options are not used, so every renderer behaves the same whatever options are passed.
     */
    AdmonitionNodeRenderer(DataHolder options) {

    }

    @Override
    public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
        Set<NodeRenderingHandler<?>> set = new HashSet<>();
        set.add(new NodeRenderingHandler<>(AdmonitionBlock.class,
            admonitionBlockRenderer()));
        return set;
    }

    private NodeRenderingHandler.CustomNodeRenderer<AdmonitionBlock> admonitionBlockRenderer() {
        return (block, context, html) -> {
            html.line();

            // For type "warning", the outer div gets class "admonition admonition-warning".
            html.withAttr().attr("class", "admonition admonition-" + block.getType())
                .tagIndent("div", () -> {
                    html.withAttr().attr("class", "admonition-heading")
                        .tagIndent("div", () -> {
                            html.withAttr().attr("class", "admonition-icon")
                                .tag("span", () -> {
                                    var icon = AdmonitionBlock.TypeIcon.fromString(
                                        block.getType().toString());
                                    // raw writes the icon markup unescaped, unlike the title
                                    // below, which goes through text.
                                    html.raw(icon.getIcon());
                                });

                            // A blank title falls back to the upper-cased type, so a bare
                            // ":::note" block shows "NOTE".
                            html.text(StringUtils.defaultIfBlank(block.getTitle(),
                                block.getType().toUpperCase()));
                        });


                    html.withAttr().attr("class", "admonition-content")
                        .tagIndent("div", () -> context.renderChildren(block));
                });

            html.line();
        };
    }

    public static class Factory implements DelegatingNodeRendererFactory {

        @NonNull
        @Override
        public NodeRenderer apply(@NonNull DataHolder options) {
            return new AdmonitionNodeRenderer(options);
        }

        @Nullable
        @Override
        public Set<Class<?>> getDelegates() {
            // Returning null declares no other renderer factories that this one delegates to.
            return null;
        }
    }
}
