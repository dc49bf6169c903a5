package run.halo.seo.tools.utils;

import java.net.URI;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

/**
 * The HTTP client of the overview's checks of the site's own pages; redirects are followed.
 */
@Slf4j
public class WebClientUtils {

    private static final WebClient WEB_CLIENT = WebClient.builder()
        .clientConnector(new ReactorClientHttpConnector(HttpClient.create().followRedirect(true)))
        .build();

    public static WebClient webClient() {
        return WEB_CLIENT;
    }

    /**
     * The response to a GET, whatever its status, with its body as a stream.
     */
    public static Mono<ResponseEntity<Flux<DataBuffer>>> getDataBuffer(URI uri) {
        return WEB_CLIENT.get().uri(uri)
            .retrieve()
            .onStatus(status -> true, response -> Mono.empty())
            .toEntityFlux(DataBuffer.class);
    }

    /**
     * Turns a failed request (no answer) into no response.
     */
    public static Function<Throwable, Mono<ResponseEntity<Flux<DataBuffer>>>> errorResumeFunction(
        String url) {
        return e -> {
            log.warn("Failed to fetch {}: {}", url, e.getMessage());
            return Mono.empty();
        };
    }
}
