package run.halo.app.ecommerce.service.impl;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared placeholder resolution logic for order code generators.
 *
 * <p>Supports date-based placeholders replaced with current UTC date/time values:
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
 * <p>Unrecognized placeholders (e.g., {@code {foo}}) are left as-is in the
 * output string. Callers should use {@link #isKnownPlaceholder(String)} to
 * detect unknown placeholders and log appropriate warnings.
 */
final class PlaceholderResolver {

    static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\w+)}");

    private static final Map<String, String> FORMAT_MAP = Map.of(
        "yyyy", "yyyy",
        "yy", "yy",
        "MM", "MM",
        "dd", "dd",
        "HH", "HH",
        "mm", "mm",
        "ss", "ss"
    );

    static final Set<String> KNOWN_PLACEHOLDERS = FORMAT_MAP.keySet();

    private PlaceholderResolver() {
    }

    /**
     * Resolve placeholders in the given template using the provided clock.
     *
     * @param clock    clock providing current time (must not be null)
     * @param template prefix template, may be null or empty
     * @return resolved string, never null. Returns empty string when template is null/empty.
     */
    static String resolve(Clock clock, String template) {
        if (template == null || template.isEmpty()) {
            return "";
        }

        ZonedDateTime now = clock.instant().atZone(ZoneId.of("UTC"));
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        var sb = new StringBuilder();

        while (matcher.find()) {
            String placeholder = matcher.group(1);
            String format = FORMAT_MAP.get(placeholder);
            String replacement = (format != null)
                ? DateTimeFormatter.ofPattern(format).format(now)
                : matcher.group(0);  // leave unrecognized placeholder as-is
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Check whether the given placeholder name is recognized.
     *
     * @param placeholder the placeholder name (without braces)
     * @return true if the placeholder is known, false otherwise
     */
    static boolean isKnownPlaceholder(String placeholder) {
        return KNOWN_PLACEHOLDERS.contains(placeholder);
    }
}
