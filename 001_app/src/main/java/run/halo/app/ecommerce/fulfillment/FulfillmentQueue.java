package run.halo.app.ecommerce.fulfillment;

import java.time.Duration;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * The in-memory queue of the fulfillments to process, by id.
 */
@Component
public class FulfillmentQueue {

    private final Sinks.Many<Long> sink = Sinks.many().unicast().onBackpressureBuffer();

    public void enqueue(Long fulfillmentId) {
        sink.emitNext(fulfillmentId, Sinks.EmitFailureHandler.busyLooping(Duration.ofSeconds(1)));
    }

    /**
     * The ids as they are enqueued; the queue has one consumer.
     */
    public Flux<Long> createProcessor() {
        return sink.asFlux();
    }
}
