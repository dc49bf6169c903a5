/*
 * Builds 400 input exceptions whose title uses a fixed appstore key and whose detail uses the
 * given code and arguments. Both are resolved only when the problem body is rendered.
 */
package run.halo.appstore.problem;

import org.springframework.lang.Nullable;
import org.springframework.web.server.ServerWebInputException;

/**
 * Factory for Appstore-localized exceptions.
 */
public final class AppStoreExceptions {

    private AppStoreExceptions() {
    }

    /**
     * The arguments fill the detail message's placeholders; the related-apps endpoint, for
     * example, passes the field name.
     */
    public static ServerWebInputException badRequest(String reason,
        @Nullable String messageDetailCode, @Nullable Object... messageDetailArguments) {
        return new LocalizedBadRequestException(reason, messageDetailCode,
            messageDetailArguments);
    }

    private static final class LocalizedBadRequestException
        extends LocalizedServerWebInputException {

        private LocalizedBadRequestException(String reason,
            @Nullable String messageDetailCode, @Nullable Object[] messageDetailArguments) {
            super(reason, messageDetailCode, messageDetailArguments);
        }

        /**
         * Pins the title to an appstore bundle key instead of the framework's default title code.
         */
        @Override
        public String getTitleMessageCode() {
            return "problemDetail.title.appstore.badRequest";
        }
    }
}
