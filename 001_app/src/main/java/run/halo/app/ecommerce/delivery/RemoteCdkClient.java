package run.halo.app.ecommerce.delivery;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Calls a remote CDK server: POSTs the body as JSON to its URL (with its token as a bearer
 * token) and reads the codes it answers, a JSON array of {@code {code, secret, capacity}}.
 */
@Slf4j
@Component
public class RemoteCdkClient {

    private static final TypeReference<List<RemoteCdkItem>> ITEMS = new TypeReference<>() {
    };

    private final WebClient webClient = WebClient.create();

    /**
     * The codes the server hands out; an error when it does not answer them.
     */
    public Mono<List<RemoteCdkItem>> fetchCdks(CdkDeliveryConfig.RemoteServerConfig config,
        Object body) {
        return invoke(config, body).flatMap(result -> {
            if (!result.isSuccessful() || result.responses() == null) {
                return Mono.error(new ServerWebInputException(
                    "The remote CDK server answered " + result.statusCode()
                        + (result.parseError() != null ? ": " + result.parseError() : "")));
            }
            return Mono.just(result.responses());
        });
    }

    /**
     * Calls the server and reports what it answered.
     */
    public Mono<RemoteCdkInvocationResult> invoke(CdkDeliveryConfig.RemoteServerConfig config,
        Object body) {
        return webClient.post()
            .uri(config.url())
            .contentType(MediaType.APPLICATION_JSON)
            .headers(headers -> {
                if (StringUtils.hasText(config.token())) {
                    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + config.token());
                }
            })
            .bodyValue(JsonUtils.objectToJson(body))
            .exchangeToMono(response -> response.bodyToMono(String.class)
                .defaultIfEmpty("")
                .map(responseBody -> toResult(response.statusCode().value(), responseBody)));
    }

    private static RemoteCdkInvocationResult toResult(int status, String body) {
        if (status < 200 || status >= 300) {
            return new RemoteCdkInvocationResult(status, body, null, null);
        }
        try {
            return new RemoteCdkInvocationResult(status, body,
                JsonUtils.jsonToObject(body, ITEMS), null);
        } catch (IllegalArgumentException e) {
            log.debug("Unreadable answer of a remote CDK server: {}", body, e);
            return new RemoteCdkInvocationResult(status, body, null,
                "The answer is not a JSON array of CDK items: " + e.getMessage());
        }
    }
}
