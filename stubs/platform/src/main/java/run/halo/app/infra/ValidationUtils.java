package run.halo.app.infra;

import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.server.ServerWebExchange;

/**
 * Platform stand-in: validates an object into a binding result under the given name.
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    public static BindingResult validate(Object target, String name, Validator validator,
        ServerWebExchange exchange) {
        var bindingResult = new BeanPropertyBindingResult(target, name);
        validator.validate(target, bindingResult);
        return bindingResult;
    }
}
