package run.halo.app.ecommerce.service.impl;

import java.time.Clock;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.service.OrderCodeConfigService;
import run.halo.app.ecommerce.service.OrderCodeGenerator;

/**
 * The order code generator of the configured strategy: {@link SnowflakeOrderCodeGenerator} for
 * {@code snowflake}, else {@link UuidOrderCodeGenerator}, with the configured prefix.
 */
@Component
@RequiredArgsConstructor
class ConfiguredOrderCodeGenerator implements OrderCodeGenerator {

    private final OrderCodeConfigService configService;

    private final SnowflakeIdGenerator idGenerator = new SnowflakeIdGenerator();

    private final Clock clock = Clock.systemUTC();

    @Override
    public Mono<String> generateCode() {
        return configService.getConfig()
            .flatMap(config -> ("snowflake".equalsIgnoreCase(config.strategy())
                ? new SnowflakeOrderCodeGenerator(idGenerator, clock, config.prefix())
                : new UuidOrderCodeGenerator(clock, config.prefix())).generateCode());
    }
}
