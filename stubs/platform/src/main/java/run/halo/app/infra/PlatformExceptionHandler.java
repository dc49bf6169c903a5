package run.halo.app.infra;

import java.util.Locale;
import java.util.Optional;
import lombok.RequiredArgsConstructor;
import org.springframework.context.MessageSource;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.stereotype.Component;
import org.springframework.web.ErrorResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;
import reactor.core.publisher.Mono;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Platform stand-in: answers errors as problem details: the status of an error response (404,
 * 400, 429 ...), with its title and detail looked up by their message codes, 409 for a stale
 * version or a name taken, 400 for a bad argument.
 */
@Component
@Order(-2)
@RequiredArgsConstructor
public class PlatformExceptionHandler implements WebExceptionHandler {

    private final MessageSource messageSource;

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
        ProblemDetail problem = switch (ex) {
            case ErrorResponse response -> response.updateAndGetBody(messageSource,
                Optional.ofNullable(exchange.getLocaleContext().getLocale())
                    .orElse(Locale.getDefault()));
            case OptimisticLockingFailureException e ->
                ProblemDetail.forStatusAndDetail(HttpStatus.CONFLICT, e.getMessage());
            case DuplicateKeyException e ->
                ProblemDetail.forStatusAndDetail(HttpStatus.CONFLICT, e.getMessage());
            case IllegalArgumentException e ->
                ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, e.getMessage());
            default -> null;
        };
        if (problem == null || exchange.getResponse().isCommitted()) {
            return Mono.error(ex);
        }
        var response = exchange.getResponse();
        response.setRawStatusCode(problem.getStatus());
        response.getHeaders().setContentType(MediaType.APPLICATION_PROBLEM_JSON);
        byte[] body = JsonUtils.objectToJson(problem).getBytes();
        return response.writeWith(Mono.just(response.bufferFactory().wrap(body)));
    }
}
