package run.halo.app.infra;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: the platform version from halo.version.
 */
@Component
public class DefaultSystemInfoGetter implements SystemInfoGetter {

    private final SystemInfo systemInfo;

    public DefaultSystemInfoGetter(@Value("${halo.version:2.22.0}") String version) {
        this.systemInfo = new SystemInfo(version);
    }

    @Override
    public Mono<SystemInfo> get() {
        return Mono.just(systemInfo);
    }
}
