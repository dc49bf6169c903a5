package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.SalesChannelResolver;

/**
 * The shop has one storefront: every request is taken in the default channel.
 */
@Service
@RequiredArgsConstructor
class SalesChannelResolverImpl implements SalesChannelResolver {

    private final SalesChannelRepository salesChannelRepository;

    @Override
    public Mono<SalesChannel> resolve(ServerWebExchange exchange) {
        return getDefaultChannel();
    }

    @Override
    public Mono<SalesChannel> getDefaultChannel() {
        return salesChannelRepository.findAllByIsDefaultTrue().next();
    }
}
