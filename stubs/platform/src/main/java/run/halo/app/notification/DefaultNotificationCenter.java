package run.halo.app.notification;

import java.util.Objects;
import java.util.function.Consumer;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.notification.Notification;
import run.halo.app.core.extension.notification.Reason;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Platform stand-in: subscriptions are Subscription extensions; an emitted reason is kept as a
 * Reason and delivered as one Notification (and a log line) to each subscriber interested in
 * its type and subject. Nothing is mailed.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DefaultNotificationCenter implements NotificationCenter, NotificationReasonEmitter {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<Subscription> subscribe(Subscription.Subscriber subscriber,
        Subscription.InterestReason reason) {
        return find(subscriber, reason).next().switchIfEmpty(Mono.defer(() -> {
            var subscription = new Subscription();
            subscription.setMetadata(new Metadata());
            subscription.getMetadata().setGenerateName("subscription-");
            subscription.getSpec().setSubscriber(subscriber);
            subscription.getSpec().setReason(reason);
            return client.create(subscription);
        }));
    }

    @Override
    public Mono<Void> unsubscribe(Subscription.Subscriber subscriber,
        Subscription.InterestReason reason) {
        return find(subscriber, reason).concatMap(client::delete).then();
    }

    private Flux<Subscription> find(Subscription.Subscriber subscriber,
        Subscription.InterestReason reason) {
        return client.list(Subscription.class,
            s -> subscriber.equals(s.getSpec().getSubscriber())
                && reason.equals(s.getSpec().getReason()), null);
    }

    @Override
    public Mono<Void> emit(String reasonType,
        Consumer<ReasonData.ReasonDataBuilder> builderFn) {
        var builder = ReasonData.builder();
        builderFn.accept(builder);
        var data = builder.build();
        var reason = new Reason();
        reason.setMetadata(new Metadata());
        reason.getMetadata().setGenerateName("reason-");
        reason.getSpec().setReasonType(reasonType);
        reason.getSpec().setSubject(data.subject());
        reason.getSpec().setAuthor(data.author() == null ? null : data.author().name());
        reason.getSpec().setAttributes(data.attributes());
        return client.create(reason)
            .flatMapMany(created -> client.list(Subscription.class,
                    s -> interested(s.getSpec().getReason(), created), null)
                .map(s -> s.getSpec().getSubscriber().getName())
                .distinct()
                .concatMap(recipient -> notify(recipient, created)))
            .then();
    }

    private Mono<Notification> notify(String recipient, Reason reason) {
        var notification = new Notification();
        notification.setMetadata(new Metadata());
        notification.getMetadata().setGenerateName("notification-");
        notification.getSpec().setRecipient(recipient);
        notification.getSpec().setReason(reason.getMetadata().getName());
        var subject = reason.getSpec().getSubject();
        notification.getSpec().setTitle(subject == null ? null : subject.getTitle());
        log.info("Notified {} of {}: {}", recipient, reason.getSpec().getReasonType(),
            notification.getSpec().getTitle());
        return client.create(notification);
    }

    private static boolean interested(Subscription.InterestReason interest, Reason reason) {
        var wanted = interest.getSubject();
        var subject = reason.getSpec().getSubject();
        return Objects.equals(interest.getReasonType(), reason.getSpec().getReasonType())
            && (wanted == null || subject != null
            && Objects.equals(wanted.getApiVersion(), subject.getApiVersion())
            && Objects.equals(wanted.getKind(), subject.getKind())
            && (wanted.getName() == null || wanted.getName().equals(subject.getName())));
    }
}
