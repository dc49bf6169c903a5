package run.halo.app.test;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import run.halo.app.extension.Extension;
import run.halo.app.extension.router.selector.LabelCriteriaPredicateConverter;

/**
 * The server as the start builds it: the platform stand-in, whose plugin host then starts this
 * plugin from its descriptor.
 */
@SpringBootApplication(scanBasePackages = "run.halo.app")
@AutoConfigurationPackage(basePackages = "run.halo.app")
public class TestServer {

    @Bean
    LabelCriteriaPredicateConverter<Extension> labelCriteriaPredicateConverter() {
        return new LabelCriteriaPredicateConverter<>();
    }
}
