package run.halo.app.infra.utils;

import java.util.function.Function;
import org.springframework.http.CacheControl;
import org.springframework.web.reactive.function.server.ServerRequest;

/**
 * Platform stand-in: request helpers.
 */
public final class HaloUtils {

    private HaloUtils() {
    }

    /**
     * Marks the response to the request as not to be cached.
     */
    public static Function<ServerRequest, ServerRequest> noCache() {
        return request -> {
            request.exchange().getResponse().getHeaders()
                .setCacheControl(CacheControl.noStore().mustRevalidate());
            return request;
        };
    }
}
