package run.halo.app.ecommerce.service.impl;

import java.time.Clock;
import java.util.UUID;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.service.OrderCodeGenerator;

/**
 * OrderCodeGenerator implementation using UUID with optional prefix.
 *
 * <p>Generates order codes as a 32-character lowercase hexadecimal string (UUID without
 * dashes), prefixed by a configurable string composed of date-based placeholders.
 * Placeholders are replaced with current UTC date/time values on each call:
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
 *   <li>Null or empty prefix template produces pure UUID order codes.</li>
 *   <li>Unrecognized placeholders (e.g., {@code {foo}}) are left as-is in the output;
 *       a WARN log is emitted for each unknown placeholder.</li>
 * </ul>
 *
 * @see OrderCodeGenerator
 */
public class UuidOrderCodeGenerator implements OrderCodeGenerator {

    private static final Logger log = LoggerFactory.getLogger(UuidOrderCodeGenerator.class);

    private final Clock clock;
    /** Prefix template containing placeholders, or null/empty for no prefix. */
    private final String prefixTemplate;
    /** Scheduler on which codes are generated. */
    private final Scheduler scheduler = Schedulers.boundedElastic();

    /**
     * Creates a generator with system UTC clock and no prefix.
     */
    public UuidOrderCodeGenerator() {
        this(Clock.systemUTC(), "");
    }

    /**
     * Creates a generator with the given clock and prefix template.
     *
     * @param clock          Clock for resolving date/time placeholders
     * @param prefixTemplate prefix template with placeholders (e.g., "{yyyy}{MM}{dd}-");
     *                       null or "" for no prefix
     */
    public UuidOrderCodeGenerator(Clock clock, String prefixTemplate) {
        this.clock = clock;
        this.prefixTemplate = prefixTemplate;
    }

    @Override
    public Mono<String> generateCode() {
        return Mono.fromCallable(() -> {
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String prefix = PlaceholderResolver.resolve(clock, prefixTemplate);
            logUnrecognizedPlaceholders(prefixTemplate);
            return prefix + uuid;
        }).subscribeOn(scheduler);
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
