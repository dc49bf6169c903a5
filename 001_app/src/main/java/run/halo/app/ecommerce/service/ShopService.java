package run.halo.app.ecommerce.service;

import org.springframework.web.reactive.function.server.HandlerFilterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * The shop as a whole.
 */
public interface ShopService {

    /**
     * Answers the storefront's routes with 404 while the shop is disabled.
     */
    HandlerFilterFunction<ServerResponse, ServerResponse> shopDisabledFilter();
}
