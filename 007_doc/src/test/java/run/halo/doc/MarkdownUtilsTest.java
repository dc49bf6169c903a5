package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import run.halo.doc.utils.MarkdownUtils;

class MarkdownUtilsTest {

    @Test
    void admonitionWithoutTitleIsHeadedByItsType() {
        String html = MarkdownUtils.renderMarkdown(":::warning\nMind the *step*.\n:::\n\nAfter.");

        assertThat(html).contains("<div class=\"admonition admonition-warning\">",
            "<div class=\"admonition-heading\">", "&#9888;&#65039;</span>WARNING",
            "<div class=\"admonition-content\">", "<p>Mind the <em>step</em>.</p>",
            "<p>After.</p>");
    }

    @Test
    void unknownTypeStaysText() {
        String html = MarkdownUtils.renderMarkdown(":::shout Loud\ntext\n:::");

        assertThat(html).doesNotContain("admonition").contains(":::shout Loud");
    }
}
