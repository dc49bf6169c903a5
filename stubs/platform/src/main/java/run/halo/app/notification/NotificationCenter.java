package run.halo.app.notification;

import reactor.core.publisher.Mono;
import run.halo.app.core.extension.notification.Subscription;

/**
 * Platform stand-in: keeps the users' subscriptions to notification reasons.
 */
public interface NotificationCenter {

    /**
     * Subscribes the user; an equal subscription is kept rather than made twice.
     */
    Mono<Subscription> subscribe(Subscription.Subscriber subscriber,
        Subscription.InterestReason reason);

    Mono<Void> unsubscribe(Subscription.Subscriber subscriber,
        Subscription.InterestReason reason);
}
