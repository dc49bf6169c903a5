package run.halo.app.ecommerce.util;

import java.util.function.Consumer;

import org.springframework.beans.BeanUtils;
import org.springframework.validation.DataBinder;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebExchangeDataBinder;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Binds the form data and query parameters of a request to a new object.
 */
public enum BindUtils {
    ;

    /**
     * Binds the request to a new instance of the type and validates it with the validators the
     * customizer adds; errors answer as a {@link RequestBodyValidationException}.
     */
    public static <T> Mono<T> bindAndValidate(Class<T> type, Consumer<WebDataBinder> customizer,
        ServerWebExchange exchange) {
        var target = BeanUtils.instantiateClass(type);
        var binder = new WebExchangeDataBinder(target, DataBinder.DEFAULT_OBJECT_NAME);
        customizer.accept(binder);
        return binder.bind(exchange).then(Mono.fromSupplier(() -> {
            binder.validate();
            if (binder.getBindingResult().hasErrors()) {
                throw new RequestBodyValidationException(binder.getBindingResult());
            }
            return target;
        }));
    }
}
