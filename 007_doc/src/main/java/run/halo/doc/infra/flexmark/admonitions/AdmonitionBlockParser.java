/*
 * Parses container blocks for flexmark that open with a ":::type optional title" line and close
 * with a bare ":::" line. The factory matches an opening line, rejects types that AdmonitionBlock
 * reports as invalid, and hands the type and title to a new parser. That parser accepts every
 * following line as content until a bare ":::" ends the block. Only a block closed this way takes
 * its character span from its content.
 */
package run.halo.doc.infra.flexmark.admonitions;

import com.vladsch.flexmark.parser.block.AbstractBlockParser;
import com.vladsch.flexmark.parser.block.AbstractBlockParserFactory;
import com.vladsch.flexmark.parser.block.BlockContinue;
import com.vladsch.flexmark.parser.block.BlockParser;
import com.vladsch.flexmark.parser.block.BlockParserFactory;
import com.vladsch.flexmark.parser.block.BlockStart;
import com.vladsch.flexmark.parser.block.CustomBlockParserFactory;
import com.vladsch.flexmark.parser.block.MatchedBlockParser;
import com.vladsch.flexmark.parser.block.ParserState;
import com.vladsch.flexmark.util.ast.Block;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.springframework.lang.NonNull;

public class AdmonitionBlockParser extends AbstractBlockParser {

    /**
     * Group 1 is the word-character type and group 2 is the optional title after whitespace. For
     * example, ":::tip Read this" gives type "tip" and title "Read this", while ":::tip" leaves
     * group 2 null.
     */
    private static final Pattern REGEX_BEGIN = Pattern.compile("^:::(\\w+)(?:\\s+(.*?))?$");

    /**
     * A line with any text after the three colons does not close the block.
     */
    private static final Pattern REGEX_END = Pattern.compile("^:::$");

    private final AdmonitionBlock block;

    /**
     * Set once the closing fence is seen, and from then on the block accepts no child blocks.
     */
    private boolean properlyClosed = false;

    public AdmonitionBlockParser(BasedSequence type, BasedSequence title) {
        block = new AdmonitionBlock(type, title);
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public BlockContinue tryContinue(ParserState state) {
        BasedSequence line = state.getLine();
        // The closing line is consumed by finishing here, so it never appears as content.
        if (REGEX_END.matcher(line).find()) {
            properlyClosed = true;
            return BlockContinue.finished();
        }

        // Keeps the current index, so content lines pass to child parsers with no indentation
        // stripped.
        return BlockContinue.atIndex(state.getIndex());
    }

    @Override
    public boolean canContain(ParserState state, BlockParser blockParser, Block block) {
        // Any child block type is allowed until the closing fence is reached.
        return !properlyClosed;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public void closeBlock(ParserState state) {
        // An unclosed block, such as one running to the end of the document, skips
        // setCharsFromContent.
        if (!properlyClosed) {
            return;
        }
        this.block.setCharsFromContent();
    }

    public static class Factory implements CustomBlockParserFactory {
        @NonNull
        @Override
        public BlockParserFactory apply(@NonNull DataHolder options) {
            return new AbstractBlockParserFactory(options) {
                @Override
                public BlockStart tryStart(ParserState state,
                    MatchedBlockParser matchedBlockParser) {
                    BasedSequence line = state.getLine();
                    Matcher m = REGEX_BEGIN.matcher(line);
                    if (m.find()) {
                        // The type is built from the matched string, so it is detached from the
                        // source. The title below uses subSequence, which keeps its source
                        // offsets.
                        BasedSequence type = BasedSequence.of(m.group(1));
                        if (AdmonitionBlock.isInValidType(type)) {
                            return BlockStart.none();
                        }

                        BasedSequence title =
                            m.groupCount() > 1 && m.group(2) != null
                                ? line.subSequence(m.start(2), m.end(2))
                                : BasedSequence.NULL;
                        AdmonitionBlockParser blockParser =
                            new AdmonitionBlockParser(type, title);
                        // Starting at line.length() consumes the whole opening line, so none of it
                        // is parsed as content.
                        return BlockStart.of(blockParser)
                            .atIndex(line.length());
                    }

                    return BlockStart.none();
                }
            };
        }

        @Override
        @Nullable
        public Set<Class<?>> getAfterDependents() {
            // Returning null for both dependency sets declares no ordering against other block
            // parser factories.
            return null;
        }

        @Override
        @Nullable
        public Set<Class<?>> getBeforeDependents() {
            return null;
        }

        @Override
        public boolean affectsGlobalScope() {
            return false;
        }
    }
}
