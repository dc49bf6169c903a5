/*
 * Re-localizes a problem body's title and detail from the module's own i18n/messages bundle, and
 * keeps the text already in the body whenever a code has no entry. Both exception bases pass their
 * updateAndGetBody result through localize.
 */
package run.halo.appstore.problem;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponse;

final class AppStoreExceptionMessages {

    private static final ResourceBundleMessageSource MESSAGE_SOURCE = createMessageSource();

    private AppStoreExceptionMessages() {
    }

    /**
     * The title is looked up without arguments, while the detail gets the exception's detail
     * arguments. The current text is used as the default, so a missing key leaves that field
     * unchanged instead of failing.
     */
    static ProblemDetail localize(ErrorResponse error, ProblemDetail problemDetail, Locale locale) {
        problemDetail.setTitle(MESSAGE_SOURCE.getMessage(error.getTitleMessageCode(), null,
            problemDetail.getTitle(), locale));
        problemDetail.setDetail(MESSAGE_SOURCE.getMessage(error.getDetailMessageCode(),
            error.getDetailMessageArguments(), problemDetail.getDetail(), locale));
        return problemDetail;
    }

    private static ResourceBundleMessageSource createMessageSource() {
        var result = new ResourceBundleMessageSource();
        result.setBasename("i18n/messages");
        result.setDefaultEncoding(StandardCharsets.UTF_8.name());
        // When no bundle matches the requested locale, lookup falls back to the base bundle rather
        // than the JVM default locale.
        result.setFallbackToSystemLocale(false);
        result.setBundleClassLoader(AppStoreExceptionMessages.class.getClassLoader());
        return result;
    }
}
