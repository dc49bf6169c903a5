package run.halo.app.test;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import run.halo.app.extension.Extension;
import run.halo.app.extension.router.selector.LabelCriteriaPredicateConverter;

/**
 * The server as the start builds it, for the plugins' tests: the platform stand-in and the
 * commercial modules (on the PostgreSQL of application.properties beside it), whose plugin host
 * then starts the plugins on the classpath from their descriptors.
 */
@SpringBootApplication(scanBasePackages = "run.halo.app")
@AutoConfigurationPackage(basePackages = "run.halo.app")
public class TestServer {

    @Bean
    LabelCriteriaPredicateConverter<Extension> labelCriteriaPredicateConverter() {
        return new LabelCriteriaPredicateConverter<>();
    }
}
