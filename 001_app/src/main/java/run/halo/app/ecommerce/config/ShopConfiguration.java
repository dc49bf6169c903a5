package run.halo.app.ecommerce.config;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.transaction.reactive.TransactionalEventPublisher;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.security.authentication.SecurityConfigurer;

@Configuration(proxyBeanMethods = false)
class ShopConfiguration {

    @Bean
    TransactionalEventPublisher transactionalEventPublisher(ApplicationEventPublisher publisher) {
        return new TransactionalEventPublisher(publisher);
    }

    @Bean("ecommerceEmailScheduler")
    Scheduler ecommerceEmailScheduler() {
        return Schedulers.newBoundedElastic(
            Runtime.getRuntime().availableProcessors() * 10,
            100_000,
            "ecommerce-email"
        );
    }

    @Bean
    @Order(301)
    SecurityConfigurer shopAuthenticatedAuthorizationConfigurer() {
        return http -> http.authorizeExchange(
            spec -> spec.pathMatchers("/shop/cart/**", "/shop/checkout/**", "/shop/order/**")
                .authenticated());
    }

}
