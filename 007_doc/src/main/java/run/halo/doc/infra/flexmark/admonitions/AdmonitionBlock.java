package run.halo.doc.infra.flexmark.admonitions;

import com.vladsch.flexmark.util.ast.Block;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.Locale;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;

/**
 * An admonition: a titled box of a type (note, tip, info, warning, danger) holding markdown.
 */
@Getter
public class AdmonitionBlock extends Block {

    private final BasedSequence type;

    private final BasedSequence title;

    public AdmonitionBlock(BasedSequence type, BasedSequence title) {
        this.type = type;
        this.title = title;
    }

    /**
     * True when the type names no known admonition.
     */
    public static boolean isInValidType(BasedSequence type) {
        return TypeIcon.find(type.toString()) == null;
    }

    /**
     * The type is not a part of the source text, so the block spans its content only.
     */
    @NotNull
    @Override
    public BasedSequence[] getSegments() {
        return EMPTY_SEGMENTS;
    }

    /**
     * The known types, with the icon shown before the title.
     */
    public enum TypeIcon {
        NOTE("&#128221;"),
        TIP("&#128161;"),
        INFO("&#8505;&#65039;"),
        WARNING("&#9888;&#65039;"),
        DANGER("&#128293;");

        @Getter
        private final String icon;

        TypeIcon(String icon) {
            this.icon = icon;
        }

        static TypeIcon find(String type) {
            for (TypeIcon value : values()) {
                if (value.name().equals(type.toUpperCase(Locale.ROOT))) {
                    return value;
                }
            }
            return null;
        }

        /**
         * The icon of a type, ignoring case; NOTE for an unknown one.
         */
        public static TypeIcon fromString(String type) {
            var found = find(type);
            return found == null ? NOTE : found;
        }
    }
}
