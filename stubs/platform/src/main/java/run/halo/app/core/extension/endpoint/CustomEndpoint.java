package run.halo.app.core.extension.endpoint;

import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import run.halo.app.extension.GroupVersion;

/**
 * Platform stand-in: routes served under /apis/{group}/{version}.
 */
public interface CustomEndpoint {

    RouterFunction<ServerResponse> endpoint();

    GroupVersion groupVersion();
}
