package run.halo.app.infra;

import java.util.function.Supplier;
import lombok.Value;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: tells the running platform's version.
 */
public interface SystemInfoGetter extends Supplier<Mono<SystemInfoGetter.SystemInfo>> {

    /**
     * Facts about the running platform.
     */
    @Value
    class SystemInfo {
        String version;
    }
}
