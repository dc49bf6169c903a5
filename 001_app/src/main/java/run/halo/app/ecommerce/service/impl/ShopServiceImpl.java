package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.server.HandlerFilterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.ecommerce.config.EcommerceConfigFetcher;
import run.halo.app.ecommerce.service.ShopService;

/**
 * The shop is enabled unless the group {@code shop} of the shop's settings says
 * {@code {"enabled": false}}.
 */
@Service
@RequiredArgsConstructor
class ShopServiceImpl implements ShopService {

    private final EcommerceConfigFetcher configFetcher;

    record ShopSetting(Boolean enabled) {
    }

    @Override
    public HandlerFilterFunction<ServerResponse, ServerResponse> shopDisabledFilter() {
        return (request, next) -> configFetcher.fetch("shop", ShopSetting.class)
            .map(setting -> !Boolean.FALSE.equals(setting.enabled()))
            .defaultIfEmpty(true)
            .flatMap(enabled -> enabled ? next.handle(request)
                : ServerResponse.notFound().build());
    }
}
