package run.halo.app.ecommerce.service.impl;

import java.time.Clock;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.service.OrderCodeGenerator;

/**
 * OrderCodeGenerator implementation using Snowflake-like numeric IDs with optional prefix.
 *
 * <p>Generates order codes as a numeric string with an optional prefix string composed of
 * date-based placeholders. Placeholders are replaced with current UTC date/time values
 * on each call:
 * <ul>
 *   <li>{@code {yyyy}} - 4-digit year</li>
 *   <li>{@code {yy}} - 2-digit year</li>
 *   <li>{@code {MM}} - 2-digit month (01-12)</li>
 *   <li>{@code {dd}} - 2-digit day of month (01-31)</li>
 *   <li>{@code {HH}} - 2-digit hour (00-23)</li>
 *   <li>{@code {mm}} - 2-digit minute (00-59)</li>
 *   <li>{@code {ss}} - 2-digit second (00-59)</li>
 * </ul>
 *
 * <p>Behavior:
 * <ul>
 *   <li>Null or empty prefix template produces pure numeric order codes.</li>
 *   <li>Unrecognized placeholders (e.g., {@code {foo}}) are left as-is in the output;
 *       a WARN log is emitted for each unknown placeholder.</li>
 * </ul>
 *
 * @see OrderCodeGenerator
 */
public class SnowflakeOrderCodeGenerator implements OrderCodeGenerator {

    private static final Logger log = LoggerFactory.getLogger(SnowflakeOrderCodeGenerator.class);

    private final SnowflakeIdGenerator idGenerator;
    private final Clock clock;
    /** Prefix template containing placeholders, or null/empty for no prefix. */
    private final String prefixTemplate;

    /**
     * Creates a generator with a new internal {@link SnowflakeIdGenerator},
     * system UTC clock, and no prefix.
     */
    public SnowflakeOrderCodeGenerator() {
        this(new SnowflakeIdGenerator(), Clock.systemUTC(), "");
    }

    /**
     * Creates a generator with an externally-managed {@link SnowflakeIdGenerator}
     * and the given prefix template.
     *
     * @param idGenerator    the underlying ID generator
     * @param clock          Clock for resolving date/time placeholders
     * @param prefixTemplate prefix template with placeholders (e.g., "{yyyy}{MM}{dd}-");
     *                       null or "" for no prefix
     */
    public SnowflakeOrderCodeGenerator(SnowflakeIdGenerator idGenerator,
                                       Clock clock,
                                       String prefixTemplate) {
        this.idGenerator = idGenerator;
        this.clock = clock;
        this.prefixTemplate = prefixTemplate;
    }

    @Override
    public Mono<String> generateCode() {
        return Mono.fromCallable(() -> {
            long id = idGenerator.nextId();
            String prefix = PlaceholderResolver.resolve(clock, prefixTemplate);
            logUnrecognizedPlaceholders(prefixTemplate);
            return prefix + id;
        });
    }

    /**
     * Scan the template for placeholders that are not recognized and log a WARN
     * for each one. This is informational only — unrecognized placeholders are
     * left as-is in the resolved string.
     *
     * @param template the prefix template to scan
     */
    private void logUnrecognizedPlaceholders(String template) {
        if (template == null || template.isEmpty()) {
            return;
        }
        Matcher matcher = PlaceholderResolver.PLACEHOLDER_PATTERN.matcher(template);
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            if (!PlaceholderResolver.isKnownPlaceholder(placeholder)) {
                log.warn("Unrecognized placeholder '{}' in order code prefix, left as-is",
                    matcher.group(0));
            }
        }
    }
}
