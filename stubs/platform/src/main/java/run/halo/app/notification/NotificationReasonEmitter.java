package run.halo.app.notification;

import java.util.Map;
import java.util.function.Consumer;
import lombok.Builder;
import lombok.Singular;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.notification.Reason;

/**
 * Platform stand-in: records a reason and notifies the users subscribed to it.
 */
public interface NotificationReasonEmitter {

    Mono<Void> emit(String reasonType, Consumer<ReasonData.ReasonDataBuilder> builder);

    /**
     * The details, author and subject of a reason.
     */
    @Builder
    record ReasonData(@Singular Map<String, Object> attributes, UserIdentity author,
                      Reason.Subject subject) {
    }
}
