/*
 * Base for appstore status exceptions: it keeps a fallback reason plus an optional detail key and
 * arguments. After the framework builds the problem body, it re-resolves the title and detail
 * against the appstore bundle. Subclasses add a problem type and extra properties on top.
 */
package run.halo.appstore.problem;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ProblemDetail;
import org.springframework.lang.Nullable;
import org.springframework.web.server.ResponseStatusException;

public abstract class LocalizedResponseStatusException extends ResponseStatusException {

    protected LocalizedResponseStatusException(HttpStatusCode status, String reason,
        @Nullable String messageDetailCode) {
        this(status, reason, messageDetailCode, null);
    }

    protected LocalizedResponseStatusException(HttpStatusCode status, String reason,
        @Nullable String messageDetailCode, @Nullable Object[] messageDetailArguments) {
        // The third argument is the cause, which is always null here.
        super(status, reason, null, messageDetailCode, messageDetailArguments);
    }

    @Override
    public ProblemDetail updateAndGetBody(MessageSource messageSource, Locale locale) {
        // Order matters: super first fills the body from the supplied message source, and the
        // appstore lookup then uses that text as its fallback.
        return AppStoreExceptionMessages.localize(this,
            super.updateAndGetBody(messageSource, locale), locale);
    }
}
