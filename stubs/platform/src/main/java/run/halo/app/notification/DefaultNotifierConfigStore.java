package run.halo.app.notification;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Platform stand-in: a notifier's sender settings are the JSON under the key
 * {@code <notifier>.json} of the Secret {@value #SECRET_NAME}. Without one, the mail notifier is
 * enabled with no SMTP host, so {@link DefaultEmailSenderHelper} logs each mail.
 */
@Component
@RequiredArgsConstructor
public class DefaultNotifierConfigStore implements NotifierConfigStore {

    public static final String SECRET_NAME = "notifier-setting-secret";

    private final ReactiveExtensionClient client;

    @Override
    public Mono<ObjectNode> fetchSenderConfig(String notifierName) {
        return client.fetch(Secret.class, SECRET_NAME)
            .mapNotNull(secret -> Optional.ofNullable(secret.getStringData())
                .map(data -> data.get(notifierName + ".json"))
                .orElse(null))
            .map(json -> JsonUtils.jsonToObject(json, ObjectNode.class))
            .defaultIfEmpty(JsonUtils.DEFAULT_JSON_MAPPER.createObjectNode().put("enable", true));
    }
}
