/*
 * Provides the same appstore localization hook as the status-exception base, but for 400 input
 * errors, so bad-request subclasses get bundle-resolved titles and details.
 */
package run.halo.appstore.problem;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.http.ProblemDetail;
import org.springframework.lang.Nullable;
import org.springframework.web.server.ServerWebInputException;

public abstract class LocalizedServerWebInputException extends ServerWebInputException {

    protected LocalizedServerWebInputException(String reason, @Nullable String messageDetailCode) {
        this(reason, messageDetailCode, null);
    }

    protected LocalizedServerWebInputException(String reason, @Nullable String messageDetailCode,
        @Nullable Object[] messageDetailArguments) {
        // The two nulls are the method parameter and the cause.
        super(reason, null, null, messageDetailCode, messageDetailArguments);
    }

    /**
     * This constructor supplies no detail key, so the detail keeps whatever the framework
     * resolves.
     */
    protected LocalizedServerWebInputException(String reason) {
        super(reason);
    }

    @Override
    public ProblemDetail updateAndGetBody(MessageSource messageSource, Locale locale) {
        // The framework's body is built first and then handed to localize, whose lookups fall back
        // to the text already in it.
        return AppStoreExceptionMessages.localize(this,
            super.updateAndGetBody(messageSource, locale), locale);
    }
}
