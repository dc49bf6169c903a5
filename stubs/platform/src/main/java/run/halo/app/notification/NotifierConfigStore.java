package run.halo.app.notification;

import com.fasterxml.jackson.databind.node.ObjectNode;

import reactor.core.publisher.Mono;

/**
 * Platform stand-in: the settings of the notifiers, such as the mail sender.
 */
public interface NotifierConfigStore {

    /**
     * The sender settings of the named notifier, an empty node when it has none.
     */
    Mono<ObjectNode> fetchSenderConfig(String notifierName);
}
