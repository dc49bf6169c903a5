package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

/**
 * Tells which sales channel an order is taken in.
 */
public interface SalesChannelResolver {

    /**
     * The channel of the request; the default channel.
     */
    Mono<SalesChannel> resolve(ServerWebExchange exchange);

    Mono<SalesChannel> getDefaultChannel();
}
